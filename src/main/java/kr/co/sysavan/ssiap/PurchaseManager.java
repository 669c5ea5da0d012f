/*
 * Coordinates in-app purchases for the whole app through one static instance created by init.
 * purchase and restoreAllFromMarket claim the single request slot, then startStore launches the
 * store activity with the request's name. That activity calls onStoreResult, which frees the slot,
 * merges the purchased product ids, notifies the Listener and decides whether to show a message.
 * An activity lifecycle tracker keeps the list of live screens, so confirmations and messages
 * appear over the last resumed screen that is not finishing.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.ssiap.billing.IabHelper;
import kr.co.sysavan.ssiap.db.DatabaseBase;

import org.json.JSONArray;

/**
 * The app's in-app purchase facade: the product catalog, purchase and restore through the
 * publishing store's activity, store prices, and the owned items kept in the local database.
 */
public final class PurchaseManager {

    public static final Companion Companion = new Companion();

    /**
     * Null before init and after cleanup; callers of getInstance then get null.
     */
    private static PurchaseManager instance;

    private final Application application;
    private final StoreType storeType;
    private final IStoreImpl storeImpl;
    private final DatabaseBase database;
    /**
     * Bound to the main looper, so an onClose posted here runs on the UI thread whatever thread
     * calls showMessage.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Product ids delivered by successful results since the current request started; startRequest
     * and resetState empty it.
     */
    private final Set<String> restoredProductIds = new HashSet<>();
    /** The app's live screens, the last resumed one at the end (the store activity left out). */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * The single request slot: any value other than None makes startRequest throw. It returns to
     * None in onStoreResult, on the confirmation's cancel button, or in resetState.
     */
    private RequestType request = RequestType.None;
    /**
     * Only restoreAllFromMarket sets it; onStoreResult takes and clears it, so each callback sees
     * one result.
     */
    private PurchaseCallback purchaseCallback;
    private Listener listener;

