package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ThreadExecutor extends ThreadPoolExecutor {
    private static final long KEEP_ALIVE_MS = 0;
    private static final int CORE_POOL_SIZE = 3;
    private static final int MAXIMUM_POOL_SIZE = 3;
    public static final Companion companion = new Companion(null);

    public ThreadExecutor() {
        this(0, 0, 0L, 7, null);
    }

    public ThreadExecutor(int coreN) {
        this(coreN, 0, 0L, 6, null);
    }

    public ThreadExecutor(int coreN, int maxN) {
        this(coreN, maxN, 0L, 4, null);
    }

    public ThreadExecutor(int coreN, int maxN, long keepAliveMs) {
        super(coreN, maxN, keepAliveMs, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new DefThreadFactory(null, 1, null));
    }

    // Each set bit in the mask selects the default for that argument.
    public ThreadExecutor(int i, int i2, long j, int i3, DefaultConstructorMarker marker) {
        this((i3 & 1) != 0 ? CORE_POOL_SIZE : i, (i3 & 2) != 0 ? MAXIMUM_POOL_SIZE : i2, (i3 & 4) != 0 ? KEEP_ALIVE_MS : j);
    }

    private static final class DefThreadFactory implements ThreadFactory {
        private static final AtomicInteger count = new AtomicInteger(1);
        public static final Companion companion = new Companion(null);
        private final String name;

        public DefThreadFactory() {
            this(null, 1, null);
        }

        public DefThreadFactory(String name2) {
            Intrinsics.checkNotNullParameter(name2, "name");
            this.name = name2;
        }

        // Bit 1 of the mask selects the default thread name.
        public DefThreadFactory(String str, int i, DefaultConstructorMarker marker) {
            this((i & 1) != 0 ? "SSThreadExecutor" : str);
        }

        @Override
        public Thread newThread(Runnable r) {
            Intrinsics.checkNotNullParameter(r, "r");
            Thread t = new Thread(r, this.name + " #" + count.getAndIncrement());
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
