/*
 * Keeps two on-disk caches: PNG bitmaps stored by id in the cache directory, and downloaded
 * content folders under the repository path. getCachedBitmpap and cacheBitmap both resolve files
 * through getCachePath, so a given id always maps to the same file. fullCleanupCache empties the
 * cache, repository and fonts directories, clears the Picasso cache and calls
 * TWXContentRepository.removeAll. cleanupCache empties only the bitmap cache right away. On a
 * serial background task it then deletes repository folders that have no content item, trims items
 * in the order leastVisitedContentItems returns them until the size limit is met, and finally
 * calls the callback on the main thread.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.TWXPicassoTools;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;

import needle.Needle;

public final class TWXCacheKit {

    private TWXCacheKit() {
    }

    /**
     * Returns null when the file does not exist or when decoding throws. The decoder is asked for
     * ARGB_8888 so the result has full alpha and colour depth.
     */
    public static Bitmap getCachedBitmpap(String cacheId, Context context) {
        try {
            File imageFile = getCachePath(cacheId, context);
            if (imageFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            }
        } catch (Exception e) {
            TWXLogger.error(e);
        }

        return null;
    }

    public static void cacheBitmap(String cacheId, Bitmap bitmap, Context context) {
        // A null bitmap is ignored. Write errors are logged rather than thrown, so the caller
        // cannot tell whether the file was written.
        if (bitmap != null) try {
            File imageFile = getCachePath(cacheId, context);
            TWXImageKit.writeBitmapToFile(bitmap, imageFile);
        } catch (Exception e) {
            TWXLogger.error(e);
        }
    }

    /**
     * Builds <cachePath>/<cacheId>.png, so for example id "cover42" becomes "cover42.png" in the
     * cache directory. The id is used verbatim.
     */
    private static File getCachePath(String cacheId, Context context) {
        String cachePath = TWXContentRepository.cachePath(context);
        String imagePath = cachePath + File.separator + cacheId + ".png";
        return new File(imagePath);
    }

    public static void fullCleanupCache(Context context) { // After change settings path
        TWXLogger.info("Full Cleaning up the cache after change settings file");

        // Each directory is deleted and then recreated empty, so code that writes into it
        // afterwards still finds it in place.
        String cachePath = TWXContentRepository.cachePath(context);
        TWXFileKit.deleteRecursive(cachePath);
        TWXFileKit.createDirectory(cachePath);

        String repositoryPath = TWXContentRepository.localPath(context);
        TWXFileKit.deleteRecursive(repositoryPath);
        TWXFileKit.createDirectory(repositoryPath);

        String fontsPath = TWXContentRepository.fontsPath(context);
        TWXFileKit.deleteRecursive(fontsPath);
        TWXFileKit.createDirectory(fontsPath);

        // The in-memory image cache and the repository records are cleared after the files are
        // gone.
        TWXPicassoTools.clearCache(context);
        TWXContentRepository.removeAll();
    }

    public static void cleanupCache(final Context context, final TWXCallback completionCallback) {
        TWXLogger.info("Cleaning up the cache");

        String cachePath = TWXContentRepository.cachePath(context);
        // Only the bitmap cache is emptied here, on the calling thread. The repository and fonts
        // directories are just made sure to exist, and their contents are pruned later on the
        // background task.
        TWXFileKit.recreateDirectory(cachePath);

        final String repositoryPath = TWXContentRepository.localPath(context);
        TWXFileKit.createDirectory(repositoryPath);

        String fontsPath = TWXContentRepository.fontsPath(context);
        TWXFileKit.createDirectory(fontsPath);

        // Tasks that share the "cache-cleanup" type run serially, so two cleanups never walk and
        // delete the repository at the same time.
        Needle.onBackgroundThread().withTaskType("cache-cleanup").serially().execute(new Runnable() {
            @Override
            public void run() {
                // The Realm is opened on the background thread that uses it and is closed in the
                // finally block, even when the cleanup throws.
                final Realm realm = Realm.getDefaultInstance();

                try {
                    //remove all invalid directories
                    ArrayList<String> cachedFiles = TWXFileKit.listContentsOfPath(repositoryPath);
                    if (cachedFiles.size() > 0) {
                        for (String cachedFile : cachedFiles) {
                            // Each entry name in the repository directory is looked up as a
                            // content item id. Entries that match no item are deleted, whether
                            // they are files or folders.
                            if (TWXContentRepository.contentItemById(cachedFile, context, realm) == null) {
                                TWXLogger.info("Cleaning up: " + cachedFile, context);
                                String fullPath = repositoryPath + File.separator + cachedFile;
                                TWXFileKit.deleteItem(fullPath);
                            }
                        }
                    }

                    // Remove until space left
                    long maxSize = TWXReaderSettings.maxCacheSize(context);
                    long totalSize = TWXFileKit.fileSize(repositoryPath);
                    // A maximum of zero or less disables size trimming entirely.
                    if (maxSize > 0 && totalSize > maxSize) {
                        TWXLogger.info("Maximum cache size: " + maxSize, context);
                        TWXLogger.info("Cache size before cleanup: " + totalSize, context);

                        RealmResults<TWXContentItem> contentItems = TWXContentRepository.leastVisitedContentItems(context, realm);

                        // i walks the ordered results. Worked example: max 100, total 150, and
                        // items using 30 and 40 give 120 after the first item and 80 after the
                        // second, which ends the loop.
                        int i = 0;
                        int size = contentItems.size();

                        while (totalSize > maxSize) {
                            // When every item has been tried and the total is still over the
                            // maximum, the loop stops and leaves the cache above the limit.
                            if (i < size) {
                                TWXContentItem contentItem = contentItems.get(i++);

                                String projectId = contentItem.getProjectId();
                                TWXProject project = TWXContentRepository.projectById(projectId, context, realm);
                                // Items of projects that keep all data offline and are in offline
                                // mode are skipped unless the app is a reviewer app. Skipped items
                                // still advance i.
                                if (project.getKeepAllDataOffline() && project.isOfflineMode() && TWXReaderSettings.appType(context) != TWXReaderSettings.TWXAppType.TWXAppTypeReviewer)
                                    continue;

                                TWXLogger.info("Deleting: " + contentItem.getId() + " - size: " + contentItem.getDiskUsage(), context);
                                contentItem.clearDiskCache(context);
                                // totalSize is reduced by the item's recorded usage rather than
                                // re-measured on disk. It must be read before setDiskUsage(0)
                                // below, otherwise nothing would be subtracted.
                                totalSize -= contentItem.getDiskUsage();
                                // Realm only allows writes inside a transaction.
                                realm.beginTransaction();
                                contentItem.setDiskUsage(0);
                                realm.commitTransaction();
                            } else {
                                break;
                            }
                        }

                        // The size is measured again from disk here, so the logged value can
                        // differ from the running estimate.
                        long totalSizeAfter = TWXFileKit.fileSize(repositoryPath);
                        TWXLogger.info("Cache size after cleanup: " + totalSizeAfter, context);
                    }
                } catch (Exception e) {
                    TWXLogger.error(e);
                } finally {
                    TWXContentRepository.closeRealm(realm);
                }

                // The callback runs even after a caught exception, so callers are told that the
                // cleanup finished, not that it succeeded.
                if (completionCallback != null) {
                    Needle.onMainThread().execute(new Runnable() { // The following statements must be running on main thread
                        @Override
                        public void run() {
                            completionCallback.callback();
                        }
                    });
                }
            }
        });
    }
}
