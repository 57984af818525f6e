package com.allalin.twixlreader.views.detail;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallbackWebView;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXDownloadAPITask;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXJavaScriptKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.allalin.twixlreader.views.base.TWXWebView;
import com.allalin.twixlreader.views.detail.article.util.TWXPdfUtil;

import io.realm.Realm;

/**
 * Detail page that shows a content item in a web view. It is also the web view's callback, so
 * custom "tp-" URLs from the page content are answered here instead of being loaded.
 */
public final class TWXDetailPageWebviewer extends TWXDetailPage implements TWXCallbackWebView {

    private String contentItemContentUrlString;
    private String contentItemLocalUrl;
    private boolean contentItemPackaged;

    private TWXWebView webView;

    private Context context;

    // create a new instance
    public static TWXDetailPageWebviewer newInstance(String contentItemId, boolean processOnInstantiateItem) {
        // arguments go into the fragment bundle so they survive the framework recreating the
        // fragment; onCreateView reads both back
        TWXDetailPageWebviewer fragment = new TWXDetailPageWebviewer();
        Bundle args = new Bundle();
        args.putString("contentItemId", contentItemId);
        args.putBoolean("processOnInstantiateItem", processOnInstantiateItem);
        fragment.setArguments(args);
        return fragment;
    }

    // load webview the first time
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        //  set context
        context = inflater.getContext();

        // set config
        contentItemId = getArguments().getString("contentItemId");

