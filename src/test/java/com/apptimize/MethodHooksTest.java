/*
 * Checks MethodHooks against HookEngineStub under Robolectric: each test starts where a successful
 * initialize would leave off, adds hooks or handlers, and calls invokeWithHooks itself with the
 * original result, as the engine would. It then checks what the hooks saw, what came back and how
 * many engine requests were recorded. HookEngineStub's lists are never cleared, so each test hooks
 * methods that no other test uses.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MethodHooksTest {
    /** Leaves MethodHooks as a successful initialize would, with the stand-in engine loaded. */
    static void startBehindInitialize() throws Exception {
        set("bridge", new ReflectiveBridge(HookEngineStub.class, new AppLogger()));
        set("initialized", true);
    }

    /**
     * Writes a private static field of MethodHooks by reflection; a renamed field fails here with
     * NoSuchFieldException.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = MethodHooks.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Every Recorder notified in this test, in order. */
    private final List<Recorder> notified = new ArrayList<Recorder>();

    /** A hook that records each call it is notified of. */
    class Recorder extends DebugFlags {
        /**
         * One entry per notification, holding the method, receiver, argument array and result as
         * onCall received them.
         */
        final List<Object[]> calls = new ArrayList<Object[]>();
        final List<Boolean> activeDuring = new ArrayList<Boolean>();

        @Override
        public void onCall(Method method, Object obj, Object[] args, Object result) {
            notified.add(this);
            activeDuring.add(MethodHooks.isActive());
            calls.add(new Object[] {method, obj, args, result});
        }
    }

    static class Greeter {
        String greet(String name) { return "hi " + name; }
    }

    static class Waver {
        String wave() { return "wave"; }
    }

    static class Checked {
        String three(String a, String b, String c) { return a + b + c; }
        String primitive(int i) { return "" + i; }
        String two(String a, Object b) { return a + b; }
    }

    /**
     * Two run overloads plus stop let the hierarchy test check that every same-named method is
     * requested and that other names are not.
     */
    static class Base {
        void run() { }
        void run(String s) { }
        void stop() { }
    }

    static class Derived extends Base {
        @Override
        void run() { }
    }

    static class NamedBase {
        void find(String s) { }
    }

    static class Named extends NamedBase {
    }

    static class Idle {
        void idle(String s) { }
    }

    static class Runner {
        void start() { }
        String fail(String s) { return s; }
    }

    @Before
    public void setUp() throws Exception {
        // JUnit runs this before every test, giving each one the bridge to HookEngineStub and the
        // initialized state.
        startBehindInitialize();
    }

    private static int timesHooked(Method method) {
        // Counts requests over the whole run, since hooked is static and never cleared; 1 means
        // the engine was asked exactly once.
        return Collections.frequency(HookEngineStub.hooked, method);
    }

    @Test
    public void registeredMethodIsLookedUpUnderItsKey() throws Exception {
        Method method = Waver.class.getDeclaredMethod("wave");
        Object key = new Object();
        MethodHooks.registerMethod(key, method);

        assertSame(method, MethodHooks.lookupMethod(key));
        // A fresh Object never equals the registered key, so nothing is found for it.
        assertNull(MethodHooks.lookupMethod(new Object()));
    }

    @Test
    public void addHookNotifiesEachHookInOrderAndEngineHooksOnce() throws Exception {
        Method greet = Greeter.class.getDeclaredMethod("greet", String.class);
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // Two hooks on one method: both are expected to be notified in the order added, yet the
        // engine gets only one request.
        MethodHooks.addHook(greet, first);
        MethodHooks.addHook(greet, second);
        Greeter receiver = new Greeter();

        // The third argument is the original call's result and the rest are its arguments; with
        // hooks but no handler, that result is returned unchanged.
        assertEquals("hi ann", MethodHooks.invokeWithHooks(receiver, greet, "hi ann", "ann"));
        assertEquals(Arrays.asList(first, second), notified);
        Object[] seen = second.calls.get(0);
        assertSame(greet, seen[0]);
        assertSame(receiver, seen[1]);
        assertArrayEquals(new Object[] {"ann"}, (Object[]) seen[2]);
        assertEquals("hi ann", seen[3]);
        assertEquals(1, timesHooked(greet));

        // A handler on a method that already has hooks doesn't ask the engine again
        MethodHooks.setHandler(greet, (method, obj, result) -> result);
        assertEquals(1, timesHooked(greet));
    }

    @Test
    public void handlerAnswersInPlaceOfHooks() throws Exception {
        Method wave = Waver.class.getDeclaredMethod("wave");
        Recorder hook = new Recorder();
        // The handler is set before the hook is added, so the later addHook must not displace it.
        MethodHooks.setHandler(wave, (method, obj, result) -> "handled " + result);
        MethodHooks.addHook(wave, hook);

        // The handler's return, built from the original result, replaces that result, and the hook
        // is never notified.
        assertEquals("handled wave", MethodHooks.invokeWithHooks(new Waver(), wave, "wave"));
        assertTrue(hook.calls.isEmpty());
        assertEquals(1, timesHooked(wave));
    }

    @Test
    public void addHookCheckedRejectsMoreThanTwoOrPrimitiveParameters() throws Exception {
        // three has more than two parameters and primitive has an int one; each must throw
        // IllegalArgumentException before any engine request.
        for (Method bad : new Method[] {
                Checked.class.getDeclaredMethod("three", String.class, String.class, String.class),
                Checked.class.getDeclaredMethod("primitive", int.class)}) {
            try {
                MethodHooks.addHookChecked(bad, new Recorder());
                fail(bad.getName());
            } catch (IllegalArgumentException expected) {
                assertEquals(0, timesHooked(bad));
            }
        }

        Method two = Checked.class.getDeclaredMethod("two", String.class, Object.class);
        MethodHooks.addHookChecked(two, new Recorder());
        // counts runs beside hooked, so the index of two in hooked gives the parameter count sent
        // with it, here 2.
        assertEquals(Integer.valueOf(2), HookEngineStub.counts.get(HookEngineStub.hooked.indexOf(two)));
    }

    @Test
    public void classHierarchyHooksEachSameNamedMethodAndSkipsHookedOnes() throws Exception {
        Method derivedRun = Derived.class.getDeclaredMethod("run");
        Method baseRun = Base.class.getDeclaredMethod("run");
        Method baseRunString = Base.class.getDeclaredMethod("run", String.class);
        Recorder earlier = new Recorder();
        Recorder hierarchy = new Recorder();
        // baseRun gets its own hook first, so the hierarchy pass meets one method that is already
        // hooked.
        MethodHooks.addHook(baseRun, earlier);

        // Finds run(), run() and run(String) across Derived and Base; stop has another name and
        // must be left alone.
        MethodHooks.addHookToClassHierarchy(Derived.class, "run", hierarchy);

        assertEquals(1, timesHooked(derivedRun));
        // Still 1 although the walk reached Base.run(), so an already-hooked method is not
        // requested again.
        assertEquals(1, timesHooked(baseRun));
        assertEquals(1, timesHooked(baseRunString));
        assertEquals(0, timesHooked(Base.class.getDeclaredMethod("stop")));
        // Base.run() keeps only its earlier hook, because hierarchy was not attached to it.
        MethodHooks.invokeWithHooks(new Derived(), baseRun, null);
        assertEquals(1, earlier.calls.size());
        assertTrue(hierarchy.calls.isEmpty());
        MethodHooks.invokeWithHooks(new Derived(), derivedRun, null);
        assertEquals(1, hierarchy.calls.size());
    }

    @Test
    public void addHookByNameFindsInheritedMethodAndIgnoresMissingOne() throws Exception {
        Recorder hook = new Recorder();
        // find is declared only on NamedBase, so the name lookup must climb; missing exists
        // nowhere and must neither throw nor make a request.
        MethodHooks.addHookByName(hook, Named.class, "find", String.class);
        MethodHooks.addHookByName(hook, Named.class, "missing", String.class);

        assertEquals(1, timesHooked(NamedBase.class.getDeclaredMethod("find", String.class)));
    }

    @Test
    public void addHookBeforeInitializationChangesNothing() throws Exception {
        set("initialized", false);
        Method method = Idle.class.getDeclaredMethod("idle", String.class);
        Recorder hook = new Recorder();
        try {
            MethodHooks.addHook(method, hook);
            MethodHooks.addHookChecked(method, hook);
        } finally {
            set("initialized", true);
        }

        // While not initialized, neither call reached the engine or attached the hook, so this
        // later call notifies nothing.
        assertEquals(0, timesHooked(method));
        MethodHooks.invokeWithHooks(new Idle(), method, null, "a");
        assertTrue(hook.calls.isEmpty());
    }

    @Test
    public void enableSkipsCallsOnViewsUntilDisable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        View view = new View(context);
        Method getId = View.class.getMethod("getId");
        Recorder hook = new Recorder();
        MethodHooks.addHook(getId, hook);

        // After enable, this call on a View returns its original 7 without notifying the hook.
        MethodHooks.enable();
        try {
            assertEquals(7, MethodHooks.invokeWithHooks(view, getId, 7));
            assertTrue(hook.calls.isEmpty());
        } finally {
            MethodHooks.disable();
        }
        assertEquals(7, MethodHooks.invokeWithHooks(view, getId, 7));
        assertEquals(1, hook.calls.size());
    }

    @Test
    public void isActiveOnlyDuringDispatchEvenWhenHookThrows() throws Exception {
        Method start = Runner.class.getDeclaredMethod("start");
        Recorder hook = new Recorder();
        MethodHooks.addHook(start, hook);
        MethodHooks.invokeWithHooks(new Runner(), start, null);

        // isActive must be true inside the hook and false again once the call returns.
        assertEquals(Collections.singletonList(true), hook.activeDuring);
        assertFalse(MethodHooks.isActive());

        Method fail = Runner.class.getDeclaredMethod("fail", String.class);
        MethodHooks.addHook(fail, new DebugFlags() {
            @Override
            public void onCall(Method method, Object obj, Object[] args, Object result) {
                throw new IllegalStateException("hook failed");
            }
        });
        // The throwing hook must not escape: the original result comes back and isActive is reset
        // afterward.
        assertEquals("original", MethodHooks.invokeWithHooks(new Runner(), fail, "original", "x"));
        assertFalse(MethodHooks.isActive());
    }

    @Test
    public void initializeWithFlagsDisabledLoadsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // Flags.disabled is static and shared, so the finally block puts it back for other tests.
        Flags.disabled = true;
        try {
            assertFalse(MethodHooks.initialize(context, new AppLogger()));
        } finally {
            Flags.disabled = false;
        }
        // An empty cache directory is the test's evidence that initialize wrote no file before
        // stopping.
        assertEquals(0, context.getCacheDir().list().length);
    }

    @Test
    public void bridgeAnswersFalseWhenEngineLacksAMethod() throws Exception {
        // Object has no public static prepare, enable or hookMethod, so every reflective lookup
        // fails.
        ReflectiveBridge bridge = new ReflectiveBridge(Object.class, new AppLogger());

        assertFalse(bridge.prepare());
        assertFalse(bridge.enable());
        // hookMethod returns nothing, so the test only requires that it does not throw.
        bridge.hookMethod(Idle.class.getDeclaredMethod("idle", String.class), 1, false);
    }

    @Test
    public void runGcIfNeededClearsCalendarHookedOnlyWhileNotInitialized() throws Exception {
        MethodHooks.calendarHooked = true;
        // While initialized, the flag survives the call.
        MethodHooks.runGcIfNeeded();
        assertTrue(MethodHooks.calendarHooked);

        set("initialized", false);
        try {
            MethodHooks.runGcIfNeeded();
        } finally {
            set("initialized", true);
        }
        // With initialized false, the same call cleared it.
        assertFalse(MethodHooks.calendarHooked);
    }
}
