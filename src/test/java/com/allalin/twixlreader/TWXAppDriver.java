package com.allalin.twixlreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

/** Drives the app under Robolectric for the tests and the start: the platform replacement, activities, waits. */
public final class TWXAppDriver {

    public interface Condition {
        boolean met();
    }

    private TWXAppDriver() {
    }

    /** Starts the platform replacement on the port of the API URL that twx_settings.json names. */
    public static void startPlatform() throws Exception {
        PlatformServer.start(Uri.parse(TWXReaderSettings.apiUrlString(RuntimeEnvironment.getApplication())).getPort());
    }

    /** The same, with https on localhost's port 443 for the reviewer's API, with the JVM trusting its certificate. */
    public static void startPlatformWithHttps() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", new File("stubs/platform/truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PlatformServer.STORE_PASSWORD);
        PlatformServer.start(Uri.parse(TWXReaderSettings.apiUrlString(RuntimeEnvironment.getApplication())).getPort(), 443);
    }

    /** Starts the next app as a fresh install: the static Realm configuration and analytics would keep an earlier test's. */
    public static void freshInstall() throws Exception {
        for (Field field : new Field[] {TWXContentRepository.class.getDeclaredField("realmConfiguration"),
                TWXAnalytics.class.getDeclaredField("sharedAnalytics")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper, moving its clock on, and the app's background work until the condition holds (or the seconds pass). */
    public static boolean waitFor(double seconds, Condition condition) {
        final long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.met()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for the next activity that the app starts, and creates it with its intent. */
    public static Activity next(double seconds) {
        final Intent[] intent = new Intent[1];
        waitFor(seconds, () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (intent[0] == null) {
            return null;
        }
        return open(intent[0]);
    }

    /** Creates, starts, resumes and shows an activity for an intent the app made. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts that the activity's window shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    public static String title(Activity activity) {
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                && ((AppCompatActivity) activity).getSupportActionBar().getTitle() != null) {
            return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
        }
        return String.valueOf(activity.getTitle());
    }

    /** Saves a PNG of the activity's window under target/. */
    public static File shot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
