/*
 * Calls a JavaScript callback in a WebView with values supplied by the app. Each method takes the
 * callback function name from the host of the request URI, using a fixed default name when the
 * host is empty. It wraps the call in an immediately invoked function that returns false, then
 * runs it.
 */
package com.allalin.twixlreader.shared.kits;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.allalin.twixlreader.shared.core.TWXLogger;

public final class TWXJavaScriptKit {
    private TWXJavaScriptKit () { }

    public static void runGetEntitlementToken(Uri url, WebView webView, String token) {
        String callbackName = null;
        String host = url.getHost();
        if (!TextUtils.isEmpty(host)) {
            callbackName = host;
        } else {
            callbackName = "twixlKioskOnGetEntitlementToken";
        }
        String script = "(function() { "+callbackName+"('"+token+"'); return false;})()";

        TWXLogger.debug("Executing: " + script);
        // API 19 and later evaluate the script directly; older versions load it as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:"+script);
        }
    }

    public static void runGetDeviceInfo(Uri url, WebView webView, String deviceUUID, String appVersion, String appIdentifier, String entitlementToken) {
        String callbackName = null;
        String host = url.getHost();
        if (!TextUtils.isEmpty(host)) {
            callbackName = host;
        } else {
            callbackName = "twixlOnGetDeviceInfo";
        }
        // Passes the four values as separate string arguments in this order.
        String script = "(function() { "+callbackName+"('"+deviceUUID+"','"+appVersion+"','"+appIdentifier+"','"+entitlementToken+"'); return false;})()";

        TWXLogger.debug("Executing: " + script);
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:"+script);
        }
    }
}
