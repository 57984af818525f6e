/*
 * Shows a project's entitlements sign-in page in a WebView and acts on the custom-scheme links
 * that the page navigates to. The project id comes from the launching intent. The stored
 * entitlement token is read from the project's Realm record and passed into each form URL that
 * TWXEntitlementsUtil.urlForAction builds. Link handling reads, sets or clears that token inside
 * Realm transactions, hands the token or device info back to the page's scripts, starts a sign-in
 * task for links with do=signin, and otherwise loads the link. Every closing path goes through
 * dismiss, which returns RESULT_OK to the caller.
 */
package com.allalin.twixlreader.controllers.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXEntitlementsSigninTask;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXJavaScriptKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.base.TWXProgressHUD;
import com.allalin.twixlreader.views.base.TWXWebView;
import com.allalin.twixlreader.views.entitlements.TWXEntitlementsUtil;

import io.realm.Realm;

public class TWXEntitlementsActivity extends AppCompatActivity {

    /**
     * Read from the "projectId" intent extra, so it is null when that extra is absent; it picks
     * the project whose token is read and written.
     */
    private String mProjectId;
    /**
     * Kept so the anonymous WebViewClient and the sign-in callback can pass this activity as a
     * Context to helper calls.
     */
    private Context mContext;

    // lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProjectId = getIntent().getStringExtra("projectId");
        mContext = this;

        getIntent().getBooleanExtra("isRequired", false);

        // The title starts as the loading string and is replaced by the page title each time a
        // page finishes loading.
        setBarTitle(R.string.loading);
        configureWithProjectId(mProjectId, true);

