package com.allalin.twixlreader.shared.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXThemeKit;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import needle.Needle;

/**
 * Asks the user to rate the app in the store, after a number of launches,
 * for projects that ask for rating prompts.
 */
public final class TWXAppRater {

    private static final String kPreferencesName = "TWXAppRater";
    private static final String kLaunchCount = "launchCount";
    private static final String kDontShowAgain = "dontShowAgain";
    private static final long kLaunchesUntilPrompt = 7;

    private TWXAppRater() {
    }

    /**
     * Without a project (app start): counts the launch.
     * With a project that asks for rating prompts: shows the rating dialog once enough launches were counted
     * and the user did not rate or decline yet; the count then starts again.
     * May be called on a background thread; the dialog is shown on the main thread, only for an Activity.
     */
    public static void configureWithProject(TWXProject project, final Context context) {
        final SharedPreferences preferences = getPreferences(context);
        if (project == null) {
            preferences.edit().putLong(kLaunchCount, preferences.getLong(kLaunchCount, 0) + 1).commit();
            return;
        }

        if (!project.isPromptForAppStoreRating()
                || preferences.getBoolean(kDontShowAgain, false)
                || preferences.getLong(kLaunchCount, 0) < kLaunchesUntilPrompt
                || !(context instanceof Activity)) {
            return;
        }

        preferences.edit().putLong(kLaunchCount, 0).commit();
        Needle.onMainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (!((Activity) context).isFinishing()) {
                    showRateDialog(context, preferences.edit());
                }
            }
        });
    }

    /**
     * Shows the rating dialog. "Rate" opens the store page of the app; "Rate" and "No, thanks" stop the prompts.
     *
     * @param editor editor of the rater's preferences, or null
     */
    public static void showRateDialog(final Context context, SharedPreferences.Editor editor) {
        final SharedPreferences.Editor preferencesEditor = (editor != null) ? editor : getPreferences(context).edit();
        String appName = TWXReaderSettings.appName(context);

        new AlertDialog.Builder(context, TWXThemeKit.dialogTheme())
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", would you mind taking a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferencesEditor.putBoolean(kDontShowAgain, true).commit();
                        openStorePage(context);
                    }
                })
                .setNeutralButton("Remind me later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferencesEditor.putBoolean(kDontShowAgain, true).commit();
                    }
                })
                .show();
    }

    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                TWXLogger.error("Cannot open the store page of " + packageName, e2);
            }
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(kPreferencesName, Context.MODE_PRIVATE);
    }
}
