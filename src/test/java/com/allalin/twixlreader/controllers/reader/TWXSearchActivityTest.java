/*
 * Robolectric tests of the search screen that the root collection's "i-search" cell opens.
 * searchFromTheRootCollection reaches the browse screen, scrolls its grid to the end so that the
 * search cell is laid out, taps the cell, checks the started intent's "search" extra and opens it.
 * cells maps item ids to the views that carry a content item as their tag under R.id.my_btn; the
 * tests compare those ids, and check the empty-state texts for a query that matches nothing and
 * for an empty query.
 */
package com.allalin.twixlreader.controllers.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAppDriver;
import com.allalin.twixlreader.TWXMainActivity;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class TWXSearchActivityTest {

    @Before
    public void newProcess() throws Exception {
        TWXAppDriver.newProcess();
    }

    @After
    public void stopPlatform() {
        PlatformServer.stop();
    }

    /** The content item cells that an activity shows, by item id. */
    public static Map<String, View> cells(Activity activity) {
        // Searches the window's whole view tree; only views that are laid out can be found.
        return cells(activity.getWindow().getDecorView(), new HashMap<String, View>());
    }

    private static Map<String, View> cells(View view, Map<String, View> found) {
        if (view.getTag(R.id.my_btn) instanceof TWXContentItemPojo) {
            // When two views carry the same item id, the one later in depth-first order replaces
            // the earlier one in the map.
            found.put(((TWXContentItemPojo) view.getTag(R.id.my_btn)).getId(), view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            cells(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Starts the app, scrolls the root collection to its "Search" item (a tp-search://story link), taps it. */
    private Activity searchFromTheRootCollection() {
        Robolectric.buildActivity(TWXMainActivity.class).setup();
        TWXAppDriver.next(10);
        Activity browse = TWXAppDriver.next(20);
        // The grid is taken as the grandparent of the "i-article" cell, so that cell must be laid
        // out when the browse screen first shows.
        RecyclerView grid = (RecyclerView) ((ViewGroup) cells(browse).get("i-article").getParent()).getParent();
        // Scrolls to the last adapter position, so that the search cell at the end of the grid
        // gets laid out.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        // The condition is never true, so this only lets the scroll and layout finish.
        TWXAppDriver.waitFor(0.5, () -> false);
        cells(browse).get("i-search").performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TWXSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("story", intent.getStringExtra("search"));
        return TWXAppDriver.open(intent);
    }

    @Test
    public void aSearchLinkListsTheMatchingItemsAndOpensATappedOne() throws Exception {
        TWXAppDriver.startPlatform();
        Activity search = searchFromTheRootCollection();
        // Exactly the two matching stories are shown, and no other content item.
        assertEquals(new HashSet<String>(Arrays.asList("i-story-1", "i-story-2")), cells(search).keySet());
        assertFalse(TWXAppDriver.texts(search).contains("No articles found."));

        cells(search).get("i-story-2").performClick();
        Intent item = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A tapped result opens the detail collection for its collection, positioned on the item.
        assertEquals(TWXDetailCollectionActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("c-stories", item.getStringExtra("collectionId"));
        assertEquals("i-story-2", item.getStringExtra("contentItemId"));
    }

    @Test
    public void aQueryMatchingNothingShowsTheEmptyStateAndAnEmptyQueryThePrompt() throws Exception {
        TWXAppDriver.startPlatform();
        Activity search = searchFromTheRootCollection();
        SearchView searchView = (SearchView) search.findViewById(R.id.my_search_view);

        // A query that matches no article shows the empty-state text.
        searchView.setQuery("zebra", false);
        assertTrue(TWXAppDriver.texts(search).contains("No articles found."));

        // An empty query shows the prompt and no empty-state text.
        searchView.setQuery("", false);
        assertTrue(TWXAppDriver.texts(search).contains("Type to search the articles."));
        assertFalse(TWXAppDriver.texts(search).contains("No articles found."));
    }
}
