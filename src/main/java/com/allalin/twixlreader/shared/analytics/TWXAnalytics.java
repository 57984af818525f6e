/*
 * Keeps one shared instance whose in-memory state (current session and project, the project
 * suspended on entering the background, and a sending flag) is read and changed under its monitor.
 * Every Realm write is queued as a RealmTask on one serial Needle queue of type analytics.
 * Lifecycle calls drive it: startup closes stale sessions and then sends, shutdown stops the
 * session but remembers its project, and entering the foreground restarts a session for that
 * project and sends again. A view is recorded only while a session id is set, and only the ids
 * collected for an upload are deleted after a successful reply.
 */
package com.allalin.twixlreader.shared.analytics;

import android.content.Context;

import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.categories.TWXUUID;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXAnalyticsAPITask;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsSession;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsView;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import needle.Needle;

/**
 * Records reading sessions and views (as TWXAnalyticsSession / TWXAnalyticsView in Realm)
 * and sends them to the distribution platform, as long as the user allows analytics.
 * What was sent successfully is deleted, so it is not sent again.
 * <p/>
 * The Realm work runs on a serial background queue, so the public methods never open
 * a transaction on the caller's thread (some callers are inside one).
 */
public final class TWXAnalytics {

    /**
     * Stored on every session and view this class creates. The stale-session and sending queries
     * select rows by this value.
     */
    private static final String kProvider = "twixl";
    /**
     * A session is open while it runs and closed once it has ended. Only closed sessions are sent.
     */
    private static final int kSessionStatusOpen = 0;
    private static final int kSessionStatusClosed = 1;
    /**
     * Views have this single status, and every view with this provider is sent, whatever the state
     * of its session.
     */
    private static final int kViewStatusRecorded = 0;
    private static final String kViewTypeCollection = "collection";
    private static final String kViewTypeContentItem = "content_item";

    /**
     * Created by the first call to sharedAnalytics and kept for the life of the process.
     */
    private static TWXAnalytics sharedAnalytics;

    private final Context context;

    // guarded by this
    private String currentSessionId;
    /**
     * Project of the running session. startSessionForProjectId compares against it to skip a
     * repeat start.
     */
    private String currentProjectId;
    /**
     * Project saved by performShutdownTasks, so that performEnterForegroundTasks can start a new
     * session for it. Starting or stopping any session clears it.
     */
    private String suspendedProjectId;
    /**
     * True from the moment a send is claimed until sendingFinished runs, so overlapping
     * sendRecordedData calls return at once instead of uploading the same rows twice.
     */
    private boolean isSending;

    private TWXAnalytics(Context context) {
        this.context = context;
    }

    //region Public Methods
    public static synchronized TWXAnalytics sharedAnalytics(Context context) {
        if (sharedAnalytics == null) {
            // Storing the application context stops the shared instance from holding on to the
            // activity that first called it.
            sharedAnalytics = new TWXAnalytics(context.getApplicationContext());
        }
        return sharedAnalytics;
    }

    /** Closes the sessions left open by an earlier run of the app and sends what was recorded. */
    public static void performStartupTasks(Context context) {
        TWXAnalytics analytics = sharedAnalytics(context);
        // Both calls only queue work on the same serial queue. The closing task therefore finishes
        // before the send task collects data, and stale sessions go out in this same send.
        analytics.closeOtherOpenSessions();
        analytics.sendRecordedData();
    }

    /** Ends the current session; it is resumed by performEnterForegroundTasks. */
    public static void performShutdownTasks(Context context) {
        TWXAnalytics analytics = sharedAnalytics(context);
        String projectId;
        synchronized (analytics) {
            projectId = analytics.currentProjectId;
        }
        // The project was read before this call because stopSession clears both currentProjectId
        // and suspendedProjectId. It is stored again afterwards.
        analytics.stopSession();
        synchronized (analytics) {
            analytics.suspendedProjectId = projectId;
        }
    }

    /** Starts a new session for the project of the session ended on entering the background, and sends what was recorded. */
    public static void performEnterForegroundTasks(Context context) {
        TWXAnalytics analytics = sharedAnalytics(context);
        String projectId;
        synchronized (analytics) {
            // Reading and clearing under one lock means a suspended project is resumed at most
            // once.
            projectId = analytics.suspendedProjectId;
            analytics.suspendedProjectId = null;
        }
        // If there is no suspended project, for example because no session was running at
        // shutdown, no session is started, but data is still sent.
        if (projectId != null) {
            analytics.startSessionForProjectId(projectId);
        }
        analytics.sendRecordedData();
    }

