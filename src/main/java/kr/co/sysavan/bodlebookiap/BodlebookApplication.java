/*
 * At process start it fills the static AppConfig fields and only then calls
 * AppInitializer.initialize, so any AppConfig value read during initialization is already set.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Application;

import java.util.Locale;

import kr.co.sysavan.ssiap.PurchaseManager;

/**
 * The program's start: the app's settings, then AppInitializer.
 */
public class BodlebookApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must stay before initialize, which otherwise starts with AppConfig not filled in.
        applySettings();
        AppInitializer.initialize(this);
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so on a device this
        // refresh does not run when the process ends.
        AppInitializer.refresh(this);
        super.onTerminate();
    }

    /** The settings the code reads and nobody else sets, all in this one place. */
    static void applySettings() {
        AppConfig.store = PurchaseManager.StoreType.GoogleStoreV3;
        AppConfig.market = "googlemarket";
        AppConfig.contentMode = AppConfig.ContentMode.SongMode;
        // the CMS id names the app's market, where the patcher sends the user to update
        AppConfig.appId = "bodlebookiap_android_" + AppConfig.market;
        AppConfig.productPrefix = "bodlebookiap";
        AppConfig.paidItemGroup = "paiditems";
        // the book the app bundles (owned from the start): its chapter file, copied by the cover
        AppConfig.itemIds = new int[] {200};
        AppConfig.giftIds = new int[] {R.raw.bundled_chapter3};
        AppConfig.tabNames = new String[] {"npk_chapter3.npk"};
        AppConfig.noticeFileName = "notice.html";
        AppConfig.defaultServerUrl = "ssbooks.com_bodlebookiaptale.kr_android_googlemarket";
        AppConfig.couponKey = "sscoupon";
        // Read once at process start. A later change of device locale leaves these values, and
        // region, as they were.
        AppConfig.language = Locale.getDefault().getLanguage();
        AppConfig.countryCode = Locale.getDefault().getCountry();
        AppConfig.region = AppConfig.countryCode;
    }
}
