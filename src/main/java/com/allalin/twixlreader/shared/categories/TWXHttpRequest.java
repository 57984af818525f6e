/*
 * Builds text descriptions of an OkHttp request for logging. One is a one-line method, URL and
 * parameters summary. The other is a multi-line curl command that reproduces the request, with any
 * password value masked. Parameters are passed in separately and the request body is never read.
 */
package com.allalin.twixlreader.shared.categories;

import android.text.TextUtils;

import com.squareup.okhttp.Request;

import java.util.Map;

public final class TWXHttpRequest {

    private TWXHttpRequest() { }

    //region Public Methods
    public static String getDebugString(Request request, Map<String, String> parameters) {
        StringBuilder builder = new StringBuilder();
        builder.append(request.method());
        builder.append(" ");
        builder.append(request.url());
        // A null or empty map adds nothing, so the result is just the method and the URL.
        if (parameters != null && parameters.size() > 0) {
            builder.append(" ");
            builder.append(TWXMap.encodeAsQueryString(parameters));
        }

        return builder.toString();
    }

    public static String getCurlDebugString(Request request, Map<String, String> parameters) {
        StringBuilder builder = new StringBuilder();

        builder.append("curl \"" + request.url() + "\" \\\n");

        // The method is compared ignoring case, and only POST gets the explicit method and
        // form-encoded content type.
        if (request.method().equalsIgnoreCase("POST")) {
            builder.append("     -X \"POST\" -H \"Content-Type: application/x-www-form-urlencoded; charset=utf-8\" \\\n");
        }
        builder.append("     --compressed \\\n");

        // Copying the ETag condition makes the curl command ask the server for the same
        // conditional response as the app's request.
        String etag = request.header("If-None-Match");
        if (!TextUtils.isEmpty(etag)) {
            builder.append("     -H 'If-None-Match: " + etag + "' \\\n");
        }

        if (parameters != null && parameters.size() > 0) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                String parameterKey = parameter.getKey();
                String parameterValue = parameter.getValue();

                // The key is matched ignoring case, and the value is masked at its original
                // length. A char array of that length starts as NUL characters, each NUL is
                // replaced by an asterisk, so "secret" becomes "******".
                if (parameter.getKey().equalsIgnoreCase("password")) {
                    parameterValue = new String(new char[parameter.getValue().length()]).replace("\0", "*");
                }

                builder.append("     --data-urlencode \"" + parameterKey + "=" + parameterValue + "\" \\\n");
            }
        }

        // The response is piped through Python's json.tool to pretty-print it, which assumes the
        // body is JSON.
        builder.append("| python -m json.tool");

        return builder.toString();
    }
    //endregion

}
