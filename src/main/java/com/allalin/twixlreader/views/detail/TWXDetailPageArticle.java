/*
 * Shows one downloaded publication item as a reader page inside the detail pager. It parses the
 * item's device-specific publication XML with SAX, keeps the first parsed article and its
 * settings, and hands the pages to either a long-page or a paged scroll view built inside
 * mContainer. Item data is copied out of Realm in onCreateView. After that, onStart,
 * startProcessingContentItem or a download-finished notification runs startLoading, or a download
 * is requested when the item is not yet local. Screen size, the XML page size and a status-bar
 * correction give scale and offsetX/offsetY, which the page-level tap hit tests use to map XML
 * coordinates to screen pixels. Taps go through tapCheck or tapCheckScrollable to buttons,
 * multistates, movies and sounds, and links end in doWeblink, which picks a handler by the form of
 * the URL.
 */
package com.allalin.twixlreader.views.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.squareup.picasso.Picasso;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXDownloadAPITask;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.allalin.twixlreader.views.detail.article.handler.TWXPublicationXmlHandler;
import com.allalin.twixlreader.views.detail.article.model.TWXAction;
import com.allalin.twixlreader.views.detail.article.model.TWXArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXButton;
import com.allalin.twixlreader.views.detail.article.model.TWXMovie;
import com.allalin.twixlreader.views.detail.article.model.TWXMultistate;
import com.allalin.twixlreader.views.detail.article.model.TWXPage;
import com.allalin.twixlreader.views.detail.article.model.TWXPublication;
import com.allalin.twixlreader.views.detail.article.model.TWXScrollable;
import com.allalin.twixlreader.views.detail.article.model.TWXSound;
import com.allalin.twixlreader.views.detail.article.uibase.TWXUIAction;
import com.allalin.twixlreader.views.detail.article.uibase.TWXUIButton;
import com.allalin.twixlreader.views.detail.article.uibase.TWXUISound;
import com.allalin.twixlreader.views.detail.article.uibase.articlescroll.TWXArticleScrollview;
import com.allalin.twixlreader.views.detail.article.uibase.articlescroll.TWXPageInteractiveContent;
import com.allalin.twixlreader.views.detail.article.uibase.longpage.TWXLongpageInteractiveContainer;
import com.allalin.twixlreader.views.detail.article.uibase.longpage.TWXLongpageScrollview;
import com.allalin.twixlreader.views.detail.article.uibase.movie.TWXMovieArea;
import com.allalin.twixlreader.views.detail.article.uibase.multistate.TWXMultistateViewFlipper;
import com.allalin.twixlreader.views.detail.article.uibase.scrollable.TWXScrollableHorizontalView;
import com.allalin.twixlreader.views.detail.article.uibase.scrollable.TWXScrollableView;
import com.allalin.twixlreader.views.detail.article.uibase.scrollable.TWXScrollableZoomView;
import com.allalin.twixlreader.views.detail.article.uibase.webview.TWXTMWeboverlayWebview;
import com.allalin.twixlreader.views.detail.article.uibase.webview.TWXUIWeboverlay;
import com.allalin.twixlreader.views.detail.article.util.TWXFile;
import com.allalin.twixlreader.views.detail.article.util.TWXLinkUtil;
import com.allalin.twixlreader.views.detail.article.util.TWXPdfUtil;
import com.allalin.twixlreader.views.detail.article.util.TWXPublicationUtil;
import com.allalin.twixlreader.views.detail.article.util.TWXUtil;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Serves as the detail-pager fragment for one item and as the click listener for its error layout
 * and web-overlay close control. The containers, scroll views and geometry fields below are read
 * by the scroll views, the XML handler, the sound helper and the action objects, each of which
 * receives this instance.
 */
public final class TWXDetailPageArticle extends TWXDetailPage implements View.OnClickListener, Serializable {

    /**
     * At most one of these two is built by renderPageFromView, depending on whether the rendered
     * page is a long page. getScrollView prefers the long-page one, and onConfigurationChanged
     * drops whichever exists.
     */
    private TWXArticleScrollview articleScrollview;
    private TWXLongpageScrollview longpageScrollview;

    private Context context;

    private String contentItemLocalPath;

    /**
     * Page index asked for through scrollToPage before the paged scroll view exists.
     * renderPageFromView jumps to it only when it is above 0, so 0 also means "no request", and
     * onConfigurationChanged clears it.
     */
    private long requestedPageIndex = 0; // 0 = don't go to a page

    // Variable Definitions
    private ArrayList<String> history = new ArrayList<String>();

    /**
     * Replaced by the parser's settings in startLoading. Until then this default instance is what
     * getXmlCorrection, closeWebOverlay and the scroll view constructors read.
     */
    public TWXPublication publicationsettings = new TWXPublication();

    public boolean isWeboverlayShown = false;

    public ArrayList<Integer> visibleloadings = new ArrayList();
    public int IPAD_STATUSBAR_HEIGHT = 20;

    /**
     * Factor and pixel offsets that map XML page coordinates to screen pixels, set by
     * calculateScaleAndOffset: screen x = offsetX + xmlX * scale, and likewise for y.
     */
    public double scale = 1.0;
    public double offsetX = 0;
    public double offsetY = 0;
    public double screenDensity = 1.0;

    /**
     * isPreloaded becomes true only after startLoading has rendered the initial page, and
     * doAutoPlay records that autoplay is wanted. startAutoPlay and stopAutoPlay do nothing to the
     * views until isPreloaded is set, and stopProcessingContentItem clears both flags.
     */
    private boolean isPreloaded = false;
    private boolean doAutoPlay = false;

    /**
     * While this is true, tapCheck neither hit-tests the page nor toggles the navigation tools.
     */
    public boolean isMultistateFullscreen;
    public boolean showMovieFullScreen;
    public FrameLayout mCustomViewContainer;
    /**
     * Hit flag for tapCheckScrollable. It is cleared at the start of each check and set by the
     * first matching button, movie or sound, so the later checks are skipped.
     */
    public boolean interactionTriggerAfterTap;

