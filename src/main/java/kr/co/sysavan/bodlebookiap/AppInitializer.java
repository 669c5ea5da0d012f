/*
 * Runs the app-wide startup sequence against one Application. It checks the content mode, measures
 * the display and stores landscape-oriented sizes and scale factors in AppConfig static fields,
 * and reads the version and label. It then configures and starts purchases, push, the image cache,
 * the event bus listener, book data, the patcher, the web log, sounds, coupons, the image loader,
 * recommendations, remote config and analytics. Some steps depend on order:
 * PurchaseManager.Settings is filled before PurchaseManager.init, and the patcher is configured
 * before the web log checks its user key. refresh only cleans up the purchase manager.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import kr.co.sysavan.SoundPlayer;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.recommend.RecommendManager;
import kr.co.sysavan.bodlebookiap.remoteconfig.RemoteConfigManager;
import kr.co.sysavan.bodlebookiap.ui.AlbumPlayer;
import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.CacheStore;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;
import kr.co.sysavan.sspush.PushConfig;
import kr.co.sysavan.sspush.SSPushCore;
import kr.co.sysavan.ssutils.SSUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.greenrobot.eventbus.EventBus;

public class AppInitializer
{
    public static void initialize(Application application)
    {
        // 앱 초기화를 여기에 넣는다.
        UiUtils.init(application);
        // Fails before any subsystem is touched if the content mode was left undefined.
        if (AppConfig.contentMode == AppConfig.ContentMode.NotDefine) {
            throw new IllegalStateException("AppMode must be defined.");
        }

        /* Calculate screen resolution */
        Point p = new Point();
        Display d = ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // From KitKat on, getRealSize gives the full physical size including system bars; older
        // versions fall back to getSize, which excludes them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            d.getRealSize(p);
        }
        else
        {
            d.getSize(p);
        }
        // Width is always the longer side and height the shorter, so a portrait 1080x1920 reading
        // still stores 1920 by 1080.
        AppConfig.screenWidth = Math.max(p.x, p.y);
        AppConfig.screenHeight = Math.min(p.x, p.y);

        AppConfig.deviceKey = SSWebLog.getDeviceKey(application);

        float f1024 = 1024f;
        float f768 = 768f;
        float f2048 = 2048f;

        // Scales are taken against a 1024x768 base. For example, 1920x1080 gives xScale 1.875,
        // yScale 1.40625, minScale 1.40625 and imageScale 0.9375.
        float xScale = (float) Math.max(p.x, p.y) / f1024;
        float yScale = (float) Math.min(p.x, p.y) / f768;
        float imageScale = (float) Math.max(p.x, p.y) / f2048;

        AppConfig.xScale = xScale;
        // Using the smaller axis ratio means content scaled by it fits inside both screen
        // dimensions.
        AppConfig.scale = Math.min(xScale, yScale);
        AppConfig.imageScale = imageScale;

        UiUtils.prepare((Context) application);

        try {
            PackageInfo pinfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            // versionName must parse as a double, so a name like "1.2.3" throws and ends up in the
            // catch below.
            AppConfig.versionNumber = Double.parseDouble(pinfo.versionName);

            ApplicationInfo applicationInfo = application.getApplicationInfo();
            AppConfig.appName = applicationInfo.loadLabel(application.getPackageManager()).toString();

            Log.i("BodleBookIap", "Application Name="+AppConfig.appName+" Version="+AppConfig.versionNumber);
        } catch (Exception e) {
            // Any failure reading the version or label stops initialization here, before purchases
            // or any later subsystem starts.
            throw new IllegalStateException();
        }

        // These static settings are written before PurchaseManager.init below; the same market
        // value is used for both market and billing market, and checking is switched off.
        PurchaseManager.Settings.market = AppConfig.market;
        PurchaseManager.Settings.billingMarket = AppConfig.market;
        PurchaseManager.Settings.checkEnabled = false;
        PurchaseManager.Settings.option = AppConfig.iapOption;

        PurchaseManager.init(application, AppConfig.store);

        registerPush(application);

        // The cache is initialized before its option is applied.
        CacheStore.ImageCache.getInstance().init(application);
        CacheStore.ImageCache.getInstance().setCacheOption(AppConfig.cacheOption);

        // GiftManager 초기화
        GiftManager.getInstance().init(application);
        // 앨범 재생 이벤트 (PlayAllEvent, PlaySingleItemEvent)
        if (!EventBus.getDefault().isRegistered(AlbumPlayer.getInstance())) {
            // The isRegistered guard keeps a second initialize call from registering the same
            // subscriber twice, which EventBus rejects with an exception.
            EventBus.getDefault().register(AlbumPlayer.getInstance());
        }

        // BookDataManager 초기화
        BookDataManager.getInstance().setApplication(application);
        BookDataManager.getInstance().refresh();

        // Patcher 초기화
        SSPatcher patcher = SSPatcher.inst();
        patcher.setApplication(application);
        // The patcher must be configured before the user key check below, which reads from the
        // same SSPatcher instance.
        patcher.setConfigWithVariant(AppConfig.appId, AppConfig.market, "galtab");
        patcher.setAutoCheck(true);
        patcher.setSilentMode(true);

        SSWebLog l = SSWebLog.getInstance();
        l.setServerUrl("http://weblog.example/q.php");

        // The web log starts only when the patcher already holds a user key; otherwise it is left
        // unstarted by this method.
        if ( SSPatcher.inst().getUserKey() != null ) {
            l.start();
        }

        // 효과음 초기화
        SoundPlayer.getInstance().init(application);
        SoundPlayer.getInstance().loadSound(R.raw.mainbutton, R.raw.mainbutton);
        SoundPlayer.getInstance().loadSound(R.raw.balloon, R.raw.balloon);
        SoundPlayer.getInstance().loadSound(R.raw.enter_playground, R.raw.enter_playground);

        // Init coupon
        if (AppConfig.couponKey != null && !AppConfig.couponKey.isEmpty()) {
            // Coupons are set up only when a non-empty coupon key is configured; a null or empty
            // key skips them.
            SSCouponManager.initialize(application, AppConfig.appId, AppConfig.couponKey);
        }

        initImageLoader(application);

        SSUtils.setApp(application);

        RecommendManager.getInstance().setContext(application);
        // Each manager gets its context before fetching.
        RecommendManager.getInstance().fetchRemoteConfig();

        RemoteConfigManager.getInstance().setContext(application);
        RemoteConfigManager.getInstance().fetchRemoteConfig();

        AnalyticsTracker.getInstance().init(application);
    }

    /**
     * Only purchase state is cleaned up; every other subsystem set up in initialize keeps running.
     */
    public static void refresh(Application application)
    {
        PurchaseManager.cleanup();

    }


    /**
     * Push is initialized with the intro activity's class name, then given Amazon ADM config when
     * the store is AmazonStore and Google FCM config for any other store.
     */
    private static void registerPush(Application application)
    {
        SSPushCore.init(application, IntroActivity.class.getName());

        boolean isAmazon = AppConfig.store == PurchaseManager.StoreType.AmazonStore;

        SSPushCore.setConfig(isAmazon ? PushConfig.forAmazonAdm(application.getApplicationContext(), AppConfig.appId) : PushConfig.forGoogleFcm(application.getApplicationContext(), AppConfig.appId));
    }

    private static void initImageLoader(Application application)
    {

        // These defaults cache images in memory and scale them exactly; they apply to every
        // display request that passes no options of its own.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();

        ImageLoader.getInstance()
                .init(new ImageLoaderConfiguration.Builder(application)
                        .defaultDisplayImageOptions(defaultOptions)
                        .build());
    }
}
