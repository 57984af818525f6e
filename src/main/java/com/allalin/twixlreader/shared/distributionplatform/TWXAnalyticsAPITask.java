/*
 * Sends a batch of analytics data to the platform's "analytics" endpoint as a JSON POST and
 * reports the result through a completion callback on the main thread. Reachability is checked on
 * the calling thread, while the request itself runs on the shared API call queue. The callback
 * receives null on success or an error text otherwise.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;

import org.json.JSONObject;

public final class TWXAnalyticsAPITask extends TWXAPITask {
    private TWXAnalyticsAPITask() {
    }

    public static void sendData(final JSONObject data, final Context context, final TWXCallbackCompletion completionCallback) {
        // With no connection, nothing is queued and the callback immediately receives "No network
        // connection".
        if (!TWXHttpKit.isReachable(context)) {
            TWXLogger.error("Failed to send history data, no network connection");
            runCompletionCallback(completionCallback, "No network connection");
            return;
        }

        TWXAPICallQueue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = apiURLForAction("analytics", context);
                    // The body is the standard parameter set with the caller's JSON nested under
                    // analyticsData, serialized with four-space indentation.
                    JSONObject parameters = new JSONObject(apiParameters(context));
                    parameters.put("analyticsData", data);

                    TWXLogger.debug("Sending data: " + data.toString(4));

                    long startTime = System.currentTimeMillis();
                    OkHttpClient client = new OkHttpClient();
                    Request request = TWXHttpKit.postRequest(url, null, parameters.toString(4), null);
                    Response response = client.newCall(request).execute();
                    TWXHttpKit.logHTTPRequest(request);

                    if (response.isSuccessful()) {
                        runCompletionCallback(completionCallback, null);
                    } else {
                        // An error body is parsed as JSON, and its "error" field is preferred over
                        // the HTTP reason phrase. A body that is not JSON throws and is reported
                        // by the catch below.
                        JSONObject jObject = new JSONObject(response.body().string());
                        if (jObject.has("error")) {
                            TWXLogger.error(jObject.getString("error"));
                            runCompletionCallback(completionCallback, jObject.getString("error"));
                        } else {
                            TWXLogger.error(response.message());
                            runCompletionCallback(completionCallback, response.message());
                        }
                    }
                    TWXHttpKit.logHttpStatistics(response, startTime);
                } catch (Exception e) {
                    TWXLogger.error("Failed to send analytics", e);
                    runCompletionCallback(completionCallback, e.toString());
                }
            }
        }); // end execute


    }
}
