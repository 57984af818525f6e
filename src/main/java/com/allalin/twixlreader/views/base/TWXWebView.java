/*
 * A WebView set up for rich embedded content that reports page events to an optional callback.
 * init installs a WebViewClient and a nested WebChromeClient; load start, finish, error and title
 * events are posted to the main thread through Needle, while URL overrides and new-window requests
 * are answered synchronously by the callback. Full-screen custom views are handed to the hosting
 * activity when it is one of three known activity types. The callback field is read when each
 * event fires, so it can be set or replaced after construction.
 */
package com.allalin.twixlreader.views.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.callbacks.TWXCallbackWebView;
import com.allalin.twixlreader.controllers.reader.TWXBrowseCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXDetailCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXWebBrowserViewController;
import com.allalin.twixlreader.shared.core.TWXLogger;

import needle.Needle;

public final class TWXWebView extends WebView {

    /**
     * Public and nullable; every event checks it when it fires, so events that arrive while it is
     * null are dropped.
     */
    public TWXCallbackWebView webViewCallback;
    private Activity mActivity;

    /**
     * Only this constructor records the activity, and custom-view handoff depends on it; null
     * attrs give the default style.
     */
    public TWXWebView(Activity activity) {
        super(activity, null);
        this.mActivity = activity;
        init();
    }

    /**
     * Inflation constructor: it passes the webViewStyle attribute as the default style and leaves
     * mActivity null, so full-screen requests then reach no activity.
     */
    public TWXWebView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.webViewStyle);
        init();
    }

    /**
     * Called by both constructors; calling it again replaces both clients and reapplies every
     * setting.
     */
    public void init() {

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Needle runs the callback on the main thread, whatever thread the WebView
                // reported the event on.
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (webViewCallback != null) {
                            webViewCallback.onStartLoading();
                        }
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (webViewCallback != null) {
                            webViewCallback.onFinishedLoading();
                        }
                    }
                });
            }

            @Override
            public void onReceivedError(WebView view, final WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (webViewCallback != null) {
                            webViewCallback.onError(error.toString());
                        }
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (webViewCallback != null) {
                    return webViewCallback.shouldOverrideUrlLoading(view, url);
                } else {
                    return false;
                }
            }

        });

        // Global settings
        final WebSettings webSettings = this.getSettings();
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        // Together with multiple-window support below, window.open requests reach onCreateWindow
        // instead of replacing the current page.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Together with the wide viewport, pages start zoomed out so their full width fits the
        // view.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSaveFormData(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Make sure video plays in Android
        if (Build.VERSION.SDK_INT > 16) {
            // SDK_INT above 16 means API 17 or later, where this setting exists; media can then
            // start without a tap.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Set webview focusable
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // Taking focus lets the page receive key and soft-keyboard input.
        this.requestFocus(View.FOCUS_DOWN);
        // Enable debugging in KitKat and above
        if (Build.VERSION.SDK_INT >= 19) {
            // A static, process-wide switch: remote inspection is turned on for every WebView in
            // the app, not only this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The chrome client keeps this view so it can pass it to the host activity along with a
        // custom view.
        TWXWebChromeClient mWebChromeClient = new TWXWebChromeClient(this);
        this.setWebChromeClient(mWebChromeClient);
    }


    /**
     * A non-static inner class, so it reads the enclosing view's callback and mActivity when each
     * event fires.
     */
    public class TWXWebChromeClient extends WebChromeClient {

        private WebView webView;

        public TWXWebChromeClient(WebView webView) {
            this.webView = webView;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            TWXLogger.debug("onGeolocationPermissionShowPrompt");
            // Grants every origin's request without prompting; the false retain flag means the
            // grant is not remembered, so later requests come back here.
            callback.invoke(origin, true, false);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            TWXLogger.debug("onConsoleMessage: " + consoleMessage.message());
            // Returning false lets the WebView also apply its default console handling after
            // logging.
            return false;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            if (webViewCallback != null) {
                // Returning true tells the WebView the callback will supply the new WebView
                // through resultMsg; false cancels the window request.
                return webViewCallback.onCreateWindow(view, dialog, userGesture, resultMsg);
            }
            return false;
        }

        @Override
        public void onReceivedTitle(WebView view, final String title) {
            // Titles are posted to the main thread like the page events; title is final so the
            // runnable can capture it.
            Needle.onMainThread().execute(new Runnable() {
                @Override
                public void run() {
                    if (webViewCallback != null) {
                        webViewCallback.onReceivedTitle(title);
                    }
                }
            });
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // After the base call, the view goes to whichever known activity hosts this web view;
            // with any other host or no activity, nothing here displays it.
            super.onShowCustomView(view, callback);
            if (mActivity != null) {
                if (mActivity instanceof TWXBrowseCollectionActivity) {
                    TWXBrowseCollectionActivity twxBrowseCollectionActivity = (TWXBrowseCollectionActivity) mActivity;
                    twxBrowseCollectionActivity.showCustomView(view, callback, webView);
                } else if (mActivity instanceof TWXDetailCollectionActivity) {
                    TWXDetailCollectionActivity twxDetailCollectionActivity = (TWXDetailCollectionActivity) mActivity;
                    twxDetailCollectionActivity.showCustomView(view, callback, webView);
                } else if (mActivity instanceof TWXWebBrowserViewController) {
                    TWXWebBrowserViewController twxWebBrowserViewController = (TWXWebBrowserViewController) mActivity;
                    twxWebBrowserViewController.showCustomView(view, callback, webView);
                }
                // Add support for other Activities if necessary...
            }
        }

        @Override
        public void onHideCustomView() {
            // Mirrors onShowCustomView: only the same three activity types are told to remove the
            // full-screen view.
            super.onHideCustomView();
            if (mActivity != null) {
                if (mActivity instanceof TWXBrowseCollectionActivity) {
                    TWXBrowseCollectionActivity twxBrowseCollectionActivity = (TWXBrowseCollectionActivity) mActivity;
                    twxBrowseCollectionActivity.hideCustomView();
                } else if (mActivity instanceof TWXDetailCollectionActivity) {
                    TWXDetailCollectionActivity twxDetailCollectionActivity = (TWXDetailCollectionActivity) mActivity;
                    twxDetailCollectionActivity.hideCustomView();
                } else if (mActivity instanceof TWXWebBrowserViewController) {
                    TWXWebBrowserViewController twxWebBrowserViewController = (TWXWebBrowserViewController) mActivity;
                    twxWebBrowserViewController.hideCustomView();
                }
                // Add support for other Activities if necessary...
            }
        }

    }

}
