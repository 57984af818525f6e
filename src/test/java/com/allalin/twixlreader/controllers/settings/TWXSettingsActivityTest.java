/*
 * Tests the settings screen by reaching it the way a person would. Each test starts
 * PlatformServer, launches the main activity and follows the started activities to the root
 * collection, then opens settings from the menu. Views are found by walking the decor view tree
 * for an exact text match, and edit fields are collected in tree order. Every test begins from a
 * new process through the driver, and the server is stopped afterwards so nothing carries into the
 * next test.
 */
package com.allalin.twixlreader.controllers.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.allalin.twixlreader.TWXAppDriver;
import com.allalin.twixlreader.TWXMainActivity;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDebug;

import java.io.File;
import java.util.List;
import java.util.Map;

import io.realm.Realm;
import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class TWXSettingsActivityTest {

    /** A debugger attached: the settings then show their debug actions (disk usage, cleanup cache). */
    @Implements(android.os.Debug.class)
    public static class ShadowDebuggerAttached extends ShadowDebug {
        @Implementation
        protected static boolean isDebuggerConnected() {
            return true;
        }
    }

    @Before
    public void newProcess() throws Exception {
        TWXAppDriver.newProcess();
    }

    @After
    public void stopPlatform() {
        // @After runs even when the test failed, so a failing test still frees the server for the
        // next one.
        PlatformServer.stop();
    }

    @Test
    public void tripleTapOnTheVersionShowsTheTwixlVersionAndBuild() throws Exception {
        Activity settings = openSettings(startToRootCollection());
        // The version row is matched on its whole text, which is the full app name built for this
        // context.
        View version = find(settings, TWXReaderSettings.fullAppName(settings));
        for (int tap = 0; tap < 3; tap++) {
            // The three ACTION_DOWN events all carry time 0 and are sent straight to the view. The
            // assertion expects the alert to be open after the third tap and reads it through the
            // latest dialog Robolectric recorded.
            version.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        assertEquals("Twixl Reader 1.0 build 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    @Config(shadows = ShadowDebuggerAttached.class)
    public void cleanupCacheEmptiesTheCacheAndRemovesWhatNoItemNames() throws Exception {
        Activity browse = startToRootCollection();
        Realm realm = Realm.getDefaultInstance();
        // The folder of an item the store knows, "i-article". The Realm is closed once the path
        // string has been read.
        final File itemFolder = new File(TWXContentRepository.contentItemById("i-article", browse, realm).localFolder(browse));
        realm.close();
        // A folder under the local content path whose name matches no item, so the cleanup must
        // treat it as orphaned.
        final File orphan = new File(TWXContentRepository.localPath(browse), "i-gone");
        File cache = new File(TWXContentRepository.cachePath(browse));
        // mkdirs and createNewFile return false when the target already exists, so this assert
        // also fails if any of the four was left over.
        assertTrue(itemFolder.mkdirs() && orphan.mkdirs() && cache.mkdirs() && new File(cache, "cover.png").createNewFile());

        find(openSettings(browse), "Cleanup Cache").performClick();
        // The removal is polled for up to 5 rather than assumed. The cache checks below run only
        // after the orphan is gone.
        assertTrue(TWXAppDriver.waitFor(5, () -> !orphan.exists()));
        // The cache folder itself must survive, because list() on a missing folder returns null
        // and this line would throw. Only its contents go.
        assertEquals(0, cache.list().length);
        // The folder of an item the store still names is kept.
        assertTrue(itemFolder.isDirectory());
    }

    @Test
    public void reportReachesThePlatformAndAnEmptyEmailIsRefused() throws Exception {
        Activity settings = openSettings(startToRootCollection());
        find(settings, "Report a Problem").performClick();
        Activity report = TWXAppDriver.next(5);
        List<EditText> fields = editTexts(report.getWindow().getDecorView(), new java.util.ArrayList<EditText>());
        // Only the problem text is filled, so the first send has to be refused for the empty
        // email.
        fields.get(1).setText("The page does not turn.");
        find(report, "Send Report").performClick();
        assertEquals("Please enter your email address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        fields.get(0).setText("reader@example.org");
        find(report, "Send Report").performClick();
        // Success shows either as the report screen finishing or as the thank-you dialog,
        // whichever comes first.
        assertTrue(TWXAppDriver.waitFor(10, () -> report.isFinishing() || isThanksShown()));
        // A condition that never holds, so this only lets time pass before the server's recorded
        // requests are read.
        TWXAppDriver.waitFor(1, () -> false);
        List<Map<String, String>> received = PlatformServer.received("report-a-problem");
        // Exactly one request, which proves the refused attempt sent nothing.
        assertEquals(1, received.size());
        assertEquals("reader@example.org", received.get(0).get("email"));
        assertEquals("The page does not turn.", received.get(0).get("report_text"));
        assertEquals("support@example.org", received.get(0).get("support_email"));
        assertTrue(received.get(0).get("log").contains("Reporting a problem: reader@example.org"));

        find(settings, "Report a Problem").performClick();
        Activity again = TWXAppDriver.next(5);
        // The email from the sent report is prefilled when the report screen is opened again.
        assertEquals("reader@example.org", editTexts(again.getWindow().getDecorView(), new java.util.ArrayList<EditText>()).get(0).getText().toString());
    }

    // Helpers

    private static Activity startToRootCollection() throws Exception {
        TWXAppDriver.startPlatform();
        // setup() drives the main activity through create, start and resume.
        Robolectric.buildActivity(TWXMainActivity.class).setup();
        // The first started activity is passed over; the second, awaited longer, is the browse
        // screen.
        TWXAppDriver.next(10);
        Activity browse = TWXAppDriver.next(20);
        // A pause that lets the browse screen's asynchronous loading settle.
        TWXAppDriver.waitFor(2, () -> false);
        return browse;
    }

    /** Taps the settings button and opens the screen it starts, once billing has answered. */
    private static Activity openSettings(Activity browse) {
        // Menu item 0 is the settings button.
        shadowOf(browse).clickMenuItem(0);
        Activity settings = TWXAppDriver.next(5);
        // Checked here so that tapping the wrong item fails at once rather than in a later lookup.
        assertEquals(TWXSettingsActivity.class, settings.getClass());
        return settings;
    }

    private static boolean isThanksShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message goes through String.valueOf, so a dialog with no message compares unequal
        // instead of throwing.
        return dialog != null && dialog.isShowing()
                && "Thank you, your report has been sent.".equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    private static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Matches only a TextView whose entire text equals the given text. The search is depth
        // first in child order, so the first match wins, and null comes back when nothing matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<EditText> editTexts(View view, List<EditText> found) {
        // An EditText is a TextView and not a ViewGroup, so the walk stops there. The list keeps
        // depth-first order, so index 0 is the first field in the layout.
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
