/*
 * Answers install checks and opens store pages, both on the Application held by SSUtils, so
 * SSUtils.setApp must have run before either call.
 */
package kr.co.sysavan.ssutils;

import android.app.Application;
import android.content.pm.PackageManager;

import kr.co.sysavan.sspatcher.SSMarket;

/** App-store helpers on the application held by {@link SSUtils}. */
public final class StoreUtils {

    private StoreUtils() {
    }

    /**
     * True when the app is installed on this device. The package name decides; storeId is the
     * app's id at stores that list it by id, not needed for the check on Android.
     */
    public static boolean isInstalled(String packageName, String storeId) {
        Application app = SSUtils.getApplication();
        try {
            // Flags 0 asks for no extra package details; only whether the lookup throws matters.
            app.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the page of appId in this app's market (the store app, or its web page when the store
     * app is missing). packageName is the app the page is for.
     */
    public static boolean openStore(String packageName, String appId) {
        Application app = SSUtils.getApplication();
        SSMarket market = SSMarket.INSTANCE;
        // findMarket picks the market for this app and launchMarket opens appId there; its boolean
        // is returned unchanged, and packageName is not used.
        return market.launchMarket(app, market.findMarket(app), appId, false, true);
    }
}
