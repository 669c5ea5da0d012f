/*
 * Thread pool built on ThreadPoolExecutor with an unbounded LinkedBlockingQueue and a factory that
 * names threads "SSThreadExecutor #n" at priority 4. It defaults to 3 core and 3 maximum threads
 * with zero keep-alive. The shorter constructors fill omitted arguments by passing a bitmask to
 * the mask constructor. Because an unbounded queue never refuses a task, the pool never grows past
 * coreN and extra tasks wait in the queue. maxN still must be at least coreN and positive, or
 * ThreadPoolExecutor throws IllegalArgumentException.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ThreadExecutor extends ThreadPoolExecutor {
    /**
     * Core threads do not time out by default, so this applies only to threads beyond the core
     * size, which this queue never causes to be created.
     */
    private static final long KEEP_ALIVE_MS = 0;
    private static final int CORE_POOL_SIZE = 3;
    private static final int MAXIMUM_POOL_SIZE = 3;
    public static final Companion companion = new Companion(null);

    public ThreadExecutor() {
        // Mask 7 sets bits 1, 2 and 4, so all three defaults apply and the pool is (3, 3, 0 ms).
        this(0, 0, 0L, 7, null);
    }

    public ThreadExecutor(int coreN) {
        // Mask 6 keeps coreN and defaults maxN to 3 and keep-alive to 0. ThreadExecutor(5)
        // therefore asks for core 5 with max 3, and ThreadPoolExecutor throws
        // IllegalArgumentException.
        this(coreN, 0, 0L, 6, null);
    }

    public ThreadExecutor(int coreN, int maxN) {
        // Mask 4 defaults only the keep-alive, to 0 ms.
        this(coreN, maxN, 0L, 4, null);
    }

    public ThreadExecutor(int coreN, int maxN, long keepAliveMs) {
        // Each executor gets its own factory, but the thread counter is static, so numbering
        // continues across executors.
        super(coreN, maxN, keepAliveMs, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new DefThreadFactory(null, 1, null));
    }

    // Each set bit in the mask selects the default for that argument.
    public ThreadExecutor(int coreN, int maxN, long keepAliveMs, int defaultsMask, DefaultConstructorMarker marker) {
        this((defaultsMask & 1) != 0 ? CORE_POOL_SIZE : coreN, (defaultsMask & 2) != 0 ? MAXIMUM_POOL_SIZE : maxN, (defaultsMask & 4) != 0 ? KEEP_ALIVE_MS : keepAliveMs);
    }

    private static final class DefThreadFactory implements ThreadFactory {
        /**
         * Shared by every factory and starting at 1, so the first thread created anywhere is "#1".
         */
        private static final AtomicInteger count = new AtomicInteger(1);
        public static final Companion companion = new Companion(null);
        private final String name;

        public DefThreadFactory() {
            // Mask 1 selects the default name "SSThreadExecutor".
            this(null, 1, null);
        }

        public DefThreadFactory(String name) {
            Intrinsics.checkNotNullParameter(name, "name");
            this.name = name;
        }

        // Bit 1 of the mask selects the default thread name.
        public DefThreadFactory(String name, int defaultsMask, DefaultConstructorMarker marker) {
            this((defaultsMask & 1) != 0 ? "SSThreadExecutor" : name);
        }

        @Override
        public Thread newThread(Runnable r) {
            Intrinsics.checkNotNullParameter(r, "r");
            // With the default name, successive threads are "SSThreadExecutor #1",
            // "SSThreadExecutor #2" and so on.
            Thread t = new Thread(r, this.name + " #" + count.getAndIncrement());
            // Priority 4 is one below Thread.NORM_PRIORITY (5).
            t.setPriority(4);
            return t;
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
