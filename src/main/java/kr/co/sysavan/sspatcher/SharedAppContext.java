/*
 * Holds the process-wide application Context together with shared helpers: a coroutine scope,
 * preferences, an HTTP client and a main-thread handler. Instances are ContextWrappers that may be
 * built before initialize runs. Such an instance records itself in a weak pending set, and
 * initialize later attaches each pending instance to the application context and empties the set.
 * The constructor and initialize lock the same map, so each instance is either attached at once or
 * queued before the next scan. get, prefs and anything built on them throw until initialize or
 * init has run.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.JvmStatic;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Set;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;
import okhttp3.OkHttpClient;
import java.util.WeakHashMap;

public final class SharedAppContext extends ContextWrapper {
    /**
     * Written only by initialize, and always with context.getApplicationContext(), never with a
     * SharedAppContext.
     */
    private static Context appBaseContext;
    private static SharedAppContext sharedAppContextInstance;
    public static final Companion companion = new Companion(null);
    /**
     * Used as a weak set whose values are always null. A pending instance that becomes unreachable
     * drops out without ever being attached.
     */
    private static final WeakHashMap<SharedAppContext, Void> notAttachedInstances = new WeakHashMap<>();
    /**
     * Bound to the main looper when the class loads, so anything posted from any thread runs on
     * the main thread.
     */
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public SharedAppContext() {
        // The wrapper starts with no base Context, so calls that reach the base have nothing to
        // delegate to until attachBaseContext runs.
        super(null);
        // Reading appBaseContext and queueing under the lock that initialize holds means an
        // instance cannot slip between the two paths and stay unattached.
        synchronized (notAttachedInstances) {
            Context it = appBaseContext;
            if (it == null) {
                // attached by initialize() once the application context is known
                notAttachedInstances.put(this, null);
            } else {
                attachBaseContext(it);
            }
        }
    }

    /** The application context (set by {@link #initialize}); every area reads it through here. */
    public static final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));

    /**
     * Reads the field without locking. It throws IllegalStateException until an application
     * context has been stored.
     */
    public static Context get() {
        Context c = appBaseContext;
        if (c == null) {
            throw new IllegalStateException("SharedAppContext.initialize(context) was not called");
        }
        return c;
    }

    public static void init(Context context) {
        companion.initialize(context);
    }

    public static CoroutineScope scope() {
        return scope;
    }

    /**
     * The file name is the package name plus "_preferences", so package "a.b" reads
     * "a.b_preferences". MODE_PRIVATE keeps the file private to the app. Both get() calls throw
     * before initialization.
     */
    public static SharedPreferences prefs() {
        return get().getSharedPreferences(get().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static OkHttpClient httpClient() {
        return HttpClient.getDefaultClient();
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

    /**
     * Lets the companion reach the protected attachBaseContext. ContextWrapper accepts a base only
     * once, so this is called only for instances taken from the pending set.
     */
    public static final void reattachBaseContext(SharedAppContext receiver, Context newBase) {
        receiver.attachBaseContext(newBase);
    }

    public static final Context getAppBaseContext() {
        return appBaseContext;
    }

    public static final Handler getMainLoopHandler() {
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
            // On the first call, or after initialize has cleared the cached instance, a new
            // SharedAppContext is built, and its constructor attaches or queues it.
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
                // A SharedAppContext passed in is ignored entirely, so a wrapper never becomes its
                // own base and nothing changes.
                if (!(context instanceof SharedAppContext)) {
                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
                    // The cached instance is cleared only when the application context differs
                    // from the stored one. Calling initialize again with the same application
                    // keeps the existing shared instance.
                    if (SharedAppContext.getAppBaseContext() != applicationContext) {
                        // a new application (a new process or test run): a fresh shared instance for it
                        SharedAppContext.setSharedAppContextInstance(null);
                    }
                    SharedAppContext.setAppBaseContext(applicationContext);
                    // Rebind pending instances to the application context.
                    for (SharedAppContext instance : (Set<SharedAppContext>) SharedAppContext.getNotAttachedInstances().keySet()) {
                        if (instance != null) {
                            SharedAppContext.reattachBaseContext(instance, SharedAppContext.getAppBaseContext());
                        }
                    }
                    SharedAppContext.getNotAttachedInstances().clear();
                }
            }
        }

        public final void runOnMainThread(Runnable r) {
            Intrinsics.checkNotNullParameter(r, "r");
            // Always posts, even on the main thread, so r runs only after the current message has
            // finished.
            SharedAppContext.getMainLoopHandler().post(r);
        }

        public final void runOnMainThreadQueue(Runnable r) {
            Intrinsics.checkNotNullParameter(r, "r");
            // On the main thread r runs synchronously before this returns, and from other threads
            // it is posted instead. Callers therefore see different ordering in the two cases.
            if (Intrinsics.areEqual(Looper.getMainLooper(), Looper.myLooper())) {
                r.run();
            } else {
                SharedAppContext.getMainLoopHandler().post(r);
            }
        }
    }
}
