/*
 * Robolectric tests that open the InDesign article "Intro" from the demo project's root collection
 * and check the detail reader. They check that the package is downloaded and unzipped to disk,
 * that the page and its elements are placed at the XML's coordinates times the page scale, that
 * taps on a button, a web overlay and a page link do their work, that sharing uses the current
 * article, and that a failed download shows its error on the page. Every test starts a fresh app
 * process with the platform running. The teardown stops the server and removes all observers from
 * the shared TWXObservableObject instance, so none are left over for the next test. The helpers
 * turn XML coordinates into window touch events and collect views by type breadth-first.
 */
package com.allalin.twixlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.allalin.twixlreader.controllers.reader.TWXDetailCollectionActivity;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.networking.TWXObservableObject;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.TWXDetailScrollView;
import com.allalin.twixlreader.views.detail.article.uibase.TWXUIButton;
import com.allalin.twixlreader.views.detail.article.uibase.articlescroll.TWXPageImageView;
import com.allalin.twixlreader.views.detail.article.uibase.multistate.TWXMultistateViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

/** Reading the InDesign article "Intro" of the demo project (publication_667x375.xml on this phone-sized screen). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TWXDetailCollectionTest {

    @Before
    public void newProcess() throws Exception {
        // A fresh process and a running platform for every test;
        // aFailedDownloadShowsItsErrorOnThePage stops the server itself after reaching the root
        // collection.
        TWXAppDriver.newProcess();
        TWXAppDriver.startPlatform();
    }

    @After
    public void stopPlatform() {
        PlatformServer.stop();
        // getInstance returns one shared observable, so observers registered by this test's
        // activities would outlive it unless they are removed here.
        TWXObservableObject.getInstance().deleteObservers();
    }

    @Test
    public void articleIsDownloadedUnzippedAndRenderedWithItsPageAndElements() throws Exception {
        Activity detail = openIntro();
        TWXDetailPageArticle page = article(detail);

        // The package unzips into a folder named by item id and then "v1", next to which the
        // downloaded zip was stored with the same name plus ".zip".
        File folder = new File(TWXContentRepository.localPath(detail), "i-article/v1");
        assertTrue(new File(folder, "publication_667x375.xml").isFile());
        assertTrue(new File(folder, "WebResources/overlay.html").isFile());
        assertFalse("the zip is removed after unzipping", new File(folder.getPath() + ".zip").exists());
        // The server records each download request, and one of them must name the item i-article.
        assertTrue(PlatformServer.received("download").stream().anyMatch(request -> request.get("itemId").equals("i-article")));
        // The page's first progress bar must have reached 100 once download and unzip are done.
        assertEquals("download and unzip progress on the page", 100, find(page.getView(), ProgressBar.class).get(0).getProgress());

        // Page 1 in portrait, its image and its elements where the XML puts them (x y w h, scaled to the screen)
        assertTrue(page.isPortrait);
        assertNotNull(find(page.getView(), TWXPageImageView.class).get(0).getDrawable());
        TWXMultistateViewFlipper multistate = find(page.getView(), TWXMultistateViewFlipper.class).get(0);
        // Expected values come from the XML (x, y, width, height) and are multiplied by page.scale
        // inside assertPlaced.
        assertPlaced(page, multistate, 87, 120, 200, 150);
        assertEquals("initial state: red", 0, multistate.getDisplayedChild());
        // State 0 of the multistate element is a group whose first child is an image that must
        // have loaded.
        assertNotNull(((ImageView) ((ViewGroup) multistate.getChildAt(0)).getChildAt(0)).getDrawable());
        TWXUIButton button = find(page.getView(), TWXUIButton.class).get(0);
        assertPlaced(page, button, 87, 290, 200, 40);
        assertNotNull(button.getDrawable());
    }

    @Test
    public void tapsOnTheInteractiveElementsDoWhatTheySay() throws Exception {
        Activity detail = openIntro();
        TWXDetailPageArticle page = article(detail);
        TWXMultistateViewFlipper multistate = find(page.getView(), TWXMultistateViewFlipper.class).get(0);

        // Tap points are XML coordinates: the button covers x 87 to 287 and y 290 to 330, so (187,
        // 310) is its centre.
        tap(detail, page, 187, 310); // button: slideshow 1, go to next state
        // The button moves the multistate element to its next state, index 1; the change may
        // arrive later, so the test polls.
        assertTrue("purple", TWXAppDriver.waitFor(5, () -> multistate.getDisplayedChild() == 1));

        tap(detail, page, 187, 420); // web overlay of the package's WebResources/overlay.html
        assertTrue(page.isWeboverlayShown);
        WebView overlay = (WebView) detail.getWindow().getDecorView().findViewWithTag("weboverlay");
        // The overlay loads its HTML from the unzipped package on disk through a file URL, not
        // from the server.
        assertEquals("file://" + TWXContentRepository.localPath(detail) + "/i-article/v1/WebResources/overlay.html",
                shadowOf(overlay).getLastLoadedUrl());
        // Closing must both clear the page's flag and remove the overlay view from the window.
        detail.getWindow().getDecorView().findViewWithTag("closeview").performClick();
        assertFalse(page.isWeboverlayShown);
        assertNull(detail.getWindow().getDecorView().findViewWithTag("weboverlay"));

        tap(detail, page, 187, 545); // page link: article intro, page 2
        // Position 1 is page 2. The page link scrolls the article down, so scrollY leaves 0, and
        // the second page's image must load.
        assertTrue(TWXAppDriver.waitFor(10, () -> page.getCurrentPagePosition() == 1));
        assertTrue(page.getScrollView().getScrollY() > 0);
        assertNotNull(find(page.getView(), TWXPageImageView.class).get(1).getDrawable());

        // Swiped on to the HTML article, a share link shares that article
        find(detail, TWXDetailScrollView.class).get(0).setCurrentItem(1, false);
        ((TWXDetailCollectionActivity) detail).onDetailPageShowShare();
        // The started activity is a chooser; the share intent itself is carried in its
        // EXTRA_INTENT extra, and its subject is the current article's title.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("HTML article", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // waitFor returns false after 3 when no further activity starts, which shows that loading
        // the cover did not start a second share.
        assertFalse("the cover's load shares no second time",
                TWXAppDriver.waitFor(3, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null));
    }

    @Test
    public void aFailedDownloadShowsItsErrorOnThePage() throws Exception {
        Activity browse = startToRootCollection();
        PlatformServer.stop();
        Activity detail = tapCell(browse, "i-article");
        // With the server stopped, the download fails and the page shows its error with a "Report
        // a Problem" control, the item's title and the exception text.
        assertTrue(TWXAppDriver.waitFor(20, () -> TWXAppDriver.texts(detail).contains("Report a Problem")));
        List<String> texts = TWXAppDriver.texts(detail);
        assertTrue(texts.toString(), texts.contains("Intro"));
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("java.net.ConnectException: Failed to connect")));
    }

    // ------------------------------------------------------------------------------------------------ helpers

    private static Activity startToRootCollection() {
        Robolectric.buildActivity(TWXMainActivity.class).setup();
        TWXAppDriver.next(10);
        Activity browse = TWXAppDriver.next(20);
        // Unlike the browse test's helper, this one asserts nothing; it just pauses 1 so the root
        // collection can fill its cells.
        TWXAppDriver.waitFor(1, () -> false);
        return browse;
    }

    /** Taps the item's cell in the browse collection and opens the activity that the app starts for it. */
    private static Activity tapCell(Activity browse, String itemId) {
        // Every view in the window is checked, and every cell tagged with the item is clicked;
        // only the first started intent is checked and opened below.
        for (View cell : find(browse, View.class)) {
            Object item = cell.getTag(R.id.my_btn);
            if (item instanceof TWXContentItemPojo && ((TWXContentItemPojo) item).getId().equals(itemId)) {
                cell.performClick();
            }
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TWXDetailCollectionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(itemId, intent.getStringExtra("contentItemId"));
        return TWXAppDriver.open(intent);
    }

    /** The article opened from the root collection, once its first page image is shown. */
    private static Activity openIntro() {
        Activity detail = tapCell(startToRootCollection(), "i-article");
        // Ready means at least one page image view exists and the first one has a drawable.
        assertTrue(TWXAppDriver.waitFor(20, () -> !find(detail, TWXPageImageView.class).isEmpty()
                && find(detail, TWXPageImageView.class).get(0).getDrawable() != null));
        return detail;
    }

    private static TWXDetailPageArticle article(Activity detail) {
        // The article page is a support-library fragment of the detail activity; the first
        // TWXDetailPageArticle found is returned, and its absence fails the test.
        for (Fragment fragment : ((FragmentActivity) detail).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TWXDetailPageArticle) {
                return (TWXDetailPageArticle) fragment;
            }
        }
        throw new AssertionError("no article page");
    }

    private static void assertPlaced(TWXDetailPageArticle page, View view, int x, int y, int w, int h) {
        // A delta of 1 allows for rounding to whole pixels. For example, at a scale of 2, x = 87
        // expects a left edge of 174, plus or minus 1.
        assertEquals(x * page.scale, view.getLeft(), 1);
        assertEquals(y * page.scale, view.getTop(), 1);
        assertEquals(w * page.scale, view.getWidth(), 1);
        assertEquals(h * page.scale, view.getHeight(), 1);
    }

    /** A finger's tap at a point of the page in the XML's coordinates. */
    private static void tap(Activity activity, TWXDetailPageArticle page, double x, double y) {
        int[] origin = new int[2];
        page.getScrollView().getLocationInWindow(origin);
        // Window point = window position of the page's scroll view + the page's offset + XML
        // coordinate × scale. With origin 0, offsetX 10 and scale 2, x = 187 becomes 384.
        float windowX = (float) (origin[0] + page.offsetX + x * page.scale);
        float windowY = (float) (origin[1] + page.offsetY + y * page.scale);
        long time = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap that goes through the
        // activity's normal touch dispatch.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, windowX, windowY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, windowX, windowY, 0));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> find(Activity activity, Class<T> type) {
        // Searches the whole window, starting at the decor view.
        return find(activity.getWindow().getDecorView(), type);
    }

    /**
     * Breadth-first search with a list used as a queue, so results run from shallow to deep and
     * get(0) is the shallowest match; an empty list means none.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        List<View> queue = new ArrayList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.remove(0);
            if (type.isInstance(view)) {
                // The cast is unchecked, but type.isInstance has just confirmed it.
                found.add((T) view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    queue.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return found;
    }
}
