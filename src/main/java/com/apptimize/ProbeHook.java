/*
 * Ignores everything it is given; its only effect is setting the shared static probe flag on
 * MethodHooks.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Self-check hook on ProbeTarget.probe: sets MethodHooks.probeHooked when the call reaches it. */
class ProbeHook extends DebugFlags {
    @Override
    public void onCall(Method method, Object obj, Object[] args, Object result) {
        MethodHooks.probeHooked = true;
    }
}
