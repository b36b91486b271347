package com.apptimize;

import java.lang.reflect.Method;

/** Answers a hooked call of a method in place of its hooks. */
public interface HookHandler {
    /**
     * @param method The called method
     * @param obj The receiver, or null for a static method
     * @param result The original call's result
     * @return What the hooked call returns
     */
    Object handle(Method method, Object obj, Object result);
}
