/*
 * Builds the login screen: a username field prefilled with the last used name, a password field
 * and a login button, stacked and centered through RelativeLayout BELOW rules keyed on view ids. A
 * fingerprint button is added on API 23 and later when the lock screen is secure and fingerprints
 * are enrolled. A demo button is added in debug mode or alpha builds. The form, fingerprint and
 * demo paths all end in loginWithUsername. It stores the username, shows a progress HUD, runs
 * TWXLoginAPITask and reports the result through TWXCallbackLogin. Fingerprint login reuses a
 * password that TWXUserSession has stored for the typed username.
 */
package com.allalin.twixlreader.views.login;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.callbacks.TWXCallbackLogin;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXLoginAPITask;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXDebugKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.TWXUser;
import com.allalin.twixlreader.shared.model.TWXUserSession;
import com.allalin.twixlreader.views.base.TWXButton;
import com.allalin.twixlreader.views.base.TWXDebugButton;
import com.allalin.twixlreader.views.base.TWXProgressHUD;

public final class TWXLoginView extends RelativeLayout {

    AppCompatActivity activity;
    TWXLoginTextField usernameField;
    TWXLoginTextField passwordField;
    TWXButton loginButton;
    /**
     * Stays null unless the fingerprint conditions below hold. actionTryFingerprintLogin and the
     * demo button margin both check it.
     */
    TWXButton fingerprintLoginButton;
    TWXDebugButton demoLoginButton;
    private TWXCallbackLogin twxCallbackLogin;


