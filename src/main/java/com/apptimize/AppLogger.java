/*
 * Reports failures as Android warnings, with the message and the detail on separate lines;
 * getLogger hands back this same instance, which callers log through.
 */
package com.apptimize;

import android.util.Log;

/**
 * The logger that MethodHooks reports its failures through.
 */
public class AppLogger {
    public AppLogger getLogger() {
        return this;
    }

    /** Writes the message and its detail to the Android log under the tag. */
    public void log(String tag, String message, String detail) {
        Log.w(tag, message + '\n' + detail);
    }
}
