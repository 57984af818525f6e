/*
 * Schedules a runnable on Needle's background executor under task type "article-rendering" and
 * returns immediately.
 */
package com.allalin.twixlreader.shared.queues;

import needle.Needle;

public final class TWXArticleRenderingQueue {
    private TWXArticleRenderingQueue() { }

    public static void execute(Runnable runnable) {
        Needle.onBackgroundThread().withTaskType("article-rendering").execute(runnable);
    }
}