    public TWXLoginView(AppCompatActivity activity, TWXCallbackLogin twxCallbackLogin) {
        super(activity);

        this.twxCallbackLogin = twxCallbackLogin;
        this.activity = activity;

        setBackgroundColor(Color.WHITE);

        usernameField = new TWXLoginTextField(activity, TWXTranslationKit.translate(activity, R.string.login_user_name));
        usernameField.setText(TWXPreferences.lastLoginUserName(activity));
        // Each later widget is placed BELOW the id of the one before it, so these ids must stay
        // unique and must match the rules that refer to them.
        usernameField.setId(R.id.my_text);
        usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        RelativeLayout.LayoutParams paramsUsername = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsUsername.addRule(RelativeLayout.BELOW, R.id.my_lbl);
        paramsUsername.addRule(RelativeLayout.CENTER_HORIZONTAL);
        TWXPixelKit.setScaledMargins(paramsUsername, 0, 30, 0, 0, activity);
        usernameField.setLayoutParams(paramsUsername);
        addView(usernameField);

        passwordField = new TWXLoginTextField(activity, TWXTranslationKit.translate(activity, R.string.login_password));
        passwordField.setId(R.id.my_text_2);
        // The password variation masks what is typed.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        RelativeLayout.LayoutParams paramsPassword = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsPassword.addRule(RelativeLayout.BELOW, R.id.my_text);
        paramsPassword.addRule(RelativeLayout.CENTER_HORIZONTAL);
        TWXPixelKit.setScaledMargins(paramsPassword, 0, 15, 0, 0, activity);
        passwordField.setLayoutParams(paramsPassword);
        addView(passwordField);

        loginButton = new TWXButton(activity, TWXTranslationKit.translate(activity, R.string.login_login_button_title));
        loginButton.setId(R.id.my_btn);
        RelativeLayout.LayoutParams paramsLoginBtn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLoginBtn.addRule(RelativeLayout.BELOW, R.id.my_text_2);
        paramsLoginBtn.addRule(RelativeLayout.CENTER_HORIZONTAL);
        TWXPixelKit.setScaledMargins(paramsLoginBtn, 0, 15, 0, 0, activity);
        loginButton.setLayoutParams(paramsLoginBtn);
        addView(loginButton);
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TWXActivityKit.hideKeyboard(activity);
                // Checks run in a fixed order: an empty username is reported before an empty
                // password, and only two non-empty values reach the login call. The comparison is
                // exact, so a value of only spaces such as "  " passes and is sent to the server.
                if (usernameField.getText().toString().equals("")) {
                    twxCallbackLogin.failedWithError(TWXTranslationKit.translate(activity, R.string.error_empty_username));
                } else if (passwordField.getText().toString().equals("")) {
                    twxCallbackLogin.failedWithError(TWXTranslationKit.translate(activity, R.string.error_empty_password));
                } else {
                    loginWithUsername(usernameField.getText().toString(), passwordField.getText().toString());
                }
            }
        });


        // Touch ID
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FingerprintManager exists only from API 23 (M), which is why this block is guarded
            // by the SDK check.
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            try {
                // hasEnrolledFingerprints needs the fingerprint permission and can throw
                // SecurityException. That exception is caught and logged, so the screen still
                // builds without the fingerprint button.
                if (keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()) {
                    fingerprintLoginButton = new TWXButton(activity, TWXTranslationKit.translate(activity, R.string.login_fingerprint_button_title));
                    fingerprintLoginButton.setId(R.id.my_fingerprint_btn);
                    RelativeLayout.LayoutParams paramsFingerPrintLoginBtn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The fingerprint button is placed directly below the login button.
                    paramsFingerPrintLoginBtn.addRule(RelativeLayout.BELOW, R.id.my_btn);
                    paramsFingerPrintLoginBtn.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    TWXPixelKit.setScaledMargins(paramsFingerPrintLoginBtn, 0, 15, 0, 0, activity);
                    fingerprintLoginButton.setLayoutParams(paramsFingerPrintLoginBtn);
                    addView(fingerprintLoginButton);
                    fingerprintLoginButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionTryFingerprintLogin();
                        }
                    });
                }
            } catch (SecurityException e) {
                TWXLogger.error(e);
            }
        }

        if (TWXDebugKit.isDebugMode() || TWXReaderSettings.isAlphaVersion(getContext())) {
            demoLoginButton = new TWXDebugButton(activity, TWXTranslationKit.translate(activity, R.string.login_demo_login_button_title));
            RelativeLayout.LayoutParams paramsDemoBtn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The demo button shares the login button as its anchor with the fingerprint button. A
            // top margin of 60 is used only in debug mode when the fingerprint button exists, to
            // clear it; in every other case the margin is 15.
            paramsDemoBtn.addRule(RelativeLayout.BELOW, R.id.my_btn);
            paramsDemoBtn.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (TWXDebugKit.isDebugMode() && fingerprintLoginButton != null) {
                TWXPixelKit.setScaledMargins(paramsDemoBtn, 0, 60, 0, 0, activity);
            } else {
                TWXPixelKit.setScaledMargins(paramsDemoBtn, 0, 15, 0, 0, activity);
            }
            demoLoginButton.setLayoutParams(paramsDemoBtn);
            addView(demoLoginButton);
            demoLoginButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TWXActivityKit.hideKeyboard(activity);
                    // Fixed demo credentials go through the normal login path, so they also
                    // replace the stored last username.
                    loginWithUsername("demo@reader.example", "DEMO_PASSWORD");
                }
            });
        }
    }

    /**
     * Authentication starts only when the fingerprint button exists, the username field is not
     * empty and a password is stored for that name. In every other case nothing happens and no
     * message is shown.
     */
    public void actionTryFingerprintLogin() {
        if(fingerprintLoginButton != null) {
            String username = usernameField.getText().toString();
            String password = TWXUserSession.passwordForUsername(username, getContext());
            if(!username.isEmpty() && password != null) {
                // The handler receives this view, and fingerprintSucceed and fingerprintFailed
                // take the outcome of the check.
                TWXFingerprintHandler helper = new TWXFingerprintHandler(getContext(), this);
                helper.startAuth(username);
            }
        }
    }

    public void fingerprintSucceed() {
        // The username is read from the field again at this point, and its stored password is
        // looked up again before logging in.
        String username = usernameField.getText().toString();
        String password = TWXUserSession.passwordForUsername(username, getContext());
        TWXLogger.info("TouchID succeeded, logging in as " + username + "!");
        loginWithUsername(username, password);
    }

    public void fingerprintFailed() {
        // The message is read straight from resources rather than through TWXTranslationKit.
        TWXAlerter.showError(getContext().getResources().getString(R.string.problem_verifying_identify), getContext());
    }

    public void actionResetForm() {
        // Only the password is cleared. Focus goes to the username field when it is empty and to
        // the password field otherwise, and then the keyboard is shown.
        passwordField.setText("");
        if(TextUtils.isEmpty(usernameField.getText())) {
            usernameField.focus();
        } else {
            passwordField.focus();
        }
        TWXActivityKit.showKeyboard(activity);
    }

    private void loginWithUsername(final String username, String password) {
        boolean forceFullReload = false;
        // A full reload is forced only when a previous username was stored and differs from this
        // one. For example, stored "a" with new "b" gives true; nothing stored, or the same name
        // again, gives false.
        if (!TextUtils.isEmpty(TWXPreferences.lastLoginUserName(activity)) && !TWXPreferences.lastLoginUserName(activity).equals(username)) {
            forceFullReload = true;
        }
        final boolean finalForceFullReload = forceFullReload;
        // The new name is saved before the request runs, so it stays saved even if the login
        // fails.
        TWXPreferences.setLastLoginUserName(username, activity);

        TWXProgressHUD.showMessage(TWXTranslationKit.translate(activity, R.string.login_logging_in), activity);
        final TWXUser user = new TWXUser(username, password);
        // The HUD is dismissed before either callback runs. A null error means success, and any
        // non-null string is passed on as the failure message.
        TWXLoginAPITask.loginWithUser(user, activity, new TWXCallbackCompletion() {
            @Override
            public void complete(String error) {
                TWXProgressHUD.dismiss();
                if (error == null) {
                    twxCallbackLogin.didSucceedWithUser(user, finalForceFullReload);
                } else {
                    twxCallbackLogin.failedWithError(error);
                }
            }
        });
    }
}
