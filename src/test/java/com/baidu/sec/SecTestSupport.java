/*
 * Resets the library's static state between Robolectric tests and sets the conditions its readers
 * check. start() nulls each cached singleton in the impl package and zeroes
 * NetworkState.lastCheckTime before ServiceLocator.init, so later getInstance calls build fresh
 * objects on this test's application. setForeground swaps the shadowed process list. awaitWorkers
 * blocks until the plug-in's background threads have ended.
 */
package com.baidu.sec;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.baidu.sec.api.ServiceLocator;
import com.baidu.sec.device.NetworkState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Gives each test a fresh privacy library on the test's own application. */
public final class SecTestSupport {
    /**
     * These are simple names that start() prefixes with the impl package, so a renamed class fails
     * there with ClassNotFoundException.
     */
    private static final String[] SINGLETONS = {"ContextHolder", "TelephonyInfo", "WifiInfoCollector",
            "NetworkInfoCollector", "SubscriptionImpl", "DeviceInfoImpl"};

    public static Application start() throws Exception {
        for (String name : SINGLETONS) {
            resetSingleton(Class.forName("com.baidu.sec.impl." + name));
        }
        setStatic(NetworkState.class, "lastCheckTime", 0L);
        Application app = RuntimeEnvironment.getApplication();
        ServiceLocator.init(app, "test");
        return app;
    }

    /** Puts the app in the foreground (or not) as the screen-on, top-process check sees it. */
    public static void setForeground(Application app, boolean foreground) throws Exception {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        if (foreground) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            info.pkgList = new String[]{app.getPackageName()};
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
        // Zeroed again, as in start(); the tests expect their very next reader call to see the new
        // process list, as the asserts right after it show.
        setStatic(NetworkState.class, "lastCheckTime", 0L);
    }

    /**
     * Waits, up to 60 s, until none of the plug-in's worker threads (unnamed: Thread-N,
     * pool-N-thread-M) runs, so that none of them changes what the next test reads. The servers'
     * threads are daemons or named, and the framework's are named.
     */
    public static void awaitWorkers() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        // The scan starts over after each join of up to 100 ms, so a thread started by one that
        // has just ended is waited for too. After 60 s, the AssertionError names the thread still
        // running.
        for (Thread t = worker(); t != null; t = worker()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still running: " + t.getName());
            }
            t.join(100);
        }
    }

    private static Thread worker() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && !t.isDaemon() && t.getName().matches("Thread-\\d+|pool-\\d+-thread-\\d+")) {
                return t;
            }
        }
        return null;
    }

    /** Drops the cached instance of a singleton class (its static field of its own type). */
    public static void resetSingleton(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            // Matches only static fields whose declared type is exactly this class. A field typed
            // as a supertype or interface is left set.
            if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    private static void setStatic(Class<?> c, String field, Object value) throws Exception {
        // getDeclaredField sees only fields declared on c itself, not inherited ones; a wrong name
        // throws NoSuchFieldException.
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
