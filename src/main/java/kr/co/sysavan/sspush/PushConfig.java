package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import kr.co.sysavan.sspatcher.Logger;

/**
 * Push service setup options.
 *
 * @see #forGoogleFcm
 * @see #forBaidu
 * @see #forXiaomiMiPush
 * @see #forAmazonAdm
 * @see #forNone
 */
public class PushConfig {
    public final SSPushCore.PushProvider provider;
    public String launchActivityName = "";
    public int notificationIdOrIcon = 0;
    public int notificationIcon = 0;
    public int notificationColor = 0xff9e9e9e;
    public boolean optedOut = false;
    public boolean muted = false;
    public boolean alertEnabled = true;
    public String baiduAppId = null;
    public String xiaomiAppId = null;
    public String xiaomiAppKey = null;
    public final String appKey;

    final Context appContext;

    /**
     * Reads the launch activity and the default notification icon and color once, at construction.
     * Each lookup that fails is logged and leaves its field at the initial value.
     */
    private PushConfig(Context context, String sspushAppKey, SSPushCore.PushProvider provider) {
        appContext = context.getApplicationContext();
        this.appKey = sspushAppKey;
        this.provider = provider;

        PackageManager packageManager = context.getPackageManager();

        Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            // No launcher intent: fall back to the single MAIN activity of the package, if there is exactly one.
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.setPackage(context.getPackageName());
            List<ResolveInfo> activities = packageManager.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // With no MAIN activity, or with more than one, no guess is made and
            // launchActivityName stays empty.
            if (activities.size() == 1) {
                try {
                    String actUrl = activities.get(0).activityInfo.name;
                    // The class is loaded only to build an explicit component. A load failure is
                    // logged and the name stays empty.
                    Class<?> clsMain = appContext.getClassLoader().loadClass(actUrl);
                    launchIntent = new Intent(appContext, clsMain);
                } catch (Exception e) {
                    Logger.e(SSPushCore.TAG, "", e);
                }
            }
        }

        if (launchIntent != null) {
            try {
                // An intent without a component throws here and is caught, leaving the name empty.
                launchActivityName = launchIntent.getComponent().getClassName();
            } catch (Exception e) {
                Logger.e(SSPushCore.TAG, "", e);
            }
        }

        // These are the Firebase Messaging manifest meta-data keys. When the app has no meta-data,
        // metaData is null and the throw is caught, so the field defaults survive (icon 0, grey
        // color). When meta-data exists but a key is missing, getInt returns 0, so a missing color
        // entry replaces the grey default with 0.
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            final String ICON = "com.google.firebase.messaging.default_notification_icon";
            final String COLOR = "com.google.firebase.messaging.default_notification_color";
            notificationIcon = metaData.getInt(ICON, 0);
            notificationColor = metaData.getInt(COLOR, 0);
        } catch (Exception e) {
            Log.e(SSPushCore.TAG, "", e);
        }
    }

    /**
     * @param appKey     SSPush 에서 발급받은 App Key.
     * @return Push service setup options. Google Firebase Cloud Messaging.
     */
    public static PushConfig forGoogleFcm(Context context, String appKey) {
        return new PushConfig(context, appKey, SSPushCore.PushProvider.GoogleFCM);
    }

    /**
     * 알림 아이콘 및 색상을 수동으로 설정할 경우에만 사용. <br>
     * 특별한 이유가 없으면 {@link #forGoogleFcm(Context, String)} 을 사용할 것을 추천.
     */
    @Deprecated
    public static PushConfig forGoogleFcmWithIconColor(Context context, String appKey, int notificationIcon, int notificationColor) {
        // The explicit arguments overwrite the icon and color the constructor read from the
        // manifest.
        PushConfig pc = new PushConfig(context, appKey, SSPushCore.PushProvider.GoogleFCM);
        pc.notificationIcon = notificationIcon;
        pc.notificationColor = notificationColor;
        return pc;
    }

    /**
     * @param appKey {@link kr.co.sysavan.sspush.SSPushCore#PushProvider SSPush} 에서 발급받은 App Key.
     * @param baiduAppId Baidu Push 앱 ID.
     * @return Push service setup options. BAIDU Push Notification.
     */
    public static PushConfig forBaidu(Context context, String appKey, String baiduAppId) {
        PushConfig pc = new PushConfig(context, appKey, SSPushCore.PushProvider.Baidu);
        pc.baiduAppId = baiduAppId;
        return pc;
    }

    /**
     * @param appKey {@link kr.co.sysavan.sspush.SSPushCore#PushProvider SSPush} 에서 발급받은 App Key.
     * @return Push service setup options. Xiaomi MiPush Notification.
     */
    public static PushConfig forXiaomiMiPush(Context context, String appKey, String xiaomiAppId, String xiaomiAppKey) {
        PushConfig pc = new PushConfig(context, appKey, SSPushCore.PushProvider.XiaomiMiPush);
        pc.xiaomiAppId = xiaomiAppId;
        pc.xiaomiAppKey = xiaomiAppKey;
        return pc;
    }

    /**
     * @param appKey {@link kr.co.sysavan.sspush.SSPushCore#PushProvider SSPush} 에서 발급받은 App Key.
     * @return Push service setup options. Amazon Device Messaging Push Notification.
     */
    public static PushConfig forAmazonAdm(Context context, String appKey) {
        return new PushConfig(context, appKey, SSPushCore.PushProvider.AmazonADM);
    }

    /**
     * @return Push service setup options. Do not use any push services.
     */
    public static PushConfig forNone(Context context, String ssPushAppKey) {
        return new PushConfig(context, ssPushAppKey, SSPushCore.PushProvider.None);
    }



    /** 기본 알림 아이콘 및 색상 설정.
     * @param notificationIcon 알림창 아이콘.
     * @param notificationColor 알림창 아이콘 색상.
     * */
    public PushConfig setDefaultIconAndColor(int notificationIcon, int notificationColor) {
        // Overrides the values the constructor read from the manifest. Returns this for chaining.
        this.notificationIcon = notificationIcon;
        this.notificationColor = notificationColor;
        return this;
    }

    public PushConfig setMuted(boolean muted) {
        // Stored only in this object until apply passes it to SSPushCore.
        this.muted = muted;
        return this;
    }


    void apply(Context context) {
        // Every setting is stored in SSPushCore before initialize is called. An opted-out config
        // still stores its settings but does not call initialize.
        SSPushCore.setLaunchActivityName(context, launchActivityName);
        SSPushCore.setNotificationIdOrIcon(context, notificationIdOrIcon);
        SSPushCore.setNotificationIcon(context, notificationIcon);
        SSPushCore.setNotificationColor(context, notificationColor);
        SSPushCore.setOptedOut(context, optedOut);
        SSPushCore.setMuted(context, muted);

        if (!optedOut) {
            SSPushCore.initialize(context);
        }
    }

    public PushConfig setAlertEnabled(boolean alertEnabled) {
        this.alertEnabled = alertEnabled;

        return this;
    }
}
