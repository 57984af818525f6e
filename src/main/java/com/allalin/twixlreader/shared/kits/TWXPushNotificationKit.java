/*
 * Starts the registration intent service at startup, so push notification registration runs in
 * that service rather than in the caller.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;
import android.content.Intent;

import com.allalin.twixlreader.shared.notifications.TWXRegistrationIntentService;

public final class TWXPushNotificationKit {
    private TWXPushNotificationKit () { }

    public static void performStartupTasks(Context context) {
        Intent intent = new Intent(context, TWXRegistrationIntentService.class);
        context.startService(intent);
    }
}
