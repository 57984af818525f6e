/*
 * Reports whether a debugger is attached or the app is waiting for one.
 */
package com.allalin.twixlreader.shared.kits;

import android.os.Debug;

public final class TWXDebugKit {

    private TWXDebugKit() {
    }

    public static boolean isDebugMode() {
        return (Debug.isDebuggerConnected() || Debug.waitingForDebugger());
    }
}
