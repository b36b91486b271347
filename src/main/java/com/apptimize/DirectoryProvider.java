/*
 * Returns the app's private method_hooks directory; Context.getDir creates it if needed and gives
 * the same one on later calls.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;

final class DirectoryProvider {
    private DirectoryProvider() {
    }

    /** The app's own private directory for the hook engine's loader. */
    static File getDirectory(Context context) {
        return context.getDir("method_hooks", Context.MODE_PRIVATE);
    }
}
