/*
 * Three calls through which the hook engine is readied, switched on and asked to hook single
 * methods; ReflectiveBridge carries each one to the engine class by reflection.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** The loaded hook engine, as MethodHooks drives it. */
interface BridgeHandle {
    boolean prepare();

    boolean enable();

    /**
     * Hooks the method so that its calls reach MethodHooks.invokeWithHooks.
     *
     * @param method The method to hook
     * @param parameterCount The method's parameter count
     * @param z Passed on to the engine as given
     */
    void hookMethod(Method method, int parameterCount, boolean z);
}
