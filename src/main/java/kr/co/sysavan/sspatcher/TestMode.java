/*
 * Singleton that reports whether test mode is on by asking SSInterProcessDataProvider with the
 * caller's context. SHAREDDATA_KEY_TEST_MODE holds a key name that isActivated does not read
 * itself.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;

import kotlin.jvm.JvmStatic;
import kotlin.jvm.internal.Intrinsics;

public final class TestMode {
    public static final String SHAREDDATA_KEY_TEST_MODE = "TESTMODE.testmode";
    public static final TestMode INSTANCE;

    static {
        TestMode testMode = new TestMode();
        INSTANCE = testMode;
    }

    private TestMode() {
    }

    @JvmStatic
    public static final boolean isActivated(Context context) {
        Intrinsics.checkNotNullParameter(context, "c");
        return SSInterProcessDataProvider.INSTANCE.queryTestMode(context);
    }
}
