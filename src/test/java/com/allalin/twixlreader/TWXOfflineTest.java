/*
 * Robolectric tests of offline reading. They make the demo project's root collection offline
 * through the action bar's offline button and its dialog, wait for the "Download complete"
 * notification, and check which packaged items are on disk by reading the Realm store. One test
 * also shows that cancelling downloads nothing and that toggling offline again removes the files.
 * The other relaunches with the server stopped and opens the stored article. Each test starts from
 * a fresh TWXAppDriver process, and the teardown stops the server.
 */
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
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.views.detail.article.uibase.articlescroll.TWXArticleScrollview;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

/** Offline reading: a collection downloaded through the offline queue, and a relaunch without the platform. */
@RunWith(RobolectricTestRunner.class)
public class TWXOfflineTest {

    /**
     * The Robolectric application, used for the notification service, the repository's paths and
     * the Realm queries.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    @Before
    public void newProcess() throws Exception {
        TWXAppDriver.newProcess();
    }

    @After
    public void stopPlatform() {
        PlatformServer.stop();
    }

    private Activity startToRootCollection() {
        Robolectric.buildActivity(TWXMainActivity.class).setup();
        TWXAppDriver.next(10);
        Activity browse = TWXAppDriver.next(20);
        // A pause of 2, since waitFor with a condition that is never true only waits, so the
        // collection can load before the test acts.
        TWXAppDriver.waitFor(2, () -> false);
        return browse;
    }

    /** Taps the offline button of the action bar and answers its dialog; returns the dialog's message. */
    private static String tapOffline(Activity browse, int button) {
        // The offline action is clicked through its view in the action bar, and the dialog it
        // opens is the latest alert dialog.
        browse.findViewById(TWXActivityKit.kOfflineMenuId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before a button is clicked, because answering closes the dialog.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        TWXAppDriver.waitFor(0.5, () -> false);
        return message;
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // The text of the first posted notification, or null when none has been posted.
        return notifications.isEmpty() ? null : String.valueOf(notifications.get(0).extras.get(Notification.EXTRA_TEXT));
    }

    private void makeRootOffline(Activity browse) {
        tapOffline(browse, DialogInterface.BUTTON_POSITIVE);
        // The offline download is asynchronous; its end is detected by the notification text, with
        // up to 30 to wait.
        assertTrue(TWXAppDriver.waitFor(30, () -> "Download complete".equals(notificationText())));
    }

    /** The packaged items of the root collection that are (or are not) on disk, and whether it is offline. */
    private String rootState() {
        Realm realm = Realm.getDefaultInstance();
        List<String> onDisk = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (TWXContentItem item : TWXContentRepository.allContentItemsForCollectionId("c-root", context, realm)) {
            // Only packaged items count. An item counts as on disk only when it reports being
            // downloaded and also uses more than 0 bytes; otherwise it counts as missing.
            if (item.isPackaged()) {
                (item.isDownloaded(context) && item.getDiskUsage() > 0 ? onDisk : missing).add(item.getId());
            }
        }
        boolean offline = TWXContentRepository.collectionById("c-root", context, realm).isOffline();
        // The instance is closed after the managed objects have been read; the returned string
        // holds only copied values.
        realm.close();
        // One string covers the offline flag and both lists in the repository's item order, so
        // each assertion compares the whole state at once.
        return "offline=" + offline + " onDisk=" + onDisk + " missing=" + missing;
    }

    @Test
    public void collectionMadeOfflineHasEveryItemOnDiskAndTogglingOffRemovesThem() throws Exception {
        TWXAppDriver.startPlatform();
        Activity browse = startToRootCollection();

        // Cancel leaves the collection online with nothing downloaded.
        assertTrue(tapOffline(browse, DialogInterface.BUTTON_NEGATIVE).startsWith("Download "));
        // A pause of 1, so that any download a cancel had wrongly started would already show in
        // the state.
        TWXAppDriver.waitFor(1, () -> false);
        assertEquals("offline=false onDisk=[] missing=[i-article, i-html, i-pdf, i-premium, i-embedded]", rootState());
        assertNull(notificationText());

        makeRootOffline(browse);
        assertEquals("offline=true onDisk=[i-article, i-html, i-pdf, i-premium, i-embedded] missing=[]", rootState());
        assertTrue(new File(TWXContentRepository.localPath(context), "i-article/v1/publication.xml").isFile());

        // On a collection that is already offline the same button asks to remove its content, and
        // confirming deletes every item's files and clears the flag.
        assertTrue(tapOffline(browse, DialogInterface.BUTTON_POSITIVE).startsWith("Remove the offline content"));
        assertEquals("offline=false onDisk=[] missing=[i-article, i-html, i-pdf, i-premium, i-embedded]", rootState());
    }

    @Test
    public void afterARelaunchWithTheServerDownItsArticleStillOpens() throws Exception {
        TWXAppDriver.startPlatform();
        makeRootOffline(startToRootCollection());

        // The relaunch: no platform, a new process that reads its store from the file written on commit.
        PlatformServer.stop();
        TWXAppDriver.newProcess();
        Activity browse = startToRootCollection();
        assertTrue(TWXAppDriver.texts(browse).contains("InDesign article"));
        assertEquals("offline=true onDisk=[i-article, i-html, i-pdf, i-premium, i-embedded] missing=[]", rootState());

        // This click starts the detail activity for real, so next returns it instead of a recorded
        // intent.
        cell(browse.getWindow().getDecorView(), "i-article").performClick();
        Activity detail = TWXAppDriver.next(10);
        // find returns null until an article scroll view is in the window, so this waits for the
        // stored article to render.
        assertTrue(TWXAppDriver.waitFor(10, () -> find(detail.getWindow().getDecorView(), TWXArticleScrollview.class) != null));
    }

    /**
     * Depth-first search for the cell whose tag under R.id.my_btn is the content item with this
     * id; null when no cell has it.
     */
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

    /**
     * Depth-first search for the first view of the type, a view being checked before its children;
     * null when none matches.
     */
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
