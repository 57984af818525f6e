/*
 * Fetches the logged-in user's project list from the distribution API and mirrors it into the
 * local Realm store. reloadProjects first checks for a user and a network, then hands the HTTP
 * POST to TWXAPICallQueue. The queued runnable upserts each returned project tagged with a fresh
 * session id, deletes stored projects for the same owner that did not receive that id, and commits
 * all of it in one transaction. Once the request is queued, each outcome reaches
 * runCompletionCallback: null on success, or a message on failure.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.categories.TWXUUID;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.TWXUserSession;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TWXApplicationsAPITask extends TWXAPITask {

    /**
     * Only static methods are offered, so the constructor is private and no instances are made.
     */
    private TWXApplicationsAPITask() {
        super();
    }

    /**
     * The filter value is sent as the "filter" parameter and is also matched against each stored
     * project's "owner" field. Pruning therefore only touches projects whose owner equals filter.
     */
    public static void reloadProjects(final String filter, final Context context, final TWXCallbackCompletion completionCallback) {

        TWXLogger.info("Loading projects: " + filter);
        // Without a user the method opens the login screen and returns without running
        // completionCallback, so a caller waiting on it gets no answer.
        if (TWXUserSession.user == null) {
            TWXNavigator.navigateToLogin(context);

        } else if (!TWXHttpKit.isReachable(context)) {
            TWXLogger.error("Failed to load projects, no network connection");
            runCompletionCallback(completionCallback, "Failed to load projects, no network connection");

        } else {

            // The request, the parsing and the Realm writes all run on the API queue, not on the
            // caller's thread.
            TWXAPICallQueue.execute(new Runnable() {

                @Override
                public void run() {

                    String url = apiURLForActionNew("applications", context);
                    Map<String, String> additionalParameters = new HashMap<>();
                    // The user is read when the runnable runs, not when it was queued.
                    additionalParameters.put("username", TWXUserSession.user.getUsername());
                    additionalParameters.put("filter", filter);
                    additionalParameters.put("db_environment", TWXReaderSettings.environment(context));

                    Map<String, String> parameters = apiParameters(context, additionalParameters);
                    // A fresh id marks this load. Every project in the response gets it, so any
                    // stored project for this owner without it was missing from the response.
                    String sessionId = TWXUUID.UUIDString();
                    long startTime = System.currentTimeMillis();

                    try {

                        OkHttpClient client = new OkHttpClient();
                        Request request = TWXHttpKit.postRequest(url, parameters, null, null);
                        // execute() is a blocking call, so the queue thread waits here for the
                        // whole response.
                        Response response = (client.newCall(request).execute());
                        TWXHttpKit.logHTTPRequest(request, parameters);

                        if (response.isSuccessful()) {

                            // This Realm instance belongs to the worker thread and is closed in
                            // the finally block below on every path.
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();

                            try {

                                JSONArray jsonArray = new JSONArray(response.body().string());
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // The response names the field "title". Copying it under
                                    // "name" lets createOrUpdateObjectFromJson fill the project's
                                    // name from the same object.
                                    jsonObject.put("name", jsonObject.getString("title"));
                                    jsonObject.put("sessionId", sessionId);
                                    // createOrUpdate matches an existing row by primary key, so a
                                    // project seen before is updated in place rather than
                                    // duplicated.
                                    realm.createOrUpdateObjectFromJson(TWXProject.class, jsonObject);
                                }

                                // For example, if projects A, B and C are stored for this owner
                                // and the response holds only A and C, then only B lacks the new
                                // sessionId and is selected for deletion.
                                RealmResults<TWXProject> objects = realm.where(TWXProject.class)
                                        .notEqualTo("sessionId", sessionId)
                                        .equalTo("owner", filter).findAll();
                                if (objects.size() > 0) {

                                    TWXProject obj;
                                    // The loop always takes index 0 and relies on the results
                                    // shrinking as each object is deleted. It stops once none are
                                    // left.
                                    while (objects.size() > 0) {

                                        obj = objects.get(0);
                                        obj.deleteFromRealm();
                                    }
                                }
                                // The commit comes before the callback, so the caller sees the new
                                // list when it is told of success.
                                realm.commitTransaction();
                                runCompletionCallback(completionCallback, null);

                            } catch (Exception error) {
                                TWXLogger.error("Failed to load projects", error);
                                runCompletionCallback(completionCallback, "Failed to load projects");

                            } finally {
                                // If parsing or a write threw, the transaction is still open.
                                // Cancelling it rolls back every partial upsert and deletion from
                                // this load.
                                if (realm.isInTransaction()) {
                                    realm.cancelTransaction();
                                }
                                TWXContentRepository.closeRealm(realm);
                            }

                        } else {

                            // An error body is also parsed as JSON. A non-JSON body throws into
                            // the outer catch and reports the generic "Failed to load projects".
                            JSONObject jObject = new JSONObject(response.body().string());

                            if (jObject.has("error")) {
                                TWXLogger.error(jObject.getString("error"));
                                runCompletionCallback(completionCallback, jObject.getString("error"));

                            } else {
                                TWXLogger.error(response.message() + " " + request.body());
                                runCompletionCallback(completionCallback, response.message());
                            }
                        }

                        // Statistics are logged only when no exception escaped to the outer catch.
                        TWXHttpKit.logHttpStatistics(response, startTime);
                    } catch (Exception error) {
                        TWXLogger.error(error);
                        runCompletionCallback(completionCallback, "Failed to load projects");
                    }
                }
            });
        }
    }

}
