/*
 * Logs one info line tagged MethodHooks.logTag; each call logs again, since nothing records that
 * it ran.
 */
package com.apptimize;

import android.util.Log;

final class Init {
    private Init() {
    }

    /** Marks in the log that hooking has started, once initialize has enabled the engine. */
    static void start() {
        Log.i(MethodHooks.logTag, "Method hooks started");
    }
}
