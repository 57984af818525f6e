/*
 * Robolectric tests of the reviewer variant. Before each test, the variant's settings JSON is put
 * into TWXReaderSettings' private static "settings" field by reflection, a keystore provider is
 * installed, and the platform replacement starts over HTTPS; after each test these steps are
 * undone in reverse order. The tests cover password login failures and success, a later login by
 * fingerprint using the stored password, the project list with its two filters and the search
 * empty state, and opening a project by a touch on its row. Helpers fill in the login form, wait
 * for a dialog and close it, and search the view tree by text or by type.
 */
package com.allalin.twixlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.allalin.twixlreader.controllers.reader.TWXBrowseCollectionActivity;
import com.allalin.twixlreader.controllers.reviewer.TWXAllProjectsActivity;
import com.allalin.twixlreader.controllers.reviewer.TWXLoginActivity;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.TWXUserSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;
import platform.PlatformServer;

/** The reviewer variant (src/reviewer/assets/twx_settings.json): login, the project list, opening a project. */
@RunWith(RobolectricTestRunner.class)
public class TWXReviewerTest {

    private static final String USER = "reviewer@example.org"; // stubs/platform/content/users.json
    /**
     * The password that the platform replacement accepts for USER.
     */
    private static final String PASSWORD = "review-demo";

    @Before
    public void startReviewer() throws Exception {
        // Test seam: the reviewer's settings in place of the plain app's asset that this build packs.
        settingsField().set(null, new JSONObject(new String(Files.readAllBytes(Paths.get("src/reviewer/assets/twx_settings.json")), "UTF-8")));
        AndroidKeyStoreProvider.install();
        TWXAppDriver.newProcess();
        TWXAppDriver.startPlatformWithHttps();
    }

    @After
    public void stop() throws Exception {
        PlatformServer.stop();
        AndroidKeyStoreProvider.uninstall();
        settingsField().set(null, null);
    }

