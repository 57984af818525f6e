package com.allalin.twixlreader.views.login;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.allalin.twixlreader.shared.core.TWXLogger;

/**
 * Fingerprint authentication for the login view: reports success or failure back to the view.
 */
@TargetApi(Build.VERSION_CODES.M)
public class TWXFingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private final Context context;
    private final TWXLoginView loginView;
    private CancellationSignal cancellationSignal;

    public TWXFingerprintHandler(Context context, TWXLoginView loginView) {
        this.context = context;
        this.loginView = loginView;
    }

    /** Starts listening for a fingerprint to log in as the given user. */
    public void startAuth(String username) {
        TWXLogger.info("Starting fingerprint authentication for " + username);
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        cancellationSignal = new CancellationSignal();
        try {
            fingerprintManager.authenticate(null, cancellationSignal, 0, this, null);
        } catch (SecurityException e) {
            TWXLogger.error("Fingerprint authentication is not permitted", e);
            loginView.fingerprintFailed();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        loginView.fingerprintSucceed();
    }

    /** A fingerprint that was not recognised: stop listening and report the failure. */
    @Override
    public void onAuthenticationFailed() {
        TWXLogger.warn("Fingerprint not recognised");
        cancellationSignal.cancel();
        loginView.fingerprintFailed();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        if (cancellationSignal.isCanceled()) {
            return; // stopped by onAuthenticationFailed, which reported it
        }
        TWXLogger.error("Fingerprint authentication error " + errorCode + ": " + errString);
        loginView.fingerprintFailed();
    }
}
