/*
 * Registers the device's push-notification token with the platform's "register" API action. After
 * a reachability check on the calling thread, the work runs on TWXAPICallQueue. The queued task
 * picks the app key, posts it with the token, and stores the token in TWXPreferences only after
 * the server confirms. There is no callback, so every failure is visible only in the log.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;

import java.util.Map;

import org.json.JSONObject;

public final class TWXRegisterAPITask extends TWXAPITask
{
    protected TWXRegisterAPITask()
    {

    }

    /**
     * Returns immediately in all cases; the outcome is known only through TWXLogger and the stored
     * token.
     */
    public static void registerDevice(final String token, final Context context)
    {
        TWXLogger.info("Registering device with token: " + token);

        // When offline the method logs and returns silently, with no retry and no stored token.
        if (!TWXHttpKit.isReachable(context))
        {
            TWXLogger.error("Failed to register device, no network connection");
            return;
        }

        TWXAPICallQueue.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String appKey = TWXReaderSettings.applicationId(context);
                    // Reviewer apps register under the fixed reviewer key from TWXAppConstants
                    // instead of their own application id.
                    if (TWXReaderSettings.appType(context) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer)
                    {
                        appKey = TWXAppConstants.kTwixlReviewerAppKey;
                    }

                    // The map returned by apiParameters(context) is written to directly, so it
                    // must be mutable.
                    final Map<String, String> parameters = TWXAPITask.apiParameters(context);
                    parameters.put("app_key", appKey);
                    parameters.put("token", token);

                    String url = TWXAPITask.apiURLForAction("register", context);

                    long startTime = System.currentTimeMillis();

                    OkHttpClient client = new OkHttpClient();

                    Request request = TWXHttpKit.postRequest(url, parameters, null, null);

                    Response response = client.newCall(request).execute();

                    TWXHttpKit.logHTTPRequest(request, parameters);

                    JSONObject responseJSON = new JSONObject(response.body().string());

                    if (response.isSuccessful())
                    {
                        // The token is stored only when both conditions hold: a 2xx status and a
                        // "status" of "ok", compared case-insensitively. A 200 with
                        // {"status":"OK"} stores it; a 200 with {"status":"pending"} only logs an
                        // error.
                        if (responseJSON.has("status") && responseJSON.getString("status").equalsIgnoreCase("ok"))
                        {
                            TWXPreferences.setPushNotificationToken(token, context);
                            TWXLogger.info("Register succeeded: " + token);
                        }
                        else
                        {
                            // A 2xx reply without an ok status is logged using the server's
                            // "error" field, or the HTTP reason phrase if that field is absent.
                            if (responseJSON.has("error"))
                            {
                                TWXLogger.error(responseJSON.getString("error"));
                            }
                            else
                            {
                                TWXLogger.error(response.message());
                            }
                        }
                    }
                    else
                    {
                        if (responseJSON.has("error"))
                        {
                            TWXLogger.error(responseJSON.getString("error"));
                        }
                        else
                        {
                            TWXLogger.error(response.message());
                        }
                    }

                    // Statistics are logged only when no exception was thrown, since this line
                    // sits after the body parse.
                    TWXHttpKit.logHttpStatistics(response, startTime);
                }
                catch (Exception e)
                {
                    // Exceptions, including a non-JSON body, are only logged; the token is not
                    // stored.
                    TWXLogger.error("Failed to register device: " + token, e);
                }
            }
        });
    }
}
