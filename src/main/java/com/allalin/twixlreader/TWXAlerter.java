/*
 * Shows modal alert dialogs in the app's dialog theme: a single-button message or error, or an
 * OK/Cancel choice. Each entry point builds an AlertDialog.Builder on the given context, sets
 * title, message and buttons, then creates and shows the dialog. A button tap posts the optional
 * callback to the main thread through Needle, so it runs after the click handler returns; closing
 * the dialog without a button runs no callback. The short overloads fill in an empty title and a
 * null callback and delegate to the full form.
 */
package com.allalin.twixlreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXThemeKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;

import needle.Needle;

public final class TWXAlerter {
    
    
    private TWXAlerter() {}
    
    
    
    
    
    
    
    
    
    public static void showMessage(String alertTitle, @StringRes int localisedMessage, final Context context) {
        showMessage(alertTitle, localisedMessage, context, null);
    }
    
    /**
     * An empty title is passed on, which the full form treats as no title.
     */
    public static void showMessage(@StringRes int localisedMessage, final Context context) {
        showMessage("", localisedMessage, context, null);
    }
    
    public static void showMessage(@StringRes int localisedMessage, final Context context, final TWXCallback completionCallback) {
        showMessage("", localisedMessage, context, completionCallback);
    }
    
    /**
     * Resolves the message from a string resource and leaves out any part that is empty, so an
     * empty title gives an untitled dialog.
     */
    public static void showMessage(String alertTitle, @StringRes int localisedMessage, final Context context, final TWXCallback completionCallback) {
    
        String alertMessage = TWXTranslationKit.translate(context, localisedMessage);
        
        
        // Every dialog in this class uses this same theme from TWXThemeKit.
        int theme = TWXThemeKit.dialogTheme();
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, theme);
    
        // TextUtils.isEmpty is true for both null and "", so neither value sets a title.
        if (!TextUtils.isEmpty(alertTitle)) alertDialogBuilder.setTitle(alertTitle);

        if (!TextUtils.isEmpty(alertMessage)) alertDialogBuilder.setMessage(alertMessage);
        
        // The button label is the literal "OK", not a translated string.
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback is posted rather than called directly, so it runs on the main
                // thread on a later turn of its loop.
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (completionCallback != null) {
                            completionCallback.callback();
                        }
                    }
                });
                
            }
        });
        
        AlertDialog alertDialog = alertDialogBuilder.create();
    
        // Unlike the other entry points, show() is not wrapped in a try here, so an exception from
        // it reaches the caller.
        alertDialog.show();
        
    }

    
    
    
    
    
    
    
    
    
    
    /**
     * Takes the title and message as ready strings and sets both without checking them, unlike
     * showMessage.
     */
    public static void showOpenMessage(String alertTitle, String alertMessage, final Context context, final TWXCallback completionCallback) {
        
        
        
        int theme = TWXThemeKit.dialogTheme();
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, theme);
        
        alertDialogBuilder.setTitle(alertTitle);
        
        alertDialogBuilder.setMessage(alertMessage);
        
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (completionCallback != null) {
                            completionCallback.callback();
                        }
                    }
                });
                
            }
        });
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        
        // An exception from show() is logged and swallowed; the dialog then does not appear and
        // its callback can never run.
        try {
            alertDialog.show();
        } catch (Exception e) {
           TWXLogger.error(e);
        }
        
    }
    
    
    
    
    
    
    
    
    
    
    
    
    public static void showError(String error, final Context context) {
        showError(error, context, null);
    }
    
    /**
     * Translates the resource id first, then uses the string form.
     */
    public static void showError(@StringRes int errorMessageID, final Context context) {
        showError(TWXTranslationKit.translate(context, errorMessageID), context, null);
    }
    
    /**
     * The title is always the translated error_alert_title string; only the message comes from the
     * caller.
     */
    public static void showError(String error, final Context context, final TWXCallback completionCallback) {
        
        int theme = TWXThemeKit.dialogTheme();
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, theme);
        
        alertDialogBuilder.setTitle(TWXTranslationKit.translate(context, R.string.error_alert_title));
        
        alertDialogBuilder.setMessage(error);
        
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
    
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (completionCallback != null) {
                            completionCallback.callback();
                        }
                    }
                });
                
            }
        });
        
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        
        try {
            alertDialog.show();
        }catch (Exception e){
            TWXLogger.error(e);
        }
        
        
    }
    
    
    
    
    
    
    /**
     * Both buttons take caller-supplied labels, and the callback receives "OK" for the positive
     * button or "CANCEL" for the negative one, whatever those labels say.
     */
    public static void showOkCancel(String alertTitle, String alertMessage, final Context context, String okButtonTitle, String cancelButtonTitle, final TWXCallbackCompletion completionCallback) {
        
        
        
        int theme = TWXThemeKit.dialogTheme();
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, theme);
        
        alertDialogBuilder.setTitle(alertTitle);
        
        alertDialogBuilder.setMessage(alertMessage);
        
        alertDialogBuilder.setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (completionCallback != null) {
                            completionCallback.complete("OK");
                        }
                    }
                });
                
            }
        });
        
        alertDialogBuilder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (completionCallback != null) {
                            completionCallback.complete("CANCEL");
                        }
                    }
                });
            }
        });
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        
        try {
            alertDialog.show();
        }catch (Exception e){
            TWXLogger.error(e);
        }
        
    }
    
    
    
    
}
