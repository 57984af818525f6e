/*
 * Signs the device in to a project's entitlement server and stores the returned token on that
 * project. signin checks the network, then on the API queue builds POST parameters from app and
 * device identifiers plus the query parameters of the given uri. It posts them to the project's
 * signin URL. A returned token is written to the project inside a Realm transaction and reported
 * to analytics. Each result goes to completionCallback: null on success, or a message otherwise.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;
import com.allalin.twixlreader.views.entitlements.TWXEntitlementsUtil;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class TWXEntitlementsSigninTask extends TWXAPITask {

    private TWXEntitlementsSigninTask() {
        super();
    }

    /**
     * Query parameters from uri are put after the fixed ones, so a repeated key overrides them.
     * For example, "?app_version=x" replaces the app version sent.
     */
    public static void signin(final String projectId, final Uri uri, final Context context, final TWXCallbackCompletion completionCallback) {

        if (!TWXHttpKit.isReachable(context)) {
            TWXLogger.error("Failed to send history data, no network connection");
            runCompletionCallback(completionCallback, "No network connection");

        } else {

            TWXAPICallQueue.execute(new Runnable() {

                @Override
                public void run() {

                    // The Realm is opened on the queue thread and closed in the finally block
                    // whether the call succeeds or throws.
                    Realm realm = Realm.getDefaultInstance();

                    try {

                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("do", "signin");
                        parameters.put("app_id", TWXReaderSettings.appIdentifier(context));
                        parameters.put("udid", TWXDeviceKit.getUUID(context));
                        parameters.put("device_model", TWXDeviceKit.twxDeviceModel());
                        parameters.put("app_version", TWXReaderSettings.appVersion(context));

                        Set<String> queryStringKeys = uri.getQueryParameterNames();
                        for (String key : queryStringKeys) {
                            // getQueryParameter returns the first value for a key, so a key
                            // repeated in the uri sends only its first value.
                            String value = uri.getQueryParameter(key);
                            parameters.put(key, value);
                        }

                        // The project is looked up in this same Realm, so it is managed, and the
                        // setter below writes straight into the store.
                        TWXProject project = TWXContentRepository.projectById(projectId, context, realm);
                        String url = TWXEntitlementsUtil.urlForAction(project.getId(), "signin", context);
                        long startTime = System.currentTimeMillis();

                        OkHttpClient client = new OkHttpClient();
                        Request request = TWXHttpKit.postRequest(url, parameters, null, null);
                        Response response = (client.newCall(request).execute());
                        TWXHttpKit.logHTTPRequest(request, parameters);
                        JSONObject jObject = new JSONObject(response.body().string());
                        // A 500 response is read like a success, so a token or error message in
                        // its body is still used. For example, a 500 with {"error":"x"} reports
                        // "x" without logging it.
                        if (response.isSuccessful() || 500 == response.code()) {

                            // An empty token is not accepted. The code falls through to the error
                            // check instead.
                            if (jObject.has("token") && !TextUtils.isEmpty(jObject.getString("token"))) {

                                String token = jObject.getString("token");
                                // The token write and the analytics sign-in both happen between
                                // begin and commit. The callback runs only after the commit.
                                realm.beginTransaction();
                                project.setEntitlementToken(token);
                                TWXAnalytics.sharedAnalytics(context).signinWithUserID(token, project.getId());
                                realm.commitTransaction();
                                runCompletionCallback(completionCallback, null);

                            } else if (jObject.has("error") && !TextUtils.isEmpty(jObject.getString("error"))) {
                                String error = jObject.getString("error");
                                runCompletionCallback(completionCallback, error);

                            } else {
                                // A body with neither a usable token nor an error gets this fixed
                                // message.
                                runCompletionCallback(completionCallback, "Token is missing");
                            }

                        } else {

                            if (jObject.has("error")) {
                                TWXLogger.error(jObject.getString("error"));
                                runCompletionCallback(completionCallback, jObject.getString("error"));

                            } else {
                                TWXLogger.error(response.message());
                                runCompletionCallback(completionCallback, response.message());
                            }
                        }

                        // Statistics are logged only when nothing threw.
                        TWXHttpKit.logHttpStatistics(response, startTime);
                    } catch (Exception error) {
                        TWXLogger.error("Failed to sign in", error);
                        runCompletionCallback(completionCallback, "Failed to sign in");

                    } finally {
                        TWXContentRepository.closeRealm(realm);
                    }
                }
            });
        }
    }

}
