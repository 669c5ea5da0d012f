package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import kotlin.Metadata;
import kotlin.Unit;
import kotlin.jvm.JvmStatic;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Set;
import java.util.WeakHashMap;

@Metadata(k = 1, mv = {1, 4, 0}, bv = {1, 0, 3}, d1 = "\0\f\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0003\u0018\0 \u00032\u00020\u0001:\u0001\u0003B\u0005\u00a2\u0006\u0002\u0010\u0002\u00a8\u0006\u0004", d2 = {"Lkr/co/sysavan/sspatcher/SSSharedAppContext;", "Landroid/content/ContextWrapper;", "()V", "Companion", "sspatcher_release"})
public final class SharedAppContext extends ContextWrapper {
    private static Context appBaseContext;
    private static SharedAppContext sharedAppContextInstance;
    public static final Companion companion = new Companion(null);
    private static final WeakHashMap<SharedAppContext, Void> notAttachedInstances = new WeakHashMap<>();
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public SharedAppContext() {
        super(null);
        synchronized (notAttachedInstances) {
            Context it = appBaseContext;
            if (it == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appBaseContext");
            }
            attachBaseContext(it);
            Unit unit = Unit.INSTANCE;
        }
    }

    public static final WeakHashMap getNotAttachedInstances() {
        return notAttachedInstances;
    }

    public static final void setAppBaseContext(Context context) {
        appBaseContext = context;
    }

    public static final void setSharedAppContextInstance(SharedAppContext sharedAppContext) {
        sharedAppContextInstance = sharedAppContext;
    }

    public static final void reattachBaseContext(SharedAppContext receiver, Context newBase) {
        receiver.attachBaseContext(newBase);
    }

    public static final Context getAppBaseContext() {
        return appBaseContext;
    }

    public static final Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    public static final SharedAppContext getSharedAppContextInstance() {
        return sharedAppContextInstance;
    }

    @JvmStatic
    public static final synchronized SharedAppContext getSharedInstance() {
        return companion.sharedInstance();
    }

    @JvmStatic
    public static final void initialize(Context context) {
        companion.initialize(context);
    }

    @Metadata(k = 1, mv = {1, 4, 0}, bv = {1, 0, 3}, d1 = "\08\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u0002\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\u0003\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u0010\u0010\f\u001a\u00020\r2\u0006\u0010\u000e\u001a\u00020\u0004H\u0007J\u000e\u0010\u000f\u001a\u00020\r2\u0006\u0010\u0010\u001a\u00020\u0011J\u000e\u0010\u0012\u001a\u00020\r2\u0006\u0010\u0010\u001a\u00020\u0011J\b\u0010\u0013\u001a\u00020\tH\u0007R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082.\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0006X\u0082\u0004\u00a2\u0006\u0002\n\0R\u001c\u0010\u0007\u001a\u0010\u0012\u0004\u0012\u00020\t\u0012\u0006\u0012\u0004\u0018\u00010\n0\bX\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\u000b\u001a\u00020\tX\u0082.\u00a2\u0006\u0002\n\0\u00a8\u0006\u0014", d2 = {"Lkr/co/sysavan/sspatcher/SSSharedAppContext$Companion;", "", "()V", "appBaseContext", "Landroid/content/Context;", "mainThreadHandler", "Landroid/os/Handler;", "notAttachedInstances", "Ljava/util/WeakHashMap;", "Lkr/co/sysavan/sspatcher/SSSharedAppContext;", "Ljava/lang/Void;", "sharedAppContextInstance", "initialize", "", "context", "runOnMainThread", "r", "Ljava/lang/Runnable;", "runOnMainThreadQueue", "sharedInstance", "sspatcher_release"})
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public static final SharedAppContext getSharedAppContextInstance(Companion receiver) {
            return SharedAppContext.getSharedAppContextInstance();
        }

        public static final void setSharedAppContextInstance(Companion receiver, SharedAppContext instance) {
            SharedAppContext.setSharedAppContextInstance(instance);
        }

        @JvmStatic
        public final synchronized SharedAppContext sharedInstance() {
            if (getSharedAppContextInstance(this) == null) {
                SharedAppContext.setSharedAppContextInstance(new SharedAppContext());
            }
            SharedAppContext instance = SharedAppContext.getSharedAppContextInstance();
            if (instance == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sharedAppContextInstance");
            }
            return instance;
        }

        @JvmStatic
        public final void initialize(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            synchronized (SharedAppContext.getNotAttachedInstances()) {
                if (!(context instanceof SharedAppContext)) {
                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
                    SharedAppContext.setAppBaseContext(applicationContext);
                    // Rebind pending instances to the application context.
                    for (SharedAppContext instance : (Set<SharedAppContext>) SharedAppContext.getNotAttachedInstances().keySet()) {
                        if (instance != null) {
                            SharedAppContext.reattachBaseContext(instance, SharedAppContext.getAppBaseContext());
                        }
                    }
                    SharedAppContext.getNotAttachedInstances().clear();
                }
                Unit unit = Unit.INSTANCE;
            }
        }

        public final void runOnMainThread(Runnable r) {
            Intrinsics.checkNotNullParameter(r, "r");
            SharedAppContext.getMainThreadHandler().post(r);
        }

        public final void runOnMainThreadQueue(Runnable r) {
            Intrinsics.checkNotNullParameter(r, "r");
            if (Intrinsics.areEqual(Looper.getMainLooper(), Looper.myLooper())) {
                r.run();
            } else {
                SharedAppContext.getMainThreadHandler().post(r);
            }
        }
    }
}
