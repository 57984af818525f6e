/*
 * Login screen that hosts TWXLoginView and acts on its result. On success it opens the projects
 * list, passes on the view's forceFullReload flag and finishes itself. On failure it logs the
 * error, shows it on the main thread, and resets the form once the alert is dismissed. The form is
 * also reset on creation and on every resume. A fingerprint login is tried once at creation, and
 * the back button is disabled.
 */
package com.allalin.twixlreader.controllers.reviewer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.callbacks.TWXCallbackLogin;
import com.allalin.twixlreader.controllers.base.TWXBaseActivity;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.TWXUser;
import com.allalin.twixlreader.views.login.TWXLoginView;

import needle.Needle;

public final class TWXLoginActivity extends TWXBaseActivity {

    TWXLoginView loginView;
    Activity context;
    RelativeLayout rl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        boolean isTablet = TWXDeviceKit.isTablet(this);
        if (!isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        rl = new RelativeLayout(this);
        rl.setBackgroundColor(Color.WHITE);

        // --- TOOLBAR ---

        setBarTitle(TWXReaderSettings.fullAppName(this));
        configureWithProjectId(null, false);

        // --- VIEWS ---

        // login view
        loginView = new TWXLoginView(this, new TWXCallbackLogin() {
            @Override
            public void didSucceedWithUser(TWXUser user, boolean forceFullReload) {
                TWXNavigator.navigateToProjects(context, forceFullReload);
                // Finishing takes the login screen off the back stack, so back from the projects
                // list does not return here.
                finish();
            }

            @Override
            public void failedWithError(final String error) {
                TWXLogger.error(error);

                // The failure callback may arrive off the main thread, so the alert is posted
                // there.
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        TWXAlerter.showError(error, context, new TWXCallback() {
                            @Override
                            public void callback() {
                                // Reset only after the user dismisses the alert, so the form is
                                // cleared for the next attempt.
                                loginView.actionResetForm();
                            }
                        });
                    }
                });
            }
        });
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.addView(loginView, lParams);

        setContentView(rl, lParams);

        loginView.actionResetForm();
        // Tried only at creation, after the reset; onResume resets the form but does not try
        // fingerprint again.
        loginView.actionTryFingerprintLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loginView.actionResetForm();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        installSettingsButton(menu, null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return TWXActivityKit.onOptionsItemSelected(this, item, null, null);
    }
}