    /** Starts a session for the project, unless one is already running for it. */
    public void startSessionForProjectId(final String projectId) {
        // When the user does not allow analytics nothing is recorded, and a null project never
        // starts a session.
        if (projectId == null || !TWXPreferences.sendAnalyticsData(context)) {
            return;
        }

        final String previousSessionId;
        final String sessionId = TWXUUID.UUIDString();
        synchronized (this) {
            // A repeat call for the running project keeps the current session and creates no new
            // record.
            if (projectId.equals(currentProjectId)) {
                return;
            }
            // The old id is taken and replaced inside one lock, so a concurrent trackView sees
            // either the old session or the new one. The queued task closes the old session before
            // it creates the new one.
            previousSessionId = currentSessionId;
            currentSessionId = sessionId;
            currentProjectId = projectId;
            suspendedProjectId = null;
        }

        // The time is taken on the caller's thread, so a delay in the queue does not shift it. The
        // same instant ends the previous session and starts the new one.
        final Date now = new Date();
        inBackground(new RealmTask() {
            @Override
            public void run(Realm realm) throws Exception {
                if (previousSessionId != null) {
                    closeSession(previousSessionId, now, realm);
                }
                // The JSON holds only the new UUID as id, so this creates a new row. The other
                // fields are set on the managed object inside the open transaction.
                TWXAnalyticsSession session = realm.createOrUpdateObjectFromJson(TWXAnalyticsSession.class, new JSONObject().put("id", sessionId));
                session.setProjectId(projectId);
                session.setStartTime(now);
                // The end time starts equal to the start time. Each recorded view and the final
                // close move it forward.
                session.setEndTime(now);
                session.setProvider(kProvider);
                session.setStatus(kSessionStatusOpen);
                TWXLogger.debug("Analytics: started session " + sessionId + " for project " + projectId);
            }
        });
    }

    /** Ends the current session. */
    public void stopSession() {
        final String sessionId;
        synchronized (this) {
            // Clearing the ids under the lock makes later trackView calls drop their views until a
            // new session starts.
            sessionId = currentSessionId;
            currentSessionId = null;
            currentProjectId = null;
            suspendedProjectId = null;
        }
        if (sessionId == null) {
            return;
        }

        final Date now = new Date();
        inBackground(new RealmTask() {
            @Override
            public void run(Realm realm) throws Exception {
                closeSession(sessionId, now, realm);
                TWXLogger.debug("Analytics: ended session " + sessionId);
            }
        });
    }

    public void trackCollectionIdView(final String collectionId, final String viewMode) {
        // Collection views have no content item and use page 0.
        trackView(kViewTypeCollection, collectionId, null, viewMode, 0);
    }

    /** @param page the 1-based page number */
    public void trackContentItemIdView(final String contentItemId, final int page) {
        // Content item views always use the detail view mode and pass no collection id. The
        // background task takes the collection from the item.
        trackView(kViewTypeContentItem, null, contentItemId, TWXAppConstants.kCollectionViewModeDetail, page);
    }

    /**
     * Entitlements sign-in (token) for a project. The recorded data carries no user id, so this is only logged.
     * Called inside an open Realm transaction.
     */
    public void signinWithUserID(String userId, String projectId) {
        TWXLogger.debug("Analytics: signed in to project " + projectId);
    }

    /** Entitlements sign-out for a project; only logged (see signinWithUserID). Called inside an open Realm transaction. */
    public void signoutFromProject(String projectId) {
        TWXLogger.debug("Analytics: signed out from project " + projectId);
    }
    //endregion