    @Test
    public void loginWithWrongAndRightPasswordAndThenByFingerprint() {
        Activity login = start();
        // With empty fields the app shows its empty-username error.
        logIn(login, "", "");
        assertTrue(waitForDialog(login.getString(R.string.error_empty_username)));
        logIn(login, USER, "wrong");
        assertTrue(waitForDialog("Invalid username or password"));
        // Neither failed login started an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        logIn(login, USER, PASSWORD);
        assertEquals(TWXAllProjectsActivity.class, TWXAppDriver.next(10).getClass());
        // After a successful login, the password is stored for the user and can be read back.
        assertEquals(PASSWORD, TWXUserSession.passwordForUsername(USER, login));

        // Next start, with a fingerprint enrolled: the remembered user logs in with the keychain's password.
        shadowOf((KeyguardManager) login.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        // Robolectric's fingerprint shadow, which lets the test enrol a fingerprint and decide the
        // outcome of each authentication.
        ShadowFingerprintManager fingerprints = Shadow.extract(login.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setHasEnrolledFingerprints(true);
        Activity again = start();
        // The first fingerprint attempt fails and shows the verification problem dialog;
        // waitForDialog closes it, and the fingerprint button then starts a second attempt, which
        // succeeds.
        fingerprints.authenticationFails();
        assertTrue(waitForDialog(again.getString(R.string.problem_verifying_identify)));
        find(again.getWindow().getDecorView(), again.getString(R.string.login_fingerprint_button_title)).performClick();
        fingerprints.authenticationSucceeds();
        assertEquals(TWXAllProjectsActivity.class, TWXAppDriver.next(10).getClass());
        List<Map<String, String>> logins = PlatformServer.received("login");
        // The assertion expects three login posts: the wrong password, the right password, and the
        // fingerprint login, which sends the stored password.
        assertEquals(3, logins.size());
        assertEquals(PASSWORD, logins.get(2).get("password"));
    }

    @Test
    public void projectListForBothFilters() {
        Activity projects = logInToProjects();
        // The first list uses the "me" filter, which does not include "Other Project".
        assertFalse(TWXAppDriver.texts(projects).contains("Other Project"));
        find(projects.getWindow().getDecorView(), "Show All Customer Applications").performClick();
        // Choosing "Show All Customer Applications" and then tapping the refresh text reloads the
        // list with the other filter.
        find(projects.getWindow().getDecorView(), projects.getString(R.string.error_view_refresh)).performClick();
        assertTrue(TWXAppDriver.waitFor(10, () -> TWXAppDriver.texts(projects).contains("Other Project")));
        assertFalse(TWXAppDriver.texts(projects).contains("Demo Project"));
        // The second applications request carries filter "other".
        assertEquals("other", PlatformServer.received("applications").get(1).get("filter"));

        ((SearchView) projects.findViewById(R.id.my_search_view)).setQuery("zzz", false);
        assertTrue(TWXAppDriver.texts(projects).contains(projects.getString(R.string.all_projects_nothing_found, "zzz")));
    }

    @Test
    public void openingAProjectReachesItsRootCollection() {
        Activity projects = logInToProjects();
        RecyclerView list = find(projects.getWindow().getDecorView(), RecyclerView.class);
        View row = list.getChildAt(0);
        // A down event and an up event 50 ms apart at the centre of the first row, dispatched to
        // the list, so the list's own touch handling sees a tap; the row's coordinates are
        // relative to the list.
        long time = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        Activity browse = TWXAppDriver.next(20);
        assertEquals(TWXBrowseCollectionActivity.class, browse.getClass());
        assertTrue(TWXAppDriver.waitFor(10, () -> TWXAppDriver.texts(browse).contains("InDesign article")));
    }

    private static Activity start() {
        Robolectric.buildActivity(TWXMainActivity.class).setup();
        Activity login = TWXAppDriver.next(10);
        // With the reviewer settings, the main activity's first screen is the login screen.
        assertEquals(TWXLoginActivity.class, login.getClass());
        return login;
    }

    private static Activity logInToProjects() {
        logIn(start(), USER, PASSWORD);
        Activity projects = TWXAppDriver.next(10);
        assertTrue(TWXAppDriver.waitFor(10, () -> TWXAppDriver.texts(projects).contains("Demo Project")));
        // The first applications request uses the "me" filter.
        assertEquals("me", PlatformServer.received("applications").get(0).get("filter"));
        return projects;
    }

    private static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.my_text)).setText(user);
        ((EditText) login.findViewById(R.id.my_text_2)).setText(password);
        login.findViewById(R.id.my_btn).performClick();
    }

    /** Waits for an alert with the message, and closes it. */
    private static boolean waitForDialog(String message) {
        // Polls until the latest dialog is showing and contains a TextView whose text equals the
        // message exactly.
        boolean shown = TWXAppDriver.waitFor(10, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), message) != null;
        });
        if (shown) {
            // The dialog is closed so that a later wait does not match it again; a dismissed
            // dialog fails the isShowing check.
            ShadowDialog.getLatestDialog().dismiss();
        }
        return shown;
    }

    /**
     * Collects the whole tree in pre-order and returns the first TextView whose text equals the
     * given text exactly, or null.
     */
    private static View find(View view, String text) {
        List<View> found = new ArrayList<>();
        collect(view, found);
        for (View candidate : found) {
            if (candidate instanceof TextView && ((TextView) candidate).getText().toString().equals(text)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns the first view of the given type in pre-order, the root included, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        List<View> found = new ArrayList<>();
        collect(view, found);
        for (View candidate : found) {
            if (type.isInstance(candidate)) {
                return type.cast(candidate);
            }
        }
        return null;
    }

    private static void collect(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static Field settingsField() throws Exception {
        // Reflection opens the private static field, so the tests can swap the settings without
        // packaging a different asset.
        Field field = TWXReaderSettings.class.getDeclaredField("settings");
        field.setAccessible(true);
        return field;
    }
}
