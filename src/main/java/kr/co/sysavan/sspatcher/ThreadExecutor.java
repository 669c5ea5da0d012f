package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Metadata;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@Metadata(k = 1, mv = {1, 4, 0}, bv = {1, 0, 3}, d1 = "\0\u001a\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\u0002\b\u0002\n\u0002\u0010\t\n\u0002\b\u0004\u0018\0 \b2\u00020\u0001:\u0002\b\tB%\b\u0007\u0012\b\b\u0002\u0010\u0002\u001a\u00020\u0003\u0012\b\b\u0002\u0010\u0004\u001a\u00020\u0003\u0012\b\b\u0002\u0010\u0005\u001a\u00020\u0006\u00a2\u0006\u0002\u0010\u0007\u00a8\u0006\n", d2 = {"Lkr/co/sysavan/sspatcher/SSThreadExecutor;", "Ljava/util/concurrent/ThreadPoolExecutor;", "coreN", "", "maxN", "keepAliveMs", "", "(IIJ)V", "Companion", "DefThreadFactory", "sspatcher_release"})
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

    @Metadata(k = 1, mv = {1, 4, 0}, bv = {1, 0, 3}, d1 = "\0 \n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\b\u0002\u0018\0 \t2\u00020\u0001:\u0001\tB\u0011\b\u0007\u0012\b\b\u0002\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004J\u0010\u0010\u0005\u001a\u00020\u00062\u0006\u0010\u0007\u001a\u00020\bH\u0016R\u000e\u0010\u0002\u001a\u00020\u0003X\u0082\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\n", d2 = {"Lkr/co/sysavan/sspatcher/SSThreadExecutor$DefThreadFactory;", "Ljava/util/concurrent/ThreadFactory;", "name", "", "(Ljava/lang/String;)V", "newThread", "Ljava/lang/Thread;", "r", "Ljava/lang/Runnable;", "Companion", "sspatcher_release"})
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

        @Metadata(k = 1, mv = {1, 4, 0}, bv = {1, 0, 3}, d1 = "\0\u0012\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\u0005", d2 = {"Lkr/co/sysavan/sspatcher/SSThreadExecutor$DefThreadFactory$Companion;", "", "()V", "count", "Ljava/util/concurrent/atomic/AtomicInteger;", "sspatcher_release"})
        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    @Metadata(k = 1, mv = {1, 4, 0}, bv = {1, 0, 3}, d1 = "\0\u001a\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\b\n\0\n\u0002\u0010\t\n\u0002\b\u0002\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0006X\u0082T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0007\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\0\u00a8\u0006\b", d2 = {"Lkr/co/sysavan/sspatcher/SSThreadExecutor$Companion;", "", "()V", "CORE_POOL_SIZE", "", "KEEP_ALIVE", "", "MAXIMUM_POOL_SIZE", "sspatcher_release"})
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