    //region Recording
    private void trackView(final String viewType, final String collectionId, final String contentItemId, final String viewMode, final int page) {
        if (!TWXPreferences.sendAnalyticsData(context)) {
            return;
        }

        final String sessionId;
        final String sessionProjectId;
        synchronized (this) {
            sessionId = currentSessionId;
            sessionProjectId = currentProjectId;
        }
        // Views made outside a session are dropped, for example after stopSession or before the
        // first startSessionForProjectId.
        if (sessionId == null) {
            TWXLogger.debug("Analytics: no session, view not recorded");
            return;
        }

        final Date now = new Date();
        // The time, orientation and id are captured now on the calling thread, not when the queue
        // later runs the task.
        final String orientation = TWXDeviceKit.isPortrait(context) ? "portrait" : "landscape";
        final String viewId = TWXUUID.UUIDString();

        inBackground(new RealmTask() {
            @Override
            public void run(Realm realm) throws Exception {
                // The session's project and the passed collection are the defaults. When the item
                // or the collection is found in Realm, its own values replace them.
                String projectId = sessionProjectId;
                String viewCollectionId = collectionId;
                String analyticsName = null;

                if (contentItemId != null) {
                    TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
                    if (contentItem != null) {
                        projectId = contentItem.getProjectId();
                        viewCollectionId = contentItem.getCollectionId();
                        analyticsName = contentItem.analyticsName();
                    }
                } else {
                    // Without a content item this is a collection view, and its project comes from
                    // the collection passed in.
                    TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
                    if (collection != null) {
                        projectId = collection.getProjectId();
                        analyticsName = collection.getAnalyticsNameForViewMode(viewMode);
                    }
                }

                TWXAnalyticsView view = realm.createOrUpdateObjectFromJson(TWXAnalyticsView.class, new JSONObject().put("id", viewId));
                view.setSessionId(sessionId);
                view.setProjectId(projectId);
                view.setCollectionId(viewCollectionId);
                view.setContentItemId(contentItemId);
                view.setOrientation(orientation);
                view.setCreatedOn(now);
                view.setViewType(viewType);
                view.setViewMode(viewMode);
                view.setAnalyticsName(analyticsName);
                view.setPage(page);
                view.setProvider(kProvider);
                view.setStatus(kViewStatusRecorded);

                // the session lasts at least until its last view
                TWXAnalyticsSession session = realm.where(TWXAnalyticsSession.class).equalTo("id", sessionId).findFirst();
                if (session != null) {
                    session.setEndTime(now);
                }
                TWXLogger.debug("Analytics: " + viewType + " view " + analyticsName + " (page " + page + ")");
            }
        });
    }

    private static void closeSession(String sessionId, Date endTime, Realm realm) {
        TWXAnalyticsSession session = realm.where(TWXAnalyticsSession.class).equalTo("id", sessionId).findFirst();
        // Only open sessions are changed, so closing a session a second time keeps its first end
        // time.
        if (session != null && session.getStatus() == kSessionStatusOpen) {
            session.setEndTime(endTime);
            session.setStatus(kSessionStatusClosed);
        }
    }

    /** Sessions still open in Realm, other than the current one, belong to an earlier run: close them (they end at their last view). */
    private void closeOtherOpenSessions() {
        final String sessionId;
        synchronized (this) {
            // The current id is read when the task is queued. Sessions created by tasks queued
            // later do not exist yet when this task runs on the serial queue, so they stay open.
            sessionId = currentSessionId;
        }
        inBackground(new RealmTask() {
            @Override
            public void run(Realm realm) throws Exception {
                for (TWXAnalyticsSession session : realm.where(TWXAnalyticsSession.class).equalTo("provider", kProvider).findAll()) {
                    if (session.getStatus() == kSessionStatusOpen && !session.getId().equals(sessionId)) {
                        session.setStatus(kSessionStatusClosed);
                    }
                }
            }
        });
    }
    //endregion

