/*
 * Shared endpoint that the three download managers call to report progress, completion and failure
 * for a content item. Each report branches on the download type string. High priority progress and
 * results go to observers through TWXObservableObject, offline progress goes to
 * TWXOfflineDownloadQueue, and each known type has its queue told that the item finished.
 * Completion and failure first update the item inside one Realm write transaction, then release
 * the queue and close the Realm.
 */
package com.allalin.twixlreader.shared.networking;

import android.content.Context;

import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.queues.TWXHighPriorityDownloadQueue;
import com.allalin.twixlreader.shared.queues.TWXLowPriorityDownloadQueue;
import com.allalin.twixlreader.shared.queues.TWXOfflineDownloadQueue;

import io.realm.Realm;

public final class TWXDownloadManager {

    // Download types
    public static String kDownloadTypeLow = "low";
    /**
     * Type tags are compared with equals, so callers must pass these exact strings; a null type
     * throws a NullPointerException in each method.
     */
    public static String kDownloadTypeHigh = "high";
    public static String kDownloadTypeOffline = "offline";

    // Static only
    private TWXDownloadManager() {

    }

    /**
     * Low priority progress is dropped; only the high and offline types publish anything.
     */
    public static void postProgress(String progress, String contentItemId, String downloadType){
        if (downloadType.equals(kDownloadTypeHigh)) {
            TWXNotification twxNotification = new TWXNotification(TWXAppConstants.kNotificationsContentItemProgress, progress, contentItemId);
            TWXObservableObject.getInstance().updateValue(twxNotification);
        } else if (downloadType.equals(kDownloadTypeOffline)) {
            TWXOfflineDownloadQueue.progress(contentItemId, progress);
        }
    }

    public static void postDownloadComplete(String url, String contentItemId, String downloadType, Context context) {
        Realm realm = Realm.getDefaultInstance();

        // The lookup and all item updates run inside one write transaction, so the URL,
        // post-processing and disk usage are committed together.
        realm.beginTransaction();
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
        if (contentItem != null) {
            contentItem.setContentUrlString(url);
            contentItem.postProcess(context, realm);
            contentItem.updateDiskUsage(context);
        }

        realm.commitTransaction();

        // The target id is read before closeRealm, because the item was obtained from this Realm
        // instance.
        if (contentItem == null) {
            // Item is no longer in the store, no target id to mark
        } else if (downloadType.equals(kDownloadTypeLow)) {
            TWXLowPriorityDownloadQueue.completed(contentItem.getTargetId());
        } else if (downloadType.equals(kDownloadTypeHigh)) {
            TWXHighPriorityDownloadQueue.completed(contentItem.getTargetId());
        } else if (downloadType.equals(kDownloadTypeOffline)) {
            TWXOfflineDownloadQueue.completed(contentItem.getTargetId());
        }

        TWXContentRepository.closeRealm(realm);

        // Only types other than low and offline notify observers, which means high priority or any
        // unknown tag.
        if (!downloadType.equals(kDownloadTypeLow) && !downloadType.equals(kDownloadTypeOffline)) {
            TWXNotification twxNotification = new TWXNotification(TWXAppConstants.kNotificationsContentItemDownloaded, "", contentItemId);
            TWXObservableObject.getInstance().updateValue(twxNotification);
        }
    }

    /**
     * Mirrors postDownloadComplete but only refreshes disk usage, leaving the URL unset and
     * skipping post-processing.
     */
    public static void postDownloadFailed(String error, String contentItemId, String downloadType, Context context) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();

        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
        if (contentItem != null) {
            contentItem.updateDiskUsage(context);
        }

        realm.commitTransaction();

        // Failure calls the same completed method as success, so the queues receive no distinction
        // between the two outcomes.
        if (contentItem == null) {
            // Item is no longer in the store, no target id to mark
        } else if (downloadType.equals(kDownloadTypeLow)) {
            TWXLowPriorityDownloadQueue.completed(contentItem.getTargetId());
        } else if (downloadType.equals(kDownloadTypeHigh)) {
            TWXHighPriorityDownloadQueue.completed(contentItem.getTargetId());
        } else if (downloadType.equals(kDownloadTypeOffline)) {
            TWXOfflineDownloadQueue.completed(contentItem.getTargetId());
        }

        TWXContentRepository.closeRealm(realm);

        if (!downloadType.equals(kDownloadTypeLow) && !downloadType.equals(kDownloadTypeOffline)) {
            // Observers receive the error text as the notification value.
            TWXNotification twxNotification = new TWXNotification(TWXAppConstants.kNotificationsContentItemDownloadFailed, error, contentItemId);
            TWXObservableObject.getInstance().updateValue(twxNotification);
        }
    }
}
