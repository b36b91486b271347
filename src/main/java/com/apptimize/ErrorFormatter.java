/*
 * Turns a throwable, causes included, into stack trace text through Android's Log helper.
 */
package com.apptimize;

import android.util.Log;

final class ErrorFormatter {
    private ErrorFormatter() {
    }

    /** The throwable's stack trace as text. */
    static String format(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
