/*
 * An in-app browser activity. onCreate reads a URL and an optional project id from the intent and
 * takes the project's app tint color from Realm. It shows a full-size TWXWebView inside a white
 * RelativeLayout, with an empty container over it for fullscreen video. The web view reports back
 * through the TWXCallbackWebView methods: start, finish and error set isLoading and invalidate the
 * options menu. onPrepareOptionsMenu then swaps Stop and Reload and enables Back and Forward from
 * the page history. shouldOverrideUrlLoading keeps http, https and file URLs in the web view and
 * sends other schemes out through intents. Popup windows are forwarded to TWXNavigator.
 * showCustomView and hideCustomView swap the page for an HTML5 video view and back.
 */
package com.allalin.twixlreader.controllers.reader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallbackWebView;
import com.allalin.twixlreader.controllers.base.TWXBaseActivity;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXDrawableKit;
import com.allalin.twixlreader.shared.kits.TWXMenuItemKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.base.TWXWebView;

import io.realm.Realm;

public final class TWXWebBrowserViewController extends TWXBaseActivity implements TWXCallbackWebView {

    private String projectId = null;
    /**
     * Stays null when there is no project id or no project is found; onCreateOptionsMenu then
     * falls back to the reader's nav bar tint.
     */
    private String projectAppTintColor = null;
    private TWXWebView mWebView;
    private Context mContext;
    private MenuItem mMenuBack;
    private MenuItem mMenuForward;
    private MenuItem mMenuReload;
    private MenuItem mMenuStop;
    /**
     * Set by the loading callbacks and read in onPrepareOptionsMenu.
     */
    private boolean isLoading = false;

    // Menu item positions
    private int kPreviousMenuId = 0;
    /**
     * These ids and kPreviousMenuId are passed to menu.add and compared in onOptionsItemSelected;
     * they must stay distinct from each other and from android.R.id.home.
     */
    private int kNextMenuId = 1;
    private int kReloadMenuId = 2;
    private int kStopMenuId = 3;

    /**
     * Fullscreen video state: mCustomView is non-null while a video view is shown,
     * fullScreenWebview decides what Back does, and actionBarShowing records whether
     * hideCustomView should show the bar again.
     */
    private View mCustomView;
    private RelativeLayout mCustomViewContainer;
    private boolean fullScreenWebview = false;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private WebView mCustomWebview;
    private boolean actionBarShowing;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;

        // DATA AVAILABLE AT TIME OF NAVIGATION
        String url = getIntent().getStringExtra("url");

