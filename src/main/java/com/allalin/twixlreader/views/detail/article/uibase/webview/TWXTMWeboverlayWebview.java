package com.allalin.twixlreader.views.detail.article.uibase.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXAction;
import com.allalin.twixlreader.views.detail.article.model.TWXWebviewer;
import com.allalin.twixlreader.views.detail.article.util.TWXDeviceUtil;
import com.allalin.twixlreader.views.detail.article.util.TWXFile;
import com.allalin.twixlreader.views.detail.article.util.TWXLinkUtil;
import com.allalin.twixlreader.views.detail.article.util.TWXPdfUtil;

/**
 * WebView shown as an overlay popup on an article page. It routes link taps through the app's own
 * handlers and can show its video fullscreen in a container supplied by the page.
 */
@SuppressLint("NewApi")
public class TWXTMWeboverlayWebview extends WebView {
    private TWXDetailPageArticle twxDetailPageArticle;

    private int currentScrollX;
    private int currentScrollY;
    private TWXWebviewer webviewModel;
    private TWXAction action;
    private ImageView closeview;
    private FrameLayout mCustomViewContainer;
    private ProgressDialog progressDialogWeboverlay;
    private Context mContext;
    private FrameLayout mLayout;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    public MyWebChromeClient mFullscreenWebChromeClient;
    private MyWebChromeClient mWebChromeClient;
    private GestureDetector gestureDetector;
    /**
     * The fields are assigned before init() because init and the WebViewClient it installs read
     * action, closeview and the progress dialog.
     */
    public TWXTMWeboverlayWebview(final Context context, TWXDetailPageArticle twxDetailPageArticle,
                                  TWXWebviewer webviewModel, TWXAction action,
                                  ProgressDialog progressDialog, ImageView closeview, FrameLayout customViewContainer) {
        super(context);
        this.webviewModel = webviewModel;
        this.action = action;
        this.progressDialogWeboverlay = progressDialog;
        this.closeview = closeview;
        this.mCustomViewContainer = customViewContainer;
        this.twxDetailPageArticle = twxDetailPageArticle;
        init(context, twxDetailPageArticle);
    }

    public TWXTMWeboverlayWebview(Context context, TWXDetailPageArticle twxDetailPageArticle, AttributeSet attrs) {
        super(context, attrs);
        init(context, twxDetailPageArticle);
    }

