/*
 * Logs a user in to the distribution API and fills the shared TWXUserSession from the reply.
 * loginWithUser checks the network and clears the current session on the caller's thread. It then
 * posts the username and password on the API queue. A successful reply with an admin API key sets
 * the session's user, full name, key and user type, saves the session on Android M and later, and
 * reports null. Every other outcome reports an error message through completionCallback.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;
import android.os.Build;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXUser;
import com.allalin.twixlreader.shared.model.TWXUserSession;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class TWXLoginAPITask extends TWXAPITask {

    private TWXLoginAPITask() {
        super();
    }

    /**
     * The session is reset before the request is sent, so a failed login still leaves nobody
     * signed in. With no network, the session is left untouched.
     */
    public static void loginWithUser(final TWXUser user, final Context context, final TWXCallbackCompletion completionCallback) {

        TWXLogger.info("Login as: " + user.getUsername());
        if (!TWXHttpKit.isReachable(context)) {
            TWXLogger.error("Failed to login, no network connection");
            runCompletionCallback(completionCallback, TWXTranslationKit.translate(context, R.string.error_no_network_connection));

        } else {
            TWXUserSession.reset(context);

            TWXAPICallQueue.execute(new Runnable() {

                @Override
                public void run() {

                    try {
                        Map<String, String> additionalParameters = new HashMap<String, String>();
                        additionalParameters.put("username", user.getUsername());
                        additionalParameters.put("password", user.getPassword());
                        // The credentials are merged into the common API parameters and sent in
                        // the POST body.
                        Map<String, String> parameters = apiParameters(context, additionalParameters);
                        String url = apiURLForAction("login", context);
                        long startTime = System.currentTimeMillis();

                        OkHttpClient client = new OkHttpClient();
                        Request request = TWXHttpKit.postRequest(url, parameters, null, null);
                        Response response = (client.newCall(request).execute());
                        TWXHttpKit.logHTTPRequest(request, parameters);

                        // The body is parsed as JSON before the status is checked. A non-JSON
                        // reply throws and reports the generic "Failed to login as" message.
                        JSONObject jObject = new JSONObject(response.body().string());
                        if (response.isSuccessful()) {

                            // A successful reply without an admin API key reports a translated
                            // error, and the session stays in its reset state.
                            if (!jObject.has("admin_api_key") || (jObject.getString("admin_api_key") == null)) {
                                runCompletionCallback(completionCallback, TWXTranslationKit.translate(context, R.string.error_response_no_api_key));

                            } else {
                                TWXUserSession.user = user;
                                TWXUserSession.fullName = jObject.getString("fullname");
                                TWXUserSession.adminApiKey = jObject.getString("admin_api_key");
                                TWXUserSession.userType = jObject.getInt("user_type");

                                // On Android versions before M, this method does not call
                                // saveSession and only sets the session fields.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    TWXUserSession.saveSession(context);
                                }
                                runCompletionCallback(completionCallback, null);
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

                        TWXHttpKit.logHttpStatistics(response, startTime);
                    } catch (Exception error) {
                        TWXLogger.error("Failed to login as: " + user.getUsername(), error);
                        // The failure message shown to the caller includes the username that was
                        // tried.
                        runCompletionCallback(completionCallback, "Failed to login as: " + user.getUsername());
                    }
                }
            });
        }
    }

}
