// Stands in for the device's native hook engine, which ReflectiveBridge drives; tests only.
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HookEngineStub {
    /** Each method asked to be hooked, in order. */
    static final List<Method> hooked = new ArrayList<Method>();
    /** The count argument of each request, beside hooked. */
    static final List<Integer> counts = new ArrayList<Integer>();

    public static boolean prepare() {
        return true;
    }

    public static boolean enable() {
        return true;
    }

    public static synchronized void hookMethod(Method method, int count, boolean z) {
        hooked.add(method);
        counts.add(count);
    }
}
