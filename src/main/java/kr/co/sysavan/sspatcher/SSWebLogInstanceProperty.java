package kr.co.sysavan.sspatcher;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference0Impl;

/** Property reference to the shared SSWebLog instance. */
final class SSWebLogInstanceProperty extends MutablePropertyReference0Impl {
    SSWebLogInstanceProperty(SSWebLog.Companion companion) {
        super(companion, SSWebLog.Companion.class, "instance", "getInstance()Lkr/co/sysavan/sspatcher/SSWebLog;", 0);
    }

    @Override
    public void set(Object obj) {
        // Any value that is not an SSWebLog fails this cast with ClassCastException.
        SSWebLog.setInstance((SSWebLog) obj);
    }

    @Override
    public Object get() {
        SSWebLog.Companion companion = (SSWebLog.Companion) this.b;
        SSWebLog instance = SSWebLog.currentInstance();
        // A null instance is handed to Intrinsics.throwUninitializedPropertyAccessException under the property name.
        if (instance == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instance");
        }
        return instance;
    }
}
