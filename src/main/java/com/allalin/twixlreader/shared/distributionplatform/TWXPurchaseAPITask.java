/*
 * Sends an in-app purchase to the distribution platform's "purchase" API action and reports the
 * outcome through a completion callback. The calling thread checks that the network is reachable
 * and passes the SKU to TWXPreferences. It then hands the request to TWXAPICallQueue. The queued
 * task builds a one-element transactions array from the Billing purchase, posts it with OkHttp,
 * and chooses the callback text from the HTTP status and the server's JSON.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXDateKit;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only a static entry point; the private constructor means instances are never created.
 */
public class TWXPurchaseAPITask extends TWXAPITask
{
    private TWXPurchaseAPITask()
    {
    }

    public static void registerPurchase(Purchase purchase, final Context context, final TWXCallbackCompletion completionCallback)
    {
        final String sku = purchase.getSku();
        // A purchase time of zero or less falls back to TWXDateKit.getUnixTimestamp(); for
        // example, getPurchaseTime() returning 0 sends the current timestamp instead.
        final long purchasedOn = (purchase.getPurchaseTime()>0) ? purchase.getPurchaseTime() : TWXDateKit.getUnixTimestamp();

        TWXLogger.info("Register Purchase: "+sku);

        // When offline, the callback runs on the calling thread with the translated no-network
        // message before anything is queued, and TWXPreferences is not touched.
        if (!TWXHttpKit.isReachable(context))
        {
            TWXLogger.error("Failed to register purchase, no network connection");
            runCompletionCallback(completionCallback, TWXTranslationKit.translate(context, R.string.error_no_network_connection));
            return;
        }

        // The SKU goes to TWXPreferences before the request is queued, so this call happens
        // whether or not the server later accepts the purchase.
        TWXPreferences.registerPurchase(sku, context);

        TWXAPICallQueue.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("product_identifier", sku);
                    jsonObject.put("purchased_on", purchasedOn);
                    // The receipt is the Billing library's original purchase JSON, sent as a
                    // string inside the transaction object.
                    jsonObject.put("receipt", purchase.getOriginalJson());

                    JSONArray transactionsArray = new JSONArray();
                    transactionsArray.put(jsonObject);

                    Map<String,String> additionalParameters = new HashMap<>();
                    additionalParameters.put("app_key", TWXReaderSettings.applicationId(context));
                    // The transactions array is serialized to a single string parameter, in the
                    // same shape TWXRestorePurchasesAPITask uses for several purchases.
                    additionalParameters.put("transactions", transactionsArray.toString());

                    final Map<String,String> parameters = TWXAPITask.apiParameters(context, additionalParameters);

                    String url = TWXAPITask.apiURLForAction("purchase", context);

                    long startTime = System.currentTimeMillis();

                    OkHttpClient client = new OkHttpClient();

                    Request request = TWXHttpKit.postRequest(url, parameters, null, null);

                    Response response = client.newCall(request).execute();

                    TWXHttpKit.logHTTPRequest(request, parameters);

                    // The body is parsed before the status is checked, so a non-JSON body throws
                    // and ends in the catch block, even for a 2xx response.
                    JSONObject responseJSON = new JSONObject(response.body().string());

                    if (response.isSuccessful())
                    {
                        // Success is reported with the literal "OK", where the other tasks in this
                        // package pass null.
                        runCompletionCallback(completionCallback, "OK");
                    }
                    else
                    {
                        // A server-supplied "error" field is preferred over the HTTP reason phrase
                        // as the failure text.
                        if (responseJSON.has("error"))
                        {
                            TWXLogger.error(responseJSON.getString("error"));
                            runCompletionCallback(completionCallback, responseJSON.getString("error"));
                        }
                        else
                        {
                            TWXLogger.error(response.message());
                            runCompletionCallback(completionCallback, response.message());
                        }
                    }

                    TWXHttpKit.logHttpStatistics(response, startTime);
                }
                catch (Exception e)
                {
                    TWXLogger.error("Failed to register purchase: " + sku, e);
                    // Any exception, including a JSON parse failure, is reported with this fixed
                    // text instead of the exception message.
                    runCompletionCallback(completionCallback, "Purchase failed");
                }
            }
        });
    }
}
