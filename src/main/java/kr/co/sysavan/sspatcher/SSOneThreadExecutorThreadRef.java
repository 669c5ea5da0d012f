/*
 * Mutable property reference to the thread property of one SSOneThreadExecutor. get and set cast
 * the bound receiver back to SSOneThreadExecutor and forward to its getThread and setThread, so
 * writing through it replaces the field that setPriority adjusts.
 */
package kr.co.sysavan.sspatcher;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

@kotlin.Metadata(mv = {1, 4, 0}, bv = {1, 0, 3}, k = 3)
final class SSOneThreadExecutorThreadRef extends MutablePropertyReference0Impl {
    SSOneThreadExecutorThreadRef(kr.co.sysavan.sspatcher.SSOneThreadExecutor receiver) {
        super(receiver, kr.co.sysavan.sspatcher.SSOneThreadExecutor.class, "thread", "getThread()Ljava/lang/Thread;", 0);
    }
    
    @java.lang.Override()
    public void set(@org.jetbrains.annotations.Nullable()
    java.lang.Object value) {
        ((kr.co.sysavan.sspatcher.SSOneThreadExecutor) receiver).setThread((java.lang.Thread) value);
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.Nullable()
    public java.lang.Object get() {
        return ((kr.co.sysavan.sspatcher.SSOneThreadExecutor) receiver).getThread();
    }
}
