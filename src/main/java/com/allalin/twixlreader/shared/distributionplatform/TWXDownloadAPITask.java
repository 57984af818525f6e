/*
 * Takes a single content item from a download URL lookup to usable local content.
 * reloadContentItem reads the item from Realm on the caller's thread and answers at once for items
 * already on disk or when there is no network or no content. Otherwise it queues a POST that
 * returns a URL. Packaged items, and movies fetched offline or forced, go on to
 * downloadContentItem, which puts a download manager on one of three queues keyed by target id.
 * processDownloadedContentItem then moves single files into place or unzips article bundles. Each
 * step reports progress, completion or failure through TWXDownloadManager's post methods.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.allalin.ZipArchive;
import com.allalin.allalin.ZipArchiveDelegate;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.allalin.twixlreader.shared.networking.TWXHighPriorityDownloadManager;
import com.allalin.twixlreader.shared.networking.TWXLowPriorityDownloadManager;
import com.allalin.twixlreader.shared.networking.TWXOfflineDownloadManager;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;
import com.allalin.twixlreader.shared.queues.TWXArticleProcessingQueue;
import com.allalin.twixlreader.shared.queues.TWXHighPriorityDownloadQueue;
import com.allalin.twixlreader.shared.queues.TWXLowPriorityDownloadQueue;
import com.allalin.twixlreader.shared.queues.TWXOfflineDownloadQueue;

import io.realm.Realm;

import java.io.File;
import java.util.Map;

import needle.Needle;

import org.json.JSONObject;

public class TWXDownloadAPITask extends TWXAPITask {

    private TWXDownloadAPITask() {
        super();
    }

    /**
     * All item fields the later steps need are copied into final locals up front. The managed item
     * is tied to this Realm instance and thread, and the network work runs on another thread after
     * the Realm is closed.
     */
    public static void reloadContentItem(final String contentItemId, final String downloadType, final Context context, final boolean forceDownload) {

        Realm realm = Realm.getDefaultInstance();
        final TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);

        boolean isOffline = contentItem.getCollection().isOffline();
        final boolean isPackaged = contentItem.isPackaged();
        final String localFolder = contentItem.localFolder(context);
        final String zipPath = contentItem.zipPath(context);
        // The same real content size is later passed as both contentSize and filesize to
        // downloadContentItem.
        final long contentSize = contentItem.getRealContentSize(context);
        final String localTempPath = contentItem.localTempPath(context);
        final String targetId = contentItem.getTargetId();
        final String contentType = contentItem.getContentType();

        // An offline download for an item whose collection is not offline returns quietly, with no
        // failure event posted.
        if (downloadType.equals(TWXDownloadManager.kDownloadTypeOffline) && !isOffline) {
            return;
        }
        // If this item is already downloading with the same type, the call returns without posting
        // anything, so repeated calls do not start a second transfer.
        if (contentItem.isDownloading(downloadType)) {
            return;
        }

        String localURL = contentItem.localURL(context);
        // Items already on disk are reported complete at once. Packaged items report their local
        // URL; others report the remote content URL.
        if (contentItem.isDownloaded(context)) {

            try {
                String contentUrl = contentItem.getContentUrlString();
                if (contentItem.isPackaged()) {
                    contentUrl = localURL;
                }
                TWXDownloadManager.postDownloadComplete(contentUrl, contentItem.getId(), downloadType, context);

            } catch (Exception error) {
                TWXLogger.error("Failed to download content item: " + contentItemId, error);
            }

        } else if (!TWXHttpKit.isReachable(context)) {
            TWXLogger.error("Failed to load content item: " + contentItem.getId() + " no network connection");
            TWXDownloadManager.postDownloadFailed(TWXTranslationKit.translate(context, R.string.error_no_network_connection), contentItem.getId(), downloadType, context);

        } else if (!contentItem.isHasContent()) {
            TWXLogger.error("Failed to load content item: " + contentItem.getId() + ", no content url");
            TWXDownloadManager.postDownloadFailed(TWXTranslationKit.translate(context, R.string.error_failed_to_get_content_url), contentItem.getId(), downloadType, context);

        } else {

            // The path is the download action followed by project id and item id, for example
            // ".../download/P1/C7" for project P1 and item C7.
            final String url = apiURLForAction("download", context) + "/" + contentItem.getProjectId() + "/" + contentItem.getId();
            final Map<String, String> parameters = apiParameters(context);
            TWXLogger.info("HTTP POST " + url + " " + parameters.toString() + " (" + contentItem.getId() + ")");

            // The Realm is closed before queueing. The runnable uses only the copied finals, never
            // contentItem.
            TWXContentRepository.closeRealm(realm);
            TWXAPICallQueue.execute(new Runnable() {

                @Override
                public void run() {

                    try {
                        long startTime = System.currentTimeMillis();
                        OkHttpClient client = new OkHttpClient();
                        Request request = TWXHttpKit.postRequest(url, parameters, null, null);
                        Response response = (client.newCall(request).execute());
                        TWXHttpKit.logHTTPRequest(request, parameters);

                        // The body is parsed before the status is checked. A non-JSON body throws,
                        // and the catch posts a failure with the exception text.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if (response.isSuccessful()) {

                            // && binds tighter than ||, so this reads isPackaged || ((offline ||
                            // forceDownload) && movie). A packaged item is always fetched, and so
                            // is an offline or forced movie. A forced non-packaged pdf takes the
                            // else branch.
                            if (isPackaged || (downloadType.equals(TWXDownloadManager.kDownloadTypeOffline) || forceDownload) && contentType.equals("movie")) {
                                downloadContentItem(contentItemId, jsonObject.getString("url"), downloadType, context, localFolder, zipPath, contentSize, localTempPath, targetId, contentType, contentSize);

                            } else {
                                // Content that is not fetched is reported complete with the remote
                                // URL returned by the API, so it is loaded from there.
                                TWXDownloadManager.postDownloadComplete(jsonObject.getString("url"), contentItemId, downloadType, context);
                            }

                        } else {

                            if (jsonObject.has("error")) {
                                TWXLogger.error(jsonObject.getString("error"));
                                TWXDownloadManager.postDownloadFailed(jsonObject.getString("error"), contentItemId, downloadType, context);

                            } else {
                                TWXLogger.error(response.message());
                                TWXDownloadManager.postDownloadFailed(response.message(), contentItemId, downloadType, context);
                            }
                        }

                        TWXHttpKit.logHttpStatistics(response, startTime);
                    } catch (Exception error) {
                        TWXLogger.error("Failed to download content item: " + contentItemId, error);
                        TWXDownloadManager.postDownloadFailed(error.toString(), contentItemId, downloadType, context);
                    }
                }
            });
        }
    }

    /**
     * The download type picks the queue, and targetId is the queue key used to skip work already
     * queued. Each manager is constructed inside its runnable, so its constructor runs on the
     * chosen queue. A type matching none of the branches does nothing.
     */
    public static void downloadContentItem(final String contentItemId, final String url, final String downloadType, final Context context,
                                           final String localFolder, final String zipPath, final long contentSize, final String localTempPath, final String targetId,
                                           final String contentType, long filesize) {

        // A null URL posts a translated failure instead of queueing anything.
        if (url == null) {
            TWXLogger.error("Failed to load content item: " + contentItemId + ", no download url or already started downloading");
            TWXDownloadManager.postDownloadFailed(TWXTranslationKit.translate(context, R.string.error_failed_to_get_download_url), contentItemId, downloadType, context);

        } else if (downloadType.equals(TWXDownloadManager.kDownloadTypeLow)) {

            // A low-priority request is dropped without an event if the target is already on the
            // low or the high queue, so it never duplicates a high-priority transfer.
            if (!TWXLowPriorityDownloadQueue.isInQueue(targetId) && !TWXHighPriorityDownloadQueue.isInQueue(targetId)) {
                TWXLowPriorityDownloadQueue.execute(new Runnable() {

                    @Override
                    public void run() {
                        // The low-priority manager receives localTempPath where the other two
                        // managers receive zipPath and contentSize.
                        new TWXLowPriorityDownloadManager(context, contentItemId, TWXContentRepository.localPath(context), localFolder, localTempPath, url);
                    }
                }, targetId);
            }

        } else if (downloadType.equals(TWXDownloadManager.kDownloadTypeHigh)) {

            // Only the high queue is checked here, so a high-priority download can be queued while
            // a low-priority one for the same target is still waiting.
            if (!TWXHighPriorityDownloadQueue.isInQueue(targetId)) {
                TWXHighPriorityDownloadQueue.execute(new Runnable() {

                    @Override
                    public void run() {
                        new TWXHighPriorityDownloadManager(context, contentItemId, TWXContentRepository.localPath(context), localFolder, zipPath, contentSize, url, contentType);
                    }
                }, targetId);
            }

        } else if (downloadType.equals(TWXDownloadManager.kDownloadTypeOffline) && !TWXOfflineDownloadQueue.isInQueue(targetId) && !TWXHighPriorityDownloadQueue.isInQueue(targetId)) {

            // Offline work is skipped if the target is already on the offline or high queue.
            // Unlike the other queues, this one also takes the context and the content size.
            TWXOfflineDownloadQueue.execute(new Runnable() {

                @Override
                public void run() {
                    new TWXOfflineDownloadManager(context, contentItemId, TWXContentRepository.localPath(context), localFolder, zipPath, contentSize, url, contentType, targetId);
                }

            }, targetId, context, contentSize);
        }
    }

    /**
     * Reads the item on the main thread via Needle, then finishes the file work. An unknown
     * content id is logged and nothing is posted. A content type outside both lists also posts
     * nothing.
     */
    public static void processDownloadedContentItem(final String contentItemId, final String downloadType, final Context context, final String localTempPath) {

        Needle.onMainThread().execute(new Runnable() {

            @Override
            public void run() {

                Realm realm = Realm.getDefaultInstance();
                final TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);

                if (contentItem == null) {
                    TWXLogger.error("Invalid content ID for downloaded item: " + contentItemId);
                    return;
                }

                final String localPath = contentItem.localPath(context);
                final String zipPath = contentItem.zipPath(context);
                final String localURL = contentItem.localURL(context);
                final String targetId = contentItem.getTargetId();
                final String contentType = contentItem.getContentType();

                // The needed values are copied out above, so the Realm can be closed before any
                // file work starts.
                TWXContentRepository.closeRealm(realm);

                // Single-file types are only moved from the temp path to zipPath. Completion
                // reports the local URL.
                if (contentType.equals("pdf") || contentType.equals("image") || contentType.equals("movie")) {
                    TWXFileKit.moveItemFromPath(localTempPath, zipPath);
                    TWXDownloadManager.postDownloadComplete(localURL, contentItemId, downloadType, context);

                } else if (contentType.equals("article") || contentType.equals("indesign-article") || contentType.equals("embedded-webviewer")) {

                    // Bundle types are unzipped on the article processing queue, off the main
                    // thread.
                    TWXArticleProcessingQueue.execute(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                TWXLogger.debug("Decompressing: " + localTempPath);
                                ZipArchive zipArchive = new ZipArchive(localTempPath);
                                // Extraction goes into a sibling folder with the preload suffix,
                                // so the existing bundle stays in place until the archive has been
                                // fully extracted.
                                zipArchive.extractAll(localPath + TWXAppConstants.kPreloadSuffix, true, "", new ZipArchiveDelegate() {

                                    @Override
                                    public void percentDone(long pctDone) {

                                        // Offline progress is keyed by targetId and every other
                                        // type by contentItemId, matching the keys each download
                                        // path reports under.
                                        if (downloadType.equals(TWXDownloadManager.kDownloadTypeOffline)) {
                                            // Unzipping is shown as the second half of the
                                            // progress bar: pctDone 0 to 100 maps to 50 to 100
                                            // with integer division. For example, 41 becomes 41/2
                                            // + 50 = 70.
                                            TWXDownloadManager.postProgress(String.valueOf((pctDone / 2) + 50), targetId, downloadType);

                                        } else {
                                            TWXDownloadManager.postProgress(String.valueOf((pctDone / 2) + 50), contentItemId, downloadType);
                                        }
                                    }
                                });

                                // Remove over existing old bundle
                                TWXLogger.info("[%s] Unzip Progress: 100%%", contentItemId);
                                // The old bundle is deleted before the extracted folder is moved
                                // onto localPath, and the downloaded archive is removed only after
                                // that move.
                                TWXFileKit.deleteRecursive(localPath);
                                TWXFileKit.moveItemFromPath(localPath + TWXAppConstants.kPreloadSuffix, localPath);
                                TWXFileKit.deleteRecursive(new File(localTempPath));
                                TWXDownloadManager.postDownloadComplete(localURL, contentItemId, downloadType, context);

                            } catch (Exception error) {
                                TWXFileKit.deleteRecursive(new File(localTempPath));    // Removed when it did not complete
                                // The failure message is the exception's text.
                                TWXDownloadManager.postDownloadFailed(error.toString(), contentItemId, downloadType, context);
                            }
                        }
                    });
                }
            }
        });
    }

}
