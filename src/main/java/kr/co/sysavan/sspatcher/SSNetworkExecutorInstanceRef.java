/*
 * Mutable property reference for the instance property, bound to the SSNetworkThreadExecutor
 * companion; reads and writes go straight to the class's static getInstance and setInstance, so
 * they see and replace the same executor that obtainInstance hands out.
 */
package kr.co.sysavan.sspatcher;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

@kotlin.Metadata(mv = {1, 4, 0}, bv = {1, 0, 3}, k = 3)
final class SSNetworkExecutorInstanceRef extends MutablePropertyReference0Impl {
    SSNetworkExecutorInstanceRef(kr.co.sysavan.sspatcher.SSNetworkThreadExecutor.Companion receiver) {
        super(receiver, kr.co.sysavan.sspatcher.SSNetworkThreadExecutor.Companion.class, "instance", "getInstance()Lkr/co/sysavan/sspatcher/SSNetworkThreadExecutor;", 0);
    }
    
    @java.lang.Override()
    public void set(@org.jetbrains.annotations.Nullable()
    java.lang.Object value) {
        // The cast means any value other than an SSNetworkThreadExecutor or null throws
        // ClassCastException.
        kr.co.sysavan.sspatcher.SSNetworkThreadExecutor.setInstance((kr.co.sysavan.sspatcher.SSNetworkThreadExecutor) value);
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.Nullable()
    public java.lang.Object get() {
        return kr.co.sysavan.sspatcher.SSNetworkThreadExecutor.getInstance();
    }
}
