package kr.co.sysavan.sspatcher;

import android.content.Context;

import kotlin.Metadata;
import kotlin.jvm.JvmStatic;
import kotlin.jvm.internal.Intrinsics;

@Metadata(k = 1, mv = {1, 4, 0}, bv = {1, 0, 3}, d1 = "\0\u001e\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\0\n\u0002\u0010\u000b\n\0\n\u0002\u0018\u0002\n\0\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u0010\u0010\u0005\u001a\u00020\u00062\u0006\u0010\u0007\u001a\u00020\bH\u0007R\u000e\u0010\u0003\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0\u00a8\u0006\t", d2 = {"Lkr/co/sysavan/sspatcher/SSTestMode;", "", "()V", "SHAREDDATA_KEY_TEST_MODE", "", "isActivated", "", "c", "Landroid/content/Context;", "sspatcher_release"})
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
