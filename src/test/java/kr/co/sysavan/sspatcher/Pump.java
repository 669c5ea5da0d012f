/*
 * Test helpers for work that finishes on other threads and posts back to the main looper, and for
 * singletons kept in a static field named instance.
 */
package kr.co.sysavan.sspatcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds (network and IO threads answer meanwhile). */
public final class Pump {
    /**
     * Polls every 20 ms for up to 15 seconds, idling the main looper before each check so posted
     * callbacks run; it returns false on timeout, so callers must assert the result.
     */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** A fresh singleton, as in a new process. */
    public static void reset(Class<?> singleton) throws Exception {
        // Reflection clears the static instance field so the class's accessor builds a new object;
        // a class without that field throws NoSuchFieldException.
        java.lang.reflect.Field f = singleton.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
