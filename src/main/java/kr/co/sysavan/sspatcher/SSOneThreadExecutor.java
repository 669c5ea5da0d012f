/*
 * ThreadPoolExecutor limited to one worker thread that runs tasks one at a time, in submission
 * order, from an unbounded LinkedBlockingQueue. Both constructors install a thread factory that
 * stores each newly built worker in the public thread field and gives it the current priority.
 * Because of this, setPriority can adjust the live thread as well as future ones. The unnamed
 * constructor numbers its threads with a counter, while the named one gives every thread the same
 * name.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SSOneThreadExecutor extends java.util.concurrent.ThreadPoolExecutor {
    /**
     * The default of 5 equals Thread.NORM_PRIORITY; the factories read this field each time they
     * create a thread.
     */
    private int priority = 5;
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    /**
     * In seconds; with core and maximum size both 1, this only matters if core-thread timeout is
     * enabled.
     */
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
    java.lang.Thread thread) {
        this.thread = thread;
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
    
    public static final class Companion {
        
        private Companion() {
            super();
        }
    }
}
