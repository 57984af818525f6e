/*
 * Works like the high-priority queue, but tasks of type "download-low" run on a pool of three
 * threads. Ids stay in the public list from execute until completed.
 */
package com.allalin.twixlreader.shared.queues;

import java.util.ArrayList;

import needle.Needle;

public final class TWXLowPriorityDownloadQueue {
    private TWXLowPriorityDownloadQueue() {
    }

    public static ArrayList<String> list = new ArrayList<>();

    /**
     * remove(Object) drops only the first matching entry, so each duplicate needs its own call.
     */
    public static void completed(String id) {
        list.remove(id);
    }

    public static boolean isInQueue(String id) {
        boolean inList = false;

        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equals(id)) {
                    inList = true;
                }
            }
        }
        return inList;
    }

    public static void execute(Runnable runnable, String id) {
        list.add(id);
        Needle.onBackgroundThread().withTaskType("download-low").withThreadPoolSize(3).execute(runnable);
    }
}
