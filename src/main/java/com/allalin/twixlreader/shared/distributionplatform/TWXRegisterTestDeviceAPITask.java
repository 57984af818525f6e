/*
 * Registers a test device for a project through the platform's API and reports the result to a
 * completion callback. The reachability check runs first on the calling thread, and the HTTP call
 * runs on TWXAPICallQueue. Both IDs are placed in the action path, not in the form parameters.
 * Success is signalled by a null message, and every failure by a non-null string.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;

import java.util.Map;

import org.json.JSONObject;

public final class TWXRegisterTestDeviceAPITask extends TWXAPITask
{
    private TWXRegisterTestDeviceAPITask()
    {

    }

    /**
     * On success the callback receives null; any other outcome passes a message, either
     * translated, from the server, or fixed.
     */
    public static void registerTestDeviceForProject(final String projectId, final String testDeviceId, final Context context, final TWXCallbackCompletion callbackCompletion)
    {
        TWXLogger.info("Registering Test Device: " + testDeviceId + " project: " + projectId);

        if (!TWXHttpKit.isReachable(context))
        {
            TWXLogger.error("Failed to register test device, no network connection");

            // The offline error reaches the callback synchronously, before this method returns.
            runCompletionCallback(callbackCompletion, TWXTranslationKit.translate(context, R.string.error_no_network_connection));
            return;
        }

        TWXAPICallQueue.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final Map<String, String> parameters = TWXAPITask.apiParameters(context);
                    // Both IDs are concatenated into the path as given, with no encoding; for
                    // example, project "p1" and device "d9" give the action
                    // "register-test-device/p1/d9".
                    String url = TWXAPITask.apiURLForAction("register-test-device/" + projectId + "/" + testDeviceId, context);

                    long startTime = System.currentTimeMillis();

                    OkHttpClient client = new OkHttpClient();

                    Request request = TWXHttpKit.postRequest(url, parameters, null, null);

                    Response response = client.newCall(request).execute();

                    TWXHttpKit.logHTTPRequest(request, parameters);

                    JSONObject responseJSON = new JSONObject(response.body().string());

                    if (response.isSuccessful())
                    {
                        if (responseJSON.has("status") && responseJSON.getString("status").equalsIgnoreCase("ok"))
                        {
                            // Null is the success signal, and it is sent only for a 2xx reply
                            // whose "status" equals "ok" in any letter case.
                            runCompletionCallback(callbackCompletion, null);
                        }
                        else
                        {
                            // A 2xx reply without an ok status is reported with the translated
                            // no-API-key message, whatever the body contains.
                            runCompletionCallback(callbackCompletion, TWXTranslationKit.translate(context, R.string.error_response_no_api_key));
                        }
                    }
                    else
                    {
                        // For non-2xx replies, the server's "error" text is used when present,
                        // otherwise the HTTP reason phrase.
                        if (responseJSON.has("error"))
                        {
                            TWXLogger.error(responseJSON.getString("error"));
                            runCompletionCallback(callbackCompletion, responseJSON.getString("error"));
                        }
                        else
                        {
                            TWXLogger.error(response.message());
                            runCompletionCallback(callbackCompletion, response.message());
                        }
                    }

                    TWXHttpKit.logHttpStatistics(response, startTime);
                }
                catch (Exception e)
                {
                    TWXLogger.error("Failed to register test device: " + testDeviceId, e);
                    // Any exception, including an unparseable body, yields this fixed English
                    // message instead of a translated one.
                    runCompletionCallback(callbackCompletion, "Failed to register test device");
                }
            }
        });
    }
}
