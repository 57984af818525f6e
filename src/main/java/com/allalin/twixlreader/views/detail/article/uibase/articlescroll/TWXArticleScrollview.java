/*
 * Shows one article's pages as a vertical stack inside a ScrollView and moves between them one
 * page at a time. init builds a RelativeLayout that holds three overlaid views per page: a
 * thumbnail ImageView, a TWXPageImageView and a TWXPageInteractiveContent. Each page is placed
 * below the previous one by view id. The navigation methods and touch swipes change activeItem and
 * render the target page through renderPage. They then scroll to activeItem * itemHeight and clear
 * pages that are no longer next to the active one, which releases their images. A smooth snap
 * reports its landing back to this same object through onPageChanged. Audio, autoplay, analytics
 * and the saved page per article are all delegated to TWXDetailPageArticle.
 */
package com.allalin.twixlreader.views.detail.article.uibase.articlescroll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXPage;
import com.allalin.twixlreader.views.detail.article.util.TWXFileLocator;
import com.allalin.twixlreader.views.detail.article.util.TWXViewUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own touch listener, gesture listener and page-changed listener, so swipe detection,
 * snapping and the work done after a scroll all stay inside this class.
 */
public class TWXArticleScrollview extends ScrollView implements View.OnTouchListener,
        GestureDetector.OnGestureListener, TWXPageChangedListener {
    TWXPageChangedListener pageChangedListener;
    /**
     * Page count fixed at construction; next and last treat maxItem - 1 as the last valid index.
     */
    private int maxItem = 0;
    /**
     * Index of the page on screen. onTouch overwrites it on every event with the article's current
     * page position.
     */
    private int activeItem = 0;
    /**
     * Page shown before a jump by gotoPage, first or last; their load callbacks compare against it
     * to decide which old pages to clear.
     */
    private int previousActiveItem = 0;
    /**
     * Raw screen Y of the first move event of a gesture; ACTION_UP compares the release point with
     * it to detect a page swipe.
     */
    private float prevScrollY = 0;
    /**
     * True until the first ACTION_MOVE of a gesture; ACTION_UP sets it back so the next gesture
     * records a fresh start point.
     */
    private boolean start = true;
    /**
     * Set only by a smooth snap; onScrollChanged clears it when the scroll lands on a page
     * boundary and then reports the landing.
     */
    private boolean busyScrolling;
    /**
     * Height of one page slot in pixels, truncated from the constructor's double; every scroll
     * target is a multiple of it.
     */
    private int itemHeight = 0;

    public String DEFAULT_PAGE_TYPE = "default";
    /**
     * The three lists are parallel, and index i holds page i's views. renderPage and cleanUp index
     * all of them with one index, so init adds exactly one entry to each list per page.
     */
    private ArrayList<TWXPageImageView> pageImageViews = new ArrayList<>();
    private ArrayList<ImageView> pageThumbImageViews = new ArrayList<>();
    private ArrayList<TWXPageInteractiveContent> pageInteractiveContents = new ArrayList<>();
    private ArrayList<TWXPage> articlePages = new ArrayList<>();

    /**
     * Set when a drag pre-renders a neighbour, so repeated move events render it only once; every
     * page change clears both flags.
     */
    private boolean previousPageRendered = false;
    private boolean nextPageRendered = false;

    private Context context;
    private TWXDetailPageArticle twxDetailPageArticle;
    private GestureDetector gestureDetector;

    /**
     * Gates the manual swipe handling in onTouch.
     */
    public boolean mScrollEnabled;

    private int articleIndex;
    private String contentItemId;
    private String contentItemTocTitleText;

    /**
     * Stores the pages and scroll settings, hooks up touch handling and then builds all page views
     * at once through init. For that reason twxDetailPageArticle must already carry its width,
     * height and offsets.
     */
    public TWXArticleScrollview(Context context, int articleIndex, ArrayList<TWXPage> pages,
                                double itemHeight, boolean scrollEnabled,
                                TWXDetailPageArticle twxDetailPageArticle) {

        super(context);

        this.context = context;
        this.twxDetailPageArticle = twxDetailPageArticle;
        this.setVerticalFadingEdgeEnabled(false);
        this.setFadingEdgeLength(0);
        this.setSmoothScrollingEnabled(true);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        maxItem = pages.size();
        this.itemHeight = (int) itemHeight;

        gestureDetector = new GestureDetector(context, this);
        setOnTouchListener(this);

        // An article with one page or none always gets scrolling enabled, whatever the argument
        // says; with more pages the caller decides.
        if (pages.size() > 1)
            mScrollEnabled = scrollEnabled;
        else
            mScrollEnabled = true;

        this.articlePages = pages;
        this.articleIndex = articleIndex;

        this.contentItemId = contentItemId;
        this.contentItemTocTitleText = contentItemTocTitleText;

        // register with the callback to be called if activeItem changes
        setPageChangedListener(this);
        //init rendering
        init();
    }

    /**
     * The container's height is the page count times the page height, for example 3 pages at 1024
     * px give 3072 px. Each page is stacked below the previous one.
     */
    public void init() {
        int pageWidth = (int) twxDetailPageArticle.width;
        int pageHeight = (int) twxDetailPageArticle.height;
        setTag(articleIndex);

        RelativeLayout articleLayout = new RelativeLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(pageWidth, (articlePages.size() * pageHeight));
        articleLayout.setLayoutParams(params);
        articleLayout.setBackgroundColor(Color.TRANSPARENT);

        // Both chains start from fresh ids that no child carries, so the first page's BELOW rule
        // matches no view and the page sits at the top.
        int lastId = TWXViewUtil.getNextViewId();
        int lastIdAction = TWXViewUtil.getNextViewId();

        for (int i = 0; i < articlePages.size(); i++) {
            ImageView imgView = new ImageView(context);
            TWXPageImageView imageView = new TWXPageImageView(context, articlePages.get(i), twxDetailPageArticle);

            imageView.setLayerType(View.LAYER_TYPE_NONE, null);
            int newIdImage = TWXViewUtil.getNextViewId();
            int newIDAction = TWXViewUtil.getNextViewId();
            imageView.setId(newIdImage);
            imageView.setTag(i);

            // Each view is inset by offsetX on both sides and offsetY at top and bottom. With
            // pageHeight 1024 and offsetY 12, the view is 1000 tall plus 24 px of margin, so every
            // page slot still advances exactly pageHeight.
            int pSideMargin = (int) Math.round(twxDetailPageArticle.offsetX);
            int pTopMargin = (int) Math.round(twxDetailPageArticle.offsetY);
            int pBottomMargin = (int) Math.round(twxDetailPageArticle.offsetY);
            RelativeLayout.LayoutParams imgViewLayout = new RelativeLayout.LayoutParams(
                    pageWidth - (pSideMargin * 2),
                    pageHeight - (pTopMargin + pBottomMargin));
            imgViewLayout.addRule(RelativeLayout.BELOW, lastId);
            imgViewLayout.setMargins(pSideMargin, pTopMargin, pSideMargin, pBottomMargin);
            imgViewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            // The thumbnail view shares its layout params with the page image and is added just
            // before it, so it lies underneath at the same position.
            pageThumbImageViews.add(imgView);
            imgView.setLayoutParams(imgViewLayout);

            // Add Views to main Layout
            articleLayout.addView(imgView, imgViewLayout);

            pageImageViews.add(imageView);
            imageView.setLayoutParams(imgViewLayout);
            // Add Views to main Layout
            articleLayout.addView(imageView, imgViewLayout);
            // Only the page image ids chain the image column. The thumbnails carry no id and
            // follow the same rules through the shared params.
            lastId = newIdImage;

            // The interactive layer has its own id chain with the same size and margins, so it
            // overlays the page image it belongs to.
            TWXPageInteractiveContent contentView = new TWXPageInteractiveContent(twxDetailPageArticle, context, articlePages.get(i));
            contentView.setId(newIDAction);
            contentView.setTag(DEFAULT_PAGE_TYPE);
            pageInteractiveContents.add(contentView);
            RelativeLayout.LayoutParams actionViewLayout = new RelativeLayout.LayoutParams(pageWidth - (pSideMargin * 2), pageHeight - (pTopMargin + pBottomMargin));
            actionViewLayout.setMargins(pSideMargin, pTopMargin, pSideMargin, pBottomMargin);
            actionViewLayout.addRule(RelativeLayout.BELOW, lastIdAction);
            actionViewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            contentView.setLayoutParams(actionViewLayout);
            // Add Views to main Layout
            articleLayout.addView(contentView, actionViewLayout);
            lastIdAction = newIDAction;
        }

        // The RelativeLayout is the ScrollView's single child and holds every page.
        addView(articleLayout);
    }

    /**
     * This method is triggered when a smooth scroll to a new page has finished (PageChangedListener-pattern)
     *
     * @param newPageIndex the current page index in the ScrollView
     */
    @Override
    public void onPageChanged(int newPageIndex) {
        // After a swipe lands, plays nothing from the old page and renders the new one. Analytics
        // get the 1-based page number. Both neighbours are cleared, including any a drag
        // pre-rendered, and the flags are reset so the next drag can pre-render again.
        twxDetailPageArticle.stopCurrentAudio();
        twxDetailPageArticle.startAutoPlay(false);
        renderPage(newPageIndex, null);
        twxDetailPageArticle.handleAnalytics(newPageIndex + 1);
        cleanUp(newPageIndex - 1);
        cleanUp(newPageIndex + 1);
        nextPageRendered = false;
        previousPageRendered = false;
    }

    /**
     * Returns the TWXPageInteractiveContent of the active page
     *
     * @return the current content layout, or null if there is none
     */
    public RelativeLayout getCurrentInteractiveContainer() {
        // An out-of-range activeItem makes get throw; the exception is logged and null is returned
        // instead.
        RelativeLayout actions;
        try {
            actions = pageInteractiveContents.get(activeItem);
        } catch (Exception e) {
            TWXLogger.error(e);
            actions = null;
        }
        return actions;
    }

    public void renderPrevious() {
        // Called on drag moves; the flag limits it to one render per page change, and page 0 has
        // nothing before it.
        if (!previousPageRendered) {
            if (activeItem > 0) {
                previousPageRendered = true;
                renderPage(activeItem - 1, null);
            }
        }
    }

    public void renderNext() {
        if (!nextPageRendered) {
            // Mirrors renderPrevious at the upper end: the last page has no next page to render.
            if (activeItem < articlePages.size() - 1) {
                nextPageRendered = true;
                renderPage(activeItem + 1, null);
            }
        }
    }

    public void renderPage(int index, TWXPageImageView.ArticleLoadingListener listener) {
        // An out-of-range index returns at once and never calls the listener, so callbacks waiting
        // on it do not run.
        if (index< 0 || index >= pageImageViews.size()) {
            return;
        }
        TWXPageImageView img = pageImageViews.get(index);
        if (img != null) {

            // Once the image is loaded the listener is called right away, synchronously, instead
            // of rendering the page again.
            if (!img.imageLoaded) {
                TWXPage page = articlePages.get(index);

                // For PDF pages a prebuilt JPEG thumbnail is shown beneath the full image. Index 2
                // of "a_full.pdf" maps to "a_thumb3.jpg", resolved against the article file, and
                // is decoded only if that file exists.
                if (page.getFull(twxDetailPageArticle.publicationsettings.getPublicationXml()).endsWith(".pdf")) {
                    int pageNumber = index + 1;
                    File imagePath = TWXFileLocator.getPathForUrl(page.getFull(twxDetailPageArticle.publicationsettings.getPublicationXml()).replace("_full.pdf", "_thumb" + pageNumber + ".jpg"), twxDetailPageArticle.articleFile);
                    if (imagePath.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
                        pageThumbImageViews.get(index).setImageBitmap(myBitmap);
                    }
                }

                img.render(listener);
            } else {
                if (listener != null) {
                    listener.articleLoaded();
                }
            }
        }

        // The interactive layer is rendered separately from the image, and its contentLoaded flag
        // keeps that to a single render.
        TWXPageInteractiveContent pageInteractiveContent = pageInteractiveContents.get(index);
        if (!pageInteractiveContent.contentLoaded){
            pageInteractiveContent.render();
        }
    }

    public void runAutoPlay(boolean force) {
        // Guards against an index that init never filled, such as any index for an article without
        // pages.
        if (activeItem < 0 || activeItem >= pageInteractiveContents.size()) {
            return;
        }
        TWXPageInteractiveContent twxPageInteractiveContent = pageInteractiveContents.get(activeItem);
        twxPageInteractiveContent.runAutoPlay(force);
    }

    /**
     * Jumps straight to a page without rendering or clearing anything. ScrollView limits scrollTo
     * to the content height, so a call made before layout can fall short. For example, page 2 at
     * 1000 px ends at 0, and the 2000 is kept for the next layout pass to apply.
     */
    public void movetoPage(int pageIndex) {

        this.activeItem = pageIndex;
        nextPageRendered = false;
        previousPageRendered = false;
        
        int desiredYPos = activeItem * itemHeight;
        scrollTo(0, desiredYPos);

        // get the current scrollPos
        this.desiredScrollY = -1;
        int currentYPos = getScrollY();

        if (currentYPos != desiredYPos) {
            this.desiredScrollY = desiredYPos;

            // retry the scroll after the next layout pass
            if (globalLayoutListener == null) {
                globalLayoutListener =
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            public void onGlobalLayout() {
                                // -1 means no target is pending, so the current position is simply
                                // applied again.
                                int desiredY = (desiredScrollY == -1) ? getScrollY() : desiredScrollY;
                                desiredScrollY = -1;
                                scrollTo(0, desiredY);
                            }
                        };

                getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            }
        }
    }

    public void gotoPage(int pageIndex) {
        // Asking for the page already shown does nothing.
        if (pageIndex != activeItem) {
            twxDetailPageArticle.stopCurrentAudio();
            this.previousActiveItem = this.activeItem;
            this.activeItem = pageIndex;
            // Runs once the target page image is ready. It snaps without animation and clears the
            // old page and its two neighbours unless they lie within one of the new page. From 3
            // to 2, pages 3 and 2 stay and 4 is cleared; from 5 to 2, pages 4, 5 and 6 are all
            // cleared.
            TWXPageImageView.ArticleLoadingListener listener = new TWXPageImageView.ArticleLoadingListener() {
                @Override
                public void articleLoaded() {
                    // A snap without animation does not itself set busyScrolling, so it does not
                    // lead to onPageChanged or its analytics call.
                    snapToActiveItem(false);
                    twxDetailPageArticle.startAutoPlay(false);
                    if ((previousActiveItem != activeItem)&&(previousActiveItem != activeItem+1)&&(previousActiveItem != activeItem-1)) {
                        cleanUp(previousActiveItem);
                    }
                    if ((previousActiveItem-1 != activeItem)&&(previousActiveItem-1 != activeItem+1)&&(previousActiveItem-1 != activeItem-1)) {
                        cleanUp(previousActiveItem - 1);
                    }
                    if ((previousActiveItem+1 != activeItem)&&(previousActiveItem+1 != activeItem+1)&&(previousActiveItem+1 != activeItem-1)) {
                        cleanUp(previousActiveItem +1);
                    }
                    nextPageRendered = false;
                    previousPageRendered = false;
                }
            };
            renderPage(activeItem, listener);
        }
    }

    public void previous(final boolean isPreview) {
        twxDetailPageArticle.stopCurrentAudio();

        // On the first page a step back only acts in preview mode. It clears pages 0 and 1, then
        // lowers currentArticle before calling previousArticle, but only if an earlier article
        // exists.
        if (activeItem == 0) {
            if (isPreview) {
                cleanUp(activeItem);
                cleanUp(activeItem+1);
                int oldValue = twxDetailPageArticle.currentArticle - 1;
                if(oldValue >= 0){
                    twxDetailPageArticle.currentArticle--;
                    twxDetailPageArticle.previousArticle();
                }
            }
        } else {
            activeItem--;

            TWXPageImageView.ArticleLoadingListener listener = new TWXPageImageView.ArticleLoadingListener() {
                @Override
                public void articleLoaded() {
                    snapToActiveItem(false);
                    twxDetailPageArticle.startAutoPlay(false);
                    // After stepping back, the page just left and the page beyond it are cleared,
                    // leaving the new page and the one before it.
                    cleanUp(activeItem+1);
                    cleanUp(activeItem+2);
                    nextPageRendered = false;
                    previousPageRendered = false;
                }
            };
            renderPage(activeItem, listener);
        }
    }

    public void next(final boolean isPreview) {

        twxDetailPageArticle.stopCurrentAudio();

        // On the last page a step forward only acts in preview mode: it clears the last two pages
        // and hands over to the next article.
        if (activeItem == maxItem - 1) {
            if (isPreview) {
                cleanUp(activeItem);
                cleanUp(activeItem - 1);
                twxDetailPageArticle.nextArticle();
            }
        } else {
            activeItem++;

            TWXPageImageView.ArticleLoadingListener listener = new TWXPageImageView.ArticleLoadingListener() {
                @Override
                public void articleLoaded() {
                    snapToActiveItem(false);
                    twxDetailPageArticle.startAutoPlay(false);
                    // After stepping forward, the two pages behind the new one are cleared.
                    cleanUp(activeItem-1);
                    cleanUp(activeItem-2);
                    nextPageRendered = false;
                    previousPageRendered = false;
                }
            };
            renderPage(activeItem, listener);
        }
    }

    public void first() {
        this.previousActiveItem = this.activeItem;
        this.activeItem = 0;
        TWXPageImageView.ArticleLoadingListener listener = new TWXPageImageView.ArticleLoadingListener() {
            @Override
            public void articleLoaded() {
                snapToActiveItem(false);
                twxDetailPageArticle.startAutoPlay(false);
                // With activeItem at 0, only page 0 and page 1 count as near. Coming from page 4
                // clears pages 3, 4 and 5; coming from page 1 clears only page 2.
                if ((previousActiveItem != activeItem)&&(previousActiveItem != activeItem+1)) {
                    cleanUp(previousActiveItem);
                }
                if ((previousActiveItem-1 != activeItem)&&(previousActiveItem-1 != activeItem+1)) {
                    cleanUp(previousActiveItem - 1);
                }
                if ((previousActiveItem+1 != activeItem)&&(previousActiveItem+1 != activeItem+1)) {
                    cleanUp(previousActiveItem +1);
                }
                nextPageRendered = false;
                previousPageRendered = false;
            }
        };
        renderPage(activeItem, listener);
    }

    public void last() {
        this.previousActiveItem = this.activeItem;
        // With an empty page list this becomes -1, and renderPage then returns without calling the
        // listener.
        this.activeItem = maxItem - 1;
        TWXPageImageView.ArticleLoadingListener listener = new TWXPageImageView.ArticleLoadingListener() {
            @Override
            public void articleLoaded() {
                snapToActiveItem(false);
                twxDetailPageArticle.startAutoPlay(false);
                // Mirror of first: only the last page and the one before it are kept.
                if ((previousActiveItem != activeItem)&&(previousActiveItem != activeItem-1)) {
                    cleanUp(previousActiveItem);
                }
                if ((previousActiveItem-1 != activeItem)&&(previousActiveItem-1 != activeItem-1)) {
                    cleanUp(previousActiveItem - 1);
                }
                if ((previousActiveItem+1 != activeItem)&&(previousActiveItem+1 != activeItem-1)) {
                    cleanUp(previousActiveItem +1);
                }
                nextPageRendered = false;
                previousPageRendered = false;
            }
        };
        renderPage(activeItem, listener);
    }

    /**
     * Resets the position and the index only; nothing is rendered or cleared here.
     */
    public void scrollToTop() {
        scrollTo(0, 0);
        this.activeItem = 0;
    }

    /**
     * Releases every page's thumbnail, image and interactive content, and resets the pre-render
     * flags.
     */
    public void cleanUp() {
        for (ImageView img : pageThumbImageViews) {
            img.setImageBitmap(null);
        }
        for (TWXPageImageView img : pageImageViews) {
            img.reset();
        }
        for (TWXPageInteractiveContent contentView : pageInteractiveContents) {
            contentView.cleanUp();
        }
        nextPageRendered = false;
        previousPageRendered = false;
    }

    /**
     * Each list is bounds-checked on its own, so callers can pass indexes such as activeItem - 2
     * or maxItem without checking first.
     */
    private void cleanUp(int indexToClear) {
        if (indexToClear < pageThumbImageViews.size() && indexToClear >= 0) {
            if (pageThumbImageViews.get(indexToClear) != null) {
                ImageView img = pageThumbImageViews.get(indexToClear);
                img.setImageBitmap(null);
            }
        }
        if (indexToClear < pageImageViews.size() && indexToClear >= 0) {
            if (pageImageViews.get(indexToClear) != null) {
                TWXPageImageView img = pageImageViews.get(indexToClear);
                img.reset();
            }
        }
        if (indexToClear < pageInteractiveContents.size() && indexToClear >= 0) {
            if (pageInteractiveContents.get(indexToClear) != null) {
                TWXPageInteractiveContent contentView = pageInteractiveContents.get(indexToClear);
                contentView.cleanUp();
            }
        }
    }

    public void stopAutoPlay() {
        int index = activeItem;

        if (index < pageInteractiveContents.size() && index >= 0) {
            if (pageInteractiveContents.get(index) != null) {
                TWXPageInteractiveContent contentView = pageInteractiveContents.get(index);
                contentView.stopAutoPlay();
            }
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the web overlay is shown the ScrollView never intercepts, so drags reach the child
        // views instead of scrolling the pages.
        if (twxDetailPageArticle.isWeboverlayShown) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        boolean bResult = true;

        // The index is resynced from the article on every event. previousItem records it so
        // scrollFinished can tell whether a swipe really changed the page.
        activeItem = twxDetailPageArticle.getCurrentPagePosition();
        twxDetailPageArticle.previousItem = activeItem;

        // If the detector consumes the event (only onSingleTapUp returns true), the touch is
        // consumed with no swipe handling.
        if (!gestureDetector.onTouchEvent(event)) {
            if (mScrollEnabled) {
                Boolean bConsumed = gestureDetector.onTouchEvent(event);
                int scrY = (int) event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        start = true;
                        // The swipe threshold is one fifteenth of a page: at 1024 px, a drag of
                        // more than 68 px up moves to the next page, and more than 68 px down
                        // moves to the previous one.
                        int SWIPE_PAGE_ON_FACTOR = 15;
                        int swipePageOffset = itemHeight / SWIPE_PAGE_ON_FACTOR;

                        if ((prevScrollY - (float) scrY) > swipePageOffset) {
                            if (activeItem < maxItem - 1)
                                activeItem++;
                        } else if (((float) scrY - prevScrollY) > swipePageOffset) {
                            if (activeItem > 0)
                                activeItem--;
                        }
                        // Always snaps smoothly, even back to the same page when the drag was too
                        // short or already at an end.
                        snapToActiveItem(true);
                        bConsumed = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The first move records the start point. Later moves pre-render the
                        // neighbour in the drag's direction: a finger moving up renders the next
                        // page.
                        if (start) {
                            start = false;
                            prevScrollY = (float) scrY;
                        } else {
                            if ((prevScrollY - (float) scrY) > 0)
                                renderNext();
                            else
                                renderPrevious();

                        }
                        break;
                }
                // While scrolling is disabled, true is returned so the ScrollView's own scrolling
                // never runs. On moves the detector's false lets the ScrollView follow the finger.
                bResult = bConsumed;
            }
        } else {
            bResult = true;
        }

        return bResult;
    }

    protected void snapToActiveItem(boolean bSmooth) {
        int desiredYPos = activeItem * itemHeight;
        // Remembers the active page for the current article before scrolling.
        twxDetailPageArticle.articlemap.put(twxDetailPageArticle.currentArticle, activeItem);
        if (bSmooth) {
            smoothScrollTo(0, desiredYPos);
            // Marks the animation so onScrollChanged can report when it lands on a page boundary.
            busyScrolling = true;
        } else {
            scrollTo(0, desiredYPos);
        }
    }

    private void scrollFinished() {
        // Nothing is reported when the snap returned to the page recorded at touch time.
        if ((activeItem != twxDetailPageArticle.previousItem)&&(pageChangedListener != null)) {
            pageChangedListener.onPageChanged(activeItem);
        }
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // A scroll position that is a whole multiple of itemHeight counts as landing: with 1000 px
        // pages, t = 2000 ends the smooth scroll on page 2.
        if (((t % itemHeight) == 0) && busyScrolling) {
            busyScrolling = false;
            scrollFinished();
        }
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // Saves the page, then passes the tap's view-relative coordinates on for hit testing;
        // returning true makes onTouch treat the tap as consumed.
        twxDetailPageArticle.articlemap.put(twxDetailPageArticle.currentArticle, activeItem);
        twxDetailPageArticle.tapCheck(event.getX(), event.getY());
        return true;
    }

    /**
     * The constructor registers this view itself; replacing it redirects what onPageChanged would
     * do after swipes.
     */
    public void setPageChangedListener(TWXPageChangedListener listener) {
        pageChangedListener = listener;
    }

    /**
     * Scroll target waiting for the next layout pass; -1 means none is pending.
     */
    private int desiredScrollY = -1;
    /**
     * Created by movetoPage the first time a scroll falls short.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
}
