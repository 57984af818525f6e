package com.allalin.twixlreader.shared.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.allalin.twixlreader.TWXAppDriver;
import com.allalin.twixlreader.TWXMainActivity;
import com.allalin.twixlreader.controllers.reader.TWXSearchActivityTest;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class TWXAnalyticsTest {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** A new process: no analytics singleton and no Realm configuration left by an earlier test in this JVM. */
    @Before
    public void freshProcess() throws Exception {
        TWXAppDriver.freshInstall();
    }

    @After
    public void stopPlatform() {
        PlatformServer.stop();
    }

    /** Opens the activity the app started as the system does: the one below pauses, then stops (or goes). */
    @SuppressWarnings("unchecked")
    private Activity next() throws Exception {
        final Intent[] started = new Intent[1];
        TWXAppDriver.waitFor(20, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        below.pause();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
        stack.add(Robolectric.buildActivity(cls, started[0]).setup().visible());
        below.stop();
        if (below.get().isFinishing()) {
            stack.remove(below.destroy());
        }
        TWXAppDriver.waitFor(1, () -> false);
        return stack.get(stack.size() - 1).get();
    }

    private void back() {
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        top.pause();
        stack.get(stack.size() - 1).restart().resume();
        top.stop().destroy();
    }

    /** The person leaves the app (home) and comes back to it. */
    private void backgroundAndForeground() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
        TWXAppDriver.waitFor(1, () -> false);
        top.restart().resume();
    }

    private Activity startAtTheRootCollection() throws Exception {
        TWXAppDriver.startPlatform();
        stack.add(Robolectric.buildActivity(TWXMainActivity.class).setup());
        next();
        return next();
    }

    private void openTheIntroArticle(Activity browse) throws Exception {
        TWXAppDriver.waitFor(10, () -> TWXSearchActivityTest.cells(browse).containsKey("i-article"));
        TWXSearchActivityTest.cells(browse).get("i-article").performClick();
        next();
    }

    private void toggleAnalyticsInSettings(Activity browse) throws Exception {
        shadowOf(browse).clickMenuItem(TWXActivityKit.kSettingsMenuId);
        ArrayList<View> toggle = new ArrayList<>();
        next().getWindow().getDecorView().findViewsWithText(toggle, "Send Analytics Data", View.FIND_VIEWS_WITH_TEXT);
        toggle.get(0).performClick();
        back();
    }

    private JSONObject sent(int request) throws Exception {
        assertTrue(TWXAppDriver.waitFor(10, () -> PlatformServer.received("analytics").size() > request));
        return new JSONObject(PlatformServer.received("analytics").get(request).get("analyticsData"));
    }

    /** "mode id;" for each view sent (a content item's id, else the collection's). */
    private static String views(JSONObject data) throws Exception {
        StringBuilder views = new StringBuilder();
        for (int i = 0; i < data.getJSONArray("views").length(); i++) {
            JSONObject view = data.getJSONArray("views").getJSONObject(i);
            views.append(view.getString("view_mode")).append(' ').append(view.optString("content_item_uuid", view.getString("collection_uuid"))).append(';');
        }
        return views.toString();
    }

    @Test
    public void aForegroundSendsTheSessionAndViewsOfTheCollectionAndArticleOnce() throws Exception {
        Activity browse = startAtTheRootCollection();
        openTheIntroArticle(browse);
        assertTrue(PlatformServer.received("analytics").isEmpty());

        backgroundAndForeground();
        JSONObject first = sent(0);
        JSONObject session = first.getJSONArray("sessions").getJSONObject(0);
        assertEquals("p-demo", session.getString("project_uuid"));
        assertTrue(views(first), views(first).contains("browse c-root;") && views(first).contains("detail i-article;"));

        backgroundAndForeground();
        JSONObject second = sent(1);
        assertEquals("", views(second));
        assertFalse(second.getJSONArray("sessions").toString().contains(session.getString("id")));
    }

    @Test
    public void nothingIsRecordedOrSentWhileAnalyticsIsOff() throws Exception {
        Activity browse = startAtTheRootCollection();
        toggleAnalyticsInSettings(browse);
        openTheIntroArticle(browse);
        backgroundAndForeground();
        TWXAppDriver.waitFor(2, () -> false);
        assertTrue(PlatformServer.received("analytics").isEmpty());

        back();
        toggleAnalyticsInSettings(browse);
        backgroundAndForeground();
        assertEquals("browse c-root;", views(sent(0)));
    }
}
