/*
 * Gathers the app's analytics calls behind one lazily created shared tracker. The tracker sends
 * named events with Bundle parameters to Firebase, and writes some purchase records as JSON to
 * SSWebLog. init() must run first: it creates the FirebaseAnalytics instance and swaps the
 * discarding sink for a real one. Events routed through the sink are dropped before init, while
 * every other event method calls the analytics field directly, and that field stays null until
 * init. Most popup and kidslock methods only fix an event name and action, then hand off to the
 * two private bundle builders.
 */
package kr.co.sysavan.bodlebookiap.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.giftlist.Book;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SSWebLog;
import kr.co.sysavan.ssiap.PurchaseManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {
    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static AnalyticsTracker instance;

    /**
     * Null until init(); only setCurrentScreen checks for null before using it.
     */
    private FirebaseAnalytics analytics;
    // Discards events until init() replaces it with a Firebase-backed sink
    private AnalyticsSink sink = new NullAnalyticsSink();

    private AnalyticsTracker() {}

    /**
     * Returns the shared tracker, creating it on first use; the second null check inside the lock
     * covers a thread that waited while another one created it.
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a popup event whose parameters are the action and, under popup_type, the label;
     * callers pass a package id or a title as the label.
     */
    private void logPopupEvent(String eventName, String action, String label) {
        Bundle b = new Bundle();
        b.putString("action", action);
        b.putString("popup_type", label);
        analytics.logEvent(eventName, b);
    }

    /**
     * Always logs "purchase_item", with itemId under item_id and the label under popup_type.
     */
    private void logPurchaseEvent(String itemId, String action, String label) {
        Bundle b = new Bundle();
        b.putString("action", action);
        b.putString("item_id", itemId);
        b.putString("popup_type", label);
        analytics.logEvent("purchase_item", b);
    }

    /**
     * Maps a menu index to a screen name, e.g. 1 gives "Main-playground"; any index other than 0,
     * 1 or 2 logs just "Main-".
     */
    public void logMainMenuTap(int value) {
        StringBuilder builder = new StringBuilder();
        builder.append("Main-");
        switch (value) {
            case 0:
                builder.append("albums");
                break;
            case 1:
                builder.append("playground");
                break;
            case 2:
                builder.append("store");
                break;

        }

        logScreenView(builder.toString());
    }

    /**
     * Does nothing before init(), because analytics is still null then.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        if (analytics != null) {
            analytics.setCurrentScreen(activity, screenName, screenClass);
        }
    }

    /**
     * Replacing the sink is what lets logScreenView, logStoreEvent, logMyAlbumEvent and
     * logPlaygroundEvent start sending instead of discarding.
     */
    public void init(Application application) {
        analytics = FirebaseAnalytics.getInstance(application);
        sink = new AnalyticsSink(analytics);
    }

    public void logScreenView(String screenName) {
        sink.logViewItem(screenName);
    }

    /**
     * Sent through the sink as a "ga_event" under category "Store", so it is dropped silently
     * before init().
     */
    public void logStoreEvent(String action, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("category", "Store");
        bundle.putString("action", action);
        bundle.putString("label", label);
        sink.logGaEvent(bundle);
    }

    public void logPlaygroundIconTap(String title, String appId, String bookType) {
        Bundle b = new Bundle();
        b.putString("action", title);
        b.putString("app_id", appId);
        b.putString("banner_type", bookType);
        analytics.logEvent("playground_icon_tap", b);
    }

    /**
     * Writes one purchase_info JSON record to SSWebLog for each book in the list. Every record
     * carries the same first flag and item count; an empty list writes nothing.
     */
    public void logPurchaseInfo(ArrayList<Book> books) {
        int purchaseItemNum = PurchaseManager.getInstance().getPurchasedItems().size();
        // True only when exactly one purchased item is recorded; zero or several give false.
        boolean isFirstPurchase = purchaseItemNum == 1;

        int type = 1;
        for (Book b : books) {
            Double.parseDouble(b.price.replace(",", ""));

            if (b.priceState == 3) {
                type = 3;
            } else if (b.priceState == 2) {
                type = 2;
            }

            if (PurchaseManager.getInstance().getStoreType() == PurchaseManager.StoreType.GoogleStoreV3) {
                Collection<PurchaseManager.StoreProduct> products = PurchaseManager.getInstance().getStoreProducts();
                if (products.size() > 0) {
                    for (PurchaseManager.StoreProduct product : products) {
                        if (product != null && b.productId.equals(product.getProductId())) {
                            product.getPrice();
                        }
                    }
                }
            } else if (PurchaseManager.getInstance().getStoreType() == PurchaseManager.StoreType.AmazonStore) {
            }

            double installTime = BookDataManager.getInstance().getInstallTime();
            double nowTime = System.currentTimeMillis();
            // currentTimeMillis is in milliseconds, so if the stored install time uses the same
            // unit the division yields seconds, e.g. a 90,000 ms gap gives 90.0.
            double elapsedTime = (nowTime - installTime) / 1000;

            // A JSONException is swallowed, so that book's record is skipped without notice.
            try {
                JSONObject json = new JSONObject();
                json.put("event", "purchase_info");
                json.put("first", isFirstPurchase);
                json.put("elapsed_time", elapsedTime);
                json.put("item_num", purchaseItemNum);
                String str = json.toString();
                SSWebLog.getInstance().addLog(str);
            } catch (JSONException e) {
            }
        }
    }

    public void logRemoteFetch(boolean ok) {
        Bundle b = new Bundle();
        b.putBoolean("fetch", ok);
        analytics.logEvent("remote_fetch", b);
    }

    public void logSettingTap() {
        // A null bundle logs the event with no parameters.
        analytics.logEvent("setting_tap", null);
    }

    /**
     * Sent through the sink under category "MyAlbum" with no label, unlike the store and
     * playground variants.
     */
    public void logMyAlbumEvent(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("category", "MyAlbum");
        bundle.putString("action", action);
        sink.logGaEvent(bundle);
    }

    public void logPlaygroundEvent(String action, String label){
        Bundle bundle = new Bundle();
        bundle.putString("category", "Playground");
        bundle.putString("action", action);
        bundle.putString("label", label);
        sink.logGaEvent(bundle);
    }


    /**
     * For each book, logs two Firebase events: one with the item details (price type, numeric
     * price, product id) and one with the purchase context (first flag, elapsed time, purchased
     * item count).
     */
    public void logPurchaseItemInfo(ArrayList<Book> books) {
        int purchaseItemNum = PurchaseManager.getInstance().getPurchasedItems().size();
        boolean isFirstPurchase = purchaseItemNum == 1;

        for (Book b : books) {
            // Commas are stripped before parsing, e.g. "1,200" becomes 1200.0; text that is still
            // not a number throws NumberFormatException, which the try below does not cover.
            double price = Double.parseDouble(b.price.replace(",", ""));
            // priceState 3 maps to "event", 2 maps to "new", and every other value maps to
            // "general".
            String priceType = "general";
            if (b.priceState == 3) {
                priceType = "event";

            } else if (b.priceState == 2) {
                priceType = "new";

            }
            double installTime = BookDataManager.getInstance().getInstallTime();
            double nowTime = System.currentTimeMillis();
            double elapsedTime = (nowTime - installTime) / 1000;
            Bundle itemInfo = new Bundle();
            itemInfo.putString("type", priceType);
            itemInfo.putDouble("price", price);
            itemInfo.putString("store_item_id", b.productId);

            Bundle actionInfo = new Bundle();
            actionInfo.putBoolean("first", isFirstPurchase);
            actionInfo.putDouble("elapsed_time", elapsedTime);
            actionInfo.putInt("item_num", purchaseItemNum);

            // Any exception from logEvent, including the one from a null analytics before init(),
            // is caught and written to the error log, so the loop goes on to the next book.
            try {
                analytics.logEvent("purchase_item_info", itemInfo);
                analytics.logEvent("purchase_action_info", actionInfo);
            } catch (Exception e) {
                Logger.error("Analytics", String.format("Analytics - Crash: %s", e));
            }
        }
    }

    /**
     * Sends the same event as logTodayRecommendPopupView and logTodayRecommendPopupOpen:
     * "today_recommend" with action "popup_show".
     */
    public void logTodayRecommendPopupShown(String title) {
        logPopupEvent("today_recommend", "popup_show", title);
    }

    /**
     * logItemClick("A", "p1") sends item_id "A", action "item_click" and popup_type "p1".
     */
    public void logItemClick(String title ,String packageId) {
        logPurchaseEvent(title, "item_click", packageId);
    }

    public void logTodayRecommendPopupView(String packageId) {
        logPopupEvent("today_recommend", "popup_show", packageId);
    }
    /**
     * The kidslock show, success and fail methods share the "purchase_item" event with different
     * actions; the first argument becomes item_id.
     */
    public void logKidslockShow(String action, String packageId) {
        logPurchaseEvent(action, "kidslock_show", packageId);
    }
    public void logTodayRecommendPopupClick(String packageId) {
        logPopupEvent("today_recommend", "popup_click", packageId);
    }
    public void logKidslockSuccess(String action, String packageId) {
        logPurchaseEvent(action, "kidslock_success", packageId);
    }
    public void logTodayRecommendPopupCancel(String packageId) {
        logPopupEvent("today_recommend", "popup_cancel", packageId);
    }

    public void logKidslockFail(String action, String packageId) {
        logPurchaseEvent(action, "kidslock_fail", packageId);
    }
    public void logTodayRecommendKidslockShow(String packageId) {
        logPopupEvent("today_recommend", "kidslock_show", packageId);
    }

    public void logTodayRecommendKidslockSuccess(String packageId) {
        logPopupEvent("today_recommend", "kidslock_success", packageId);
    }

    public void logTodayRecommendKidslockFail(String packageId) {
        logPopupEvent("today_recommend", "kidslock_fail", packageId);
    }

    public void logTodayRecommendGoStore(String packageId) {
        logPopupEvent("today_recommend", "go_store", packageId);
    }

    /**
     * The purchase_recommend methods mirror the today_recommend ones and differ only in the event
     * name.
     */
    public void logPurchaseRecommendPopupShow(String packageId) {
        logPopupEvent("purchase_recommend", "popup_show", packageId);
    }

    public void logTodayRecommendPopupOpen(String packageId) {
        logPopupEvent("today_recommend", "popup_show", packageId);
    }
    public void logPurchaseRecommendPopupClick(String packageId) {
        logPopupEvent("purchase_recommend", "popup_click", packageId);
    }

    public void logPurchaseRecommendPopupCancel(String packageId) {
        logPopupEvent("purchase_recommend", "popup_cancel", packageId);
    }

    public void logPurchaseRecommendKidslockShow(String packageId) {
        logPopupEvent("purchase_recommend", "kidslock_show", packageId);
    }

    public void logPurchaseRecommendKidslockSuccess(String packageId) {
        logPopupEvent("purchase_recommend", "kidslock_success", packageId);
    }

    public void logPurchaseRecommendKidslockFail(String packageId) {
        logPopupEvent("purchase_recommend", "kidslock_fail", packageId);
    }

    public void logPurchaseRecommendGoStore(String packageId) {
        logPopupEvent("purchase_recommend", "go_store", packageId);
    }

    /**
     * Uses its own event with only an item_id and does not go through the popup bundle builder.
     */
    public void logPurchaseRecommendSkip(String packageId) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", packageId);
        analytics.logEvent("purchase_recommend_skip", bundle);
    }

    public void logCategoryMenuTap(String value) {
        Bundle b = new Bundle();
        b.putString("name", value);
        analytics.logEvent("category_menu_tap", b);
    }

    public void logTopTap(String value) {
        Bundle b = new Bundle();
        b.putString("name",value);
        analytics.logEvent("top_tap", b);
    }

    public void logAlbumIconTap(String value) {
        Bundle b = new Bundle();
        b.putString("type", value);
        analytics.logEvent("album_icon_tap", b);
    }

    public void logPlayerControlbarTap(String e) {
        Bundle bundle = new Bundle();
        bundle.putString("action", e);
        analytics.logEvent("player_controlbar_tap", bundle);
    }

    /**
     * store_package_tap and package_purchase both carry the value as store_item_id.
     */
    public void logStorePackageTap(String value) {
        Bundle b = new Bundle();
        b.putString("store_item_id", value);
        analytics.logEvent("store_package_tap", b);
    }


    public void logPackagePurchase(String value) {
        Bundle b = new Bundle();
        b.putString("store_item_id", value);
        analytics.logEvent("package_purchase", b);
    }

    public void logPackagePreviewIconTap(String value) {
        Bundle b = new Bundle();
        b.putString("album_id", value);
        analytics.logEvent("package_preview_icon", b);
    }
}
