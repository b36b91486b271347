/*
 * Keeps static registries that tie reflected methods to lists of hook objects or to one handler.
 * The first time a method is registered, it asks a bridge object to intercept that method.
 * Intercepted calls come back through invokeWithHooks and a dispatcher to those hooks. Setup runs
 * in order: loadBundle, then bridge.prepare, then the installHooks self-test, then bridge.enable;
 * only after all four succeed does initialized turn true. loadBundle writes decoded bytes to
 * files, loads a class from them through a class loader built by reflection, and calls that
 * class's static methods. It caches its outcome in attempted and configured, so later callers
 * reuse the first result.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Loads the bridge dex and keeps a registry of hooked methods.
 * 方法 Hook 的注册表与分发中心。
 *
 * <p>Hook 以被调用方法（{@link Method}）为键注册：{@link #methodHooks} 保存 {@link DebugFlags} Hook 列表，
 * {@link #methodHandlers} 保存单个 {@link HookHandler} 处理器。某方法首次注册时由 {@link #bridge} 安装该方法的 Hook。
 * {@link #invokeWithHooks} 把调用交给 {@link Dispatcher}，{@link #dispatchHooks} 优先调用处理器，否则依次通知各 Hook。
 *
 * <p>线程安全：注册操作获取类级 {@code synchronized} 锁；{@link #dispatchHooks} 只在锁内取处理器与列表的快照，
 * 遍历在锁外进行，列表使用 {@link CopyOnWriteArrayList} 保证迭代安全。
 */
public class MethodHooks {
    /** 日志标签。 */
    public static final String logTag;

    /**
     * 由 {@link #installHooks()} 在探测调用后检查；{@link #runGcIfNeeded()} 在未初始化时将其清除。
     */
    static boolean calendarHooked;

    /**
     * 与 {@link #calendarHooked} 一同由 {@link #installHooks()} 检查，两者都为 true 时自检才算成功。
     */
    static boolean probeHooked;

    /** 当前正在分发中的调用数。 */
    private static final AtomicInteger activeCalls;

    /**
     * 以被调用方法为键的 Hook 列表。
     * 使用 {@link CopyOnWriteArrayList} 使列表无需加锁即可安全迭代。
     */
    private static Map<Method, CopyOnWriteArrayList<DebugFlags>> methodHooks;

    /** 单处理器分发表：键为方法，值为处理器；分发时优先于 Hook 列表。 */
    private static Map<Method, HookHandler> methodHandlers;

    /**
     * Set by loadBundle: a ReflectiveBridge on API 20 and later, a FallbackBridge below that. It
     * must be set before registerHook or setHandler run, because both call it directly.
     */
    private static BridgeHandle bridge;

    /** {@link #invokeLoader} 通过反射调用其方法的类。 */
    private static Class<?> bridgeClass;

    /**
     * Makes the body of setUp run at most once per process, even when that first run loads
     * nothing.
     */
    private static boolean setUpStarted;

    // Toggled by enable() and disable()
    /** 为 true 时，对 {@link View} 实例的调用直接返回原结果而不分发。 */
    private static volatile boolean enabled;

    /** {@link #initialize} 成功后置为 true。 */
    private static boolean initialized;

    /** {@link #setUp} 中加载器方法调用的结果。 */
    private static boolean loaderSucceeded;

    private static boolean checked;

    private static boolean supported;

    /**
     * Read only by fixed index. Each index from 0 to 32 is read at exactly one place in this
     * class.
     */
    private static final String[] encodedStrings;

    static {
        logTag = MethodHooks.class.getSimpleName();
        activeCalls = new AtomicInteger();
        // Every access to these maps holds the class lock.
        methodRegistry = new HashMap<Object, Method>();
        methodHooks = new HashMap<Method, CopyOnWriteArrayList<DebugFlags>>();
        methodHandlers = new HashMap<Method, HookHandler>();
        // The hidden string table (indices 0 to 32). Its entries are not held by this project and
        // stay null, so initialize and setUp stop where they read one.
        encodedStrings = new String[33];
    }

