package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@kotlin.Metadata(mv = {1, 4, 0}, bv = {1, 0, 3}, k = 1, d1 = {"\u0000*\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0002\n\u0002\u0010\b\n\u0000\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0010\u0002\n\u0002\b\u0004\b\u0016\u0018\u0000 \u00122\u00020\u0001:\u0001\u0012B\u0007\b\u0016\u00a2\u0006\u0002\u0010\u0002B\u000f\b\u0016\u0012\u0006\u0010\u0003\u001a\u00020\u0004\u00a2\u0006\u0002\u0010\u0005J\u0010\u0010\u000e\u001a\u00020\u000f2\u0006\u0010\u0003\u001a\u00020\u0004H\u0002J\u000e\u0010\u0010\u001a\u00020\u000f2\u0006\u0010\u0011\u001a\u00020\u0007R\u000e\u0010\u0006\u001a\u00020\u0007X\u0082\u000e\u00a2\u0006\u0002\n\u0000R\u001a\u0010\b\u001a\u00020\tX\u0086.\u00a2\u0006\u000e\n\u0000\u001a\u0004\b\n\u0010\u000b\"\u0004\b\f\u0010\r\u00a8\u0006\u0013"}, d2 = {"Lkr/co/sysavan/sspatcher/SSOneThreadExecutor;", "Ljava/util/concurrent/ThreadPoolExecutor;", "()V", "executorName", "", "(Ljava/lang/String;)V", "priority", "", "thread", "Ljava/lang/Thread;", "getThread", "()Ljava/lang/Thread;", "setThread", "(Ljava/lang/Thread;)V", "initThreadFactory", "", "setThreadPriority", "prior", "Companion", "sspatcher_release"})
public class SSOneThreadExecutor extends java.util.concurrent.ThreadPoolExecutor {
    private int priority = 5;
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final int KEEP_ALIVE = 10;
    @org.jetbrains.annotations.NotNull()
    public java.lang.Thread thread;
    public static final kr.co.sysavan.sspatcher.SSOneThreadExecutor.Companion Companion = new kr.co.sysavan.sspatcher.SSOneThreadExecutor.Companion();
    
    private final void initThreadFactory(java.lang.String executorName) {
        setThreadFactory(new ThreadFactory() {
            @java.lang.Override()
            public final java.lang.Thread newThread(java.lang.Runnable runnable) {
                setThread(new java.lang.Thread(runnable, executorName));
                getThread().setPriority(priority);
                return getThread();
            }
        });
    }
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.Thread getThread() {
        return thread;
    }
    
    public final void setThread(@org.jetbrains.annotations.NotNull()
    java.lang.Thread p0) {
        thread = p0;
    }
    
    public SSOneThreadExecutor() {
        super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<java.lang.Runnable>());
        setThreadFactory(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);
            
            @java.lang.Override()
            public java.lang.Thread newThread(java.lang.Runnable r) {
                setThread(new java.lang.Thread(r, "SSOneThreadExecutor #" + count.getAndIncrement()));
                getThread().setPriority(priority);
                return getThread();
            }
        });
    }
    
    public SSOneThreadExecutor(@org.jetbrains.annotations.NotNull()
    java.lang.String executorName) {
        super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<java.lang.Runnable>());
        initThreadFactory(executorName);
    }
    
    // Applies the priority to the worker thread if it already exists and to threads created later.
    public final void setPriority(int prior) {
        priority = prior;
        if (thread != null) {
            thread.setPriority(priority);
        }
    }
    
    @kotlin.Metadata(mv = {1, 4, 0}, bv = {1, 0, 3}, k = 1, d1 = {"\u0000\u0014\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0002\b\u0002\n\u0002\u0010\b\n\u0002\b\u0003\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\u0000R\u000e\u0010\u0005\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\u0000R\u000e\u0010\u0006\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\u0000\u00a8\u0006\u0007"}, d2 = {"Lkr/co/sysavan/sspatcher/SSOneThreadExecutor$Companion;", "", "()V", "CORE_POOL_SIZE", "", "KEEP_ALIVE", "MAXIMUM_POOL_SIZE", "sspatcher_release"})
    public static final class Companion {
        
        private Companion() {
            super();
        }
    }
}
