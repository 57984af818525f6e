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

    public static void runGetEntitlementToken(Uri url, WebView webView, String token) {
        String callbackName = null;
        String host = url.getHost();
        if (!TextUtils.isEmpty(host) && host.matches(kCallbackName)) {
            callbackName = host;
        } else {
            callbackName = "twixlKioskOnGetEntitlementToken";
        }
        String script = "(function() { "+callbackName+"("+JSONObject.quote(String.valueOf(token))+"); return false;})()";

        TWXLogger.debug("Executing: " + script);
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
        String script = "(function() { "+callbackName+"("+JSONObject.quote(String.valueOf(deviceUUID))+","+JSONObject.quote(String.valueOf(appVersion))+","+JSONObject.quote(String.valueOf(appIdentifier))+","+JSONObject.quote(String.valueOf(entitlementToken))+"); return false;})()";

        TWXLogger.debug("Executing: " + script);
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:"+script);
        }
    }
}
