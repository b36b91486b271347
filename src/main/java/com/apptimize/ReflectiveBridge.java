/*
 * Carries BridgeHandle calls to public static methods of the engine class, found by name and fixed
 * parameter types and invoked with a null receiver.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Drives the hook engine class through its static methods of the same names, by reflection.
 * A reflective failure is logged and answers false.
 */
class ReflectiveBridge implements BridgeHandle {
    private final Class<?> engine;
    private final AppLogger logger;

    ReflectiveBridge(Class<?> engine, AppLogger logger) {
        this.engine = engine;
        this.logger = logger;
    }

    @Override
    public boolean prepare() {
        // Anything other than Boolean.TRUE counts as false, including the null that a failed call
        // returns.
        return Boolean.TRUE.equals(call("prepare", new Class<?>[0]));
    }

    @Override
    public boolean enable() {
        return Boolean.TRUE.equals(call("enable", new Class<?>[0]));
    }

    @Override
    public void hookMethod(Method method, int parameterCount, boolean z) {
        // The int and boolean travel boxed in the varargs array, and invoke unboxes them again.
        call("hookMethod", new Class<?>[] {Method.class, int.class, boolean.class}, method, parameterCount, z);
    }

    private Object call(String name, Class<?>[] parameterTypes, Object... args) {
        try {
            return engine.getMethod(name, parameterTypes).invoke(null, args);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            // The detail is the stack trace; for an InvocationTargetException, it shows the engine
            // method's own throwable as the cause.
            logger.getLogger().log(MethodHooks.logTag, name, ErrorFormatter.format(ex));
            return null;
        }
    }
}