    //region Sending
    private void sendRecordedData() {
        if (!TWXPreferences.sendAnalyticsData(context)) {
            return;
        }
        synchronized (this) {
            // The flag is claimed under the lock. A second call while a send is running returns at
            // once, and its data goes out with a later send.
            if (isSending) {
                return;
            }
            isSending = true;
        }

        Needle.onBackgroundThread().withTaskType("analytics").serially().execute(new Runnable() {
            @Override
            public void run() {
                // The ids are collected separately so that after the upload exactly these rows are
                // deleted, and rows recorded in the meantime stay for the next send.
                final List<String> sessionIds = new ArrayList<String>();
                final List<String> viewIds = new ArrayList<String>();
                JSONArray sessions = new JSONArray();
                JSONArray views = new JSONArray();

                // This read-only pass opens its own Realm and uses no transaction.
                Realm realm = Realm.getDefaultInstance();
                try {
                    for (TWXAnalyticsSession session : realm.where(TWXAnalyticsSession.class).equalTo("provider", kProvider).findAll()) {
                        // Open sessions wait until they are closed; all views are sent.
                        if (session.getStatus() == kSessionStatusClosed) {
                            sessions.put(session.toDictionary(context));
                            sessionIds.add(session.getId());
                        }
                    }
                    for (TWXAnalyticsView view : realm.where(TWXAnalyticsView.class).equalTo("provider", kProvider).findAll()) {
                        views.put(view.toDictionary(context));
                        viewIds.add(view.getId());
                    }
                } catch (Exception e) {
                    TWXLogger.error("Analytics: failed to collect the recorded data", e);
                    // On a read failure both lists are emptied, so nothing is sent or deleted, and
                    // the check below releases the flag.
                    sessionIds.clear();
                    viewIds.clear();
                } finally {
                    TWXContentRepository.closeRealm(realm);
                }

                // When there is nothing to send, for example only open sessions and no views, the
                // flag is released without calling the API.
                if (sessionIds.isEmpty() && viewIds.isEmpty()) {
                    sendingFinished();
                    return;
                }

                try {
                    JSONObject data = new JSONObject();
                    data.put("sessions", sessions);
                    data.put("views", views);

                    // The upload runs asynchronously. isSending stays true until the completion
                    // handler or the deletion task releases it.
                    TWXAnalyticsAPITask.sendData(data, context, new TWXCallbackCompletion() {
                        @Override
                        public void complete(String message) {
                            // A non-null message means the upload failed. The rows stay in Realm
                            // and the next sendRecordedData sends them again.
                            if (message != null) {
                                TWXLogger.warn("Analytics: data not sent: " + message);
                                sendingFinished();
                                return;
                            }
                            // Deletion runs as another task on the serial queue, and it looks up
                            // each id again because the objects read before belonged to a Realm
                            // that is now closed.
                            inBackground(new RealmTask() {
                                @Override
                                public void run(Realm realm) throws Exception {
                                    for (String id : sessionIds) {
                                        TWXAnalyticsSession session = realm.where(TWXAnalyticsSession.class).equalTo("id", id).findFirst();
                                        // A row that no longer exists is skipped.
                                        if (session != null) {
                                            session.deleteFromRealm();
                                        }
                                    }
                                    for (String id : viewIds) {
                                        TWXAnalyticsView view = realm.where(TWXAnalyticsView.class).equalTo("id", id).findFirst();
                                        if (view != null) {
                                            view.deleteFromRealm();
                                        }
                                    }
                                    TWXLogger.debug("Analytics: sent " + sessionIds.size() + " sessions and " + viewIds.size() + " views");
                                }

                                // The flag is released after the deletion transaction, whether or
                                // not it committed, so the next send can run.
                                @Override
                                void finished() {
                                    sendingFinished();
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    TWXLogger.error("Analytics: failed to send the recorded data", e);
                    // Releases the flag when building the JSON or starting the request throws.
                    sendingFinished();
                }
            }
        });
    }

    /**
     * Synchronized like every other access to isSending, so the cleared flag is visible to the
     * next caller on any thread.
     */
    private synchronized void sendingFinished() {
        isSending = false;
    }
    //endregion

    //region Background queue
    private abstract static class RealmTask {
        /** Runs inside a write transaction of a Realm of the analytics queue. */
        abstract void run(Realm realm) throws Exception;

        /** Runs after the transaction, whether it succeeded or not. */
        void finished() {
        }
    }

    /** Runs the task in a write transaction on the serial analytics queue; errors are logged, never thrown. */
    private static void inBackground(final RealmTask task) {
        // The same task type combined with serially makes Needle run these tasks one at a time, in
        // the order they were queued.
        Needle.onBackgroundThread().withTaskType("analytics").serially().execute(new Runnable() {
            @Override
            public void run() {
                // Each task opens its own Realm on the queue thread, because a Realm instance can
                // only be used on the thread that opened it.
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.beginTransaction();
                    task.run(realm);
                    realm.commitTransaction();
                } catch (Exception e) {
                    TWXLogger.error("Analytics: failed to update the recorded data", e);
                    // The transaction is cancelled only if it is still open, for example when
                    // task.run threw. If beginTransaction itself threw, there is nothing to
                    // cancel.
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                } finally {
                    TWXContentRepository.closeRealm(realm);
                    // finished runs after the Realm is closed, whether the task succeeded or
                    // failed.
                    task.finished();
                }
            }
        });
    }
    //endregion
}