    /**
     * attempted makes the load body of loadBundle run once, and configured holds whether that run
     * succeeded; every later loadBundle call returns configured. methodRegistry is declared below
     * with no initializer, so the map the static block assigns to it is kept.
     */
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
        // A second put under an equal key replaces the earlier method. Keys are compared by equals
        // and hashCode, and a null key is accepted by HashMap.
        methodRegistry.put(key, invokedMethod);
    }

    /**
     * Looks up a method registered under the given key.
     *
     * @param key Any object as key for which to look up the invoked method
     * @return The registered method, or null if none
     */
    public static synchronized Method lookupMethod(Object key) {
        // Returns null when nothing was registered under the key.
        return methodRegistry.get(key);
    }


    /**
     * Synchronized so the read sees the value initialize writes while holding the same lock.
     */
    public static synchronized boolean isInitialized() { return initialized; }

    public static boolean isLoaded() {
        return loaderSucceeded;
    }

    public static void enable() {
        // Setting enabled makes invokeWithHooks return the original result for calls on View
        // instances. Being volatile, the change is seen on other threads without taking the lock.
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    static boolean reloadDexRequested;

    private static boolean dexLoaded;


    public static boolean isActive() {
        try {
            // True while at least one intercepted call, on any thread, is between the increment
            // and decrement in invokeWithHooks.
            return activeCalls.get() > 0;
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    /**
     * Chooses a bridge class and a list of candidate payloads from the API level and FeatureFlags.
     * It writes each candidate to one file, syncs config, and passes the file path to a static
     * method of the bridge class; the first candidate whose invocation does not throw wins.
     */
    private static boolean loadBundle(Context appContext, AppLogger logger) {
        // With the debug flag set, nothing is loaded
        if (DebugFlags.enabled) {
            // Returns before attempted is set, so the load body can still run on a later call once
            // the flag is off.
            return FeatureFlags.usePrimaryDex();
        }

        if (!attempted) {
            attempted = true;

            // Candidates are tried in insertion order. In alternate mode that means index 17, then
            // index 15.
            List<String> dexInitMethods = new ArrayList<String>();

            if (MethodHooks.isApi20OrLater()) {
                bridgeClass = loadClassFromJar(appContext, encodedStrings[13]);

                if (null != bridgeClass) {
                    bridge = new ReflectiveBridge(bridgeClass, logger);
                } else {
                    // attempted is already true and configured still false here, so every later
                    // call returns false without retrying.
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
                    logger.getLogger().log(logTag, encodedStrings[21], FeatureFlags.stateDescription());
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
                    logger.getLogger().log(logTag, encodedStrings[26], FeatureFlags.stateDescription());
                    return false;
                }
            }

            // The same file is reused for each candidate. FileOutputStream truncates it, so each
            // attempt reads only its own bytes.
            File dexFile = new File(appContext.getFilesDir().getPath(), encodedStrings[19]);

            try {
                for (int i = 0; i < dexInitMethods.size(); i++) {
                    OutputStream dexWriter =
                            new BufferedOutputStream(new FileOutputStream(dexFile));
                    try {
                        dexWriter.write(Codec.decode(dexInitMethods.get(i)));
                    } finally {
                        dexWriter.close();
                    }

                    // Runs before each invocation attempt, not just once.
                    ConfigSync.sync(logger);

                    try {
                        // The method is static (null receiver), and a normal return counts as
                        // success whatever it returns. Example with two candidates: if the first
                        // throws, i=0 is not 1, so the loop moves on; if the second throws, i=1
                        // equals size-1, so it is rethrown, logged below, and false is returned.
                        bridgeClass.getMethod(encodedStrings[24], String.class).invoke(null, dexFile.getAbsolutePath());
                        configured = true;
                        return true;
                    } catch (InvocationTargetException ex) {
                        // Only a failure of the last candidate is reported
                        if (i == dexInitMethods.size() - 1) {
                            throw ex;
                        }
                    }
                }
                return false;
            } catch (IOException ex) {
                logger.getLogger().log(logTag, encodedStrings[25] + ex.getClass().getName() + encodedStrings[12], ErrorFormatter.format(ex));
                return false;
            } catch (NoSuchMethodException ex) {
                logger.getLogger().log(logTag, encodedStrings[14], ErrorFormatter.format(ex));
                return false;
            } catch (IllegalAccessException ex) {
                logger.getLogger().log(logTag, encodedStrings[16], ErrorFormatter.format(ex));
                return false;
            } catch (InvocationTargetException ex) {
                logger.getLogger().log(logTag, encodedStrings[18], ErrorFormatter.format(ex));
                return false;
            } finally {
                // Deletes the file on every exit path, including the successful return.
                dexFile.delete();
            }
        }

        return configured;
    }

    /** 依次加载、准备桥接、安装自检 Hook 并启用；任一步失败返回 false。 */
    public static synchronized boolean initialize( Context context, AppLogger appLogger ) {
        boolean ok;
        // On API 20 and later with Flags.disabled, nothing is loaded and initialize fails at once.
        if ( isApi20OrLater() && Flags.disabled ) {
            ok = false;
        } else {
            ok = loadBundle( context, appLogger );
        }
        if ( !ok ) {
            return false;
        } else {
            // prepare needs the bridge that loadBundle created. Because loadBundle caches its
            // result, calling initialize again after a later step fails repeats only prepare and
            // the steps after it.
            ok = bridge.prepare();
            if ( !ok ) {
                return false;
            } else {
                ok = installHooks();
                if ( !ok ) {
                    return false;
                } else {
                    ok = bridge.enable();
                    if ( !ok ) {
                        return false;
                    } else {
                        // initialized is set last, so addHook and addHookChecked do nothing until
                        // every earlier step has succeeded.
                        Init.start();
                        initialized = true;
                        return true;
                    }
                }
            }
        }
    }

    static void runGcIfNeeded() {
        try {
            // When not initialized, the thrown exception is caught at once. That path runs a GC on
            // API 20 and later and clears calendarHooked; when initialized, nothing happens.
            if ( !isInitialized() ) {
                throw new Exception();
            }
        } catch ( Exception e ) {
            if ( isApi20OrLater() ) {
                Runtime.getRuntime().gc();
            }
            calendarHooked = false;
        }
    }

    /** 为两个探测方法注册 Hook 并调用它们，检查 Hook 是否生效。 */
    private static boolean installHooks() {
        boolean result;
        try {
            boolean hooked;
            checks:
            {
                // Each probe is registered and then called at once, so its hook can set its flag
                // during that call. Nothing in this class sets calendarHooked or probeHooked to
                // true. registerHook re-enters the class lock, which initialize already holds.
                final Method probe = ProbeTarget.class.getDeclaredMethod( "probe", String.class );
                registerHook( probe, new ProbeHook(), 1, false );
                ProbeTarget.probe( encodedStrings[31] );
                final Method calendar;
                calendar = GregorianCalendar.class.getDeclaredMethod( encodedStrings[32] );
                registerHook( calendar, new CalendarHook(), 0, false );
                new GregorianCalendar().setGregorianChange( new Date() );
                // Both flags must be true for the labeled break to skip the false return. The
                // hooks stay registered whether or not the check passes.
                if ( calendarHooked ) {
                    if ( probeHooked ) {
                        break checks;
                    }
                }
                hooked = false;
                return hooked;
            }
            hooked = true;
            result = hooked;
        } catch ( NoSuchMethodException e ) {
            // Fails when either probe method cannot be found by reflection.
            result = false;
        }

        return result;
    }

    public static synchronized void setUp( AppLogger appLogger, Context context ) {
        if ( !setUpStarted ) {
            setUpStarted = true;
            // Below Gingerbread nothing is loaded, but setUpStarted stays true, so setUp never
            // tries again.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ) {
                ;
            } else if ( loadBundle( context, appLogger ) ) {
                // Shares the cached loadBundle outcome with initialize. Whichever of the two runs
                // first does the actual load.
                loaderSucceeded = invokeLoader( appLogger, DirectoryProvider.getDirectory( context ).getAbsolutePath() );
            }
        }
    }

    private static boolean invokeLoader( AppLogger appLogger, String str ) {
        try {
            // Looks up a static method that takes a String and calls it, then unboxes its Boolean
            // result. Each of the three reflection failures is logged with its own message and
            // gives false.
            return ( (Boolean) bridgeClass.getMethod( encodedStrings[27], String.class ).invoke( null, str ) ).booleanValue();
        } catch ( NoSuchMethodException e ) {
            appLogger.getLogger().log( logTag, encodedStrings[29], ErrorFormatter.format( e ) );
            return false;
        } catch ( IllegalAccessException e ) {
            appLogger.getLogger().log( logTag, encodedStrings[30], ErrorFormatter.format( e ) );
            return false;
        } catch ( InvocationTargetException e ) {
            appLogger.getLogger().log( logTag, encodedStrings[28], ErrorFormatter.format( e ) );
            return false;
        }
    }

    static synchronized void registerHook( Method method, DebugFlags debugFlags, int parameterCount, boolean z ) {
        // Interception is installed only when neither map has the method yet, so bridge.hookMethod
        // runs at most once per method across registerHook and setHandler. parameterCount and z
        // from the first registration are the ones used.
        if ( !methodHooks.containsKey( method ) ) {
            if ( !methodHandlers.containsKey( method ) ) {
                bridge.hookMethod( method, parameterCount, z );
            }
            methodHooks.put( method, new CopyOnWriteArrayList<>() );
        }

        // Nothing is deduplicated: adding the same hook object twice notifies it twice per call.
        methodHooks.get( method ).add( debugFlags );
    }

    /** 不校验参数类型地为方法添加 Hook。 */
    public static synchronized void addHook( Method method, DebugFlags debugFlags ) {
        // Before initialize completes, this returns silently without registering anything.
        if ( isInitialized() ) {
            registerHook( method, debugFlags, 0, false );
        }
    }

    /**
     * 添加带严格校验的 Hook：方法必须最多有两个参数且均为非基本类型。
     */
    public static synchronized void addHookChecked( Method method, DebugFlags debugFlags ) {
        if ( isInitialized() ) {
            Class[] clsArr = method.getParameterTypes();
            // Example: parameters (String, Object) pass with length 2. Three parameters throw
            // before any type is checked. A single int parameter throws on the primitive check.
            if ( clsArr.length > 2 ) {
                throw new IllegalArgumentException( encodedStrings[9] );
            } else {
                int length = clsArr.length;
                int index = 0;
                while ( index < length ) {
                    if ( clsArr[index].isPrimitive() ) {
                        throw new IllegalArgumentException( encodedStrings[8] );
                    }

                    ++index;
                }

                // The parameter count is passed on to the bridge as the hook's parameterCount.
                registerHook( method, debugFlags, clsArr.length, false );
            }
        }
    }

    /** 仅在方法尚未注册 Hook 时添加 Hook。 */
    public static synchronized void addHookIfAbsent( Method method, DebugFlags debugFlags ) {
        // The check and the add run under one lock, so no other thread can register between them.
        // A method that has only a handler still counts as absent here.
        if ( !methodHooks.containsKey( method ) ) {
            addHook( method, debugFlags );
        }
    }

    /** 仅在方法尚未注册 Hook 时添加带校验的 Hook。 */
    public static synchronized void addHookCheckedIfAbsent( Method method, DebugFlags debugFlags ) {
        if ( !methodHooks.containsKey( method ) ) {
            addHookChecked( method, debugFlags );
        }
    }

    /**
     * 按类、方法名和参数类型查找方法并注册带校验的 Hook；找不到方法时静默忽略。
     */
    public static void addHookByName( DebugFlags debugFlags, Class<?> type, String name, Class<?>... clsArr ) {
        // Only NoSuchMethodException is swallowed. The IllegalArgumentException from
        // addHookChecked still reaches the caller.
        try {
            addHookChecked( MethodLookup.find( type, name, clsArr ), debugFlags );
        } catch ( NoSuchMethodException e ) {
            ;
        }
    }

    /**
     * 将给定 Hook 应用到 {@code type} 及其超类中所有名称匹配的方法，
     * 使用 {@link #addHookIfAbsent}，已有 Hook 的方法会被跳过。
     * 递归向上遍历类层次直至 {@code null}。
     */
    public static void addHookToClassHierarchy( Class<?> type, String name, DebugFlags debugFlags ) {
        if ( type != null ) {
            // getDeclaredMethods returns private methods and every overload with the name, but no
            // inherited ones, hence the recursion. An override in a subclass and the method it
            // overrides are different Method objects, so both get the hook. Interfaces are not
            // visited.
            Method[] methodArr = type.getDeclaredMethods();
            int length = methodArr.length;
            int index = 0;
            while ( index < length ) {
                Method method = methodArr[index];
                if ( method.getName().equals( name ) ) {
                    addHookIfAbsent( method, debugFlags );
                }

                ++index;
            }

            addHookToClassHierarchy( type.getSuperclass(), name, debugFlags );
        }
    }

    /** 为方法设置单个 HookHandler 处理器；分发时它优先于 DebugFlags 列表。 */
    static synchronized void setHandler( Method method, HookHandler hookHandler ) {
        // A new handler replaces the previous one, but interception is installed only once per
        // method.
        if ( !methodHandlers.containsKey( method ) && !methodHooks.containsKey( method ) ) {
            bridge.hookMethod( method, 0, false );
        }

        methodHandlers.put( method, hookHandler );
    }

    /**
     * 把一次被 Hook 的调用交给 {@link Dispatcher}，并在期间维护 {@link #activeCalls} 计数。
     * 当 {@link #enabled} 为 true 且实例是 {@link View} 时直接返回 {@code superResult}。
     *
     * @param obj         被调用方法的实例
     * @param method      被调用的方法
     * @param superResult 原始调用的结果
     * @param args        调用参数
     */
    public static Object invokeWithHooks( Object obj, Method method, Object superResult, Object... args ) {
        if ( enabled && obj instanceof View ) {
            return superResult;
        } else {
            try {
                // The decrement in finally keeps the count balanced even when the dispatcher
                // throws.
                activeCalls.incrementAndGet();
                // HookCall carries the call's data so that Dispatcher can run dispatchHooks
                // through the Callable interface.
                return Dispatcher.dispatch( MethodHooks.logTag, superResult, new HookCall( obj, method, superResult, args ) );
            } finally {
                activeCalls.decrementAndGet();
            }
        }
    }

    /**
     * 将调用分发给已注册的 {@link HookHandler} 或 {@link DebugFlags} Hook。
     * 同步块只捕获当前处理器和 Hook 列表的快照。若有处理器则返回它的结果；
     * 否则依次通知各 Hook，并返回原始 {@code result}。
     */
    private static Object dispatchHooks( Object obj, Method method, Object result, Object[] args ) {
        HookHandler handler;
        CopyOnWriteArrayList<DebugFlags> hooks;
        synchronized ( MethodHooks.class ) {
            handler = methodHandlers.get( method );
            hooks = methodHooks.get( method );
        }

        if ( handler != null ) {
            // The handler's return value replaces the original result, and list hooks are not
            // notified at all. The handler does not receive args.
            return handler.handle( method, obj, result );
        }

        if ( hooks != null ) {
            // The iterator sees the list as it was when created, so hooks added during this loop
            // are not notified on this call.
            Iterator<DebugFlags> iterator = hooks.iterator();
            while ( iterator.hasNext() ) {
                iterator.next().onCall( method, obj, args, result );
            }
        }

        return result;
    }

    /** 当前系统 API 级别是否 ≥ 20。 */
    static boolean isApi20OrLater() {
        // KITKAT_WATCH is API level 20.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * 将解码后的字节写入缓存目录中的 jar 文件（按摘要命名，已存在则复用），
     * 通过反射创建类加载器并从中加载类。任何失败都返回 {@code null}。
     */
    private static Class<?> loadClassFromJar( Context context, String prefix ) {
        try {
            byte[] arr = Codec.decode( prefix );
            String digest = Digest.compute( arr );
            // The file name comes from a digest of the bytes, so the same payload maps to the same
            // cached file and is written only once.
            File file = new File( context.getCacheDir(), encodedStrings[3] + digest + encodedStrings[5] );
            if ( !file.exists() ) {
                // Writing to a temp file and then renaming it means the final name appears only
                // once the jar is complete.
                File tempFile = File.createTempFile( encodedStrings[6], encodedStrings[1], context.getCacheDir() );
                JarOutputStream outputStream = new JarOutputStream( new FileOutputStream( tempFile ) );
                try {
                    outputStream.putNextEntry( new JarEntry( encodedStrings[4] ) );
                    outputStream.write( arr );
                    outputStream.closeEntry();
                } finally {
                    outputStream.close();
                }
                tempFile.renameTo( file );
            }

            // Builds a class loader reflectively. Its four-argument constructor gets the jar path,
            // the cache directory path, null, and this class's loader as parent.
            Object loader = Class.forName( encodedStrings[2] ).getConstructor( String.class, String.class, String.class, ClassLoader.class ).newInstance( file.getPath(), context.getCacheDir().getAbsolutePath(), null, MethodHooks.class.getClassLoader() );

            // Loads the class by calling a String-taking method on the loader, then casts the
            // result. Any of the six checked exceptions below yields null.
            return (Class<?>) loader.getClass().getMethod( encodedStrings[7], String.class ).invoke( loader, encodedStrings[0] );
        } catch ( ClassNotFoundException e ) {
            return null;
        } catch ( InvocationTargetException e ) {
            return null;
        } catch ( InstantiationException e ) {
            return null;
        } catch ( NoSuchMethodException e ) {
            return null;
        } catch ( IllegalAccessException e ) {
            return null;
        } catch ( IOException e ) {
            return null;
        }
    }
    /** The dispatch of one hooked call, run by {@link Dispatcher}. */
    static class HookCall implements Callable<Object> {
        /**
         * Captured when the call is intercepted and only passed on to dispatchHooks by call().
         */
        private final Object obj;
        private final Method method;
        private final Object superResult;
        private final Object[] args;

        HookCall( Object obj, Method method, Object superResult, Object[] args ) {
            this.obj = obj;
            this.method = method;
            this.superResult = superResult;
            this.args = args;
        }

        @Override
        public Object call() {
            return dispatchHooks( obj, method, superResult, args );
        }
    }
}