        // LOAD CURRENT PROJECT OBJECT
        projectId = getIntent().getStringExtra("projectId");
        // Without a project id the Realm is never opened.
        if (projectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, this, realm);
            if (project != null) {
                projectAppTintColor = project.getAppTintColor();
            }
            TWXContentRepository.closeRealm(realm);
        }

        // CONFIGURE UI
        setBarTitle(R.string.loading);
        configureWithProjectId(projectId, true);

        // CREATE OVERALL LAYOUT
        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        {
            relativeLayout.setBackgroundColor(Color.WHITE);
        }

        // CREATE WEB VIEW
        {
            // The callback is set before loadUrl so that events from the first page reach this
            // activity.
            mWebView = new TWXWebView(this);
            {
                // handle web view callbacks
                mWebView.webViewCallback = this;
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relativeLayout.addView(mWebView, layoutParams);

            // show the URL
            mWebView.loadUrl(url);
        }

        // CUSTOM VIEW
        {
            // Added after the web view, so any video view placed in it draws above the page.
            mCustomViewContainer = new RelativeLayout(this);
            relativeLayout.addView(mCustomViewContainer);
        }

        // set view
        setContentView(relativeLayout, lParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A project tint color, when present, overrides the reader-wide nav bar tint for all four
        // icons.
        int appTintColor = TWXReaderSettings.navBarTintColor(this);
        if (projectAppTintColor != null) {
            appTintColor = TWXColorKit.parseColor(projectAppTintColor);
        }

        int showAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
        // Phones use SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW in place of SHOW_AS_ACTION_IF_ROOM.
        if (TWXDeviceKit.isPhone(this)) {
            showAsAction = MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW;
        }

        // Every item has order 0, so they appear in the order they are added.
        mMenuBack = menu.add(0, kPreviousMenuId, 0, translate(R.string.webview_back_button_title));
        {
            mMenuBack.setIcon(R.mipmap.ic_arrow_back);
            TWXDrawableKit.setTintColor(mMenuBack.getIcon(), appTintColor);

            mMenuBack.setShowAsAction(showAsAction);
        }

        mMenuForward = menu.add(0, kNextMenuId, 0, translate(R.string.webview_forward_button_title));
        {
            mMenuForward.setIcon(R.mipmap.ic_arrow_forward);
            TWXDrawableKit.setTintColor(mMenuForward.getIcon(), appTintColor);

            mMenuForward.setShowAsAction(showAsAction);
        }

        mMenuReload = menu.add(0, kReloadMenuId, 0, translate(R.string.webview_reload_button_title));
        {
            mMenuReload.setIcon(R.mipmap.ic_refresh);
            TWXDrawableKit.setTintColor(mMenuReload.getIcon(), appTintColor);

            mMenuReload.setShowAsAction(showAsAction);
        }

        mMenuStop = menu.add(0, kStopMenuId, 0, translate(R.string.webview_stop_button_title));
        {
            mMenuStop.setIcon(R.mipmap.ic_stop);
            TWXDrawableKit.setTintColor(mMenuStop.getIcon(), appTintColor);

            mMenuStop.setShowAsAction(showAsAction);
        }


        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Example: while a page loads, Back and Forward are disabled and Stop replaces Reload.
        // After the first page finishes, canGoBack is false, so Back stays disabled and Reload is
        // shown.
        if (isLoading) {
            TWXMenuItemKit.setEnabled(mMenuBack, false);
            TWXMenuItemKit.setEnabled(mMenuForward, false);
            mMenuStop.setVisible(true);
            mMenuReload.setVisible(false);
        } else {
            TWXMenuItemKit.setEnabled(mMenuBack, mWebView.canGoBack());
            TWXMenuItemKit.setEnabled(mMenuForward, mWebView.canGoForward());
            mMenuStop.setVisible(false);
            mMenuReload.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the four browser items. Home goes through onBackPressed, so it leaves
        // fullscreen video before closing. Any other item returns false.
        boolean result = true;
        if (item.getItemId() == kPreviousMenuId) {
            mWebView.goBack();
        } else if (item.getItemId() == kNextMenuId) {
            mWebView.goForward();
        } else if (item.getItemId() == kReloadMenuId) {
            mWebView.reload();
        } else if (item.getItemId() == kStopMenuId) {
            mWebView.stopLoading();
        } else {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
            result = false;
        }
        return result;
    }

    @Override
    public void onReceivedTitle(String title) {
        // The bar configuration is applied again after each title change.
        setBarTitle(title);
        configureWithProjectId(projectId, true);
    }


    /*
     * TWXWebViewCallback
     *
     * Every callback invalidates the options menu so the buttons reflect the loading state.
     */

    @Override
    public void onStartLoading() {
        isLoading = true;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onFinishedLoading() {
        isLoading = false;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onError(String errorMessage) {
        // An error is handled like a finished load, so the menu does not stay in the loading
        // state.
        isLoading = false;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // True means the URL is handled here; false lets the web view load it.
        boolean result = true;

        Uri _url = Uri.parse(url);
        // Example: "mailto:x" opens the email sheet, "tel:5" places a call, and "geo:0,0" goes to
        // a generic ACTION_VIEW intent. Unlike the scheme checks, the tel and callto prefixes are
        // matched case-sensitively.
        if (!_url.getScheme().equalsIgnoreCase("http") && !_url.getScheme().equalsIgnoreCase("https") && !_url.getScheme().equalsIgnoreCase("file")) {

            if (_url.getScheme().equalsIgnoreCase("mailto")) {

                TWXNavigator.navigateToEmailSheet(_url, mContext);

            } else if (url.startsWith("tel:") || url.startsWith("callto:")) {

                TWXNavigator.navigateToCall(mContext, url);

            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // When no app can take the intent, the error is logged and the URL is still
                    // reported as handled.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mContext.startActivity(intent);
                } catch (Exception ex) {
                    TWXLogger.error(ex);
                }
            }
        } else if ("www.facebook.com".equalsIgnoreCase(_url.getHost())) {
            // A facebook.com dialog path containing "dialog/return/close" closes the whole
            // activity; the page still loads.
            if (_url.getPath().toLowerCase().contains("dialog/return/close")) {
                onCloseWindow();
            }
            result = false;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        // The new WebView is never added to the layout. Its client catches the first page start
        // and opens that URL through TWXNavigator, and hasLoaded keeps later starts from opening
        // it again.
        WebView newWebView = new WebView(mContext);
        newWebView.setWebViewClient(new WebViewClient() {
            protected boolean hasLoaded = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!hasLoaded) {
                    hasLoaded = true;
                    TWXLogger.info("Loading popup view: " + url);
                    TWXNavigator.navigateToURLString(url, null, mContext);
                    super.onPageStarted(view, url, favicon);
                }
            }
        });
        // The popup's WebView is handed back through the message's transport, then sent to its
        // target to finish the handshake.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow() {
        finish();
    }

    /**
     * Callbacks for showing a Video View for a HTML5 video
     */
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback, WebView wv) {
        // Orientation is unlocked and the window goes fullscreen before the action bar is hidden.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Hide action bar
        if (this.getSupportActionBar().isShowing()) {
            // Remembered so hideCustomView shows the bar only if it was visible before.
            actionBarShowing = true;
            this.getSupportActionBar().hide();
        } else {
            actionBarShowing = false;
        }
        // if a view already exists then immediately terminate the new one
        mCustomWebview = wv;
        // A second request while a video is shown is refused at once through its own callback, and
        // the first video stays. mCustomWebview has already been replaced by then.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        // The page is hidden and the video view fills the container drawn over it.
        mCustomWebview.setVisibility(View.GONE);
        mCustomViewContainer.addView(view);
        mCustomViewCallback = callback;
        fullScreenWebview = true;
    }

    /**
     * Hides the fullscreen video view and restores the web view and action bar.
     */
    public void hideCustomView() {
        // The bar configuration and the window flags are restored even when no video view is
        // present.
        configureWithProjectId(projectId, true);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Show action bar
        if (actionBarShowing) {
            this.getSupportActionBar().show();
        }

        // With no video view shown, there is nothing more to undo.
        if (mCustomView == null) {
            return;
        } else {
            mCustomWebview.setVisibility(View.VISIBLE);
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            // Tells the web chrome that the video view is gone before the reference is dropped.
            mCustomViewCallback.onCustomViewHidden();
            mCustomView = null;
            fullScreenWebview = false;
        }
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, Back only leaves the video; a second Back leaves the activity.
        if (fullScreenWebview) {
            hideCustomView();
        } else {
            super.onBackPressed();
        }
    }
}
