package kr.co.sysavan.sspatcher;

import android.util.Log;

@kotlin.Metadata(mv = {1, 4, 0}, bv = {1, 0, 3}, k = 1, d1 = {"\u0000\u0014\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u0002\n\u0002\b\u0002\u0018\u0000 \u00052\u00020\u0001:\u0001\u0005B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\b\u0010\u0003\u001a\u00020\u0004H\u0016\u00a8\u0006\u0006"}, d2 = {"Lkr/co/sysavan/sspatcher/SSNetworkThreadExecutor;", "Lkr/co/sysavan/sspatcher/SSOneThreadExecutor;", "()V", "shutdown", "", "Companion", "sspatcher_release"})
public final class SSNetworkThreadExecutor extends kr.co.sysavan.sspatcher.SSOneThreadExecutor {
    private static kr.co.sysavan.sspatcher.SSNetworkThreadExecutor instance;
    public static final kr.co.sysavan.sspatcher.SSNetworkThreadExecutor.Companion Companion = new kr.co.sysavan.sspatcher.SSNetworkThreadExecutor.Companion();
    
    // The shared network executor must stay alive, so shutdown is refused.
    @java.lang.Override()
    public void shutdown() {
        Log.e("SSNetworkThreadExecutor", "Don't call SSNetworkThreadExecutor.shutdown()");
    }
    
    private SSNetworkThreadExecutor() {
        super();
    }
    
    @org.jetbrains.annotations.NotNull()
    @kotlin.jvm.JvmStatic()
    public static final kr.co.sysavan.sspatcher.SSNetworkThreadExecutor obtainInstance() {
        return Companion.getInstance();
    }
    
    public static final void setInstance(kr.co.sysavan.sspatcher.SSNetworkThreadExecutor p0) {
        instance = p0;
    }
    
    public static final kr.co.sysavan.sspatcher.SSNetworkThreadExecutor getInstance() {
        return instance;
    }
    
    @kotlin.Metadata(mv = {1, 4, 0}, bv = {1, 0, 3}, k = 1, d1 = {"\u0000\u0014\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\b\u0010\u0005\u001a\u00020\u0004H\u0007R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082.\u00a2\u0006\u0002\n\u0000\u00a8\u0006\u0006"}, d2 = {"Lkr/co/sysavan/sspatcher/SSNetworkThreadExecutor$Companion;", "", "()V", "instance", "Lkr/co/sysavan/sspatcher/SSNetworkThreadExecutor;", "inst", "sspatcher_release"})
    public static final class Companion {
        
        // Lazily creates the shared executor on first use.
        @kotlin.jvm.JvmStatic()
        @org.jetbrains.annotations.NotNull()
        public final kr.co.sysavan.sspatcher.SSNetworkThreadExecutor getInstance() {
            if (kr.co.sysavan.sspatcher.SSNetworkThreadExecutor.getInstance() == null) {
                kr.co.sysavan.sspatcher.SSNetworkThreadExecutor.setInstance(new kr.co.sysavan.sspatcher.SSNetworkThreadExecutor());
            }
            return kr.co.sysavan.sspatcher.SSNetworkThreadExecutor.getInstance();
        }
        
        private Companion() {
            super();
        }
    }
}
