/*
 * Runs runnables of task type "article-processing" serially, one after another in submission
 * order, on a Needle background thread.
 */
package com.allalin.twixlreader.shared.queues;

import needle.Needle;

public final class TWXArticleProcessingQueue {
    private TWXArticleProcessingQueue() { }

    public static void execute(Runnable runnable) {
        Needle.onBackgroundThread().withTaskType("article-processing").serially().execute(runnable);
    }
}
