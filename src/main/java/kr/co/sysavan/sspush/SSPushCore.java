/*
 * Sets up and configures the push library. init records the application and the activity a tapped
 * push opens, and setConfig keeps the config. initialize may run many times: each call refreshes
 * the stored device description and asks SubscribeRequestTask to send the subscription, while the
 * lifecycle handler and SSPush start only once per application context. The other setters and
 * getters each read or write one PushPrefs key, and writes happen only when the value changes.
 */
package kr.co.sysavan.sspush;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SSUDID;

/**
 * Core of the push library: the app hands it its launch activity and a {@link PushConfig}; the
 * config's settings are kept in {@link PushPrefs}, the device is described there, taps on a push
 * are followed, the push client is started (through {@link SSPush}) and the device subscription
 * is sent to the notification server.
 */
public class SSPushCore {
    public static final String TAG = "SSPush";

    /**
     * The kinds of push service the library can name; initialize itself subscribes with the FCM
     * method.
     */
    public enum PushProvider {
        GoogleFCM,
        Baidu,
        XiaomiMiPush,
        AmazonADM,
        None
    }

    /** Post notifications even while an activity of the app is in front. */
    public static boolean notifyAlways = false;

    /**
     * Bound to the main looper, so anything posted through it runs on the main thread.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread named sspush runs queued tasks one at a time, in order, and does not keep
     * the process from exiting.
     */
    static final Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "sspush");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static Application application;
    private static PushConfig config;
    /** The application the tap handler and the push client were set up for (once per process). */
    private static Context startedFor;

    /**
     * @param launchActivityClassName the activity a tapped push opens.
     */
    public static void init(Application app, String launchActivityClassName) {
        application = app;
        // The launch activity name is stored under the push client class key, which
        // getPushClientClassName reads back.
        PushPrefs.setStringIfChanged(app, PushPrefs.KEY_PUSHCLIENT_CLASSNAME, launchActivityClassName);
    }

    public static void setConfig(PushConfig pushConfig) {
        // The config is kept so that later describeDevice calls send its appKey; apply then runs
        // with the config's own app context.
        config = pushConfig;
        pushConfig.apply(pushConfig.appContext);
    }

    static void initialize(Context context) {
        final Context app = context.getApplicationContext();
        // This runs on every call, so a change of locale, time zone or version since the last call
        // marks the subscription dirty.
        describeDevice(app);

        // The comparison is by reference, so the lifecycle handler and the push client are set up
        // once per application context; registering again would add a second handler.
        if (startedFor != app) {
            startedFor = app;
            if (app instanceof Application) {
                ((Application) app).registerActivityLifecycleCallbacks(new PushNotifier.ActivityLifecycleHandler());
            }
            // SSPush: the notification channel, the server settings, and the push client (FCM),
            // which hands its token to SubscribeRequestTask through SSPush_FCM.updateToken
            try {
                // A failure to start the push client is logged, and the subscription below is
                // still sent.
                SSPush.INSTANCE.initializeManually(new push.PushConfig());
            } catch (Exception e) {
                Logger.e(TAG, "push client not started", e);
            }
        }
        // Sent on every call, after the device fields above are refreshed, naming the FCM method
        // and the key of the stored FCM token.
        SubscribeRequestTask.sendSubscription(app, SSPush_FCM.METHOD, PushPrefs.KEY_FCM_DEVICE_TOKEN);
    }

    /** The fields the subscription form sends; a change marks the subscription dirty. */
    private static void describeDevice(Context context) {
        // The non-short-circuit |= makes every setter run; with || the fields after the first
        // change would never be stored.
        boolean changed = false;
        // Without a config, the app key is stored as an empty string.
        changed |= PushPrefs.setStringIfChanged(context, PushPrefs.KEY_APPID_OLD_CMSID, config != null ? config.appKey : "");
        changed |= PushPrefs.setStringIfChanged(context, PushPrefs.KEY_LANGUAGE, Locale.getDefault().getLanguage());
        changed |= PushPrefs.setStringIfChanged(context, PushPrefs.KEY_COUNTRY, Locale.getDefault().getCountry());
        changed |= PushPrefs.setStringIfChanged(context, PushPrefs.KEY_TIMEZONE, TimeZone.getDefault().getID());
        changed |= PushPrefs.setStringIfChanged(context, PushPrefs.KEY_DEVICE_UID, SSUDID.getSSUDID(context));
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName and a failed lookup both leave version empty, and that empty
            // value is still compared and stored below.
            version = info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
        changed |= PushPrefs.setStringIfChanged(context, PushPrefs.KEY_APP_VERSION, version);
        changed |= PushPrefs.setStringIfChanged(context, PushPrefs.KEY_DEVICE_NAME, Build.DEVICE);
        changed |= PushPrefs.setStringIfChanged(context, PushPrefs.KEY_DEVICE_MODEL, Build.MODEL);
        changed |= PushPrefs.setStringIfChanged(context, PushPrefs.KEY_DEVICE_VERSION, Build.VERSION.RELEASE);
        // This method only ever sets the dirty flag and never clears it.
        if (changed) {
            PushPrefs.setBooleanIfChanged(context, PushPrefs.KEY_DIRTY, true);
        }
    }

    public static void setLaunchActivityName(Context context, String name) {
        // Stored under the target intent key, which is separate from the push client class key
        // that init writes.
        PushPrefs.setStringIfChanged(context, PushPrefs.KEY_TARGET_INTENT, name);
    }

    public static void setNotificationIdOrIcon(Context context, int resId) {
        // Stored as the large icon, which getLargeIcon reads back.
        PushPrefs.setIntIfChanged(context, PushPrefs.KEY_NOTICENTER_ICON, resId);
    }

    public static void setNotificationIcon(Context context, int resId) {
        PushPrefs.setIntIfChanged(context, PushPrefs.KEY_NOTICENTER_SMALL_ICON, resId);
    }

    public static void setNotificationColor(Context context, int color) {
        PushPrefs.setIntIfChanged(context, PushPrefs.KEY_NOTICENTER_CIRCLE_COLOR, color);
    }

    public static void setOptedOut(Context context, boolean optedOut) {
        // Stored inverted, because the key holds the on state: opting out writes false, and
        // isActive reads the key with true as its default.
        PushPrefs.setBooleanIfChanged(context, PushPrefs.KEY_PUSH_ON_OFF, !optedOut);
    }

    public static void setMuted(Context context, boolean muted) {
        // Muting is kept apart from opting out, and isPushPaused reads this flag.
        PushPrefs.setBooleanIfChanged(context, PushPrefs.KEY_PAUSE_PUSH, muted);
    }

    public static int getLargeIcon(Context context) {
        return PushPrefs.getInt(context, PushPrefs.KEY_NOTICENTER_ICON, 0);
    }

    public static int getSmallIcon(Context context) {
        return PushPrefs.getInt(context, PushPrefs.KEY_NOTICENTER_SMALL_ICON, 0);
    }

    public static int getSmallIconColor(Context context) {
        // A fixed default color is returned until setNotificationColor stores one; both icon
        // getters return 0 when nothing is stored.
        return PushPrefs.getInt(context, PushPrefs.KEY_NOTICENTER_CIRCLE_COLOR, 0xff9e9e9e);
    }

    public static String getPushClientClassName(Context context) {
        return PushPrefs.getString(context, PushPrefs.KEY_PUSHCLIENT_CLASSNAME);
    }

    public static boolean isLargeIconEnabled(Context context) {
        // Reads false when the key was never written.
        return PushPrefs.getBoolean(context, PushPrefs.KEY_NOTICENTER_LARGE_AND_SMALL_ICON, false);
    }

    public static boolean isPushPaused(Context context) {
        return PushPrefs.getBoolean(context, PushPrefs.KEY_PAUSE_PUSH, false);
    }

    public static boolean isActive(Context context) {
        return PushPrefs.getBoolean(context, PushPrefs.KEY_PUSH_ON_OFF, true);
    }

    public static void setBadgeCount(Context context, int count) {
        // The context is not used; the count goes straight to SSPush.
        SSPush.INSTANCE.setBadgeCount(count);
    }
}
