package com.apptimize;

import java.lang.reflect.Method;

/**
 * A hook notified of each call of the methods it is registered on; the class also holds the
 * debug switch that loadBundle reads.
 */
public abstract class DebugFlags {
    /** Makes loadBundle load nothing and answer from the feature flags alone. */
    static boolean enabled;

    /**
     * Called for each hooked call of a method the hook is registered on.
     *
     * @param method The called method
     * @param obj The receiver, or null for a static method
     * @param args The call's arguments
     * @param result The original call's result
     */
    public abstract void onCall(Method method, Object obj, Object[] args, Object result);
}
