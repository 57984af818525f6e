/*
 * Tests push notifications: registration of the push token at start and again on a token refresh,
 * and the notifications posted for incoming messages. Robolectric does not run started services on
 * its own, so the test takes each started service intent and runs that service by hand.
 * PlatformServer records the register requests, which the test compares with the token the
 * instance ID returns.
 */
package com.allalin.twixlreader.shared.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.allalin.twixlreader.TWXAppDriver;
import com.allalin.twixlreader.TWXMainActivity;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class TWXPushNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        TWXAppDriver.newProcess();
    }

    @After
    public void stopPlatform() {
        PlatformServer.stop();
    }

    /** Runs the service the app started, as the system would; waits for the n-th register request and the token. */
    private List<Map<String, String>> runRegistration(int requests) {
        // getNextStartedService returns null when nothing was started, so the next line would then
        // throw.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TWXRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // startCommand gets flags 0 and start id 1, as a first start would.
        Robolectric.buildService(TWXRegistrationIntentService.class, started).create().startCommand(0, 1);
        // The count is cumulative, so the second registration waits for exactly 2 requests.
        assertTrue(TWXAppDriver.waitFor(10, () -> PlatformServer.received("register").size() == requests));
        // Waits for the token to be stored in preferences; the result of this wait is not
        // asserted.
        TWXAppDriver.waitFor(10, () -> !TWXPreferences.pushNotificationToken(app).isEmpty());
        return PlatformServer.received("register");
    }

    @Test
    public void theStartRegistersThePushTokenAndATokenRefreshRegistersAgain() throws Exception {
        TWXAppDriver.startPlatform();
        Robolectric.buildActivity(TWXMainActivity.class).setup();
        TWXAppDriver.next(10);
        Activity browse = TWXAppDriver.next(20);

        Map<String, String> register = runRegistration(1).get(0);
        // Asks for the token with the same sender and scope, so it can be compared with the one
        // sent.
        String token = InstanceID.getInstance(app).getToken("twixl-reader-sender", "GCM", null);
        assertEquals(token, register.get("token"));
        assertEquals("p-demo", register.get("app_key"));
        shadowOf(browse).clickMenuItem(TWXActivityKit.kSettingsMenuId);
        // After registering, the settings screen offers "Register as Test Device".
        assertTrue(TWXAppDriver.texts(TWXAppDriver.next(5)).contains("Register as Test Device"));

        // The refresh listener starts the registration service again, and runRegistration runs it.
        Robolectric.buildService(TWXInstanceIdListenerService.class).create().startCommand(0, 1);
        assertEquals(token, runRegistration(2).get(1).get("token"));
    }

    @Test
    public void aMessageWithAnAlertPostsANotificationThatOpensTheApp() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent silent = new Intent(app, TWXGcmListenerService.class).putExtra("from", "twixl-reader-sender");
        Robolectric.buildService(TWXGcmListenerService.class, silent).create().startCommand(0, 1);
        // A message without an alert posts no notification.
        assertEquals(0, shadowOf(manager).size());

        // The same intent with an alert added.
        Intent message = new Intent(silent).putExtra("alert", "A new issue is out");
        Robolectric.buildService(TWXGcmListenerService.class, message).create().startCommand(0, 1);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("A new issue is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens the main activity.
        assertEquals(TWXMainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
