/*
 * Runs the app's lifecycle steps: startup, entering background, returning to foreground and
 * shutdown. Each one calls the startup or shutdown hooks of the logger, content repository,
 * purchases, analytics and other kits in a fixed order. Startup also installs the crash handler,
 * logs an app and device banner, cleans the cache, and logs disk usage on a background thread.
 * Entering background and shutdown perform the same two steps.
 */
package com.allalin.twixlreader.shared.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.apprater.TWXAppRater;
import com.allalin.twixlreader.shared.categories.TWXExceptionHandler;
import com.allalin.twixlreader.shared.kits.TWXCacheKit;
import com.allalin.twixlreader.shared.kits.TWXCrashKit;
import com.allalin.twixlreader.shared.kits.TWXDebugKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXDiskUsageKit;
import com.allalin.twixlreader.shared.kits.TWXInAppPurchasesKit;
import com.allalin.twixlreader.shared.kits.TWXLifecycleKit;
import com.allalin.twixlreader.shared.kits.TWXPDFKit;
import com.allalin.twixlreader.shared.kits.TWXPicassoKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXPushNotificationKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;

import java.util.Locale;

import needle.Needle;

public final class TWXTasks {

    private TWXTasks() { }

    //region Public Methods
    public static void performStartupTasks(Context context) throws Exception {
        // The logger is set up first so every later message has a file path, and the exception
        // handler comes next so failures in the remaining startup steps get logged.
        TWXLogger.performStartupTasks(context);
        TWXExceptionHandler.init("TWXExceptionHandler");

        // The logger's Crashlytics flag was computed from Fabric's state before this call, and is
        // only recomputed when foreground tasks rerun the logger's startup.
        TWXCrashKit.performStartupTasks(context);
        TWXPicassoKit.performStartupTasks(context);

        TWXLogger.debug("Performing tasks - startup");
        // An exception here propagates out of startup and skips every later step, unlike the
        // foreground path, which catches it.
        TWXContentRepository.performStartupTasks(context);
        logAppInfo(context);

        TWXInAppPurchasesKit.performStartupTasks(context);
        TWXPDFKit.performStartupTasks(context);
        TWXPushNotificationKit.performStartupTasks(context);
        TWXAnalytics.performStartupTasks(context);
        TWXLifecycleKit.performStartupTasks(context);
        TWXAppRater.configureWithProject(null, context);

        if (TWXDebugKit.isDebugMode()) {
            // The checksum is stored on every debug-mode startup. On the first run the stored
            // value is "", so no cleanup happens at all. An unchanged or null checksum gives a
            // normal cleanup, and a changed one gives a full cleanup. Outside debug mode the
            // checksum is neither read nor stored.
            String settingsChecksumStored = TWXPreferences.settingsChecksum(context);
            String settingsChecksum = TWXReaderSettings.getSettingsChecksum(context);
            TWXPreferences.setSettingsChecksum(settingsChecksum, context);

            if (!settingsChecksumStored.equals("")) {
                if (settingsChecksum != null && !settingsChecksum.equals(settingsChecksumStored)) {
                    // when settings changed, do a full cache cleanup
                    TWXCacheKit.fullCleanupCache(context);
                } else {
                    TWXCacheKit.cleanupCache(context, null);
                }
            }
        } else {
            TWXCacheKit.cleanupCache(context, null);
        }

        // Disk usage is logged on a Needle background thread, so startup returns without waiting
        // for it.
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                TWXDiskUsageKit.logDiskUsage(context);
            }
        });
    }

    /**
     * Analytics shuts down before the content repository, the same order used by
     * performShutdownTasks.
     */
    public static void performEnterBackgroundTasks(Context context) {
        TWXLogger.debug("Performing tasks - enter background");

        TWXAnalytics.performShutdownTasks(context);
        TWXContentRepository.performShutdownTasks(context);
    }

    public static void performEnterForegroundTasks(Context context) {
        // Rerunning the logger's startup refreshes its path, identifier and Crashlytics flag, but
        // the exception handler is not reinstalled here.
        TWXLogger.performStartupTasks(context);
        TWXLogger.debug("Performing tasks - enter foreground");

        try {
            TWXContentRepository.performStartupTasks(context);
        } catch (Exception e) {
            TWXLogger.error(e);
        }
        TWXInAppPurchasesKit.performStartupTasks(context);
        TWXAnalytics.performEnterForegroundTasks(context);
    }

    public static void performShutdownTasks(Context context) {
        TWXLogger.debug("Performing tasks - shutdown");

        TWXAnalytics.performShutdownTasks(context);
        TWXContentRepository.performShutdownTasks(context);
    }
    //endregion

    //region Convenience Methods
    private static void logAppInfo(Context context) {
        // Logged at info level, so the banner appears outside debug mode too.
        TWXLogger.info("================================================================================");
        TWXLogger.info("        App Display Name: %s", TWXReaderSettings.fullAppName(context));
        TWXLogger.info("         Twixl Publisher: %s (%s)", TWXReaderSettings.twixlVersion(context), TWXReaderSettings.twixlBuild(context));
        TWXLogger.info("         Android Version: %s", TWXReaderSettings.androidVersion());
        TWXLogger.info("          App Identifier: %s", TWXReaderSettings.appIdentifier(context));
        TWXLogger.info("              Build Type: %s", TWXReaderSettings.appBuildType(context));

        String applicationId = TWXReaderSettings.applicationId(context);

        // The Project ID line is left out when the application id is empty.
        if (!TextUtils.isEmpty(applicationId)) {
            TWXLogger.info("              Project ID: %s", TWXReaderSettings.applicationId(context));
        }
        TWXLogger.info("================================================================================");
        TWXLogger.info("             Device UUID: %s", TWXDeviceKit.getUUID(context));
        TWXLogger.info("            Device Model: %s | %s", Build.MANUFACTURER, Build.MODEL);
        TWXLogger.info("             Device Type: %s", TWXDeviceKit.twxDeviceType(context));
        // %d requires integer values from the screen-size calls, while %.2f shows the density to
        // two decimals, so 3.0 prints as "3.00".
        TWXLogger.info("             Screen Size: %d x %d sp", TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(context), TWXDeviceKit.getScreenHeightPortraitAsScaledPixels(context));
        TWXLogger.info("          Screen Density: %.2f", TWXPixelKit.getDensity(context));
        TWXLogger.info("         Device Language: %s", Locale.getDefault().getLanguage());
        TWXLogger.info("================================================================================");
        TWXLogger.info("      Content Repository: %s", TWXContentRepository.localPath(context));
        TWXLogger.info("         Font Repository: %s", TWXContentRepository.fontsPath(context));
        TWXLogger.info("================================================================================");
    }
    //endregion

}
