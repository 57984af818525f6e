/*
 * Robolectric tests of the paywall that appears when a non-free item ("Premium") or a non-free
 * collection ("Members") is tapped in the root collection. BillingClient's test hooks supply the
 * products, current purchases and purchase history, and PlatformServer records what the app posts
 * to it. openPaywallFromRoot stores the opener and paywallIntent fields, which the tests later use
 * to start the paywall again or to hand its result back through returnResult. The three tests
 * cover three cases: a buy with no purchase, followed by a restore; a purchase that is registered,
 * written to preferences and lets the download screen go on to the viewer; and an entitlements
 * sign-in in a WebView whose token is sent with the next application request.
 */
package com.allalin.twixlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.allalin.twixlreader.controllers.reader.TWXPDFActivity;
import com.allalin.twixlreader.controllers.reader.TWXPDFDownloadProgressActivity;
import com.allalin.twixlreader.controllers.reader.TWXPaywallActivity;
import com.allalin.twixlreader.controllers.settings.TWXEntitlementsActivity;
import com.allalin.twixlreader.shared.kits.TWXInAppPurchasesKit;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import platform.PlatformServer;

// A tall screen, so that the root collection lays out all its items (Premium and Members are at its end).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-mdpi")
public class TWXPaywallTest {

    /**
     * The product id appears both in the SkuDetails JSON and in the purchase JSON, so that the
     * product offered and the product bought match.
     */
    private static final String SKU = "com.allalin.demo.premium";
    /**
     * A minimal purchase record holding only the product id and a purchase time in epoch
     * milliseconds.
     */
    private static final String PURCHASE_JSON = "{\"productId\":\"" + SKU + "\",\"purchaseTime\":1700000000000}";

    /**
     * The activity that the tap in the root collection started, which in turn started the paywall;
     * returnResult later delivers the paywall's result to it.
     */
    private Activity opener;
    /**
     * The intent that started the paywall, used both to open a fresh paywall with new billing data
     * and as the request that a returned result is matched against.
     */
    private Intent paywallIntent;

    // Each test starts as a fresh install: the content repository's Realm file lives in this test's files folder.
    @Before
    public void freshRepository() throws Exception {
        TWXAppDriver.newProcess();
    }

    @After
    public void tearDown() {
        // All three billing hooks are cleared so that products or purchases set in one test never
        // reach the next.
        BillingClient.setTestSkuDetails(null);
        BillingClient.setTestPurchases(null);
        BillingClient.setTestPurchaseHistory(BillingClient.SkuType.INAPP, null);
        PlatformServer.stop();
    }

    @Test
    public void nonFreeItemShowsThePaywallAndTheDefaultAnswerKeepsItLocked() throws Exception {
        TWXPaywallActivity paywall = openPaywallFromRoot("Premium");
        // For a content item, the download screen is the one that starts the paywall.
        assertEquals(TWXPDFDownloadProgressActivity.class, opener.getClass());
        assertEquals("contentitem", paywallIntent.getStringExtra("type"));
        // The test follows the billing-hook path, not the simulated-purchase path.
        assertFalse(TWXInAppPurchasesKit.shouldSimulateInAppPurchases(paywall));
        List<String> texts = TWXAppDriver.texts(paywall);
        // Billing lists no product: no buy row; the entitlements login and Restore show as the project says.
        assertFalse(texts.toString(), texts.contains("Premium PDF"));
        assertTrue(texts.toString(), texts.contains("Sign in") && texts.contains("Restore Previous Purchases"));

        BillingClient.setTestSkuDetails(Collections.singletonList(
                new SkuDetails("{\"productId\":\"" + SKU + "\",\"type\":\"inapp\",\"price\":\"EUR 1.99\"}")));
        // A new paywall opened from the same intent queries billing again and now lists the
        // product with its price.
        paywall = (TWXPaywallActivity) TWXAppDriver.open(paywallIntent);
        assertTrue(TWXAppDriver.texts(paywall).toString(), TWXAppDriver.texts(paywall).contains("EUR 1.99"));
        tap(paywall, "Premium PDF");
        // With no purchase set, the buy neither closes the paywall, nor posts a purchase, nor
        // registers the product.
        TWXAppDriver.waitFor(2, () -> false);
        assertFalse(paywall.isFinishing());
        assertTrue(PlatformServer.received("purchase").isEmpty());
        assertFalse(TWXPreferences.isRegisteredAsPurchase(SKU, paywall));

        // Restore registers what the purchase history holds, and the paywall closes with "OK".
        BillingClient.setTestPurchaseHistory(BillingClient.SkuType.INAPP, Collections.singletonList(new Purchase(PURCHASE_JSON)));
        tap(paywall, "Restore Previous Purchases");
        // paywall is reassigned earlier in the test, so it is copied into a final local that the
        // lambda can capture.
        final Activity restoring = paywall;
        assertTrue(TWXAppDriver.waitFor(10, restoring::isFinishing));
        // The first recorded "purchase" post must carry the restored product id in its
        // transactions field.
        assertTrue(PlatformServer.received("purchase").get(0).get("transactions").contains(SKU));
        assertEquals("OK", shadowOf(paywall).getResultIntent().getStringExtra("message"));
    }

