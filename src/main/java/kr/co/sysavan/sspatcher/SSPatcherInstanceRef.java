package kr.co.sysavan.sspatcher;

import d.l.b.av;

/**
 * Property reference for the patcher instance; a() writes through Patcher.setInstance and b()
 * reads through Patcher.getInstance.
 */
@kotlin.Metadata(mv = {1, 4, 0}, bv = {1, 0, 3}, k = 3)
final class SSPatcherInstanceRef extends av {
    SSPatcherInstanceRef(Patcher.Companion receiver) {
        super(receiver, Patcher.Companion.class, "instance", "getInstance()Lkr/co/sysavan/sspatcher/SSPatcher;", 0);
    }
    
    @java.lang.Override()
    public void a(@org.jetbrains.annotations.Nullable()
    java.lang.Object value) {
        Patcher.setInstance((Patcher) value);
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.Nullable()
    public java.lang.Object b() {
        return Patcher.getInstance();
    }
}
