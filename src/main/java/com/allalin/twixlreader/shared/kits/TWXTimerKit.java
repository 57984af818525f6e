/*
 * Logs the time since the last startTimer call; one static start time is shared by all callers, so
 * each startTimer resets it for everyone.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;

import com.allalin.twixlreader.shared.core.TWXLogger;

public final class TWXTimerKit {

    private static long startTime;

    private TWXTimerKit() {
    }

    public static void startTimer() {
        TWXTimerKit.startTime = System.currentTimeMillis();
    }

    public static void printElapsed(String functionName, Context context) {
        float diffTime = System.currentTimeMillis() - TWXTimerKit.startTime;
        // 1234 ms elapsed logs as "[1.2340s] name".
        TWXLogger.debug("[" + String.format("%.04f", diffTime / 1000) + "s] " + functionName);
    }
}
