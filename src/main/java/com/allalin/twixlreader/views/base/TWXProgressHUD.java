/*
 * Shows and hides one modal progress dialog through static methods, which share the current dialog
 * through a static field. showMessage builds a themed dialog that cannot be cancelled by the user,
 * tints its spinner gray once it appears and shows it. dismiss closes whichever dialog was stored
 * last. Exceptions on both paths are logged instead of thrown, so a failed show or dismiss goes no
 * further than the log.
 */
package com.allalin.twixlreader.views.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.widget.ProgressBar;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXDrawableKit;
import com.allalin.twixlreader.shared.kits.TWXThemeKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;

public final class TWXProgressHUD {

    /**
     * Holds only the most recently created dialog; calling showMessage twice overwrites the
     * reference, and dismiss then closes only the newer dialog.
     */
    private static ProgressDialog progressDialog;

    public static void showMessage(@StringRes int messageId, Context context) {
        String message = TWXTranslationKit.translate(context, messageId);
        showMessage(message, context);
    }

    public static void showMessage(String message, Context context) {
        try {
            int theme = TWXThemeKit.dialogTheme();
            progressDialog = new ProgressDialog(context, theme);
            progressDialog.setMessage(message);
            // Back presses and outside taps cannot close it, so a caller must always pair
            // showMessage with dismiss.
            progressDialog.setCancelable(false);
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    try {
                        // The progress bar exists only once the dialog is shown, which is why
                        // tinting is done in the show listener; if the view is missing, the
                        // resulting exception is caught and logged.
                        ProgressBar v = (ProgressBar) progressDialog.findViewById(android.R.id.progress);
                        TWXDrawableKit.setTintColor(v.getIndeterminateDrawable(), android.graphics.Color.GRAY);
                    } catch (Exception e) {
                        TWXLogger.error(e);
                    }
                }
            });
            progressDialog.show();
        } catch (Exception e) {
            TWXLogger.error(e);
        }
    }

    public static void dismiss() {
        try {
            if (progressDialog != null) {
                // The field is not cleared afterwards, so repeated calls dismiss the same dialog
                // again.
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            TWXLogger.error(e);
        }
    }

}
