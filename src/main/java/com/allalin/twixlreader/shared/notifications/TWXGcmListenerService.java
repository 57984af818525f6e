/*
 * Turns an incoming push message into a tappable system notification. onMessageReceived takes the
 * "alert" text from the message data and, when it is non-empty, passes it to sendNotification.
 * That method first wakes the device if the screen is off, then builds a notification that opens
 * TWXMainActivity in a fresh task.
 */
package com.allalin.twixlreader.shared.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXMainActivity;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;

public final class TWXGcmListenerService extends GcmListenerService {
    @Override public void onMessageReceived(String from, Bundle data) {
        // A message without an "alert" entry yields null; it is still logged, and the emptiness
        // check below drops it.
        String message = data.getString("alert");
        TWXLogger.info("Received push notification: " + message);

        if (!TextUtils.isEmpty(message)) {
            sendNotification(message);
        }

    }

    private void sendNotification(String message) {
        boolean isScreenOn;
        // Wake up first to wake up the screen
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 onward, while older releases only offer isScreenOn, so
        // the call is picked by version.
        if (Build.VERSION.SDK_INT >= 20) {
            isScreenOn = pm.isInteractive();
        } else {
            isScreenOn = pm.isScreenOn();
        }
        if (!isScreenOn) {
            // Both locks carry a 10000 ms timeout, so each releases itself after ten seconds
            // without an explicit release call. ACQUIRE_CAUSES_WAKEUP turns the screen on when the
            // lock is acquired.
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
            wl.acquire(10000);
            PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            wl_cpu.acquire(10000);
        }

        Intent intent = new Intent(this, TWXMainActivity.class);
        // NEW_TASK with CLEAR_TASK discards any existing task of the app, so a tap starts the main
        // activity from scratch.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(TWXReaderSettings.appName(this))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the id is fixed at 0, each new push replaces the previous notification instead
        // of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