    public boolean isKindleFire = false;
    /**
     * Set by setOrientationAndWidthHeight. It is passed to TWXUtil.getCorrectPages to choose the
     * page list, and it decides which XML axis each screen axis is compared against in
     * calculateScale.
     */
    public boolean isPortrait;
    /**
     * Both values are in pixels. width is the full display width, and height is the display height
     * minus the scaled status-bar height.
     */
    public double width; //渲染区域宽度
    public double height; // 渲染区域高度
    /**
     * First article parsed from the publication XML. It stays null until startLoading succeeds,
     * which onConfigurationChanged and getCurrentPageObject check for.
     */
    public TWXArticle article;
    /**
     * Local item path that doWeblink resolves relative link URLs against.
     */
    public File articleFile;

    /**
     * Holds whichever scroll view is built. startLoading sizes it from the page geometry, and
     * onConfigurationChanged resets it to one screen.
     */
    public RelativeLayout mContainer;
    public TWXTMWeboverlayWebview mWeboverlay;

    public int xmlWidth, xmlHeight; // 当前设备对应的xml里定义的原始页面宽高

    public String subPath = "";
    public Map<String, Object> properties = null;

    /**
     * Maps an article number to its current page index. onCreateView seeds key 0 with the initial
     * page number, and an absent key reads as 0, so getCurrentPagePosition falls back to page 0.
     */
    public SparseIntArray articlemap = new SparseIntArray();
    public int currentArticle = 0;

    /**
     * renderPageFromView sets this to "long" when it renders a long page.
     */
    public String currentArticleType = "normal"; //"normal" or "long"

    public int previousItem = 0;
    public int previousArticle = 0;

    public RelativeLayout fullscreenMovieLayout;
    public TWXMultistateViewFlipper currentFullscreenVF;	// 当前全屏的多状态视图

    private String previousVisitUrl;
    public boolean showTopbar;

    public int getCurrentPagePosition() {
        return articlemap.get(currentArticle);
    }

    public TWXDetailPageArticle() {
        super();
    }

    /**
     * The values go into the fragment arguments, so they survive fragment re-creation.
     * onCreateView reads contentItemId and initialPageNumber back, and processOnInstantiateItem
     * decides whether onStart begins loading at once.
     */
    public static TWXDetailPageArticle newInstance(String contentItemId, boolean processOnInstantiateItem, int initialPageNumber) {
        TWXDetailPageArticle f = new TWXDetailPageArticle();
        // Supply index input as argument.
        Bundle b = new Bundle();
        //the argument to identify a fragment is the fragment's itemId
        b.putString("contentItemId", contentItemId);
        //when to start loading the fragment's data
        b.putBoolean("processOnInstantiateItem", processOnInstantiateItem);
        //the initial pagenumber of the fragment
        b.putInt("initialPageNumber", initialPageNumber);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // the std xml file from the superclass
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        context = inflater.getContext();

        contentItemId = getArguments().getString("contentItemId");
        int initialPageNumber = getArguments().getInt("initialPageNumber");
        // Seeds the page for article 0. startLoading and onConfigurationChanged render from this
        // entry.
        articlemap.put(0, initialPageNumber);

        // initialize basics
        Realm realm = Realm.getDefaultInstance();
        final TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);

        contentItemProjectId = contentItem.getProject().getId();
        contentItemCollectionStyleBackgroundColor = contentItem.getCollection().getCollectionStyle().getBackgroundColor();
        contentItemProjectAppTintColor = contentItem.getProject().getAppTintColor();
        contentItemCellStyleCoverScaling = contentItem.getCellStyle().getCoverScaling();

        contentItemCoverImageUrl = contentItem.getCoverImageUrl();
        contentItemDownloaded = contentItem.isDownloaded(context);
        contentContentUrlString = contentItem.getContentUrlString();
        contentItemToctitleText = contentItem.getTocTitleText();
        contentItemTitleText = contentItem.getTitleText();
        contentItemLocalFolder = contentItem.localFolder(context);
        contentItemLocalPath = contentItem.localPath(context);

        // release realm
        TWXContentRepository.closeRealm(realm);

        // 解析Bundle传递的值
        processOnInstantiateItem = getArguments().getBoolean("processOnInstantiateItem");

        // 配置颜色
        configureColors();
        // mContainer takes the page content. mCustomViewContainer is added after it, so it draws
        // on top; it starts black and invisible so it covers nothing until made visible.
        mContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        view.addView(mContainer, params);
        mCustomViewContainer = new FrameLayout(context);
        mCustomViewContainer.setBackgroundColor(Color.BLACK);
        mCustomViewContainer.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams frameparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        view.addView(mCustomViewContainer, frameparams);

