package com.allalin.twixlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.views.detail.article.uibase.articlescroll.TWXArticleScrollview;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

/** Offline reading: a collection downloaded through the offline queue, and a relaunch without the platform. */
@RunWith(RobolectricTestRunner.class)
public class TWXOfflineTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private RealmConfiguration configuration;

    @After
    public void stop() {
        PlatformServer.stop();
        if (configuration != null) {
            Realm.init(context);
            Realm.setDefaultConfiguration(configuration);
        }
        // The store outlives the test in this JVM: leave the root collection online for the next one.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        TWXContentRepository.collectionById("c-root", context, realm).setIsOffline(false);
        realm.commitTransaction();
        realm.close();
    }

    /** Waits while advancing the main looper's clock, which Picasso's batched callbacks need. */
    private static boolean waitWithClock(double seconds, TWXAppDriver.Condition condition) {
        return TWXAppDriver.waitFor(seconds, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.met();
        });
    }

    private Activity startToRootCollection() {
        Robolectric.buildActivity(TWXMainActivity.class).setup();
        TWXAppDriver.next(10);
        Activity browse = TWXAppDriver.next(20);
        TWXAppDriver.waitFor(2, () -> false);
        return browse;
    }

    /** Taps the offline button of the action bar and answers its dialog; returns the dialog's message. */
    private static String tapOffline(Activity browse, int button) {
        browse.findViewById(TWXActivityKit.kOfflineMenuId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        TWXAppDriver.waitFor(0.5, () -> false);
        return message;
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        return notifications.isEmpty() ? null : String.valueOf(notifications.get(0).extras.get(Notification.EXTRA_TEXT));
    }

    private void makeRootOffline(Activity browse) {
        tapOffline(browse, DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitWithClock(30, () -> "Download complete".equals(notificationText())));
    }

    /** The packaged items of the root collection that are (or are not) on disk, and whether it is offline. */
    private String rootState() {
        Realm realm = Realm.getDefaultInstance();
        List<String> onDisk = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (TWXContentItem item : TWXContentRepository.allContentItemsForCollectionId("c-root", context, realm)) {
            if (item.isPackaged()) {
                (item.isDownloaded(context) && item.getDiskUsage() > 0 ? onDisk : missing).add(item.getId());
            }
        }
        boolean offline = TWXContentRepository.collectionById("c-root", context, realm).isOffline();
        realm.close();
        return "offline=" + offline + " onDisk=" + onDisk + " missing=" + missing;
    }

    @Test
    public void collectionMadeOfflineHasEveryItemOnDiskAndTogglingOffRemovesThem() throws Exception {
        TWXAppDriver.startPlatform();
        Activity browse = startToRootCollection();

        // Cancel leaves the collection online with nothing downloaded.
        assertTrue(tapOffline(browse, DialogInterface.BUTTON_NEGATIVE).startsWith("Download "));
        TWXAppDriver.waitFor(1, () -> false);
        assertEquals("offline=false onDisk=[] missing=[i-article, i-html, i-pdf, i-premium]", rootState());
        assertNull(notificationText());

        makeRootOffline(browse);
        assertEquals("offline=true onDisk=[i-article, i-html, i-pdf, i-premium] missing=[]", rootState());
        assertTrue(new File(TWXContentRepository.localPath(context), "i-article/v1/publication.xml").isFile());

        assertTrue(tapOffline(browse, DialogInterface.BUTTON_POSITIVE).startsWith("Remove the offline content"));
        assertEquals("offline=false onDisk=[] missing=[i-article, i-html, i-pdf, i-premium]", rootState());
    }

    @Test
    public void afterARelaunchWithTheServerDownItsArticleStillOpens() throws Exception {
        TWXAppDriver.startPlatform();
        makeRootOffline(startToRootCollection());

        // The relaunch: no platform and no network, and a fresh store that reads the file written on commit.
        PlatformServer.stop();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Realm realm = Realm.getDefaultInstance();
        configuration = realm.getConfiguration();
        realm.close();
        final File relaunch = new File(context.getCacheDir(), "relaunch");
        relaunch.mkdirs();
        Files.copy(new File(configuration.getPath()).toPath(), new File(relaunch, "default.realm").toPath());
        Realm.init(new ContextWrapper(context) {
            @Override
            public File getFilesDir() {
                return relaunch;
            }
        });
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().schemaVersion(TWXContentRepository.schemaVersion()).build());

        Activity browse = startToRootCollection();
        assertTrue(TWXAppDriver.texts(browse).contains("InDesign article"));
        assertEquals("offline=true onDisk=[i-article, i-html, i-pdf, i-premium] missing=[]", rootState());

        cell(browse.getWindow().getDecorView(), "i-article").performClick();
        Activity detail = TWXAppDriver.next(10);
        assertTrue(TWXAppDriver.waitFor(10, () -> find(detail.getWindow().getDecorView(), TWXArticleScrollview.class) != null));
    }

    private static View cell(View view, String itemId) {
        Object tag = view.getTag(R.id.my_btn);
        if (tag instanceof TWXContentItemPojo && itemId.equals(((TWXContentItemPojo) tag).getId())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = cell(((ViewGroup) view).getChildAt(i), itemId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
