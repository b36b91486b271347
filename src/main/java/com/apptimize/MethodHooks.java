package com.apptimize;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the bridge dex and keeps a registry of hooked methods.
 */
public class MethodHooks {
    final public static String logTag;

    // Toggled by enable() and disable()
    private static volatile boolean enabled;

    private static boolean attempted;
    private static boolean configured;

    // Registered methods, keyed by an object chosen by the caller
    private static Map<Object, Method> methodRegistry;

    /**
     * Registers a method under the given key.
     *
     * @param key Any object as key
     * @param invokedMethod Invoked method to be registered
     */
    public static synchronized void registerMethod(Object key, Method invokedMethod) {
        // All registry access goes through the class lock.
        methodRegistry.put(key, invokedMethod);
    }

    /**
     * Looks up a method registered under the given key.
     *
     * @param key Any object as key for which to look up the invoked method
     * @return The registered method, or null if none
     */
    public static synchronized Method lookupMethod(Object key) {
        return methodRegistry.get(key);
    }

    private static final AtomicInteger activeCalls;
    private static boolean initialized;

    public static synchronized boolean isInitialized() { return initialized; }

    public static boolean isLoaded() {
        return dexLoaded;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    static boolean reloadDexRequested;

    static boolean failed;

    private static boolean dexLoaded;

    private static Class<?> bridgeClass;
    private static BridgeHandle bridge;

    public static boolean isActive() {
        try {
            // Greater than zero while any call is counted as in progress.
            return activeCalls.get() > 0;
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    private final static String[] encodedStrings;

    private static boolean loadBundle(Context appContext, AppLogger logger) {
        // With the debug flag set, nothing is loaded
        if (DebugFlags.enabled) {
            // This path never sets attempted or configured; its result comes straight from the
            // flag.
            return FeatureFlags.usePrimaryDex();
        }

        // Runs once per process: attempted is set before any step can fail, so an early false
        // return below is never retried and later calls just return configured.
        if (!attempted) {
            attempted = true;

            // Candidates are tried in list order and the first whose init call succeeds wins, so
            // order sets priority.
            List<String> dexInitMethods = new ArrayList<String>();

            // The API level picks both the bridge class and which candidate set applies.
            if (MethodHooks.isApi20OrLater()) {
                bridgeClass = loadClassFromJar(appContext, encodedStrings[13]);

                if (null != bridgeClass) {
                    bridge = new ReflectiveBridge(bridgeClass, logger);
                } else {
                    return false;
                }

                if (FeatureFlags.usePrimaryDex()) {
                    dexInitMethods.add(encodedStrings[10]);
                } else if (FeatureFlags.useAlternateDex()) {
                    dexInitMethods.add(encodedStrings[17]);
                    dexInitMethods.add(encodedStrings[15]);
                } else if (FeatureFlags.useFallbackDex()) {
                    dexInitMethods.add(encodedStrings[20]);
                } else {
                    logger.getLog().log(logTag, encodedStrings[21], FeatureFlags.stateDescription());
                    return false;
                }
            } else {
                bridgeClass = loadClassFromJar(appContext, encodedStrings[22]);

                if (null != bridgeClass) {
                    bridge = new FallbackBridge(bridgeClass, logger);
                } else {
                    return false;
                }

                if (FeatureFlags.usePrimaryDex()) {
                    dexInitMethods.add(encodedStrings[23]);
                } else if (FeatureFlags.useFallbackDex()) {
                    dexInitMethods.add(encodedStrings[11]);
                } else {
                    logger.getLog().log(logTag, encodedStrings[26], FeatureFlags.stateDescription());
                    return false;
                }
            }

            File dexFile = new File(appContext.getFilesDir().getPath(), encodedStrings[19]);

            try {
                for (int i = 0; i < dexInitMethods.size(); i++) {
                    // Every candidate is written over the same file, replacing the previous
                    // attempt's bytes.
                    OutputStream dexWriter =
                            new BufferedOutputStream(new FileOutputStream(dexFile));
                    dexWriter.write(Codec.decode(dexInitMethods.get(i)));
                    dexWriter.close();

                    ConfigSync.sync(logger);

                    try {
                        // The bridge reads the file during this call, because the finally block
                        // deletes it even after a successful return.
                        bridgeClass.getMethod(encodedStrings[24], String.class).invoke(null, dexFile.getAbsolutePath());
                        configured = true;
                        return true;
                    } catch (InvocationTargetException ex) {
                        // Only a failure of the last candidate is reported
                        if (i == dexInitMethods.size() - 1) {
                            // A failure on an earlier candidate is swallowed and the next one is
                            // tried.
                            throw ex;
                        }
                    }
                }
                return false;
            } catch (IOException ex) {
                logger.getLog().log(logTag, encodedStrings[25] + ex.getClass().getName() + encodedStrings[12], ErrorFormatter.format(ex));
                return false;
            } catch (NoSuchMethodException ex) {
                logger.getLog().log(logTag, encodedStrings[14], ErrorFormatter.format(ex));
                return false;
            } catch (IllegalAccessException ex) {
                logger.getLog().log(logTag, encodedStrings[16], ErrorFormatter.format(ex));
                return false;
            } catch (InvocationTargetException ex) {
                logger.getLog().log(logTag, encodedStrings[18], ErrorFormatter.format(ex));
                return false;
            } finally {
                // Runs on every exit, including success and rethrown errors, so the file never
                // outlives this method.
                dexFile.delete();
            }
        }

        return configured;
    }
}