        // Taps on the error layout reach onClick, which toggles the navigation tools unless the
        // view's tag is the String "closeview".
        errorLinearLayout.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {

        super.onStart();
        // The flag is one-shot: clearing it stops a later onStart, for example after returning
        // from another activity, from loading again. doAutoPlay is set first so that startLoading
        // starts autoplay once the pages are ready.
        if (processOnInstantiateItem) {
            doAutoPlay = true;
            processOnInstantiateItem = false;
            startProcessingContentItem();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes pixel size, orientation and scale for the new configuration. The current
        // scroll view is then thrown away so the page is rebuilt at the new geometry.
        setOrientationAndWidthHeight(getActivity());
        calculateScaleAndOffset();
        // startLoading sizes the container to the whole page stack or the long page, but this sets
        // it to exactly one screen.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        mContainer.setLayoutParams(params);

        // render the current page
        if (longpageScrollview != null) {
            longpageScrollview.cleanup();
            longpageScrollview = null;
        } else if (articleScrollview != null) {
            articleScrollview.cleanUp();
            articleScrollview = null;
        }
        // Any pending scrollToPage request is dropped together with the old scroll view.
        requestedPageIndex = 0;
        mContainer.removeAllViews();
        // check for null first
        if (article != null) {
            // Re-renders the page stored under articlemap key 0. An index at or past the end of
            // the new page list renders nothing, and an empty list shows the content-unavailable
            // error.
            int currentpage = articlemap.get(0);
            ArrayList<TWXPage> articlePages = TWXUtil.getCorrectPages(article, isPortrait);
            if (!articlePages.isEmpty()) {
                // only render the current page if it exists
                if (currentpage < articlePages.size()) {
                    TWXPage currentPageObject = articlePages.get(currentpage);
                    renderPageFromView(currentpage, currentPageObject, 0);
                }
            } else {
                failedProcessingContentItem(context.getResources().getString(R.string.error_content_not_available), contentItemToctitleText.isEmpty() ? contentItemTitleText : contentItemToctitleText);
            }
        }
    }

    //开始处理内容项，更新相关的UI
    @Override
    public void startProcessingContentItem() {

        // With a local copy and a content URL, the page is built straight away. Otherwise the
        // title, a preparing-download label and the cover image are shown, and a high-priority
        // download is requested. The cover is skipped when cover scaling is "none".
        // consumeNotification builds the page when the downloaded notification arrives.
        super.startProcessingContentItem();
        // check for content
        if (contentItemDownloaded && (contentContentUrlString != null)) {
            //call makeEmptyForContent to draw all views again
            // 给各个视图设置相应的内容
            makeEmptyForContent();
            //call startLoading to start the reload of the publication
            //render content
            startLoading();
        } else {
            // tell user
            titleLabel.setText(contentItemToctitleText.isEmpty() ? contentItemTitleText : contentItemToctitleText);
            descriptionLabel.setText(translate(R.string.preparing_download));
            if (!contentItemCellStyleCoverScaling.equals("none")) {
                Picasso.with(context).load(contentItemCoverImageUrl).into(articleThumbnailView);
            }
            loadingLinearLayout.setVisibility(View.VISIBLE);
            // 下载
            TWXDownloadAPITask.reloadContentItem(contentItemId, TWXDownloadManager.kDownloadTypeHigh, context.getApplicationContext(), false);
        }
    }

    @Override
    public void stopProcessingContentItem() {

        // 停止播放音频
        stopCurrentAudio();
        // The scroll view is cleaned up but kept, and reset to its top or first page so the reused
        // fragment reopens at the start. prepareForReuse runs last, after the autoplay flags are
        // cleared.
        if (longpageScrollview != null) {
            longpageScrollview.cleanup();
            longpageScrollview.scrollToTop();
        } else if (articleScrollview != null) {
            articleScrollview.cleanUp();
            articleScrollview.first();
        }
        doAutoPlay = false;
        isPreloaded = false;
        prepareForReuse();
    }

    @Override
    protected void startLoading() {
        // set device type (ios device type)
        String deviceType = TWXDeviceKit.twxDeviceType(context);

        // get article file path
        // 对应下载的内容
        String articlePath = contentItemLocalPath;
        articleFile = new File(articlePath);
        // find the right xml file to load
        // 根据设备类型，获取对应的xml文件
        String xmlFileName = TWXPublicationUtil.getXmlFileForDevice(articlePath, deviceType);
        // The dimensions come from the file name. For a name such as publication_1024x768.xml, the
        // prefix and extension are stripped and the rest is split on x, giving {"1024", "768"}. If
        // the name is null, the replace throws, the exception is swallowed and the empty array is
        // passed on.
        String[] dimensions = new String[0];
        try {
            dimensions = xmlFileName.replace("publication_", "").replace(".xml", "").split("x");
        } catch (Exception Ignored) {
        }
        String xmlPath = articlePath + "/" + xmlFileName;
        // 获取渲染的区域尺寸
        setOrientationAndWidthHeight(getActivity());
        // parse the xml and get back array
        try {
            if (xmlPath != null) {

                TWXLogger.info("Parsing XML: %s", xmlPath);
                /* Get a SAXParser from the SAXParserFactory. */
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();

                /* Get the XMLReader of the SAXParser we created. */
                XMLReader xr = sp.getXMLReader();
                /* Don't resolve external entities, where the parser supports it. */
                try {
                    // Switching off external general and parameter entities keeps the parser from
                    // loading files or URLs named in the XML. A parser that rejects these features
                    // throws; that is ignored and parsing continues with its defaults.
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                }
                /* Create a new ContentHandler and apply it to the XML-Reader*/
                TWXPublicationXmlHandler myPublicationXmlHandler = new TWXPublicationXmlHandler(context, this, dimensions);
                // The handler receives this fragment and the file-name dimensions, and it collects
                // the articles and publication settings read during the parse.
                xr.setContentHandler(myPublicationXmlHandler);

                /* Create a new InputSource from our XML file. */
                InputStream fis = new FileInputStream(new File(xmlPath));
                InputSource inputSource = new InputSource(fis);
                inputSource.setEncoding("UTF-8");
                xr.parse(inputSource);
                /* The handler now provides the parsed data to us. */
                article = myPublicationXmlHandler.getArticle().get(0);
                // The settings must be in place before calculateScaleAndOffset, because
                // getXmlCorrection reads their publication XML type and status-bar flag.
                publicationsettings = myPublicationXmlHandler.getPublicationSettings();

                // 计算缩放比例与偏移量
                calculateScaleAndOffset();

                fis.close();

                // get the correct pages
                ArrayList<TWXPage> articlePages = TWXUtil.getCorrectPages(article, isPortrait);

                if (!articlePages.isEmpty()) {
                    // 设置滚动视图的容器的布局参数
                    TWXPage p = articlePages.get(0);
                    // The container is sized to hold everything the scroll view lays out. A long
                    // page takes its XML height times scale, for example 3000 * 0.5 = 1500 px. A
                    // paged article takes one screen height per page, so 4 pages at 1800 px give
                    // 7200 px.
                    if (p.isLongPage()) {
                        RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams((int) width, (int) Math.round(p.getHeight() * scale));
                        mContainer.setLayoutParams(fullPageParams);
                    } else {
                        mContainer.setLayoutParams(new RelativeLayout.LayoutParams((int) width, (int) (articlePages.size() * height)));
                    }

                    // An out-of-range initial page number renders nothing, yet the fragment is
                    // still marked preloaded below.
                    int currentpage = articlemap.get(0);
                    // only render the initial page if it exists
                    if(currentpage < articlePages.size()) {
                        TWXPage currentPageObject = articlePages.get(currentpage);
                        renderPageFromView(currentpage, currentPageObject, 0);
                    }

                    isPreloaded = true;
                    // check for autoplay
                    if (doAutoPlay) {
                        startAutoPlay(false);
                    }
                } else {
                    // An article with no pages for the current orientation shows the no-content
                    // error, not the unavailable error used for exceptions.
                    failedProcessingContentItem(context.getResources().getString(R.string.error_no_content_available), contentItemToctitleText.isEmpty() ? contentItemTitleText : contentItemToctitleText);
                }

            }
        } catch (Exception e) {
            // Any failure while parsing, reading the file or rendering ends here and is shown as
            // content unavailable.
            TWXLogger.error(e.toString());
            failedProcessingContentItem(context.getResources().getString(R.string.error_content_not_available), contentItemToctitleText.isEmpty() ? contentItemTitleText : contentItemToctitleText);
        }

    }

    @Override
    public void scrollToPage(int pageNumber) {
        // When the paged scroll view exists, the jump happens at once. Otherwise the index is
        // stored for renderPageFromView.
        if (articleScrollview != null) {
            articleScrollview.gotoPage(pageNumber);
        } else {
            requestedPageIndex = pageNumber;
        }
    }

    /**
     * Builds the matching scroll view on first use and adds it to mContainer; later calls reuse
     * it. tag is the page index to render, and articleNumber only reaches a newly built paged
     * view. That view gets the whole page list so it can lay out every page, then renders and
     * moves to tag.
     */
    private void renderPageFromView(int tag, TWXPage page, int articleNumber) {
        if (page != null) {
            if (page.isLongPage()) {
                currentArticleType = "long";
                if (longpageScrollview == null) {
                    longpageScrollview = new TWXLongpageScrollview(context, page, this, publicationsettings);
                    mContainer.addView(longpageScrollview);
                }
                // 渲染当前的page
                longpageScrollview.render();
            } else {
                if (articleScrollview == null) {
                    ArrayList<TWXPage> articlePages = TWXUtil.getCorrectPages(article, isPortrait);
                    articleScrollview = new TWXArticleScrollview(context, articleNumber, articlePages, height, publicationsettings.isScrollEnabled(), this);
                    mContainer.addView(articleScrollview);
                }
                articleScrollview.renderPage(tag, null);
                // move to current page
                articleScrollview.movetoPage(tag);
                // A stored scrollToPage request is applied after the move, so it becomes the final
                // position.
                if (requestedPageIndex > 0) {
                    articleScrollview.gotoPage((int) requestedPageIndex);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only String tags count. A tag of any other type, or no tag, leaves tag empty, and the
        // tap toggles the navigation tools.
        String tag = "";
        if (v.getTag() != null) {
            if (v.getTag().getClass() == String.class)
                tag = (String) v.getTag();
        }
        if (tag.equals("closeview")) {
            closeWebOverlay(v);
            // check for horizontal scroll detail page & activate paging if needed
            TWXDetailScrollView twxDetailScrollView = (TWXDetailScrollView) this.getActivity().findViewById(R.id.my_viewpager);
            if (twxDetailScrollView != null) twxDetailScrollView.resetPagingEnabled();
        } else {
            onDetailPageToggleNavigationTools();
        }
    }

	public void closeWebOverlay(View v) {
        // v's grandparent is searched for its first TWXUIWeboverlay child, which is cleaned up.
        // v's parent is then removed from that grandparent.
        RelativeLayout rl = (RelativeLayout) v.getParent().getParent();
        if (rl != null) {
            for (int i = 0; i < rl.getChildCount(); i++) {
                View childView = rl.getChildAt(i);
                if (childView instanceof TWXUIWeboverlay) {
                    TWXUIWeboverlay webOverlay = (TWXUIWeboverlay) childView;
                    webOverlay.cleanup();
                    break;
                }
            }
            rl.removeView((View) v.getParent());
        }
        // Rotation is unlocked again only when the publication allows both orientations.
        if (publicationsettings.getBothOrientations().equals("both")) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        isWeboverlayShown = false;
        // Autoplay resumes with fromFullScreen true, and it only reaches the views if the page is
        // preloaded.
        startAutoPlay(true);
    }

    /**
     * Returns the container of interactive views for what is on screen: the long page's single
     * container, or the paged view's current page container. It returns null before any scroll
     * view exists.
     */
    public RelativeLayout getInteractiveContainer() {
        ScrollView scrollview = getScrollView();
        if (scrollview == null) {
            return null;
        } else if (scrollview instanceof TWXLongpageScrollview) {
            TWXLongpageScrollview lp = (TWXLongpageScrollview) scrollview;
            return lp.interactiveContainer;
        } else {
            TWXArticleScrollview as = (TWXArticleScrollview) scrollview;
            return as.getCurrentInteractiveContainer();
        }
    }

    public TWXArticle getCurrentArticle() {
        return article;
    }

    /**
     * An index outside the page list is caught and an empty TWXPage is returned instead, so
     * callers get null only when no article is loaded.
     */
    public TWXPage getCurrentPageObject() {
        TWXArticle article = getCurrentArticle();
        if (article == null) {
            return null;
        }
        ArrayList<TWXPage> thepages = TWXUtil.getCorrectPages(article, isPortrait);
        TWXPage page = new TWXPage();
        try {
            page = (thepages.get(getCurrentPagePosition()));
        } catch (Exception e) {
            TWXLogger.error("Error getting the pages for the current article");
        }
        return page;
    }

    /**
     * Forwards to whichever interactive container is current. Any other container type, or none,
     * is ignored.
     */
    public void stopMovieBecauseSoundStarted(int mid) {
        //here we need to stop all movies on the current page when the sound starts
        RelativeLayout rl = getInteractiveContainer();
        if (rl instanceof TWXPageInteractiveContent) {
            TWXPageInteractiveContent ic = (TWXPageInteractiveContent) rl;
            ic.stopMovieBecauseSoundStarted(mid);
        } else if (rl instanceof TWXLongpageInteractiveContainer) {
            TWXLongpageInteractiveContainer ic = (TWXLongpageInteractiveContainer) rl;
            ic.stopMovieBecauseSoundStarted(mid);
        }
    }

    /**
     * showTopbar works as a "tap not yet used" flag: it starts true, and each checker clears it on
     * its first hit. So buttons beat multistates, multistates beat movies, and movies beat sounds,
     * and the navigation tools toggle only if nothing claimed the tap. x and y must be in the same
     * pixel space as offsetX and offsetY.
     */
    public void tapCheck(double x, double y) {
           // this method processes a tap on the page
        TWXPage p = getCurrentPageObject();
        if (p != null) {
            showTopbar = true;
            if (!this.isMultistateFullscreen) {
                checkForButtons(p, (int) x, (int) y);
                // check for multistates
                if (showTopbar) {
                    checkForMultistates((int) x, (int) y, p);
                }
                // check for movies
                if (showTopbar) {
                    checkForMovies(x, y, p);
                }
                // check for sounds
                if (showTopbar) {
                    checkForSounds(p, (int) x, (int) y);
                }
            }

            // show topbar (depending on hitzones)
            if (showTopbar) {
                if (!this.isMultistateFullscreen) {
                    onDetailPageToggleNavigationTools();
                }
            }
        }
    }

    /**
     * Uses the same priority scheme for a tap inside a scrollable, without multistates, with
     * interactionTriggerAfterTap as the flag. x and y are relative to the scrollable's content, so
     * no page offset is added. ivt is the scrollable's interactive container, used for toggle
     * lookups. Returns whether any item took the tap.
     */
    public boolean tapCheckScrollable(TWXScrollable s, RelativeLayout ivt, int x, int y) {

        interactionTriggerAfterTap = false;

        checkForButtonsInScrollable(s, x, y, ivt);
        if (!interactionTriggerAfterTap) {
            // check for movies
            checkForMoviesInScrollable(s, x, y, ivt);
        }
        if (!interactionTriggerAfterTap) {
            checkForSoundsInScrollable(s, x, y);
        }

        return interactionTriggerAfterTap;
    }

    /**
     * Hit-tests each button in screen pixels as offset plus XML position times scale. With scale
     * 2, offsetX 40 and a button at x 100 with width 50, the zone spans 240 to 340. tapAreaCheck
     * takes height before width. Only the first hit acts, because it clears showTopbar.
     */
    private void checkForButtons(TWXPage p, int x, int y) {
        for (int j = 0; j < p.getButtons().size(); j++) {
            if (showTopbar) {
                TWXButton button = p.getButtons().get(j);
                if (TWXUtil.tapAreaCheck(x, y, offsetX + button.getX() * scale, offsetY + button.getY() * scale, button.getH() * scale, button.getW() * scale)) {
                    // this button is tapped
                    // check for a toggleimage
                    if (!button.getNormal().equals("")) {
                        // A non-empty normal image name marks a toggle button. Its view is found
                        // with that name as the tag and flipped before the actions run.
                        RelativeLayout interactiveContainer = getInteractiveContainer();
                        if (interactiveContainer != null) {
                            TWXUIButton uiButton = (TWXUIButton) interactiveContainer.findViewWithTag(button.getNormal());
                            if (uiButton != null) {
                                // this is a toggle button, so we toggle the state of this button.
                                uiButton.toggle();
                            }
                        }
                    }
                    // do the button actions
                    doActions(button, p, 0);
                    showTopbar = false;
                }

            }
        }
    }

    /**
     * Positions are only scaled, not offset, because coordinates are local to the scrollable. The
     * first hit sets interactionTriggerAfterTap, which skips the remaining buttons.
     */
    private void checkForButtonsInScrollable(TWXScrollable s, int x, int y, RelativeLayout ivt) {
        for (int j = 0; j < s.getButtons().size(); j++) {
            if (!interactionTriggerAfterTap) {
                TWXButton button = s.getButtons().get(j);
                if (TWXUtil.tapAreaCheck(x, y, button.getX() * scale, button.getY() * scale, button.getH() * scale, button.getW() * scale)) {
                    // this button is tapped
                    // check for a toggleimage
                    if (!button.getNormal().equals("")) {
                        TWXUIButton uiButton = (TWXUIButton) ivt.findViewWithTag(button.getNormal());
                        if (uiButton != null) {
                            // this is a toggle button, so we toggle the state of this button.
                            uiButton.toggle();
                        }
                    }
                    // do the button actions
                    doActions(button, s, 0);
                    interactionTriggerAfterTap = true;
                }
            }
        }
    }

    /**
     * Starts the first sound whose scaled area contains the tap, passing 0 as the last argument.
     */
    private void checkForSounds(TWXPage p, int x, int y) {
        for (int j = 0; j < p.getSounds().size(); j++) {
            if (showTopbar) {
                final TWXSound sound = p.getSounds().get(j);
                if (TWXUtil.tapAreaCheck(x, y, offsetX + sound.getX() * scale, offsetY + sound.getY() * scale, sound.getH() * scale, sound.getW() * scale)) {
                    // this sound is tapped, so start it
                    TWXUISound.createAudio(this, sound, 0);
                    showTopbar = false;
                }
            }
        }
    }

    private void checkForSoundsInScrollable(TWXScrollable s, int x, int y) {
        for (int i = 0; i < s.getSounds().size(); i++) {
            if (!interactionTriggerAfterTap) {
                TWXSound sound = s.getSounds().get(i);
                if (TWXUtil.tapAreaCheck(x, y, sound.getX() * this.scale, sound.getY() * this.scale, sound.getH() * this.scale, sound.getW() * this.scale)) {
                    TWXUISound.createAudio(this, sound, 0);
                    interactionTriggerAfterTap = true;
                }
            }
        }
    }

    /**
     * Tapping a movie first stops the other movies in the current container through
     * stopMovieBecauseSoundStarted with this movie's id. It then starts the view tagged "movie"
     * plus the id, if one is found.
     */
    private void checkForMovies(double x, double y, TWXPage p) {
        // check for movies
        ArrayList<TWXMovie> movies = p.getMovies();

        for (TWXMovie m : movies) {
            if (showTopbar) {
                double moviex = m.getX();
                double moviey = m.getY();
                double moview = m.getW();
                double movieh = m.getH();

                if (TWXUtil.tapAreaCheck(x, y, offsetX + scale * moviex, offsetY + scale * moviey, movieh * scale, moview * scale)) {
                    // this movie is tapped, so start it
                    showTopbar = false;
                    // stop the movies on the current page before starting this one
                    RelativeLayout rl = getInteractiveContainer();
                    if (rl != null) {
                        if (rl instanceof TWXPageInteractiveContent) {
                            TWXPageInteractiveContent pic = (TWXPageInteractiveContent) rl;
                            if (pic != null) {
                                pic.stopMovieBecauseSoundStarted(m.getId());
                            }
                        } else if (rl instanceof TWXLongpageInteractiveContainer) {
                            TWXLongpageInteractiveContainer lic = (TWXLongpageInteractiveContainer) rl;
                            if (lic != null) {
                                lic.stopMovieBecauseSoundStarted(m.getId());
                            }
                        }
                    }
                    TWXMovieArea movieArea = (TWXMovieArea) this.getInteractiveContainer().findViewWithTag("movie" + m.getId());
                    if (movieArea != null) {
                        movieArea.startMovie(false);
                    }
                }
            }
        }
    }

    /**
     * The tapped movie's view is inside the scrollable's own view, found by the tag "scrollable"
     * plus the scrollable's file. Each of the three scrollable view kinds exposes an
     * interactiveContainer that holds movie views tagged "movie" plus the id.
     */
    private void checkForMoviesInScrollable(TWXScrollable s, int x, int y, RelativeLayout ivt) {
        for (int i = 0; i < s.getMovies().size(); i++) {
            if (!interactionTriggerAfterTap) {
                TWXMovie m = s.getMovies().get(i);
                if (TWXUtil.tapAreaCheck(x, y, m.getX() * this.scale, m.getY() * this.scale, m.getH() * this.scale, m.getW() * this.scale)) {
                    // stop the movies on the current page before starting this one
                    RelativeLayout rl = getInteractiveContainer();
                    if (rl instanceof TWXPageInteractiveContent) {
                        TWXPageInteractiveContent pic = (TWXPageInteractiveContent) rl;
                        pic.stopMovieBecauseSoundStarted(m.getId());
                    } else if (rl instanceof TWXLongpageInteractiveContainer) {
                        TWXLongpageInteractiveContainer lic = (TWXLongpageInteractiveContainer) rl;
                        lic.stopMovieBecauseSoundStarted(m.getId());
                    }
                    View sv = this.getInteractiveContainer().findViewWithTag("scrollable" + s.getFile());
                    TWXMovieArea movieArea;
                    if (sv != null) {
                        if (sv instanceof TWXScrollableView) {
                            TWXScrollableView scrollableView = (TWXScrollableView) sv;
                            movieArea = (TWXMovieArea) scrollableView.interactiveContainer.findViewWithTag("movie" + m.getId());
                            movieArea.startMovie(false);
                        } else if (sv instanceof TWXScrollableHorizontalView) {
                            TWXScrollableHorizontalView scrollableView = (TWXScrollableHorizontalView) sv;
                            movieArea = (TWXMovieArea) scrollableView.interactiveContainer.findViewWithTag("movie" + m.getId());
                            movieArea.startMovie(false);
                        } else if (sv instanceof TWXScrollableZoomView) {
                            TWXScrollableZoomView scrollableView = (TWXScrollableZoomView) sv;
                            movieArea = (TWXMovieArea) scrollableView.interactiveContainer.findViewWithTag("movie" + m.getId());
                            movieArea.startMovie(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each multistate view, found by using its id as the view id, gets the tap in its own local
     * pixels: tap minus page offset minus its scaled position. With offsetX 40, scale 2,
     * multistate x 100 and tap x 300, it gets 60. A true result means the flipper used the tap,
     * which clears showTopbar.
     */
    private void checkForMultistates(double x, double y, TWXPage p) {
        // check for multistates
        ArrayList<TWXMultistate> multistates = p.getMultistates();

        for (TWXMultistate m : multistates) {
            if (showTopbar) {
                // let the multistate handle the tap
                RelativeLayout interactiveContainer = getInteractiveContainer();
                if (interactiveContainer != null){
                    TWXMultistateViewFlipper vf = (TWXMultistateViewFlipper) interactiveContainer.findViewById(m.getId());
                    if (vf != null){
                        showTopbar = !vf.tapCheck((int) (x - offsetX - (m.getX() * scale)), (int) (y - offsetY - (m.getY() * scale)));
                    }
                }
            }
        }
    }

    /**
     * Releases the shared static player and puts a fresh MediaPlayer in its place, so later code
     * still finds a non-null player; the current sound reference is cleared too. Nothing happens
     * when no player exists yet.
     */
    public void stopCurrentAudio() {
        //stop any current audio
        if (TWXUISound.audiostream != null) {
            TWXUISound.audiostream.release();
            TWXUISound.audiostream = new MediaPlayer();
            TWXUISound.mSound = null;
        }
    }

    /**
     * doAutoPlay is recorded even when nothing is loaded yet, so startLoading starts playback once
     * it finishes.
     */
    public void startAutoPlay(boolean fromFullScreen) {
        doAutoPlay = true;
        if (isPreloaded) {
            if(articleScrollview != null){
                articleScrollview.runAutoPlay(fromFullScreen);
            }
            if(longpageScrollview != null){
                longpageScrollview.runAutoPlay(fromFullScreen);
            }
        }
    }


    /**
     * Unlike stopProcessingContentItem, this leaves doAutoPlay set, so a later load can still
     * start autoplay.
     */
    public void stopAutoPlay() {
        if (isPreloaded) {
            if(articleScrollview != null){
                articleScrollview.stopAutoPlay();
            }
            if(longpageScrollview != null){
                longpageScrollview.stopAutoPlay();
            }
        }
    }


    // The following methods are triggered by events: swipe, tap, button, etc
    public void doActions(TWXButton btn, Object o, int identifier) {
        // Builds one TWXUIAction per action of the button, in list order. o is the page or
        // scrollable the button belongs to, and identifier is passed through. A null button does
        // nothing.
        if (btn != null) {
            for (TWXAction action : btn.getActions()) {
                new TWXUIAction(this, action, o, identifier);
            }
        }
    }

    /**
     * The order of checks matters. PDF links are checked on the raw URL, with spaces encoded as
     * %20. Every other link is first resolved against the article file, then matched in turn as
     * mail, in-app search with the host as the value, phone, the external-browser marker, a link
     * detectLink accepts, a Facebook scheme, and finally a general URL.
     */
    public void doWeblink(String url) {
        try {
            // according to the url, we open the correct handler

            if (url.endsWith(".pdf")) {
                TWXPdfUtil.handlePdf(this, url.replace(" ", "%20"), 0);
            } else {
                // resolve the url against the article file
                url = TWXFile.getWebviewUrl(url, articleFile);
                if (url.startsWith("mailto:")) {
                    TWXNavigator.navigateToEmailSheet(Uri.parse(url), getContext());
                } else if (url.startsWith("tp-search")) {
                    TWXNavigator.navigateToSearch(Uri.parse(url).getHost(), contentItemProjectId, getActivity());
                } else if (url.startsWith("tel:") || url.startsWith("callto:")) {
                    TWXNavigator.navigateToCall(getContext(), url);
                } else if (url.contains(TWXAppConstants.EXTERNAL_BROWSER_STRING)) {
                    TWXNavigator.navigateToURLString(url, contentItemProjectId, getContext());
                } else if (TWXLinkUtil.detectLink(this, url)) {
                    // Special tp link something, stop now
                    TWXLogger.warn("Special tp link detected : " + url);

                } else {
                    try {
                        Uri uri = Uri.parse(url);
                        // For a URL without a scheme, getScheme returns null and equals throws.
                        // The inner catch logs it, and the URL falls through to the general
                        // handling below.
                        if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return;
                        }
                    } catch (Exception e) {
                        TWXLogger.error(e.toString());
                    }

                    //if no connection needed for the url, just load this url, if connection needed, check for connection to display it.
                    if(connectionNeededUrl(url) && !TWXUtil.hasNetworkConnection(getContext())) {
                        showNoConnectionDialog();
                    } else if (url.equalsIgnoreCase("tp-subscriptions://self")) {
                        TWXNavigator.navigateToPayWall("project", contentItemProjectId, contentItemTitleText, true, true, false, null, getActivity());
                    } else {
                        TWXNavigator.navigateToURL(Uri.parse(url), contentItemProjectId, context);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the dispatch logs the URL, in its resolved form if resolution was
            // reached, and shows the weblink error.
            TWXLogger.error("Failed to load URL: " + url);
            TWXAlerter.showError(R.string.error_failed_loading_weblink, getContext());
        }
    }

    public void handleAnalytics(int page) {
        TWXAnalytics.sharedAnalytics(context).trackContentItemIdView(contentItemId, page);
    }

	/**
	 * True for any URL starting with http, which includes https, or containing com.allalin.widget
	 * anywhere.
	 */
	public boolean connectionNeededUrl(String newUrl) {
        //used to check if a connection is needed for the given url
        return newUrl.startsWith("http") || newUrl.contains("com.allalin.widget");
    }

    public void showNoConnectionDialog(){
        // The dialog cannot be cancelled with back or an outside tap, so the OK button is the only
        // way to dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.error_no_internet_connection)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing, we just dismiss the dialog here
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void checkForTpPagelink(String url) {
        // check for link to this content item
        onLoadURL(url);
    }

    public ScrollView getScrollView() {
        return longpageScrollview != null ? longpageScrollview : articleScrollview;
    }

    /**
     * Places a w x h child at (x, y) inside a RelativeLayout through its left and top margins.
     */
    public RelativeLayout.LayoutParams getRelativeParam(int x, int y, int w, int h, boolean defaultPage) {
        RelativeLayout.LayoutParams lpvf = new RelativeLayout.LayoutParams(w, h);
        lpvf.setMargins(x, y, 0, 0);
        return lpvf;
    }

    /**
     * Stores the XML page size that calculateScale and the offset methods divide by. It must be
     * set before calculateScaleAndOffset runs.
     */
    public void setDimensions(int w, int h) {
        xmlWidth = w;
        xmlHeight = h;
    }

    public void setOrientationAndWidthHeight(FragmentActivity activity) {
        // A square screen counts as portrait. height loses the device status-bar height, scaled to
        // pixels, so the content is fitted below the bar.
        DisplayMetrics dm = new DisplayMetrics();
        // fetch screen width and height
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int wPix = dm.widthPixels;
        int hPix = dm.heightPixels;

        isPortrait = wPix <= hPix;
        width = wPix;
        // remove status bar height
        height = hPix - TWXPixelKit.scaledPixel(TWXDeviceKit.getStatusBarHeight(context), context);
    }

    //The scale is calculated, depending on size of the screen and the content size
    //The article will be drawn in a square with the aspect ratio of the content
    //in this square the article will be scaled keeping there aspect ratio and centered on the screen.
    //this calculation will set the scale to the right value to show the article

    public void calculateScaleAndOffset() {
        // The scale must be computed first, because both offset methods use it.
        calculateScale();
        if (isPortrait) {
            calculateOffSetPortrait();
        } else {
            calculateOffSetLandscape();
        }
    }

    /**
     * Fits the XML page inside the screen area, keeping its aspect ratio, by taking the smaller of
     * the two axis ratios. In portrait the XML width and height are swapped against the screen
     * axes, and the correction comes off the XML axis matched to screen height. Example: portrait
     * 1080 x 1800 with a 1024x768 layout and correction 20 gives 1080 / 768 = 1.40625 and 1800 /
     * 1004 ≈ 1.793, so scale is 1.40625.
     */
    private void calculateScale() {
        // calculate scale of article related to screen real estate
        screenDensity = getResources().getDisplayMetrics().density;
        if (isPortrait) {
            // portrait mode
            double horizontalScale = width / xmlHeight;
            double verticalScale = height / (xmlWidth - getXmlCorrection());

            scale = Math.min(verticalScale, horizontalScale);
        } else {
            // landscape mode
            double horizontalScale = width / xmlWidth;
            double verticalScale = height / (xmlHeight - getXmlCorrection());

            scale = Math.min(verticalScale, horizontalScale);
        }
    }

    public int getScreenWidth(Context context) {
        return TWXDeviceKit.getScreenWidth(context);
    }

    public int getScreenHeight(Context context) {
        return TWXDeviceKit.getScreenHeight(context);
    }

    /**
     * Centers the scaled page in the free space, never going below 0. Landscape 1920 x 1020 with a
     * 1024x768 layout and correction 0 gives scale 1.328125 and a 1360 x 1020 page, so offsetX is
     * (1920 - 1360) / 2 = 280 and offsetY is 0.
     */
    private void calculateOffSetLandscape() {
        double deltaw = width - (scale * xmlWidth);
        double deltah = height - (scale * (xmlHeight - getXmlCorrection()));
        offsetX = deltaw < 0 ? 0 : deltaw / 2;
        offsetY = deltah < 0 ? 0 : deltah / 2;
    }

    /**
     * Portrait counterpart with the XML axes swapped. In the 1080 x 1800 example, the page is 1080
     * x 1411.875 px, so offsetX is 0 and offsetY is (1800 - 1411.875) / 2 ≈ 194.06.
     */
    private void calculateOffSetPortrait() {
        double deltaw = width - (scale * xmlHeight);
        double deltah = height - (scale * (xmlWidth - getXmlCorrection()));
        offsetX = deltaw < 0 ? 0 : deltaw / 2;
        offsetY = deltah < 0 ? 0 : deltah / 2;
    }

	/**
	 * Returns the height taken off the XML page before fitting, chosen by the layout type of the
	 * publication XML. It is 20 for 1024x768 when the settings show a status bar, and 0 when they
	 * hide it or reading the flag fails. It is 0 for the 568x320, 667x375 and 736x414 layouts, 48
	 * for any other known type, and 0 when no type is found.
	 */
	public int getXmlCorrection() {
        int DEFAULT_SYSTEMBAR_HEIGHT = 48;
        int DEFAULT_STATUSBAR_HEIGHT = 20;
        TWXPublicationUtil.XmlTypes publicationType = TWXPublicationUtil.getPublicationXmlType(publicationsettings.getPublicationXml());
        if (publicationType != null) {
            // statusbar : 1024 x 768
            if (publicationType.getName().equalsIgnoreCase("1024x768")) {
                boolean showStatusBar = false;
                try {
                    showStatusBar = publicationsettings.isShowStatusBar();
                } catch (Exception e) {
                    TWXLogger.error("Failed to get isShowStatusBar", e);
                }
                if (!showStatusBar) {
                    // hide
                    DEFAULT_STATUSBAR_HEIGHT = 0;
                }
            }
            // small device layouts
            else if (publicationType.getName().equalsIgnoreCase("568x320") || publicationType.getName().equalsIgnoreCase("667x375") || publicationType.getName().equalsIgnoreCase("736x414")) {
                DEFAULT_STATUSBAR_HEIGHT = 0;
            }
            // default
            else {
                DEFAULT_STATUSBAR_HEIGHT = DEFAULT_SYSTEMBAR_HEIGHT;
            }
        }
        // error
        else {
            // correction always 0
            DEFAULT_STATUSBAR_HEIGHT = 0;
        }
        return DEFAULT_STATUSBAR_HEIGHT;
    }

    /**
     * Both methods ask the page delegate to load a fixed tp- URL naming the previous or next
     * article.
     */
    public void previousArticle() {
        getPageDelegate().onLoadURL("tp-previous-article://show");
    }

    public void nextArticle() {
        getPageDelegate().onLoadURL("tp-next-article://show");
    }

    @Override
    public void consumeNotification(TWXNotification notification){
        // Only notifications for this item are handled. Progress info is parsed as an integer, so
        // non-numeric info throws. A finished download reloads the content URL from Realm, marks
        // the item downloaded and rebuilds the page as startProcessingContentItem does. A failed
        // download shows the notification info as the error message.
        if (notification.getItemId().equals(contentItemId)) {

            if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemProgress)) {
                didUpdateProgress(Integer.parseInt(notification.getInfo()));
            } else if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemDownloaded)) {
                // Reload
                Realm realm = Realm.getDefaultInstance();
                contentContentUrlString = TWXContentRepository.contentItemById(contentItemId, context, realm).getContentUrlString();
                TWXContentRepository.closeRealm(realm);
                contentItemDownloaded = true;
                makeEmptyForContent();
                startLoading();
            } else if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemDownloadFailed)) {
                failedProcessingContentItem(notification.getInfo(), contentItemToctitleText.isEmpty() ? contentItemTitleText : contentItemToctitleText);
            }
        }
    }
}
