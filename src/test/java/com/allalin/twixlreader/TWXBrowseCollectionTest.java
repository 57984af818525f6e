/*
 * Robolectric tests that launch the app through TWXAppDriver against a local PlatformServer and
 * check the browse collection screen: its cells, fonts and covers, where collection links lead,
 * its web viewer cells, the error and retry paths when the server is down, reloading after
 * server-side edits, and a start that fails. Every test begins from a fresh TWXAppDriver process.
 * Most tests start the platform before launching. The teardown stops the server and deletes any
 * temporary copy of the platform files the reload test made. The helpers at the end find views by
 * walking the window's view tree and scroll the grid until a wanted cell is laid out.
 */
package com.allalin.twixlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalin.twixlreader.controllers.reader.TWXBrowseCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXDetailCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXErrorActivity;
import com.allalin.twixlreader.controllers.reader.TWXProjectActivity;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.views.base.TWXWebView;
import com.allalin.twixlreader.views.browse.TWXBrowseCollectionWebView;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class TWXBrowseCollectionTest {

    /**
     * Temporary copy of stubs/platform that only the reload test creates and edits; it stays null
     * in the other tests, so the teardown deletes nothing for them.
     */
    private Path platformCopy;

    @Before
    public void emptyStore() throws Exception {
        // The relaunch test calls the same method in mid-test to make the app reload the project,
        // so each test here starts from that state.
        TWXAppDriver.newProcess();
    }

    @After
    public void stopPlatform() throws Exception {
        PlatformServer.stop();
        // Clears the property the reload test set, so that a later test does not point at the copy
        // deleted just below.
        System.clearProperty("platform.dir");
        if (platformCopy != null) {
            // Reverse order puts deeper paths before their parents, so every file and subdirectory
            // is deleted before its directory; File.delete cannot remove a directory that is not
            // empty.
            Files.walk(platformCopy).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void rootCollectionShowsItsItemsAndCollectionLinksOpenTheirCollections() throws Exception {
        TWXAppDriver.startPlatform();
        Activity browse = startToRootCollection();
        assertTrue(TWXAppDriver.texts(browse).containsAll(java.util.Arrays.asList("Intro", "InDesign article", "HTML article", "Home")));

        // Cover from the server (Picasso), title in the project's font that the API delivered
        View intro = find(browse.getWindow().getDecorView(), v -> isCell(v, "Intro"));
        // The cover image arrives asynchronously, so this polls for up to 10 until the cell's
        // first child, its ImageView, has a drawable.
        assertTrue(TWXAppDriver.waitFor(10, () -> ((ImageView) ((ViewGroup) intro).getChildAt(0)).getDrawable() != null));
        TextView title = (TextView) intro.findViewById(R.id.my_title);
        assertNotNull(title.getTypeface());
        // assertSame rather than assertEquals: the title must use the very Typeface object the
        // font kit returns for the delivered font file under the repository's fonts path.
        assertSame(TWXFontKit.getFontFromPath(TWXContentRepository.fontsPath(browse) + "/f-serif.ttf"), title.getTypeface());

        // Stories opens as detail, Members as browse (each collection's openCollectionAs)
        Intent stories = tap(browse, "Stories");
        // tap only records the started intent, so the test checks the target activity class and
        // the collectionId extra without opening anything.
        assertEquals(TWXDetailCollectionActivity.class.getName(), stories.getComponent().getClassName());
        assertEquals("c-stories", stories.getStringExtra("collectionId"));
        Intent members = tap(browse, "Members");
        assertEquals(TWXBrowseCollectionActivity.class.getName(), members.getComponent().getClassName());
        assertEquals("c-members", members.getStringExtra("collectionId"));

        // A collection whose openCollectionAs is not set opens as browse
        Realm realm = Realm.getDefaultInstance();
        // Realm accepts writes to managed objects only inside a transaction. The change is
        // committed and the instance closed before the next tap reads the collection again.
        realm.beginTransaction();
        TWXContentRepository.collectionById("c-members", browse, realm).setOpenCollectionAs(null);
        realm.commitTransaction();
        TWXContentRepository.closeRealm(realm);
        members = tap(browse, "Members");
        assertEquals(TWXBrowseCollectionActivity.class.getName(), members.getComponent().getClassName());
        // Unlike the taps above, this opens the intent, so the fallback to browse is checked on a
        // running activity too.
        assertEquals(TWXBrowseCollectionActivity.class, TWXAppDriver.open(members).getClass());

        // The web viewer cell's video goes full screen, and back only leaves full screen
        WebView web = (WebView) scrollTo(browse, v -> v instanceof TWXWebView);
        // Calling onShowCustomView with an empty view and a no-op callback stands in for the video
        // entering full screen. The back press that follows must only leave full screen: the
        // activity keeps running and the web view is visible again.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(browse), () -> { });
        browse.onBackPressed();
        assertFalse(browse.isFinishing());
        assertEquals(View.VISIBLE, web.getVisibility());

        // The embedded web viewer cell downloads its package, then its web view takes the spinner's place
        ViewGroup embedded = (ViewGroup) scrollTo(browse, v -> v instanceof TWXBrowseCollectionWebView);
        // The package download runs asynchronously. A child count of 1 after the web view appears
        // shows that the spinner was removed and not just covered.
        assertTrue(TWXAppDriver.waitFor(10, () -> embedded.getChildAt(0) instanceof TWXWebView));
        assertEquals(1, embedded.getChildCount());
    }

    @Test
    public void nothingStoredAndServerDownShowsTheErrorViewWhoseRetryLoads() throws Exception {
        // The platform is not started and the store is empty from the setup, so the project load
        // can only fail.
        Robolectric.buildActivity(TWXMainActivity.class).setup();
        Activity project = TWXAppDriver.next(10);
        assertEquals(TWXProjectActivity.class, project.getClass());
        assertTrue(TWXAppDriver.waitFor(10, () -> TWXAppDriver.texts(project).contains("Failed to load project, no network connection")));

        TWXAppDriver.startPlatform();
        // Only a shown button counts, and its text is matched case-insensitively. The platform is
        // started just before the click, so the retry succeeds.
        find(project.getWindow().getDecorView(), v -> v instanceof Button && v.isShown()
                && ((Button) v).getText().toString().equalsIgnoreCase("Retry")).performClick();
        Activity browse = TWXAppDriver.next(20);
        assertEquals(TWXBrowseCollectionActivity.class, browse.getClass());
    }

    @Test
    public void serverDownAfterALoadShowsTheStoredCollectionWithTheError() throws Exception {
        TWXAppDriver.startPlatform();
        startToRootCollection();
        PlatformServer.stop();

        // The relaunch keeps the store from the first load while the server is down, so the stored
        // collection opens and the error appears in the latest dialog.
        TWXAppDriver.newProcess(); // a relaunch reloads the project
        startToRootCollection();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals("Failed to load project, no network connection")));
    }

    @Test
    public void reloadShowsWhatChangedOnTheServer() throws Exception {
        platformCopy = Files.createTempDirectory("platform");
        Path source = Paths.get("stubs/platform");
        // Files.walk yields the source directory first and each directory before its contents.
        // Copying a directory creates an empty one, so the tree is rebuilt in order. The source
        // itself resolves to platformCopy, which already exists, hence REPLACE_EXISTING.
        for (Path path : (Iterable<Path>) Files.walk(source)::iterator) {
            Files.copy(path, platformCopy.resolve(source.relativize(path).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Set before startPlatform so that the server serves the editable copy.
        System.setProperty("platform.dir", platformCopy.toString());
        TWXAppDriver.startPlatform();
        Activity browse = startToRootCollection();

        Path intro = platformCopy.resolve("content/projects/p-demo/items/i-article/item.json");
        // Renames the item titled "Intro" by rewriting its JSON text, and deletes the HTML
        // article's item file, before the reload reads them.
        Files.write(intro, new String(Files.readAllBytes(intro), "UTF-8").replace("\"Intro\"", "\"Intro, revised\"").getBytes("UTF-8"));
        Files.delete(platformCopy.resolve("content/projects/p-demo/items/i-html/item.json"));
        shadowOf(browse).clickMenuItem(TWXActivityKit.kReloadMenuId);

        assertTrue(TWXAppDriver.waitFor(10, () -> TWXAppDriver.texts(browse).contains("Intro, revised")));
        // This is checked only after the renamed title appears, so both server edits must have
        // arrived with the same reload.
        assertFalse(TWXAppDriver.texts(browse).contains("HTML article"));
    }

    @Test
    public void startThatThrowsLandsInTheErrorActivityWithItsMessage() {
        // Stores a schema version one higher than the repository's own, so the launch fails and
        // must land in the error activity with the downgrade message.
        TWXPreferences.setSchemaVersion(TWXContentRepository.schemaVersion() + 1, RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(TWXMainActivity.class).setup();
        Activity error = TWXAppDriver.next(10);
        assertEquals(TWXErrorActivity.class, error.getClass());
        assertTrue(TWXAppDriver.texts(error).contains("To downgrade, please uninstall and reinstall the app"));
    }

    // Helpers

    private Activity startToRootCollection() throws Exception {
        // Main activity, then the project activity, then the browse activity. Waiting for an
        // item's title confirms that the items have been loaded, not just that the screen opened.
        Robolectric.buildActivity(TWXMainActivity.class).setup();
        assertEquals(TWXProjectActivity.class, TWXAppDriver.next(10).getClass());
        Activity browse = TWXAppDriver.next(20);
        assertEquals(TWXBrowseCollectionActivity.class, browse.getClass());
        assertTrue(TWXAppDriver.waitFor(10, () -> TWXAppDriver.texts(browse).contains("InDesign article")));
        return browse;
    }

    private static Intent tap(Activity browse, String title) {
        scrollTo(browse, v -> isCell(v, title)).performClick();
        // Robolectric records started activities on the application's shadow instead of launching
        // them, so the intent is read back from there.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Scrolls the grid on until a view that passes the test is laid out, and returns it. */
    private static View scrollTo(Activity browse, java.util.function.Predicate<View> test) {
        View root = browse.getWindow().getDecorView();
        RecyclerView grid = (RecyclerView) find(root, v -> v instanceof RecyclerView);
        // Each pass scrolls one position further and pauses; the search repeats over the whole
        // window until the wanted view is laid out.
        for (int position = 0; find(root, test) == null; position++) {
            grid.scrollToPosition(position);
            // A condition that is never true makes waitFor a plain pause of 0.2, so queued layout
            // work can run before the next search.
            TWXAppDriver.waitFor(0.2, () -> false);
        }
        return find(root, test);
    }

    private static boolean isCell(View view, String title) {
        // Cells carry their content item as the view tag under R.id.my_btn; views without that
        // tag, or with another title, do not match.
        Object item = view.getTag(R.id.my_btn);
        return item instanceof TWXContentItemPojo && title.equals(((TWXContentItemPojo) item).getTitleText());
    }

    /**
     * Depth-first search in pre-order: a view is tested before its children, and the first match
     * in child order wins; null when nothing matches.
     */
    private static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
