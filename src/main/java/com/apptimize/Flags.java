/*
 * Holds one static switch that is false until set and has no synchronisation.
 */
package com.apptimize;

final class Flags {
    /** On API 20 and later, stops MethodHooks.initialize before anything is loaded. */
    static boolean disabled;

    private Flags() {
    }
}
