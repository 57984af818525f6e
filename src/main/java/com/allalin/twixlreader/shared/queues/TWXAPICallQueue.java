/*
 * Hands a runnable to Needle's background executor under task type "api-call" and returns at once.
 */
package com.allalin.twixlreader.shared.queues;

import needle.Needle;

public final class TWXAPICallQueue {
    private TWXAPICallQueue() { }

    public static void execute(Runnable runnable) {
        Needle.onBackgroundThread().withTaskType("api-call").execute(runnable);
    }
}
