/*
 * An empty static method, so its calls have no effect of their own.
 */
package com.apptimize;

/** The method MethodHooks' self-check hooks and then calls. */
final class ProbeTarget {
    private ProbeTarget() {
    }

    static void probe(String value) {
    }
}
