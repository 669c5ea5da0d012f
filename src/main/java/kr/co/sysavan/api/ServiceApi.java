/*
 * Serves as a static entry point that holds the application context, creates HTTP request tasks on
 * a shared OkHttp client, and stores per-category version numbers in the "ssserviceapi_versions"
 * preferences file. initialize must run first: until context is set, getLastVersion returns 0 and
 * setLastVersion does nothing. That first initialize also sets up the player, event, counter and
 * vid companions, whose instances the getters then return. The shared client and executor can be
 * replaced through setters, and each new task uses whichever client is current when it is created.
 */
package kr.co.sysavan.api;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.jvm.JvmStatic;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.HttpClient;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public final class ServiceApi {
    public static final String TAG = "sssapi";
    /**
     * Application context kept for the whole process; it is null until initialize or setContext
     * sets it, and it gates both version methods and initialize itself.
     */
    private static Context context;
    public static final ServiceApi INSTANCE = new ServiceApi();
    /**
     * Shared executor returned by getCommonTaskExecutor; setCommonTaskExecutor replaces it and
     * rejects null.
     */
    private static ThreadPoolExecutor commonTaskExecutor = (ThreadPoolExecutor) new SSOneThreadExecutor("SSServiceApi");
    /**
     * Read on each createHttpRequestTask call, so replacing it affects only tasks created
     * afterwards.
     */
    private static OkHttpClient commonHttpClient = HttpClient.getDefaultClient();

    private ServiceApi() {}

    /**
     * Lowercases the category with Locale.US so the key does not depend on the device locale;
     * "Video" and "VIDEO" both read key "video". Returns 0 when not initialized or when nothing
     * was saved under that key.
     */
    @JvmStatic
    public static final int getLastVersion(String category) {
        Intrinsics.checkNotNullParameter(category, "category");
        Context ctx = context;
        if(ctx != null) {
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("ssserviceapi_versions", 0);
            Locale locale = Locale.US;
            Intrinsics.checkNotNullExpressionValue(locale, "Locale.US");
            String key = category.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(key, "(this as java.lang.String).toLowerCase(locale)");
            return sharedPreferences.getInt(key, 0);
        } else {
            return 0;
        }
    }

    /**
     * Passes the application context of ctx so the task keeps no reference to a shorter-lived
     * context, and starts the request before returning the task. bodyData is not null-checked.
     */
    @JvmStatic
    public static final HttpRequestTask createHttpRequestTask(Context ctx, String url, RequestBody bodyData, HttpRequestTask.ResponseHandler handler) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(handler, "handler");
        Context c = ctx.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(c, "c");
        HttpRequestTask task = new HttpRequestTask(c, commonHttpClient);
        task.request(url, bodyData, handler);
        return task;
    }

    /**
     * Example: setLastVersion("Video", 3) stores video=3 and logs "version saved [Video] : 3" with
     * the original casing. apply writes asynchronously; before initialize the call does nothing.
     */
    @JvmStatic
    public static final void setLastVersion(String category, int currentVersion) {
        Intrinsics.checkNotNullParameter(category, "category");
        Context ctx = context;
        if(ctx != null) {
            SharedPreferences.Editor editor = ctx.getSharedPreferences("ssserviceapi_versions", 0).edit();
            Locale locale = Locale.US;
            Intrinsics.checkNotNullExpressionValue(locale, "Locale.US");
            String key = category.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(key, "(this as java.lang.String).toLowerCase(locale)");
            editor.putInt(key, currentVersion);
            editor.apply();
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            Locale formatLocale = Locale.US;
            Object[] args = new Object[]{category, Integer.valueOf(currentVersion)};
            String message = String.format(formatLocale, "version saved [%s] : %d", args);
            Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(locale, format, *args)");
            Logger.log("sssapi", message);
        }
    }

    @JvmStatic
    public static final SSSApiPlayer getRealmConfig(String realm) {
        Intrinsics.checkNotNullParameter(realm, "realm");
        return SSSApiPlayer.Companion.getInstance(realm);
    }

    /**
     * Only a call made while context is null takes effect; later calls, or calls after setContext
     * stored a non-null context, skip all companion setup. The four companions are initialized in
     * the order player, event, counter, vid, each with the application context.
     */
    @JvmStatic
    public static final void initialize(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        if(context == null) {
            context = c.getApplicationContext();
            SSSApiPlayer.Companion playerCompanion = SSSApiPlayer.Companion;
            Context playerContext = c.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(playerContext, "c.applicationContext");
            playerCompanion.initialize(playerContext);
            SSSApiEvent.Companion eventCompanion = SSSApiEvent.Companion;
            Context eventContext = c.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(eventContext, "c.applicationContext");
            eventCompanion.initialize(eventContext);
            CounterApi.Companion counterCompanion = CounterApi.Companion;
            Context counterContext = c.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(counterContext, "c.applicationContext");
            counterCompanion.initialize(counterContext);
            VidApi.Companion vidCompanion = VidApi.Companion;
            Context vidContext = c.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(vidContext, "c.applicationContext");
            vidCompanion.initialize(vidContext);
        }

    }

    @JvmStatic
    public static final VidApi getVidInstance() {
        return VidApi.Companion.getInstance();
    }

    @JvmStatic
    public static final CounterApi getCounter() {
        return CounterApi.Companion.getInstance();
    }

    @JvmStatic
    public static final SSSApiEvent getEventInstance() {
        return SSSApiEvent.Companion.getInstance();
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Writing null here lets a later initialize run the full setup again.
     */
    public final void setContext(Context context) {
        ServiceApi.context = context;
    }

    public final void setCommonTaskExecutor(ThreadPoolExecutor executor) {
        Intrinsics.checkNotNullParameter(executor, "<set-?>");
        commonTaskExecutor = executor;
    }

    public final void setCommonHttpClient(OkHttpClient client) {
        Intrinsics.checkNotNullParameter(client, "<set-?>");
        commonHttpClient = client;
    }

    public final ThreadPoolExecutor getCommonTaskExecutor() {
        return commonTaskExecutor;
    }

    public final OkHttpClient getCommonHttpClient() {
        return commonHttpClient;
    }
}