        // inflate layout

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_entitlements, null);
        setContentView(layout);

        TWXWebView wvSignup = (TWXWebView) layout.findViewById(R.id.wvEntitlementsSignup);
        // Scripts are enabled so the page can run and receive the results that TWXJavaScriptKit
        // injects for the get-token and device-info links.
        wvSignup.getSettings().setJavaScriptEnabled(true);
        wvSignup.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The boolean from handleUrls decides whether the WebView continues the navigation
                // itself: true for links consumed here, false for the plain reload case.
                return handleUrls(url, view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setBarTitle(view.getTitle());
                configureWithProjectId(mProjectId, true);
            }
        });

        // get token

        String token = null;
        Realm realm = Realm.getDefaultInstance();
        {
            TWXProject project = TWXContentRepository.projectById(mProjectId, this, realm);
            if (project != null) {
                // The token stays null when no project matches the id, and it is still passed to
                // urlForAction.
                token = project.getEntitlementToken();
            }
        }
        // The Realm instance is open only long enough to read the token and is closed through the
        // repository helper.
        TWXContentRepository.closeRealm(realm);

        // load url
        String url = TWXEntitlementsUtil.urlForAction(mProjectId, "signin_form", "token", token, this);
        // The first page is the signin_form action, with the stored token as its token parameter.
        wvSignup.loadUrl(url);
    }

    /**
     * Dispatches on the link's scheme, compared case-insensitively. It returns true when the link
     * is consumed here and false only when an ordinary link without do=signin falls through to the
     * last branch.
     */
    private boolean handleUrls(String url, WebView webView){
        Uri uri = Uri.parse(url);
        if (uri.getScheme().equalsIgnoreCase("mailto")) {
            TWXNavigator.navigateToEmailSheet(uri, mContext);
            return true;

        } else if (url.startsWith("tel:") || url.startsWith("callto:")) {
            TWXNavigator.navigateToCall(mContext, url);
            return true;

        } else if (uri.getScheme().equalsIgnoreCase("tp-entitlements-signin")) {

            // get token
            String token = null;
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);
            {
                if (project != null) {
                    token = project.getEntitlementToken();
                }
            }
            TWXContentRepository.closeRealm(realm);

            // load signin form
            String formUrl = TWXEntitlementsUtil.urlForAction(mProjectId, "signin_form", "token", token, mContext);
            // Reloads the sign-in form with the currently stored token, the same URL that onCreate
            // loads.
            loadUrl(webView, formUrl);

            return true;

        } else if (uri.getScheme().equalsIgnoreCase("tp-entitlements-register")) {

            // not available..

            return true;
        } else if (uri.getScheme().equalsIgnoreCase("tp-close")) {

            dismiss();

            return true;
        } else if (uri.getScheme().equalsIgnoreCase("tp-entitlements-get-token") || uri.getScheme().equalsIgnoreCase("tp-entitlement-get-token")) {

            // get token
            String token;
            Realm realm = Realm.getDefaultInstance();
            {
                {
                    TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);
                    token = project.getEntitlementToken();
                }
            }
            TWXContentRepository.closeRealm(realm);

            // The token is handed back to the page by the script helper, together with the link it
            // was requested by.
            TWXJavaScriptKit.runGetEntitlementToken(uri, webView, token);
            return true;
        } else if (uri.getScheme().equalsIgnoreCase("tp-device-info")) {

            // get info
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);
            String deviceUUID = TWXDeviceKit.getUUID(mContext);
            String appVersion = TWXReaderSettings.appVersion(mContext);
            String appIdentifier = TWXReaderSettings.appIdentifier(mContext);
            String token = project.getEntitlementToken();
            TWXContentRepository.closeRealm(realm);

            // Device UUID, app version, app identifier and token go back to the page in a single
            // script call.
            TWXJavaScriptKit.runGetDeviceInfo(uri, webView, deviceUUID, appVersion, appIdentifier, token);
            return true;
        } else if (uri.getScheme().equalsIgnoreCase("tp-entitlements-set-token") || uri.getScheme().equalsIgnoreCase("tp-entitlement-set-token")) {
            String token = uri.getHost();
            TWXLogger.info(this.mProjectId + " | Setting entitlement token (1)");

            Realm realm = Realm.getDefaultInstance();
            {
                TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);

                // Realm objects can be changed only inside a write transaction, so the token is
                // written between begin and commit. The analytics sign-in, keyed by the token as
                // user id, is recorded in the same block.
                realm.beginTransaction();
                project.setEntitlementToken(token);

                TWXAnalytics.sharedAnalytics(this).signinWithUserID(token, this.mProjectId);

                realm.commitTransaction();
            }
            TWXContentRepository.closeRealm(realm);

            // After the token is saved, the page moves to the signin_succeeded action carrying the
            // new token.
            String formUrl = TWXEntitlementsUtil.urlForAction(mProjectId, "signin_succeeded", "token", token, mContext);
            loadUrl(webView, formUrl);
            return true;

        } else if (uri.getScheme().equalsIgnoreCase("tp-entitlements-clear-token")) {

            // signed out; clear token
            Realm realm = Realm.getDefaultInstance();
            {
                TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);

                realm.beginTransaction();
                // Sign-out stores an empty token and records the sign-out in analytics, and then
                // the activity closes.
                project.setEntitlementToken("");
                TWXAnalytics.sharedAnalytics(this).signoutFromProject(this.mProjectId);
                realm.commitTransaction();
            }
            TWXContentRepository.closeRealm(realm);

            dismiss();

            return true;
        } else {

            // A missing do parameter becomes "" so the comparison has a non-null value; a link
            // ending in ?do=SignIn still matches because case is ignored.
            String action = uri.getQueryParameter("do") != null ? uri.getQueryParameter("do"): "";
            if(action.equalsIgnoreCase("signin")){

                TWXProgressHUD.showMessage(R.string.loading, mContext);
                // The sign-in task receives the whole link, and the progress HUD stays up until
                // the completion callback runs.
                TWXEntitlementsSigninTask.signin(mProjectId, uri, mContext, new TWXCallbackCompletion() {
                    @Override
                    public void complete(String error) {

                        TWXProgressHUD.dismiss();

                        String formUrl;

                        // A null or empty error means success. The token is then reread from
                        // Realm, because the callback carries only an error string.
                        if (TextUtils.isEmpty(error)) {
                            String token = null;
                            Realm realm = Realm.getDefaultInstance();
                            {
                                TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);
                                if (project != null) {
                                    token = project.getEntitlementToken();
                                }
                            }
                            TWXContentRepository.closeRealm(realm);

                            formUrl = TWXEntitlementsUtil.urlForAction(mProjectId, "signin_succeeded", "token", token, mContext);
                        } else {
                            formUrl = TWXEntitlementsUtil.urlForAction(mProjectId, "signin_error", "error", error, mContext);
                        }

                        // A load is queued only when urlForAction returned a non-empty URL.
                        if (!TextUtils.isEmpty(formUrl)) {
                            loadUrl(webView, formUrl);
                        }
                    }
                });
                return true;
            } else {
                // Ordinary links are loaded by a posted load, and the method then returns false.
                loadUrl(webView, url);
            }
        }

        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // On tablets the window is centred and resized. Example: in portrait on a 1600-pixel-wide
        // screen, height = (int)(1600 * 0.95) = 1520 and width = (int)(1520 * 0.905) = 1375.
        if (getResources().getBoolean(R.bool.isTablet)) {
            View view = getWindow().getDecorView();

            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();

            lp.gravity = Gravity.CENTER;

            // height
            if (TWXDeviceKit.isPortrait(this)) {
                lp.height = (int) (TWXDeviceKit.getScreenWidth(this) * 0.95);
            } else {
                lp.height = (int) (TWXDeviceKit.getScreenHeight(this) * 0.95);
            }

            lp.width = (int) (lp.height * 0.905);

            // The changed params are applied to the decor view, which is attached to the window
            // once this callback runs.
            getWindowManager().updateViewLayout(view, lp);
        }
    }

    // show/hide

    private void dismiss() {
        TWXLogger.debug("entitlements onDismiss");
        // The launching intent comes back with a "message" extra of "OK" and RESULT_OK. Back, the
        // home button, tp-close and sign-out all end here.
        Intent intent = getIntent();
        intent.putExtra("message", "OK");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button goes through onBackPressed, so it also ends in dismiss. The method
        // returns false whether or not it handled the item.
        if (item.getItemId() == android.R.id.home) {
            // handle close button click here
            onBackPressed();
        }
        return false;
    }

    /**
     * The load is posted to the WebView's queue, so it runs after the current call returns,
     * including when the call is shouldOverrideUrlLoading.
     */
    private void loadUrl(final WebView wv, final String url) {
        wv.post(new Runnable() {
            public void run() {
                wv.loadUrl(url);
            }
        });
    }

    private void configureWithProjectId(String projectId, boolean showBackButton) {
        // An empty project id is passed on to the kit as null.
        if (TextUtils.isEmpty(projectId)) {
            TWXActivityKit.configureWithProjectId(this, getSupportActionBar(), null, null, showBackButton);
        } else {
            TWXActivityKit.configureWithProjectId(this, getSupportActionBar(), null, projectId, showBackButton);
        }
    }

    private void setBarTitle(CharSequence title) {
        TWXActivityKit.setBarTitle(this, getSupportActionBar(), title);
    }

    private void setBarTitle(@StringRes int titleStringResourceId) {
        TWXActivityKit.setBarTitle(this, getSupportActionBar(), titleStringResourceId);
    }
}
