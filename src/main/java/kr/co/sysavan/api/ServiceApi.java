package kr.co.sysavan.api;

import android.content.Context;
import android.content.SharedPreferences;

import d.ah;
import d.l.b.ak;
import d.l.b.bp;
import d.l.k;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.HttpClient;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

@ah(a = 1, b = {1, 4, 0}, c = {1, 0, 3}, d = "\0h\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\u0002\b\u0002\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0004\n\u0002\u0018\u0002\n\0\b\u00c7\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\b\u0010\u0017\u001a\u00020\u0018H\u0007J*\u0010\u0019\u001a\u00020\u001a2\u0006\u0010\u001b\u001a\u00020\u00122\u0006\u0010\u001c\u001a\u00020\u00042\b\u0010\u001d\u001a\u0004\u0018\u00010\u001e2\u0006\u0010\u001f\u001a\u00020 H\u0007J\b\u0010!\u001a\u00020\"H\u0007J\u0010\u0010#\u001a\u00020$2\u0006\u0010%\u001a\u00020\u0004H\u0007J\u0010\u0010&\u001a\u00020'2\u0006\u0010(\u001a\u00020\u0012H\u0007J\u0010\u0010)\u001a\u00020*2\u0006\u0010+\u001a\u00020\u0004H\u0007J\u0018\u0010,\u001a\u00020'2\u0006\u0010%\u001a\u00020\u00042\u0006\u0010-\u001a\u00020$H\u0007J\b\u0010.\u001a\u00020/H\u0007R\u000e\u0010\u0003\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u001a\u0010\u0005\u001a\u00020\u0006X\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0007\u0010\b\"\u0004\b\t\u0010\nR\u001a\u0010\u000b\u001a\u00020\fX\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\r\u0010\u000e\"\u0004\b\u000f\u0010\u0010R\u001c\u0010\u0011\u001a\u0004\u0018\u00010\u0012X\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0013\u0010\u0014\"\u0004\b\u0015\u0010\u0016\u00a8\u00060", e = {"Lkr/co/sysavan/ssserviceapi/SSServiceApi;", "", "()V", "TAG", "", "commonHttpClient", "Lokhttp3/OkHttpClient;", "getCommonHttpClient", "()Lokhttp3/OkHttpClient;", "setCommonHttpClient", "(Lokhttp3/OkHttpClient;)V", "commonTaskExecutor", "Ljava/util/concurrent/ThreadPoolExecutor;", "getCommonTaskExecutor", "()Ljava/util/concurrent/ThreadPoolExecutor;", "setCommonTaskExecutor", "(Ljava/util/concurrent/ThreadPoolExecutor;)V", "context", "Landroid/content/Context;", "getContext", "()Landroid/content/Context;", "setContext", "(Landroid/content/Context;)V", "counterInstance", "Lkr/co/sysavan/ssserviceapi/SSSApiCounter;", "createHttpRequestTask", "Lkr/co/sysavan/ssserviceapi/SSSApiHttpRequestTask;", "ctx", "url", "bodyData", "Lokhttp3/RequestBody;", "handler", "Lkr/co/sysavan/ssserviceapi/SSSApiHttpRequestTask$ResponseHandler;", "eventInstance", "Lkr/co/sysavan/ssserviceapi/SSSApiEvent;", "getLastVersionSSSApiForAndroid", "", "category", "initialize", "", "c", "playerInstance", "Lkr/co/sysavan/ssserviceapi/SSSApiPlayer;", "realm", "setLastVersionSSSApiForAndroid", "currentVersion", "vidInstance", "Lkr/co/sysavan/ssserviceapi/SSSApiVid;", "sspatcher_release"})
public final class ServiceApi {
    public static final String TAG = "sssapi";
    private static Context context;
    public static final ServiceApi INSTANCE = new ServiceApi();
    private static ThreadPoolExecutor commonTaskExecutor = (ThreadPoolExecutor) new SSOneThreadExecutor("SSServiceApi");
    private static OkHttpClient commonHttpClient = HttpClient.getDefaultClient();

