package com.allalin.twixlreader;

import android.app.Activity;

import com.allalin.twixlreader.shared.model.TWXReaderSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import platform.PlatformServer;

/**
 * The app's start on this host (not a test; the test command does not run it):
 * mvn -B test -Dtest=TWXStart -Dsurefire.failIfNoSpecifiedTests=false
 * starts the platform replacement, launches TWXMainActivity under Robolectric, follows the activities that it starts
 * to the root collection's screen, and prints for each its activity, title and texts, with a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TWXStart {

    @Test
    public void start() throws Exception {
        // The reviewer app logs in against the platform over HTTPS; the plain reader uses the
        // plain platform.
        if (TWXReaderSettings.appType(RuntimeEnvironment.getApplication()) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer) {
            TWXAppDriver.startPlatformWithHttps();
        } else {
            TWXAppDriver.startPlatform();
        }
        try {
            Activity activity = Robolectric.buildActivity(TWXMainActivity.class).setup().get();
            int screen = 0;
            while (activity != null) {
                // Every screen after the first gets time to load before its texts and picture are
                // taken.
                if (screen > 0) {
                    // The condition is never true, so this is a plain 5 s wait.
                    TWXAppDriver.waitFor(5, () -> false);
                }
                System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName()
                        + " \"" + TWXAppDriver.title(activity) + "\"");
                for (String text : TWXAppDriver.texts(activity)) {
                    System.out.println("   " + text);
                }
                System.out.println("   png: " + TWXAppDriver.shot(activity, "screen-" + screen++));
                // The loop ends when next returns null instead of a newly started activity.
                activity = TWXAppDriver.next(20);
            }
        } finally {
            // Stopped even when a screen fails, so the server does not outlive this run.
            PlatformServer.stop();
        }
    }
}