    @Test
    public void purchaseSetByTheTestIsRegisteredAndOpensTheItem() throws Exception {
        BillingClient.setTestSkuDetails(Collections.singletonList(
                new SkuDetails("{\"productId\":\"" + SKU + "\",\"type\":\"inapp\",\"price\":\"EUR 1.99\"}")));
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(PURCHASE_JSON)));
        final TWXPaywallActivity paywall = openPaywallFromRoot("Premium");
        // An earlier purchase is registered first, so that the preferences hold more than one
        // purchase when the second is written.
        TWXPreferences.registerPurchase("com.allalin.demo.earlier", paywall);
        tap(paywall, "Premium PDF");
        assertTrue(TWXAppDriver.waitFor(10, paywall::isFinishing));
        Map<String, String> purchase = PlatformServer.received("purchase").get(0);
        // "p-demo" is the app key that the platform replacement expects; the entitlements URL
        // below uses the same key.
        assertEquals("p-demo", purchase.get("app_key"));
        assertTrue(purchase.get("transactions"), purchase.get("transactions").contains("\"product_identifier\":\"" + SKU + "\""));
        assertTrue(TWXPreferences.isRegisteredAsPurchase(SKU, paywall));
        // The second purchase is in the preferences file too, which the next start reads
        File preferences = new File(paywall.getDataDir(), "shared_prefs/" + paywall.getPackageName() + "_preferences.xml");
        // The preferences XML is read as UTF-8 text to show that the product id was written to
        // disk, not only kept in memory.
        assertTrue(new String(Files.readAllBytes(preferences.toPath()), "UTF-8").contains(SKU));

        // The paywall covered the download screen, which stopped and starts again before it gets the result
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The calls run in the lifecycle order stop, restart, start, so the result arrives to a
        // screen in the same state as on a device.
        instrumentation.callActivityOnStop(opener);
        instrumentation.callActivityOnRestart(opener);
        instrumentation.callActivityOnStart(opener);
        // The paywall's result code and intent go to the download screen as the answer to
        // paywallIntent.
        returnResult(opener, paywallIntent, paywall);
        // With the purchase registered, the download screen goes on to the PDF viewer.
        Activity next = TWXAppDriver.next(20);
        assertEquals(TWXPDFActivity.class, next.getClass());
    }

    @Test
    public void entitlementsSigninWithTheTestsAccountUnlocksAndAWrongOneDoesNot() throws Exception {
        TWXPaywallActivity paywall = openPaywallFromRoot("Members");
        // The account is added after the paywall opens but before sign-in, which is the only point
        // where the server checks it.
        PlatformServer.addEntitlementsAccount("anna", "secret");
        assertEquals("collection", paywallIntent.getStringExtra("type"));
        tap(paywall, "Sign in");
        // Sign in starts the entitlements activity; its intent is taken from the application's
        // started-activity queue and opened here by hand.
        Intent entitlementsIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity entitlements = TWXAppDriver.open(entitlementsIntent);
        assertEquals(TWXEntitlementsActivity.class, entitlements.getClass());
        final WebView web = findWebView(entitlements.getWindow().getDecorView());
        // The WebView first loads the sign-in form from /entitlements/<app key> with
        // do=signin_form.
        Uri form = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/entitlements/p-demo", form.getPath());
        assertEquals("signin_form", form.getQueryParameter("do"));

        // The sign-in form's submission, as the WebView hands it to its client.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A signin URL on the form's own scheme, host and path, carrying the credentials as query
        // parameters; the password is appended for each attempt.
        String signin = form.getScheme() + "://" + form.getAuthority() + form.getPath() + "?do=signin&username=anna&password=";
        // The client handles the URL itself (true), and a wrong password leads it to load a page
        // with do=signin_error.
        assertTrue(client.shouldOverrideUrlLoading(web, signin + "wrong"));
        assertTrue(TWXAppDriver.waitFor(10, () -> shadowOf(web).getLastLoadedUrl().contains("do=signin_error")));
        client.shouldOverrideUrlLoading(web, signin + "secret");
        assertTrue(TWXAppDriver.waitFor(10, () -> shadowOf(web).getLastLoadedUrl().contains("do=signin_succeeded")));
        // On success the loaded URL carries the entitlement token, which is expected to be 32
        // characters long.
        String token = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("token");
        assertEquals(32, token.length());

        // The tp-close: link closes the entitlements screen, and its result then makes the paywall
        // finish.
        client.shouldOverrideUrlLoading(web, "tp-close:");
        returnResult(paywall, entitlementsIntent, entitlements);
        assertTrue(paywall.isFinishing());
        // The number of application requests is counted first, so that the wait below can detect a
        // new one.
        int loads = PlatformServer.received("application").size();
        returnResult(opener, paywallIntent, paywall);
        assertTrue(TWXAppDriver.waitFor(20, () -> PlatformServer.received("application").size() > loads));
        // The condition is never true, so this only waits for any further requests; the assertion
        // below then reads the last one.
        TWXAppDriver.waitFor(3, () -> false);
        List<Map<String, String>> applications = PlatformServer.received("application");
        assertEquals(token, applications.get(applications.size() - 1).get("entitlement_token"));
        // No other activity was started, so the opener shows the unlocked collection itself rather
        // than another paywall.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(TWXAppDriver.texts(opener).contains("Members only"));
    }

    /** From the start to the root collection, taps the item with the title, and opens the paywall that follows. */
    private TWXPaywallActivity openPaywallFromRoot(String title) throws Exception {
        TWXAppDriver.startPlatform();
        Robolectric.buildActivity(TWXMainActivity.class).setup();
        TWXAppDriver.next(10);
        Activity root = TWXAppDriver.next(20);
        // The condition is never true, so this only waits for the root collection's cells to load.
        TWXAppDriver.waitFor(2, () -> false);
        tap(root, title);
        // The screen that the tap opens, kept in a field because returnResult later needs it.
        opener = TWXAppDriver.next(10);
        // A one-element array lets the lambda store the intent it polls for;
        // getNextStartedActivity takes the intent off the queue, so it has to be kept on the first
        // non-null call.
        final Intent[] started = new Intent[1];
        TWXAppDriver.waitFor(10, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        paywallIntent = started[0];
        assertEquals(TWXPaywallActivity.class.getName(), paywallIntent.getComponent().getClassName());
        return (TWXPaywallActivity) TWXAppDriver.open(paywallIntent);
    }

    private static void returnResult(Activity parent, Intent request, Activity child) {
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The condition is never true, so this only gives the receiver time to act on the result.
        TWXAppDriver.waitFor(1, () -> false);
    }

    private static void tap(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        // Walks up from the matching TextView to the nearest ancestor with a click listener,
        // because a row, not its label, may be the view that handles taps; a text that is not
        // found leaves view null and throws.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View findText(View view, String text) {
        // Returns the first TextView whose text equals the given text exactly, in depth-first
        // order, or null.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static WebView findWebView(View view) {
        // Returns the first WebView found in depth-first order, or null.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
