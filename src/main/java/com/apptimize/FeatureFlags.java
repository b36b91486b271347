/*
 * Classifies the primary ABI in Build.CPU_ABI into three variants: armeabi-v7a matches the first,
 * arm64-v8a only the second, x86_64 the third, and an ABI such as mips matches none.
 */
package com.apptimize;

import android.os.Build;

/** Picks the hook engine's variant by the device's ABI. */
final class FeatureFlags {
    private FeatureFlags() {
    }

    /** 32-bit ARM. */
    static boolean usePrimaryDex() {
        return Build.CPU_ABI.startsWith("armeabi");
    }

    /** 64-bit ARM. */
    static boolean useAlternateDex() {
        return Build.CPU_ABI.equals("arm64-v8a");
    }

    /** x86. */
    static boolean useFallbackDex() {
        return Build.CPU_ABI.startsWith("x86");
    }

    static String stateDescription() {
        return Build.CPU_ABI;
    }
}
