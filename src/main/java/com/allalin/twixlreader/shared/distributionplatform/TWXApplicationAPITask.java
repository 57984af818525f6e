/*
 * Refreshes one project from the platform's "application" endpoint and mirrors the response into
 * the default Realm database. reloadProject first works on the calling thread: it saves each
 * collection's open mode, collects the request parameters including the stored entitlement token
 * and the checksums of downloaded fonts, then closes its Realm and queues the request. On the
 * queue, a 2xx response is written in a single transaction, with entity groups processed in
 * dependency order and stamped with a fresh session id. deleteObjectsOfType then removes the
 * project's objects that this session did not touch, while a 304 leaves stored data as it is.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.apprater.TWXAppRater;
import com.allalin.twixlreader.shared.categories.TWXUUID;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.kits.TWXTimerKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXCellStyle;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXContentTemplate;
import com.allalin.twixlreader.shared.model.realm.TWXCustomFont;
import com.allalin.twixlreader.shared.model.realm.TWXDuration;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TWXApplicationAPITask extends TWXAPITask {
    private TWXApplicationAPITask() {
    }

    /**
     * Reloads the project and its content from the API and stores it in Realm.
     */

    public static void reloadProject(final String projectId, final Context context, final TWXCallbackCompletion completionCallback) {
        // Realm instances are tied to their thread, so this one is closed before the work moves to
        // the queue, where the runnable opens its own.
        Realm realm = Realm.getDefaultInstance();

        TWXProject project = TWXContentRepository.projectById(projectId, context, realm);

        // Each collection's current openCollectionAs is copied into previousOpenCollectionAs
        // before the response can overwrite the stored collections. This keeps the value from
        // before the reload available afterwards.
        realm.beginTransaction();
        RealmResults<TWXCollection> collections = TWXContentRepository.allCollectionsForProjectId(projectId, context, realm);
        for (int i = 0; i < collections.size(); i++) {
            TWXCollection collection = collections.get(i);
            collection.setPreviousOpenCollectionAs(collection.getOpenCollectionAs());
        }
        realm.commitTransaction();

        // The map is built on the calling thread and captured by the runnable. The entitlement
        // token is added only when the project is already stored.
        final Map<String, String> parameters = apiParameters(context);
        if (project != null) {
            parameters.put("entitlement_token", project.getEntitlementToken());
        }

        final String sessionId = TWXUUID.UUIDString();
        TWXLogger.info("Reload project: " + projectId + " (session " + sessionId + ")");

        // With no connection, the request is skipped, the Realm is closed, and the callback
        // receives null.
        if (!TWXHttpKit.isReachable(context)) {
            TWXLogger.error("Failed to load project: " + projectId + ", no network connection");
            TWXContentRepository.closeRealm(realm);
            runCompletionCallback(completionCallback, null);
            return;
        }

        RealmResults<TWXCustomFont> downloadedFonts = TWXContentRepository.allCustomFontsForProjectId(projectId, context, realm);
        ArrayList<String> fontChecksums = new ArrayList<String>();

        // Only fonts that have a checksum and are downloaded are listed, so checksums "a1" and
        // "b2" become "a1,b2". An empty list sends an empty string.
        if (downloadedFonts.size() > 0) {
            for (int i = 0; i < downloadedFonts.size(); i++) {
                TWXCustomFont cf = downloadedFonts.get(i);
                if (cf.getChecksum() != null && cf.isDownloaded(context)) {
                    fontChecksums.add(cf.getChecksum());
                }
            }
        }

        parameters.put("installed_fonts", TextUtils.join(",", fontChecksums));

        final String url = apiURLForAction("application", context) + "/" + projectId;
        // A project that is not yet stored sends an empty etag. The stored etag is handed to
        // postRequest, and a 304 reply is handled below as unchanged content.
        final String etag = project == null ? "" : project.getEtag();

        TWXContentRepository.closeRealm(realm);

        // Exec task
        TWXAPICallQueue.execute(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                try {

                    long startTime = System.currentTimeMillis();

                    OkHttpClient client = new OkHttpClient();
                    Request request = TWXHttpKit.postRequest(url, parameters, null, etag);
                    Response response = client.newCall(request).execute();
                    TWXHttpKit.logHTTPRequest(request, parameters);

                    // A 304 reply carries no body to parse, so an empty object is used instead.
                    // OkHttp's isSuccessful is false for 304, so that case falls to its own branch
                    // below.
                    JSONObject jObject = response.code() == 304 ? new JSONObject() : new JSONObject(response.body().string());
                    JSONArray arr;

                    if (response.isSuccessful()) {
                        // Every write from here up to commitTransaction belongs to one
                        // transaction. If an exception leaves it open, the finally block cancels
                        // it, so a partly processed response is not kept.
                        realm.beginTransaction();
                        TWXTimerKit.startTimer();

                        // These maps index the objects written in this pass by id so that later
                        // groups can link to them. The group order below follows those links:
                        // fonts before the project and cell styles, collection styles before
                        // collections, and collections and cell styles before items.
                        Map<String, TWXCustomFont> customFonts = new HashMap<String, TWXCustomFont>();
                        Map<String, TWXCellStyle> cellStyles = new HashMap<String, TWXCellStyle>();
                        Map<String, TWXCollectionStyle> collectionStyles = new HashMap<String, TWXCollectionStyle>();
                        Map<String, TWXCollection> collections = new HashMap<String, TWXCollection>();
                        Map<String, TWXContentTemplate> templates = new HashMap<String, TWXContentTemplate>();

                        // Fonts are processed before the project entry, so they link to the
                        // project already stored under this id.
                        TWXProject project = TWXContentRepository.projectById(projectId, context, realm);

                        if (jObject.has("fonts")) {
                            TWXLogger.debug("Processing fonts");
                            arr = jObject.getJSONArray("fonts");
                            if (arr.length() > 0) {
                                for (int i = 0; i < arr.length(); i++) {
                                    TWXCustomFont customFontObj = realm.createOrUpdateObjectFromJson(TWXCustomFont.class, arr.getJSONObject(i));
                                    customFontObj.setProject(project);
                                    // Stamping each object written here with this reload's session
                                    // id is what lets the cleanup below tell current objects from
                                    // stale ones.
                                    customFontObj.setSessionId(sessionId);
                                    customFontObj.persistFont(context, arr.getJSONObject(i).getString("rawData"));
                                    customFonts.put(customFontObj.getId(), customFontObj);
                                }
                            }
                        }

                        if (jObject.has("project")) {
                            TWXLogger.debug("Processing project");
                            project = realm.createOrUpdateObjectFromJson(TWXProject.class, jObject.getJSONObject("project"));
                            project.setSessionId(sessionId);

                            // The lookup only finds fonts written in this response, so an id
                            // absent from it sets the title font to null, the same as when no id
                            // is given.
                            if (project.getTitleFontId() != null) {
                                project.setTitleFont(customFonts.get(project.getTitleFontId()));
                            } else {
                                project.setTitleFont(null);
                            }

                            if (project.getActionsFontId() != null) {
                                project.setActionsFont(customFonts.get(project.getActionsFontId()));
                            } else {
                                project.setActionsFont(null);
                            }
                        }

                        if (jObject.has("cellStyles")) {
                            TWXLogger.debug("Processing cell styles");
                            arr = jObject.getJSONArray("cellStyles");
                            if (arr.length() > 0) {
                                for (int i = 0; i < arr.length(); i++) {
                                    TWXCellStyle cellStyleObj = realm.createOrUpdateObjectFromJson(TWXCellStyle.class, arr.getJSONObject(i));
                                    cellStyleObj.setProject(project);
                                    cellStyleObj.setSessionId(sessionId);

                                    if (cellStyleObj.getTitleFontId() != null) {
                                        cellStyleObj.setTitleFont(customFonts.get(cellStyleObj.getTitleFontId()));
                                    }
                                    if (cellStyleObj.getSubtitleFontId() != null) {
                                        cellStyleObj.setSubtitleFont(customFonts.get(cellStyleObj.getSubtitleFontId()));
                                    }
                                    cellStyles.put(cellStyleObj.getId(), cellStyleObj);
                                }
                            }
                        }

                        if (jObject.has("collectionStyles")) {
                            TWXLogger.debug("Processing collection styles");
                            arr = jObject.getJSONArray("collectionStyles");
                            if (arr.length() > 0) {
                                for (int i = 0; i < arr.length(); i++) {
                                    TWXCollectionStyle collectionStyleObj = realm.createOrUpdateObjectFromJson(TWXCollectionStyle.class, arr.getJSONObject(i));
                                    collectionStyleObj.setProject(project);
                                    collectionStyleObj.setSessionId(sessionId);

                                    collectionStyles.put(collectionStyleObj.getId(), collectionStyleObj);
                                }
                            }
                        }

                        if (jObject.has("collections")) {
                            TWXLogger.debug("Processing collections");
                            arr = jObject.getJSONArray("collections");
                            if (arr.length() > 0) {
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject collection = arr.getJSONObject(i);
                                    // The array position becomes sortOrder, which keeps the
                                    // server's order; for example, the third collection gets
                                    // sortOrder 2.
                                    collection.put("sortOrder", i);

                                    TWXCollection collectionObj = realm.createOrUpdateObjectFromJson(TWXCollection.class, collection);
                                    collectionObj.setProject(project);
                                    collectionObj.setSessionId(sessionId);
                                    // This is null when the style id is missing or was not in this
                                    // response's collection styles.
                                    collectionObj.setCollectionStyle(collectionStyles.get(collectionObj.getCollectionStyleId()));

                                    collections.put(collectionObj.getId(), collectionObj);
                                }
                            }
                        }

                        if (jObject.has("templates")) {
                            TWXLogger.debug("Processing templates");
                            arr = jObject.getJSONArray("templates");
                            if (arr.length() > 0) {
                                for (int i = 0; i < arr.length(); i++) {
                                    TWXContentTemplate contentTemplateObj = realm.createOrUpdateObjectFromJson(TWXContentTemplate.class, arr.getJSONObject(i));
                                    contentTemplateObj.setProject(project);
                                    contentTemplateObj.setSessionId(sessionId);

                                    templates.put(contentTemplateObj.getId(), contentTemplateObj);
                                }
                            }
                        }

                        if (jObject.has("items")) {
                            TWXLogger.debug("Processing content items");
                            arr = jObject.getJSONArray("items");
                            if (arr.length() > 0) {
                                for (int i = 0; i < arr.length(); i++) {
                                    TWXContentItem itemObj = realm.createOrUpdateObjectFromJson(TWXContentItem.class, arr.getJSONObject(i));
                                    itemObj.setProject(project);
                                    itemObj.setSessionId(sessionId);
                                    // Collection and cell style are resolved only from objects in
                                    // this response, so a missing id leaves the link null.
                                    itemObj.setCollection(collections.get(itemObj.getCollectionId()));
                                    itemObj.setCellStyle(cellStyles.get(itemObj.getCellStyleId()));

                                    // Lowercased search text is built from four fields joined by
                                    // spaces; for example, "Summer", "Staff", "Travel" and "Tips"
                                    // give "summer staff travel tips".
                                    itemObj.setSearchMetadata((itemObj.getTitle() + " " + itemObj.getAuthor() + " " + itemObj.getCategory() + " " + itemObj.getTagline()).toLowerCase());

                                    // An item that targets another collection is linked to it only
                                    // if that collection came in this response.
                                    if (itemObj.getTargetCollectionId() != null) {
                                        itemObj.setTargetCollection(collections.get(itemObj.getTargetCollectionId()));
                                    }
                                }
                            }
                        }

                        if (jObject.has("durations")) {
                            TWXLogger.debug("Processing durations");
                            arr = jObject.getJSONArray("durations");
                            if (arr.length() > 0) {
                                for (int i = 0; i < arr.length(); i++) {
                                    TWXDuration durationObj = realm.createOrUpdateObjectFromJson(TWXDuration.class, arr.getJSONObject(i));
                                    durationObj.setProject(project);
                                    durationObj.setSessionId(sessionId);
                                }
                            }
                        }

                        // Objects of this project whose sessionId differs from this reload's id
                        // were not in the response, so they are deleted. For example, a collection
                        // removed on the server keeps its old id and is deleted here. This runs
                        // while the transaction is still open, before the commit.
                        TWXLogger.debug("Cleaning up");
                        deleteObjectsOfType(TWXCellStyle.class, sessionId, projectId, context);
                        deleteObjectsOfType(TWXCollectionStyle.class, sessionId, projectId, context);
                        deleteObjectsOfType(TWXCollection.class, sessionId, projectId, context);
                        deleteObjectsOfType(TWXContentItem.class, sessionId, projectId, context);
                        deleteObjectsOfType(TWXContentTemplate.class, sessionId, projectId, context);
                        deleteObjectsOfType(TWXDuration.class, sessionId, projectId, context);

                        // Entitlement parsing has its own catch, so a malformed entry is logged
                        // without stopping the reload or the commit.
                        try {
                            if (jObject.has("entitlements")) {
                                JSONObject entitlements = jObject.getJSONObject("entitlements");
                                TWXLogger.info("Entitlements: " + entitlements.names());

                                if (entitlements.has("token")) {
                                    String token = entitlements.getString("token");
                                    TWXLogger.info(projectId + " | Setting entitlement token (3)");
                                    project.setEntitlementToken(token);
                                }

                            }
                        } catch (Exception e) {
                            TWXLogger.error(e);
                        }

                        // The stored etag is replaced only when the response sends a non-empty
                        // one, and the next reload sends that value back to postRequest.
                        String receivedEtag = response.headers().get("Etag");
                        if (receivedEtag != null && !TextUtils.isEmpty(receivedEtag)) {
                            TWXLogger.info("Storing project etag: " + receivedEtag);
                            project.setEtag(receivedEtag);
                        }

                        realm.commitTransaction();
                        TWXTimerKit.printElapsed("Application Reload from TDP", context);

                        // This runs after the commit, so the rater is configured with the saved
                        // project.
                        TWXAppRater.configureWithProject(project, context);

                        runCompletionCallback(completionCallback, null);
                    } else if (response.code() == 304) {
                        TWXLogger.info("Got 304 response, just reloading project");
                        runCompletionCallback(completionCallback, null);
                    } else {
                        // When the body has an "error" field, that text is logged and reported;
                        // otherwise the HTTP reason phrase is reported.
                        if (jObject.has("error")) {
                            TWXLogger.error(jObject.getString("error"));
                            runCompletionCallback(completionCallback, jObject.getString("error"));
                        } else {
                            TWXLogger.error(response.message() + " " + request.body());
                            runCompletionCallback(completionCallback, response.message());
                        }
                    }
                    TWXHttpKit.logHttpStatistics(response, startTime);
                } catch (Exception e) {
                    TWXLogger.error("Failed to load app: " + projectId, e);
                    runCompletionCallback(completionCallback, "Failed to load project, no network connection");
                } finally {
                    // The Realm is still in a transaction only when something threw before the
                    // commit. Cancelling drops those partial writes before the Realm is closed.
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }

                    TWXContentRepository.closeRealm(realm);
                }
            }
        }); // end execute
    }

    /**
     * Deletes every object of the given Realm class that belongs to projectId but carries a
     * different sessionId. The caller must already have a write transaction open, because
     * deleteFromRealm requires one. This method gets its own default instance and closes it again,
     * leaving the caller's instance open.
     */
    private static void deleteObjectsOfType(Class classname, String sessionId, String projectId, Context context) {
        TWXLogger.debug("Delete objects of type:" + classname.toString());
        Realm realm = Realm.getDefaultInstance();

        RealmResults<RealmObject> objects = realm.where(classname).notEqualTo("sessionId", sessionId).equalTo("projectId", projectId).findAll();

        if (objects.size() > 0) {
            for (RealmObject obj : objects) {
                obj.deleteFromRealm();
            }
        }

        TWXContentRepository.closeRealm(realm);
    }
}
