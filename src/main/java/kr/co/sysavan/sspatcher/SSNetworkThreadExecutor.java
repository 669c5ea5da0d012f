/*
 * Single shared background executor built on SSOneThreadExecutor. obtainInstance goes through the
 * companion, which creates the executor on its first call and stores it in the static instance
 * field; every later call returns that stored object. A call to shutdown does not stop the worker,
 * so tasks keep running on the one thread until the instance is replaced through setInstance.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

public final class SSNetworkThreadExecutor extends kr.co.sysavan.sspatcher.SSOneThreadExecutor {
    /**
     * Null until the first obtainInstance call or an explicit setInstance.
     */
    private static kr.co.sysavan.sspatcher.SSNetworkThreadExecutor instance;
    public static final kr.co.sysavan.sspatcher.SSNetworkThreadExecutor.Companion Companion = new kr.co.sysavan.sspatcher.SSNetworkThreadExecutor.Companion();
    
    // The shared network executor must stay alive, so shutdown is refused.
    @java.lang.Override()
    public void shutdown() {
        Log.e("SSNetworkThreadExecutor", "Don't call SSNetworkThreadExecutor.shutdown()");
    }
    
    /**
     * Uses the base no-argument constructor, so worker threads are named "SSOneThreadExecutor #1",
     * "#2" and so on.
     */
    private SSNetworkThreadExecutor() {
        super();
    }
    
    @org.jetbrains.annotations.NotNull()
    @kotlin.jvm.JvmStatic()
    public static final kr.co.sysavan.sspatcher.SSNetworkThreadExecutor obtainInstance() {
        return Companion.getInstance();
    }
    
    /**
     * Overwrites the shared executor without stopping the old one; passing null makes the next
     * obtainInstance build a fresh executor.
     */
    public static final void setInstance(kr.co.sysavan.sspatcher.SSNetworkThreadExecutor instance) {
        SSNetworkThreadExecutor.instance = instance;
    }
    
    public static final kr.co.sysavan.sspatcher.SSNetworkThreadExecutor getInstance() {
        return instance;
    }
    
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
