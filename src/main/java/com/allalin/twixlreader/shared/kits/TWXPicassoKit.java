/*
 * Configures the shared Picasso image loader at startup and prefetches images into its cache for
 * offline use, reporting each result for a content item as "success" or "error". One method
 * reports to a reader activity, the other to the offline download queue.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;

import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.allalin.twixlreader.controllers.reader.TWXProjectActivity;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.queues.TWXOfflineDownloadQueue;

public final class TWXPicassoKit {
    private TWXPicassoKit () { }

    public static void performStartupTasks(Context context) {

        // Downloads go through OkHttp, with its disk cache in the app cache directory capped at
        // 250,000,000 bytes.
        Picasso picasso = new Picasso.Builder(context)
            .downloader(new OkHttpDownloader(context.getCacheDir(), 250000000))
            .build();

        // Picasso accepts a singleton instance only once; a later call throws, which is logged at
        // debug level and leaves the earlier instance in place.
        try {
            Picasso.setSingletonInstance(picasso);
        } catch (Exception e) {
            TWXLogger.debug(e.toString());
        }
    }

    /**
     * fetch fills the cache without displaying the image; the callback passes the outcome for
     * contentItem to the activity.
     */
    public static void fetchImageForKeepDataOffline(Context context, String url, final String contentItem, final TWXProjectActivity activity) {
        Picasso.with(context).load(url).fetch(new Callback() {
            @Override
            public void onSuccess() {
                activity.handleDownloadCompleted(contentItem, "success");
            }

            @Override
            public void onError() {
                activity.handleDownloadCompleted(contentItem, "error");
            }
        });
    }

    /**
     * Same prefetch, but the outcome goes to the offline download queue together with the context.
     */
    public static void fetchImageForOffline(Context context, String url, final String contentItem) {
            Picasso.with(context).load(url).fetch(new Callback() {
                @Override
                public void onSuccess() {
                    TWXOfflineDownloadQueue.imageLoaded(contentItem, "success", context);
                }

                @Override
                public void onError() {
                    TWXOfflineDownloadQueue.imageLoaded(contentItem, "error", context);
                }
            });
    }
}
