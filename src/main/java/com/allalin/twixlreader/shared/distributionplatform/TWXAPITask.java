/*
 * Builds the API endpoint URLs and the shared device and app parameter set that the distribution
 * platform requests send, and delivers completion messages on the main thread. Subclasses call
 * apiURLForAction or apiURLForActionNew to get the address and apiParameters to get the request
 * fields. Once a request's outcome is known, they call runCompletionCallback with null or an error
 * message.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;
import android.os.Build;

import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.categories.TWXUUID;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.TWXUserSession;

import java.util.HashMap;
import java.util.Map;

import needle.Needle;

public class TWXAPITask {
    protected TWXAPITask() {
    }

    /**
     * The action is appended directly to the configured base string with no separator added, so
     * the "analytics" action becomes the base string followed by "analytics".
     */
    protected static String apiURLForAction(String action, Context context) {
        return TWXReaderSettings.apiUrlString(context) + action;
    }

    protected static String apiURLForActionNew(String action, Context context) {
        return TWXReaderSettings.apiUrlStringNew(context) + action;
    }

    public static Map<String, String> apiParameters(Context context) {
        return apiParameters(context, null);
    }

    /**
     * Extra parameters are added first, so any standard key below overwrites an extra entry with
     * the same name. A null map yields just the standard set, and each call returns a new map that
     * the caller may modify.
     */
    protected static Map<String, String> apiParameters(Context context, Map<String, String> additionalParameters) {
        Map<String, String> parameters = new HashMap<String, String>();
        if (additionalParameters != null) {
            parameters.putAll(additionalParameters);
        }
        parameters.put("uuid", TWXDeviceKit.getUUID(context));
        parameters.put("type", TWXDeviceKit.twxDeviceType(context));
        parameters.put("device_model", TWXDeviceKit.twxDeviceModel());
        parameters.put("os_version", String.valueOf(android.os.Build.VERSION.SDK_INT));
        parameters.put("name", Build.MANUFACTURER + " " + Build.MODEL);
        parameters.put("app_version", TWXReaderSettings.appVersion(context));
        parameters.put("twixl_version", TWXReaderSettings.twixlVersion(context));
        parameters.put("twixl_build", TWXReaderSettings.twixlBuild(context));
        parameters.put("install_date", TWXDeviceKit.twxInstallDate(context));
        parameters.put("screen_width", String.valueOf(TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(context)));
        parameters.put("screen_height", String.valueOf(TWXDeviceKit.getScreenHeightPortraitAsScaledPixels(context)));
        parameters.put("system_bar_height", String.valueOf(TWXPreferences.systemBarHeight(context)));
        parameters.put("screen_scale", String.valueOf(TWXPixelKit.getDensity(context)));
        parameters.put("app_identifier", TWXReaderSettings.appIdentifier(context));
        // A new random id is made on every call, for example "session-" followed by a fresh UUID
        // string, so each parameter set carries its own session value.
        parameters.put("session_id", "session-" + TWXUUID.UUIDString());
        parameters.put("calculate_cell_sizes", "0");
        // Reviewer builds also send the admin key and a reviewer environment marker. The username
        // is sent only when the session has a user with a non-null username.
        if (TWXReaderSettings.appType(context) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer) {
            parameters.put("admin_api_key", TWXUserSession.adminApiKey);
            parameters.put("environment", "reviewer");
            if (TWXUserSession.user != null && TWXUserSession.user.getUsername() != null) {
                parameters.put("username", TWXUserSession.user.getUsername());
            }
        }
        return parameters;
    }

    /**
     * The callback runs later on the main thread rather than on the calling worker thread. It must
     * be non-null because complete is invoked on it directly, and the message is passed through
     * unchanged.
     */
    protected static void runCompletionCallback(final TWXCallbackCompletion callback, final String message) {
        Needle.onMainThread().execute(new Runnable() {
            @Override
            public void run() {
                callback.complete(message);
            }
        });
    }
}
