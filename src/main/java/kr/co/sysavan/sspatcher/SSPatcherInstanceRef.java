/*
 * Mutable property reference bound to the Patcher companion for its instance property; get and set
 * forward to Patcher's static getInstance and setInstance, and set casts its argument, so a value
 * that is neither a Patcher nor null throws ClassCastException.
 */
package kr.co.sysavan.sspatcher;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

@kotlin.Metadata(mv = {1, 4, 0}, bv = {1, 0, 3}, k = 3)
final class SSPatcherInstanceRef extends MutablePropertyReference0Impl {
    SSPatcherInstanceRef(Patcher.Companion receiver) {
        super(receiver, Patcher.Companion.class, "instance", "getInstance()Lkr/co/sysavan/sspatcher/SSPatcher;", 0);
    }
    
    @java.lang.Override()
    public void set(@org.jetbrains.annotations.Nullable()
    java.lang.Object value) {
        Patcher.setInstance((Patcher) value);
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.Nullable()
    public java.lang.Object get() {
        return Patcher.getInstance();
    }
}
