/*
 * Builds a JavaScript call from a link and runs it in a WebView, handing the page an entitlement
 * token or device details. Each method takes the callback name from the link's host when it
 * matches kCallbackName, else a fixed default, quotes every argument through scriptString, logs
 * the script, then runs it.
 */
package com.allalin.twixlreader.shared.kits;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.allalin.twixlreader.shared.core.TWXLogger;

import org.json.JSONObject;

public final class TWXJavaScriptKit {
    private TWXJavaScriptKit () { }

    // A callback is named by the link's host: a script name ("onToken", "twixl.onToken"), never code
    private static final String kCallbackName = "[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*";

    // A value as a quoted script string; a missing one reads "null", as it always did
    private static String scriptString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    public static void runGetEntitlementToken(Uri url, WebView webView, String token) {
        String callbackName = null;
        String host = url.getHost();
        // An empty host or one failing the pattern, such as "a-b", falls back to the default; a
        // host of "twixl.onToken" with token abc gives twixl.onToken("abc").
        if (!TextUtils.isEmpty(host) && host.matches(kCallbackName)) {
            callbackName = host;
        } else {
            callbackName = "twixlKioskOnGetEntitlementToken";
        }
        String script = "(function() { "+callbackName+"("+scriptString(token)+"); return false;})()";

        TWXLogger.debug("Executing: " + script);
        // evaluateJavascript exists from API 19; older versions run the script as a javascript:
        // URL, and no result is returned either way.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:"+script);
        }
    }

    public static void runGetDeviceInfo(Uri url, WebView webView, String deviceUUID, String appVersion, String appIdentifier, String entitlementToken) {
        String callbackName = null;
        String host = url.getHost();
        if (!TextUtils.isEmpty(host) && host.matches(kCallbackName)) {
            callbackName = host;
        } else {
            callbackName = "twixlOnGetDeviceInfo";
        }
        // The page callback receives the four values in this order.
        String script = "(function() { "+callbackName+"("+scriptString(deviceUUID)+","+scriptString(appVersion)+","+scriptString(appIdentifier)+","+scriptString(entitlementToken)+"); return false;})()";

        TWXLogger.debug("Executing: " + script);
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:"+script);
        }
    }
}