    private final Application.ActivityLifecycleCallbacks activityTracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            // The store activity itself is no place for messages: it finishes right after a result.
            if (!(activity instanceof GoogleStoreV3)) {
                // Removing before adding moves an already tracked screen to the end instead of
                // listing it twice. For example, resuming A, then B, then A again leaves [B, A].
                screens.remove(activity);
                screens.add(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Dropping destroyed screens keeps the list from holding them past their life.
            screens.remove(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    private PurchaseManager(Application application, StoreType storeType) {
        this.application = application;
        this.storeType = storeType;
        this.storeImpl = new StoreImplMain();
        // The database comes from the store implementation; it stays open for the manager's
        // lifetime and is closed only by cleanup.
        this.database = storeImpl.createDB(application);
    }

    /**
     * The screen for the confirmation and the messages: the last resumed one that is not closing
     * (a screen may close itself as it starts a purchase, as the package preview does).
     */
    private Activity currentActivity() {
        // Walks back from the newest screen. For example, with [A, B] where B is finishing, A is
        // returned; the result is null when the list is empty or every screen is finishing.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).isFinishing()) {
                return screens.get(i);
            }
        }
        return null;
    }

    public static void init(Application application, StoreType storeType) {
        // Re-initialising first tears down the previous instance, so its tracker stops receiving
        // callbacks and its database is closed.
        cleanup();
        // The catalog is a singleton that outlives managers. It gets its preferences here, and its
        // save method does nothing until then.
        ProductCatalog.getInstance().prefs = application.getSharedPreferences("ssiap_catalog", Context.MODE_PRIVATE);
        PurchaseManager manager = new PurchaseManager(application, storeType);
        application.registerActivityLifecycleCallbacks(manager.activityTracker);
        setInstance(manager);
        // Runs after the instance is published, so getInstance already returns the new manager
        // during this call.
        manager.storeImpl.onInitializeFromApplicationStart(application);
    }

    public static void cleanup() {
        if (instance != null) {
            instance.application.unregisterActivityLifecycleCallbacks(instance.activityTracker);
            instance.database.close();
            instance = null;
        }
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    public static void setInstance(PurchaseManager manager) {
        instance = manager;
    }

    public StoreType getStoreType() {
        return storeType;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Also empties the included items; the catalog is process-wide, so this affects every manager.
     */
    public void clearItems() {
        ProductCatalog.getInstance().clear();
    }

    public void addItem(ProductItem item) {
        ProductCatalog.getInstance().add(item);
    }

    public void addIncludedItem(String appId) {
        ProductCatalog.getInstance().includedItems.add(appId);
    }

    /**
     * Buys the catalog item of this app id through the store activity, after a confirmation when
     * Settings.confirmPurchase is on. The outcome reaches the Listener (on success) and a message.
     */
    public void purchase(String appId) {
        final ProductItem item = ProductCatalog.getInstance().getItemByAppId(appId);
        // An unknown app id throws before the request slot is claimed, so the manager stays free.
        if (item == null) {
            throw new IllegalStateException("Unknown store item: " + appId);
        }
        // The slot is claimed before the confirmation, so a second purchase while the dialog is up
        // throws.
        startRequest(RequestType.Purchase);
        Activity activity = currentActivity();
        // With no screen to host the dialog, the store starts at once even when confirmation is
        // on.
        if (!Settings.confirmPurchase || activity == null) {
            startStore(item.getProductId());
            return;
        }
        // Declining frees the slot without starting the store. Back and outside touches can't
        // cancel the dialog, so one of the two buttons always ends it.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.ssiap_confirm_purchase, item.getName(), item.getPrice()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> startStore(item.getProductId()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request = RequestType.None)
                .setCancelable(false)
                .show();
    }

    /**
     * Asks the store for every owned item and records them. The callback gets the result; when it
     * returns true, a failure is also shown as a message.
     */
    public void restoreAllFromMarket(PurchaseCallback callback) {
        // Unlike purchase, there is no confirmation. The callback is stored only after the slot is
        // claimed, so a busy manager throws and leaves the pending callback untouched.
        startRequest(RequestType.RestoreAllFromMarket);
        purchaseCallback = callback;
        startStore(null);
    }

    private void startRequest(RequestType type) {
        if (request != RequestType.None) {
            throw new IllegalStateException("Store request in progress: " + request);
        }
        request = type;
        // Clearing here means getRestoredProductIds reports only the results of the request now
        // starting.
        restoredProductIds.clear();
    }

    private void startStore(String productId) {
        Activity current = currentActivity();
        // Without a live screen, the application context starts the store; it is not an activity,
        // so the intent needs FLAG_ACTIVITY_NEW_TASK.
        Context context = current != null ? current : application;
        Intent intent = new Intent(context, storeImpl.getStoreActivityClass(context));
        // The request travels by name, and GoogleStoreV3 parses it back with valueOf; a null
        // product id, as for a restore, is put as it is.
        intent.putExtra(GoogleStoreV3.EXTRA_REQUEST, request.name());
        intent.putExtra(GoogleStoreV3.EXTRA_PRODUCT_ID, productId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Called by the store activity once its request has ended. */
    void onStoreResult(PurchaseResult result, Set<String> productIds) {
        // The slot is freed first, so a Listener or callback may start the next request from
        // inside its call.
        request = RequestType.None;
        PurchaseCallback callback = purchaseCallback;
        purchaseCallback = null;
        // Only SUCCESS merges ids and calls the Listener; SUCCESS_BUT_NO_PURCHASED_ITEM leaves
        // both untouched.
        if (result == PurchaseResult.SUCCESS) {
            restoredProductIds.addAll(productIds);
            if (listener != null) {
                listener.onRestored();
            }
        }
        // Without a callback, as after purchase, every message is shown; a callback returning
        // false suppresses it. For example, ERROR_TIMEOUT with no callback shows
        // ssiap_error_timeout, while ERROR_PURCHASE_CANCEL maps to 0 and shows nothing either way.
        boolean showMessage = callback == null || callback.onPurchaseResult(result);
        int message = messageOf(result);
        if (showMessage && message != 0) {
            showMessage(application.getString(message), null);
        }
    }

    /**
     * Zero stands for no message; every other value is a string resource id.
     */
    private static int messageOf(PurchaseResult result) {
        switch (result) {
            case ERROR_TIMEOUT:
                return R.string.ssiap_error_timeout;
            case ERROR_MAINTENANCE:
                return R.string.ssiap_error_maintenance;
            case ERROR_PURCHASED_ALREADY:
                return R.string.ssiap_error_purchased_already;
            case ERROR_SYSTEM_ERROR:
                return R.string.ssiap_error_system;
            case ERROR_ETC:
                return R.string.ssiap_error_etc;
            default:
                // Success and a cancel by the user need no message.
                return 0;
        }
    }

    /** Clears the finished request and the product ids of the last restore. */
    public void resetState() {
        request = RequestType.None;
        purchaseCallback = null;
        restoredProductIds.clear();
    }

    public Set<String> getRestoredProductIds() {
        // A copy, so callers can't change the manager's set, and later requests don't change
        // theirs.
        return new HashSet<>(restoredProductIds);
    }

    /** Shows the message over the current screen; onClose runs when it is dismissed. */
    public void showMessage(String message, final Runnable onClose) {
        Activity activity = currentActivity();
        // With no screen to host the dialog, onClose is posted to the main thread rather than run
        // at once, so either way it runs after showMessage returns.
        if (activity == null || activity.isFinishing()) {
            if (onClose != null) {
                handler.post(onClose);
            }
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    // Runs on any dismissal, including the back key as well as OK, so onClose runs
                    // once per shown message.
                    if (onClose != null) {
                        onClose.run();
                    }
                })
                .show();
    }

    /** Asks the store for the prices of these products; the listener gets false when it can't. */
    public void queryStoreItemInfo(Activity activity, List<String> productIds, final OnCompleteQueryStoreItemInfoListener listener) {
        // A separate helper with no saved state, released on every path before the listener runs.
        final IabHelper helper = new IabHelper(activity, Settings.base64PublicKey, null);
        helper.startSetup(setupResult -> {
            if (setupResult.isFailure()) {
                helper.dispose();
                listener.onCompleteQueryStoreItemInfo(false, null);
                return;
            }
            // Prices are keyed by SKU, and the success flag passed on is the query's own result.
            helper.queryInventoryAsync(true, productIds, (result, inventory) -> {
                Map<String, StoreItemInfoFromStore> infos = new HashMap<>();
                for (SkuDetails details : inventory.getSkuMap().values()) {
                    infos.put(details.getSku(), new StoreItemInfoFromStore(details.getSku(), details.getPrice()));
                }
                helper.dispose();
                listener.onCompleteQueryStoreItemInfo(result.isSuccess(), infos);
            });
        });
    }

    public Set<String> getPurchasedIds() {
        Set<String> ids = new HashSet<>();
        // Ids only, so several purchased rows of one product collapse into one entry.
        for (PurchasedStoreItem item : database.getPurchasedItemList()) {
            ids.add(item.getProductId());
        }
        return ids;
    }

    public Collection<PurchasedStoreItem> getPurchasedItems() {
        return database.getPurchasedItemList();
    }

    /** Owned countable items not consumed yet. */
    public List<UnconsumedPurchasedItem> getPendingList() {
        return database.getUnconsumedPurchaseItem();
    }

    /** The store's records of the owned products (receipt data and signature). */
    public Collection<StoreProduct> getStoreProducts() {
        // Copied into a new list, so the caller's changes don't reach the database's list.
        return new ArrayList<>(database.getPurchasedHistoryList());
    }

    /**
     * Package-private: GoogleStoreV3 writes orders through it.
     */
    DatabaseBase getDatabase() {
        return database;
    }

    /**
     * Mirrors the static getInstance and setInstance on the same field.
     */
    public static final class Companion {
        private Companion() {
        }

        public PurchaseManager getInstance() {
            return instance;
        }

        public void setInstance(PurchaseManager manager) {
            instance = manager;
        }
    }

    /** Set by the app before init. */
    public static final class Settings {
        /**
         * Read directly at each use, so a change takes effect on the next purchase or query.
         */
        public static String market = "";
        public static String billingMarket = "";
        public static boolean checkEnabled = false;
        public static int option = 0;
        public static boolean confirmPurchase = true;
        /** The store's public key for purchase signatures; without it no purchase verifies. */
        public static String base64PublicKey = "";

        private Settings() {
        }
    }

    public enum StoreType {
        GoogleStoreV3, SKTStore, SamsungStore, AmazonStore
    }

    public enum ItemType {
        SINGLE_PERMANENCY_ITEM, COUNTABLE_ITEM
    }

    /**
     * None marks a free request slot; the names also travel as the store activity's request extra.
     */
    public enum RequestType {
        None, RestoreAllFromMarket, Purchase, Consume
    }

    /**
     * Produced from billing responses in GoogleStoreV3.resultOf and turned into messages by
     * messageOf.
     */
    public enum PurchaseResult {
        SUCCESS, SUCCESS_BUT_NO_PURCHASED_ITEM, ERROR_PURCHASE_CANCEL, ERROR_TIMEOUT, ERROR_MAINTENANCE,
        ERROR_PURCHASED_ALREADY, ERROR_SYSTEM_ERROR, ERROR_ETC
    }

    public interface PurchaseCallback {
        /** Returns true to have the store's message for the result shown; false shows none. */
        boolean onPurchaseResult(PurchaseResult result);
    }

    public interface Listener {
        /** Owned items were added by a purchase or a restore. */
        void onRestored();
    }

    public interface OnCompleteQueryStoreItemInfoListener {
        void onCompleteQueryStoreItemInfo(boolean success, Map<String, StoreItemInfoFromStore> storeItemId2Info);
    }

    public interface CatalogItem {
        ItemType getItemType();
    }

    public interface StoreProduct {
        String getProductId();

        String getPrice();

        String getSignature();

        String getPurchaseData();
    }

    public static final class ProductItem implements CatalogItem {
        private final String appId;
        private final String productId;
        private final String name;
        private final String price;
        private final ItemType itemType;

        public ProductItem(String appId, String productId, String name, String price, ItemType itemType) {
            this.appId = appId;
            this.productId = productId;
            this.name = name;
            this.price = price;
            this.itemType = itemType;
        }

        public String getAppId() {
            return appId;
        }

        public String getProductId() {
            return productId;
        }

        public String getName() {
            return name;
        }

        public String getPrice() {
            return price;
        }

        @Override
        public ItemType getItemType() {
            return itemType;
        }
    }

    /** The registered products, by product id and by app id, and the receipts saved per store. */
    public static final class ProductCatalog {
        private static final ProductCatalog INSTANCE = new ProductCatalog();
        /**
         * Two indexes of the same items. Adding an item whose product id or app id is already
         * present replaces that entry, and the old item may stay reachable by its other key.
         */
        private final Map<String, ProductItem> itemsByProductId = new HashMap<>();
        private final Map<String, ProductItem> itemsByAppId = new HashMap<>();
        /**
         * App ids added by addIncludedItem; clear empties them along with the items.
         */
        private final Set<String> includedItems = new HashSet<>();
        private SharedPreferences prefs;

        private ProductCatalog() {
        }

        public static ProductCatalog getInstance() {
            return INSTANCE;
        }

        /**
         * Synchronized on the catalog, since every manager and thread shares it.
         */
        synchronized void clear() {
            itemsByProductId.clear();
            itemsByAppId.clear();
            includedItems.clear();
        }

        synchronized void add(ProductItem item) {
            itemsByProductId.put(item.getProductId(), item);
            itemsByAppId.put(item.getAppId(), item);
        }

        public synchronized CatalogItem getItem(String productId) {
            return itemsByProductId.get(productId);
        }

        synchronized ProductItem getItemByAppId(String appId) {
            return itemsByAppId.get(appId);
        }

        /**
         * Stores the receipts as JSON text under the receipt type; before init sets the
         * preferences, they are dropped without notice.
         */
        public void save(String receiptType, JSONArray receipts) {
            if (prefs != null) {
                prefs.edit().putString(receiptType, receipts.toString()).apply();
            }
        }
    }

    /** One recorded order; its purchase data is the store's original purchase JSON. */
    public static final class PurchasedHistoryItem implements StoreProduct {
        private final String orderId;
        private final String productId;
        private final String developerPayload;
        private final String marketPayload;
        private final String signature;

        public PurchasedHistoryItem(String orderId, String productId, String developerPayload, String marketPayload, String signature) {
            this.orderId = orderId;
            this.productId = productId;
            this.developerPayload = developerPayload;
            this.marketPayload = marketPayload;
            this.signature = signature;
        }

        public String getOrderId() {
            return orderId;
        }

        @Override
        public String getProductId() {
            return productId;
        }

        public String getDeveloperPayload() {
            return developerPayload;
        }

        @Override
        public String getSignature() {
            return signature;
        }

        @Override
        public String getPurchaseData() {
            return marketPayload;
        }

        /** The catalog price of the product, or "" when it is not registered. */
        @Override
        public String getPrice() {
            // Looked up on each call, so the price follows the catalog's current entry.
            CatalogItem item = ProductCatalog.getInstance().getItem(productId);
            return item instanceof ProductItem ? ((ProductItem) item).getPrice() : "";
        }
    }

    public static final class PurchasedStoreItem {
        private final String productId;
        private final int quantity;
        private final Date date;

        public PurchasedStoreItem(String productId, int quantity, Date date) {
            this.productId = productId;
            this.quantity = quantity;
            this.date = date;
        }

        public String getProductId() {
            return productId;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    public static final class UnconsumedPurchasedItem {
        private final PurchasedHistoryItem historyItem;

        public UnconsumedPurchasedItem(PurchasedHistoryItem historyItem) {
            this.historyItem = historyItem;
        }

        public PurchasedHistoryItem getHistoryItem() {
            return historyItem;
        }
    }

    public static final class StoreItemInfoFromStore {
        public final String productId;
        public final String price;

        public StoreItemInfoFromStore(String productId, String price) {
            this.productId = productId;
            this.price = price;
        }
    }
}
