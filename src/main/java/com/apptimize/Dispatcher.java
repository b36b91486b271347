/*
 * Runs the callable once; any Exception becomes an error-level log with its stack trace and the
 * fallback is returned, while an Error still propagates.
 */
package com.apptimize;

import android.util.Log;

import java.util.concurrent.Callable;

final class Dispatcher {
    private Dispatcher() {
    }

    /** Returns the call's result, or logs what it threw under the tag and returns fallback. */
    static Object dispatch(String tag, Object fallback, Callable<Object> call) {
        try {
            return call.call();
        } catch (Exception ex) {
            Log.e(tag, "Hooked call failed", ex);
            return fallback;
        }
    }
}
