/*
 * Keeps one Application in a static field for helpers such as StoreUtils; getApplication returns
 * null until setApp has run, and a later setApp replaces the held one.
 */
package kr.co.sysavan.ssutils;

import android.app.Application;

/** Holds the application that {@link Preferences} reads its shared preferences from. */
public final class SSUtils {
    private static Application application;

    private SSUtils() {
    }

    public static void setApp(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
