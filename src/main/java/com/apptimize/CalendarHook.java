/*
 * Ignores the call's method, receiver, arguments and result; its only effect is setting the shared
 * static flag on MethodHooks.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Self-check hook on a GregorianCalendar method: sets MethodHooks.calendarHooked when reached. */
class CalendarHook extends DebugFlags {
    @Override
    public void onCall(Method method, Object obj, Object[] args, Object result) {
        MethodHooks.calendarHooked = true;
    }
}
