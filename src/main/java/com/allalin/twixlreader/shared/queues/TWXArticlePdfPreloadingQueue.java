/*
 * Schedules a runnable on Needle's background executor under task type "article-preloading-pdf",
 * without waiting for it.
 */
package com.allalin.twixlreader.shared.queues;

import needle.Needle;

public final class TWXArticlePdfPreloadingQueue {
    private TWXArticlePdfPreloadingQueue() { }

    public static void execute(Runnable runnable) {
        Needle.onBackgroundThread().withTaskType("article-preloading-pdf").execute(runnable);
    }
}