        // locals
        Realm realm = Realm.getDefaultInstance();
        // everything needed later is copied into fields before the realm is closed, so no code
        // below touches realm objects after closeRealm
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);

        // set local vars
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

        // webviewer specific vars
        contentItemContentUrlString = contentItem.getContentUrlString();
        // packaged items load from localURL, all others load contentItemContentUrlString as given
        // (see startLoading)
        contentItemPackaged = contentItem.isPackaged();
        contentItemLocalUrl = contentItem.localURL(context);

        // close realm
        TWXContentRepository.closeRealm(realm);

        // init view
        processOnInstantiateItem = getArguments().getBoolean("processOnInstantiateItem");

        // build my webview
        webView = new TWXWebView(getActivity());
        // callbacks come back to this page, which routes every URL load through doLoadUrl
        webView.webViewCallback = this;
        // stays invisible until startLoading has set its layout and started a load;
        // stopProcessingContentItem hides it again
        webView.setVisibility(View.INVISIBLE);
        view.addView(webView);

        // set colors
        configureColors();

        // return view
        return view;
    }

    // on destroy
    @Override
    public void onDestroy() {
        // call super
        super.onDestroy();

        // stop loading webview
        webView.loadUrl("about:blank");
    }

    // on start
    @Override
    public void onStart() {
        // call super
        super.onStart();

        // process contentitem
        if (processOnInstantiateItem) {
            // do not process next time
            processOnInstantiateItem = false;

            // then start processing item
            startProcessingContentItem();
        }
    }

    // start rendering our contentitem
    @Override
    public void startProcessingContentItem() {
        // call super
        super.startProcessingContentItem();

        // check if downloaded and content isn't null
        if (contentItemDownloaded && contentContentUrlString != null) {
            // show it already
            makeEmptyForContent();

            // load it
            startLoading();
        }
        else {
            // title label
            titleLabel.setText(contentItemToctitleText.isEmpty() ? contentItemTitleText : contentItemToctitleText);

            // description text
            descriptionLabel.setText(translate(R.string.preparing_download));

            // show header if not hidden
            if (!contentItemCellStyleCoverScaling.equals("none")) {
                // only the thumbnail is fetched here; the content itself waits for the downloaded
                // notification handled in consumeNotification
                Picasso.with(context).load(contentItemCoverImageUrl).into(articleThumbnailView);
            }

            // set progress
            loadingLinearLayout.setVisibility(View.VISIBLE);

            // queue contentItem the highest priority
            TWXDownloadAPITask.reloadContentItem(contentItemId, TWXDownloadManager.kDownloadTypeHigh, context.getApplicationContext(), false);
        }
    }

    /**
     * hide and blank the web view before resetting, so a reused page neither shows nor keeps
     * running the previous item's content
     */
    @Override
    public void stopProcessingContentItem() {
        // hide webview to avoid flashing screen
        webView.setVisibility(View.INVISIBLE);

        // cancel loading
        webView.loadUrl("about:blank");

        // reset the page
        prepareForReuse();
    }

    /**
     * validation reads the item as stored now, which can differ from onCreateView once a download
     * has finished; the URLs still come from the fields captured there
     */
    @Override
    protected void startLoading() {
        // set locals
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
        // null means valid; any other string is shown as the failure text
        String validationError = contentItem.validationErrors(context);

        // close connection
        TWXContentRepository.closeRealm(realm);

        // check if valid
        if (validationError == null) {
            // calculate actual content url
            String actualContentUrl = contentItemContentUrlString;

            // check if packaged
            if (contentItemPackaged) {
                // set actual content url
                actualContentUrl = contentItemLocalUrl;
            }

            // check if not null
            if (actualContentUrl != null) {
                // remote or local?
                if (actualContentUrl.startsWith("http") || actualContentUrl.startsWith("https")) {
                    // load remote url
                    webView.loadUrl(actualContentUrl);
                }
                else {
                    // load local file
                    webView.loadUrl("file://" + actualContentUrl);
                }
            }

            // set bounds
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // the web view fills the page except for a top margin of one action bar height, which
            // goes through setScaledMargins
            int topMargin = TWXDeviceKit.getActionBarHeight(context);
            TWXPixelKit.setScaledMargins(params, 0.0F, topMargin, 0.0F, 0.0F, context);
            webView.setLayoutParams(params);

            // show it
            webView.setVisibility(View.VISIBLE);
        }
        else {
            // content item is not valid
            super.failedProcessingContentItem(validationError, contentItemToctitleText.isEmpty() ? contentItemTitleText : contentItemToctitleText);
        }
    }

    /**
     * every page receives every notification (see TWXDetailScrollView.sendNotification), so each
     * page acts only on its own item id
     */
    @Override
    public void consumeNotification(TWXNotification notification) {
        // does the notification belong to our item?
        String notificationItemId = notification.getItemId();
        // progress notifications carry the value as a decimal string in getInfo; parseInt throws
        // on anything else
        if (notificationItemId.equals(contentItemId)) {
            // check what we got, dispatch events
            if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemProgress)) {
                // set locals
                int currentProgress = Integer.parseInt(notification.getInfo());

                // update UI
                didUpdateProgress(currentProgress);
            }
            else if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemDownloaded)) {
                // show the content area
                makeEmptyForContent();

                // start loading
                startLoading();
            }
            else if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemDownloadFailed)) {
                // show the failure
                failedProcessingContentItem(notification.getInfo(), contentItemToctitleText.isEmpty() ? contentItemTitleText : contentItemToctitleText);
            }
        }
    }

    /*
     * WEBVIEW CALLBACKS
     *
     */

    @Override
    public void onReceivedTitle(String title) {

    }

    @Override
    public void onStartLoading() {

    }

    @Override
    public void onFinishedLoading() {

    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onCloseWindow() {

    }

    /**
     * returning true means the app consumed the URL and the web view must not load it, false lets
     * the web view load it inline
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String location) {
        // Let WebView handle redirects and non-intercepted links
        return this.doLoadUrl(view, location, false);
    }

    /**
     * links that ask for a new window are handed to the app navigator using the URL under the
     * touch point; no window is ever created, so resultMsg is never used
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        try {
            // getExtra only holds a URL when the hit test found a link or image; otherwise nothing
            // is navigated
            WebView.HitTestResult result = view.getHitTestResult();
            String data = result.getExtra();
            if (data != null) {
                // try load url
                this.doLoadUrl(view, data, true);
            }
        }
        catch (Exception ex) {
            // translate
            String error = TWXTranslationKit.translate(context, R.string.error_failed_to_navigate_to_url);

            // log and alert
            TWXLogger.error(error, ex);
            // a failure here only alerts the user; the method still returns false
            TWXAlerter.showError(error, context);
        }

        // no new window is created
        return false;
    }

    /*
     * PRIVATE METHODS
     *
     */

    private boolean doLoadUrl(WebView view, String location, boolean openFromOnCreate) {
        // let return value
        boolean ret = false;

        // get uri
        Uri uri = Uri.parse(location);

        // opened as a new window?
        if (openFromOnCreate) {
            // navigate to the url
            TWXNavigator.navigateToURLString(location, null, context);

            // don't load our own
            ret = true;
        }
        // check scheme
        else if (uri.getScheme().equalsIgnoreCase("tp-swiping")) {
            if (uri.getHost().equalsIgnoreCase("enable")) {
                // disable swiping
                onDisableSwiping();
            }
            else if (uri.getHost().equalsIgnoreCase("disable")) {
                // enable paging again
                onResetSwiping();
            }

            // don't load url, it is a swipe invocation
            ret = true;
        }
        else if (uri.getScheme().equalsIgnoreCase("tp-entitlements-get-token")) {
            // set vars
            Realm realm = Realm.getDefaultInstance();
            // the project id was captured in onCreateView; the realm stays open until the token
            // has been read
            TWXProject project = TWXContentRepository.projectById(contentItemProjectId, context, realm);
            String entitlementToken = project.getEntitlementToken();

            // close connection
            TWXContentRepository.closeRealm(realm);

            // invoke javascript
            TWXJavaScriptKit.runGetEntitlementToken(uri, view, entitlementToken);

            // don't load url
            ret = true;
        }
        else if (uri.getScheme().equalsIgnoreCase("tp-device-info")) {
            // set vars
            Realm realm = Realm.getDefaultInstance();
            // device values and the project's entitlement token are collected while the realm is
            // open, then passed to the page's JavaScript
            TWXProject project = TWXContentRepository.projectById(contentItemProjectId, context, realm);
            String deviceUuid = TWXDeviceKit.getUUID(context);
            String appVersion = TWXReaderSettings.appVersion(context);
            String appIdentifier = TWXReaderSettings.appIdentifier(context);
            String entitlementToken = project.getEntitlementToken();

            // close connection
            TWXContentRepository.closeRealm(realm);

            // invoke javascript
            TWXJavaScriptKit.runGetDeviceInfo(uri, webView, deviceUuid, appVersion, appIdentifier, entitlementToken);

            // don't load url
            ret = true;
        }
        // is it a pdf?
        else if (location.toLowerCase().endsWith(".pdf")) {
            // navigate to native pdf controller
            TWXPdfUtil.handlePdf(this, location, 0);

            // don't load url
            ret = true;
        }
        else if (location.equalsIgnoreCase("tp-article-top://show")) {
            // scroll to top
            view.scrollTo(0, 0);

            // don't load url
            ret = true;
        }
        else if (location.equalsIgnoreCase("tp-article-bottom://show")) {
            // scroll to bottom
            view.scrollTo(0, view.getContentHeight());

            // don't load url
            ret = true;
        }
        else if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
            // is it a pdf?
            if (uri.toString().endsWith(".pdf")) {
                // spaces are escaped before the hand-off, so "a b.pdf" is passed on as "a%20b.pdf"
                TWXNavigator.navigateToExternalPdfController(contentItemProjectId, uri.toString().replace(" ", "%20"), context);
            }
            // is it meant to be shown in an external browser?
            else if (uri.toString().contains(TWXAppConstants.EXTERNAL_BROWSER_STRING)) {
                // open url in external webbrowser
                TWXNavigator.navigateToBrowser(uri.toString(), context);
            }
            // is it meant to be shown in a modal view?
            else if (uri.toString().contains(TWXAppConstants.WEB_BROWSER_STRING)) {
                // the marker checks run in order, so a URL containing both markers goes to the
                // external browser; http(s) URLs with neither marker load inline, and any other
                // scheme goes to the delegate's onLoadURL
                TWXNavigator.navigateToURL(uri, contentItemProjectId, context);
            }
            else {
                // just open inline
                return false;
            }

            // don't load url in this, load it modally
            ret = true;
        }
        else ret = onLoadURL(location);

        // return it
        return ret;
    }
}
