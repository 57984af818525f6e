package com.allalin.twixlreader.shared.kits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.allalin.twixlreader.shared.categories.TWXHttpRequest;
import com.allalin.twixlreader.shared.categories.TWXMap;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Map;

/**
 * Builds and logs the HTTP requests of the app (OkHttp)
 */
public final class TWXHttpKit {

    private static final MediaType FORM_CONTENT_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    private static final MediaType JSON_CONTENT_TYPE = MediaType.parse("application/json; charset=utf-8");

    private TWXHttpKit() {
    }

    /** True if the device has a connected network. */
    public static boolean isReachable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A POST request. With parameters, the body is form-urlencoded (parameters with a null value are left out);
     * otherwise the body is the given JSON. A non-empty etag is sent as If-None-Match.
     */
    public static Request postRequest(String url, Map<String, String> parameters, String jsonBody, String etag) {
        RequestBody body;
        if (parameters == null && jsonBody != null) {
            body = RequestBody.create(JSON_CONTENT_TYPE, jsonBody);
        } else {
            body = RequestBody.create(FORM_CONTENT_TYPE, (parameters == null) ? "" : TWXMap.encodeAsQueryString(parameters));
        }

        Request.Builder builder = new Request.Builder().url(url).post(body);
        if (!TextUtils.isEmpty(etag)) {
            builder.header("If-None-Match", etag);
        }
        return builder.build();
    }

    /** A plain GET request. */
    public static Request getRequest(String url) {
        return new Request.Builder().url(url).get().build();
    }

    public static void logHTTPRequest(Request request) {
        TWXLogger.debug(TWXHttpRequest.getDebugString(request, null));
    }

    /** Logs the request as a curl command (passwords masked). */
    public static void logHTTPRequest(Request request, Map<String, String> parameters) {
        TWXLogger.debug(TWXHttpRequest.getCurlDebugString(request, parameters));
    }

    /** Logs the status of the response and the time since startTime (ms); does not read the body. */
    public static void logHttpStatistics(Response response, long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        Request request = response.request();
        TWXLogger.info("%s %s -> %d %s (%d ms)", request.method(), request.urlString(), response.code(), response.message(), elapsed);
    }
}
