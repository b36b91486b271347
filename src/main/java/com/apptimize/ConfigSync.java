/*
 * Sends one warning through the logger, tagged MethodHooks.logTag, whose detail is the primary ABI
 * string from FeatureFlags.
 */
package com.apptimize;

final class ConfigSync {
    private ConfigSync() {
    }

    /** Logs the ABI that the engine file just written is picked for, before the engine reads it. */
    static void sync(AppLogger logger) {
        logger.getLogger().log(MethodHooks.logTag, "Engine variant", FeatureFlags.stateDescription());
    }
}
