/*
 * At startup, when settings enable crash reporting, starts Fabric with Crashlytics and attaches
 * the device UUID, version, build number and, if set, the application id as custom keys on crash
 * reports.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;

import io.fabric.sdk.android.Fabric;

public final class TWXCrashKit {

    private TWXCrashKit() {
    }

    public static void performStartupTasks(Context context) {
        if (TWXReaderSettings.enableCrashReporting(context)) {
            TWXLogger.info("Initializing Fabric / Crashlytics");

            // Initialisation runs before the setString calls so that the keys attach to a started
            // Crashlytics instance.
            Fabric.with(context, new Crashlytics());

            Crashlytics.setString("Twixl Device UUID",TWXDeviceKit.getUUID(context));
            Crashlytics.setString("Twixl Version", TWXReaderSettings.twixlVersion(context));
            Crashlytics.setString("Twixl Build Number", TWXReaderSettings.twixlBuild(context));

            // The distribution key is omitted when the application id is null or empty.
            if (!TextUtils.isEmpty(TWXReaderSettings.applicationId(context))) {
                Crashlytics.setString("Distribution Platform ID",TWXReaderSettings.applicationId(context));
            }
        }
    }
}