    private ServiceApi() {}

    @k
    public static final int getLastVersion(String category) {
        ak.g(category, "category");
        Context ctx = context;
        if(ctx != null) {
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("ssserviceapi_versions", 0);
            Locale locale = Locale.US;
            ak.c(locale, "Locale.US");
            String key = category.toLowerCase(locale);
            ak.c(key, "(this as java.lang.String).toLowerCase(locale)");
            return sharedPreferences.getInt(key, 0);
        } else {
            return 0;
        }
    }

    @k
    public static final HttpRequestTask createHttpRequestTask(Context ctx, String url, RequestBody bodyData, HttpRequestTask.ResponseHandler handler) {
        ak.g(ctx, "ctx");
        ak.g(url, "url");
        ak.g(handler, "handler");
        Context c = ctx.getApplicationContext();
        ak.c(c, "c");
        HttpRequestTask task = new HttpRequestTask(c, commonHttpClient);
        task.request(url, bodyData, handler);
        return task;
    }

    @k
    public static final void setLastVersion(String category, int currentVersion) {
        ak.g(category, "category");
        Context ctx = context;
        if(ctx != null) {
            SharedPreferences.Editor editor = ctx.getSharedPreferences("ssserviceapi_versions", 0).edit();
            Locale locale = Locale.US;
            ak.c(locale, "Locale.US");
            String key = category.toLowerCase(locale);
            ak.c(key, "(this as java.lang.String).toLowerCase(locale)");
            editor.putInt(key, currentVersion);
            editor.apply();
            bp stringCompanion = bp.a;
            Locale formatLocale = Locale.US;
            Object[] args = new Object[]{category, Integer.valueOf(currentVersion)};
            String message = String.format(formatLocale, "version saved [%s] : %d", args);
            ak.c(message, "java.lang.String.format(locale, format, *args)");
            Logger.log("sssapi", message);
        }
    }

    @k
    public static final SSSApiPlayer getRealmConfig(String realm) {
        ak.g(realm, "realm");
        return SSSApiPlayer.Companion.getInstance(realm);
    }

    @k
    public static final void initialize(Context c) {
        ak.g(c, "c");
        if(context == null) {
            context = c.getApplicationContext();
            SSSApiPlayer.Companion playerCompanion = SSSApiPlayer.Companion;
            Context playerContext = c.getApplicationContext();
            ak.c(playerContext, "c.applicationContext");
            playerCompanion.initialize(playerContext);
            SSSApiEvent.Companion eventCompanion = SSSApiEvent.Companion;
            Context eventContext = c.getApplicationContext();
            ak.c(eventContext, "c.applicationContext");
            eventCompanion.initialize(eventContext);
            CounterApi.Companion counterCompanion = CounterApi.Companion;
            Context counterContext = c.getApplicationContext();
            ak.c(counterContext, "c.applicationContext");
            counterCompanion.initialize(counterContext);
            VidApi.Companion vidCompanion = VidApi.Companion;
            Context vidContext = c.getApplicationContext();
            ak.c(vidContext, "c.applicationContext");
            vidCompanion.initialize(vidContext);
        }

    }

    @k
    public static final VidApi getVidInstance() {
        return VidApi.Companion.getInstance();
    }

    @k
    public static final CounterApi getCounter() {
        return CounterApi.Companion.getInstance();
    }

    @k
    public static final SSSApiEvent getEventInstance() {
        return SSSApiEvent.Companion.getInstance();
    }

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        ServiceApi.context = context;
    }

    public final void setCommonTaskExecutor(ThreadPoolExecutor executor) {
        ak.g(executor, "<set-?>");
        commonTaskExecutor = executor;
    }

    public final void setCommonHttpClient(OkHttpClient client) {
        ak.g(client, "<set-?>");
        commonHttpClient = client;
    }

    public final ThreadPoolExecutor getCommonTaskExecutor() {
        return commonTaskExecutor;
    }

    public final OkHttpClient getCommonHttpClient() {
        return commonHttpClient;
    }
}