    public TWXTMWeboverlayWebview(Context context, TWXDetailPageArticle twxDetailPageArticle, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, twxDetailPageArticle);
    }

    /**
     * This constructor does not run init(), so no settings, clients, layout or URL are set up.
     */
    public TWXTMWeboverlayWebview(Context context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(final Context context, TWXDetailPageArticle twxDetailPageArticle) {
        // mContext must be set before initWebSettings(), which passes it to the GPS check.
        this.mContext = context;
        this.twxDetailPageArticle = twxDetailPageArticle;
        twxDetailPageArticle.getScrollView();

        mLayout = new FrameLayout(context);
        // The WebView sits inside main_content of the inflated browser layout, and that layout is
        // wrapped in mLayout. Callers add getLayout() to the screen, not this view.
        FrameLayout mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_webbrowser, null);
        FrameLayout mContentView = mBrowserFrameLayout.findViewById(R.id.main_content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mLayout.addView(mBrowserFrameLayout, params);

        // This runs before the action-based settings further down. When the action asks for
        // scale-to-fit, those later calls override the overview and wide-viewport values chosen
        // here from webviewModel.
        initWebSettings();

        // This is set after initWebSettings(), so this client replaces the geolocation-only one
        // installed there. It grants geolocation itself as well.
        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);

        mContentView.addView(this);
        this.setTag("weboverlay");

        // ——————————————————————————————————————————————
        // FINAL LAYOUT SETTINGS FOR WEBVIEW
        // ——————————————————————————————————————————————

        int popupx = (int) (twxDetailPageArticle.scale * action.getPopupX());
        // Popup values are scaled to the page and truncated, e.g. scale 1.5 × 101 = 151.5 → 151.
        int popupy = (int) (twxDetailPageArticle.scale * action.getPopupY());
        int popupw = (int) (twxDetailPageArticle.scale * action.getPopupW());
        int popuph = (int) (twxDetailPageArticle.scale * action.getPopupH());

        if (!action.isUserInteractionAllowed()) {
            // swallow all touches when interaction is not allowed
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        new RelativeLayout.LayoutParams(popupw, popuph).setMargins(popupx, popupy, 0, 0);



        setVerticalScrollBarEnabled(action.isShowScrollbars());
        setHorizontalScrollBarEnabled(action.isShowScrollbars());

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // handle intents for the app
                if (url.startsWith("file:///android_asset/webkit/") || url.startsWith("file://android_asset/webkit/")) {
                    return true;
                }

                // The dialog is shown for every other URL, before the dispatch below.
                if (action.isShowLoadingIndicator()) {
                    progressDialogWeboverlay.show();
                }


                // Order matters: the first match wins. A URL containing both browser markers opens
                // externally, because that check comes first.
                if (url.startsWith("mailto:")) {
                    TWXNavigator.navigateToEmailSheet(Uri.parse(url), mContext);
                } else if (url.startsWith("tel:") || url.startsWith("callto:")) {
                    TWXNavigator.navigateToCall(mContext, url);
                } else if (url.equalsIgnoreCase("tp-close://self")) {
                    twxDetailPageArticle.closeWebOverlay(closeview);
                } else // check if this is a PDF file
                    if (url.endsWith(".pdf")) {
                        TWXPdfUtil.handlePdf(twxDetailPageArticle, url.replace(" ", "%20"), 0);
                    } else if (url.contains(TWXAppConstants.EXTERNAL_BROWSER_STRING)) {
                        TWXNavigator.navigateToURL(Uri.parse(url), twxDetailPageArticle.getContentItemProjectId(), getContext());
                    } else if (url.contains(TWXAppConstants.WEB_BROWSER_STRING)) {
                        twxDetailPageArticle.doWeblink(url);
                    } else if (TWXLinkUtil.detectLink(twxDetailPageArticle, url)) {
                        TWXLogger.warn("Special tp link detected : " + url);
                    } else {
                        try {
                            // A URL without a scheme makes getScheme() return null. The resulting
                            // exception is logged, and the URL is still loaded below.
                            Uri uri = Uri.parse(url);
                            if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
                                Intent fBIntent = new Intent(Intent.ACTION_VIEW, uri);
                                twxDetailPageArticle.startActivity(fBIntent);
                                // Unlike every other branch, returning false leaves the WebView to
                                // process the URL as well.
                                return false;
                            }
                        } catch (Exception e) {
                            TWXLogger.error(e.toString());
                        }
                        // Any other link is loaded inside this overlay, and cookies are flushed
                        // afterwards.
                        view.loadUrl(url);
                        CookieSyncManager.getInstance().sync();
                    }

                // True means the app handled the URL and the WebView does not navigate on its own.
                return true;
            }

        });

        // the viewport is a group of meta attributes used to provide information to the web browser about how it, specifically, should display the page.
        if (action.isScaleToFit()) {
            // This method sets whether the WebView loads pages in overview mode, that is, zooms out the content to fit on screen by width
            // This setting is taken into account when the content width is greater than the width of the WebView control,
            // for example, when getUseWideViewPort() is enabled.
            // It is false by default for applications built with API level 10 and below,
            // and true by default for applications built with API level 11 and above.
            getSettings().setLoadWithOverviewMode(true);
            // Enables support for the "viewport" HTML meta tag, so the page is laid out with a wide viewport.
            getSettings().setUseWideViewPort(true);
        }

        if (action.isShowScrollbars()) {
            setVerticalScrollBarEnabled(true);
            setHorizontalScrollBarEnabled(true);
        } else {
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
        }

        // Load the URL
        String url = TWXFile.getWebviewUrl(action.getUrl(), twxDetailPageArticle.articleFile);
        loadUrl(url);
    }


    /**
     * This only acts while a fullscreen custom view is shown, because mFullscreenWebChromeClient
     * is non-null only between onShowCustomView and onHideCustomView. It also drops the page's
     * reference to this overlay.
     */
    public void hide() {
        if (mFullscreenWebChromeClient != null) {
            mFullscreenWebChromeClient.onHideCustomView();
            twxDetailPageArticle.mWeboverlay = null;
        }
    }

    private void initWebSettings() {
        WebSettings settings = getSettings();
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Sets whether the WebView should support zooming using its on-screen zoom controls and gestures.
        // The particular zoom mechanisms that should be used can be set with setBuiltInZoomControls(boolean).
        // This setting does not affect zooming performed using the zoomIn() and zoomOut() methods.
        // The default is true.
        settings.setSupportZoom(true);
        settings.setSaveFormData(true);
        // Tells the WebView to enable JavaScript execution.
        // the default is false.
        settings.setJavaScriptEnabled(true);
        // setMediaPlaybackRequiresUserGesture needs API 17 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        settings.setAllowUniversalAccessFromFileURLs(true);
        // True if JavaScript is allowed to open windows automatically.
        // This applies to the JavaScript function window.open(). the default is false.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        // The WebView should enable support for the "HTML Geolocation API"
        // geolocation is disabled by default. This method is only for apps targeting API level 18 or lower.
        // Apps targeting API level 19 or above must declare the permissions accordingly in their AndroidManifest.xml file.
        if (TWXDeviceUtil.hasGPSSupport(mContext)) {
            // Every origin is granted geolocation without asking, and the grant is not retained.
            settings.setGeolocationEnabled(true);
            // This webchromeclient has onGeolocationPermissionsShowPrompt and works together.
            setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin,
                                                               GeolocationPermissions.Callback callback) {
                    callback.invoke(origin, true, false);
                }
            });
        }

        settings.setDomStorageEnabled(true);

        // user wants always to scale the websites to normal
        if (webviewModel.isScaleToFit()) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        } else { // user doesn't want to use the app to scale / change the websites
            // dynamically change the website elements on the page so that no horizontal scrolling is needed.
            // Word wrapping is removed so that no words are cut off.
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            // load pages using the viewport meta tag values.
            // If the value is false, uses the WebView is always going to load pages at 100% zoom level without zooming in or out.
            settings.setUseWideViewPort(false);

            // load every Web-Page in an overview mode. If this value is set to true, you will need to also scale your webview.
            settings.setLoadWithOverviewMode(false);
        }
    }

    public FrameLayout getLayout() {
        return mLayout;
    }

    /**
     * This is true while a fullscreen view from onShowCustomView is attached.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves fullscreen video, then steps back in history. Only when neither
        // applies does the key reach the WebView.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                return true;
            } else if (mCustomView == null && canGoBack()) {
                goBack();
                return true;
            }
        }
        // Any exception from the superclass is swallowed, and the key is reported as not handled.
        boolean handled = false;
        try {
            handled = super.onKeyDown(keyCode, event);
        } catch (final Exception e) {
            // ignored
        }
        return handled;
    }


    private class MyWebChromeClient extends WebChromeClient {
        private LinearLayout mVideoProgressView;
        private Surface mHolder;

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // False keeps the WebView's default console handling.
            return false;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return super.getDefaultVideoPoster();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

        /**
         * This requires mContext to be an Activity; any other Context makes the cast throw.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((Activity) mContext).setTitle(title);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            TWXTMWeboverlayWebview.this.setVisibility(View.GONE);
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
            } else {
                // The Surface of a SurfaceView-based video is kept so onHideCustomView can release
                // it.
                if (view instanceof FrameLayout && ((FrameLayout) view).getChildAt(0) instanceof SurfaceView) {
                    FrameLayout fl = (FrameLayout) view;
                    SurfaceView surface_view = (SurfaceView) fl.getChildAt(0);
                    SurfaceHolder holder = surface_view.getHolder();
                    mHolder = holder.getSurface();
                }

                mCustomViewContainer.addView(view);
                // The view and its callback are always set together, which onHideCustomView relies
                // on when it calls the callback.
                mCustomView = view;
                mCustomViewCallback = callback;
                mCustomViewContainer.setVisibility(View.VISIBLE);
                // A non-null mFullscreenWebChromeClient is what hide() checks to know fullscreen
                // is active.
                mFullscreenWebChromeClient = mWebChromeClient;
                twxDetailPageArticle.isWeboverlayShown = true;
                // Autoplay is stopped while fullscreen and restarted in onHideCustomView.
                twxDetailPageArticle.stopAutoPlay();
            }
        }

        @Override
        public void onHideCustomView() {
            // When no custom view is shown, this does nothing, so a repeated call has no effect.
            if (mCustomView != null) {
                if (mHolder != null) {
                    mHolder.release();
                    mHolder = null;
                }
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
                TWXTMWeboverlayWebview.this.setVisibility(View.VISIBLE);
                mFullscreenWebChromeClient = null;

                twxDetailPageArticle.isWeboverlayShown = false;
                twxDetailPageArticle.startAutoPlay(false);
            }
        }


        @Override
        public View getVideoLoadingProgressView() {
            // The progress view is inflated once and reused for later videos.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = (LinearLayout)
                        inflater.inflate(R.layout.layout_video_loading_progress, null);
            }
            return mVideoProgressView;
        }
    }
}
