/*
 * Adds nothing of its own, so every engine call works exactly as ReflectiveBridge makes it.
 */
package com.apptimize;

/** The bridge to the hook engine below API 20. */
class FallbackBridge extends ReflectiveBridge {
    FallbackBridge(Class<?> engine, AppLogger logger) {
        super(engine, logger);
    }
}
