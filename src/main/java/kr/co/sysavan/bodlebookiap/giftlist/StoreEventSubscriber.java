/*
 * Handles store taps, purchases and restores as a process-wide singleton registered on the default
 * EventBus. Callers post a StoreAction subclass; onEvent calls its perform, which calls back into
 * the private dialog, purchase and grant methods. A paid purchase may first pass through a
 * preference dialog, a Chinese-language promotion dialog or a warning that the item is already
 * covered, before PurchaseManager.purchase runs. Grants from the free-item dialog, from
 * GrantAction and from RestoreListener all go through grantBook, which updates the PlaybackState
 * count and calls BookDataManager.purchaseBook. register must run before any action is posted,
 * because events posted earlier reach no subscriber here.
 */
package kr.co.sysavan.bodlebookiap.giftlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.MainTabController;
import kr.co.sysavan.bodlebookiap.PackagePreviewActivity;
import kr.co.sysavan.bodlebookiap.PlaybackState;
import kr.co.sysavan.bodlebookiap.PreferDialog;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.UiUtils;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.promotion.PromotionDialog;
import kr.co.sysavan.bodlebookiap.promotion.PromotionItem;
import kr.co.sysavan.bodlebookiap.promotion.PromotionPolicy;
import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreEventSubscriber {

    private static final String TAG = "StoreEventSubscriber";

    private static StoreEventSubscriber instance = null;

    private StoreEventSubscriber() {}

    /**
     * The instance is created lazily on the first call and then reused for the life of the
     * process.
     */
    public static StoreEventSubscriber getInstance() {
        if (instance == null) {
            instance = new StoreEventSubscriber();
        }
        return instance;
    }

    /**
     * Starts receiving store actions and the grants of purchases and restores. context is the
     * main screen, which the tab switch after a grant goes to.
     */
    public void register(Context context) {
        // EventBus throws if the same subscriber registers twice, so repeated calls skip
        // registration. The purchase listener is still replaced on each call, carrying the newest
        // context.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        PurchaseManager.getInstance().setListener(new RestoreListener(context, this));
    }

    /**
     * onEvent subscribes to this base type, so each subclass still reaches it, because EventBus by
     * default delivers events to subscribers of their supertypes.
     */
    private abstract static class StoreAction {
        protected abstract void perform(StoreEventSubscriber subscriber);
    }

    /**
     * Passes skipWarning as true, which skips only the preference dialog. The Chinese promotion
     * and the coverage warning can still appear, and the callback runs just before the network
     * check in purchase.
     */
    public static class PreviewPurchaseAction extends StoreAction {

        private Context context;
        private Book book;
        private Callback callback;

        public PreviewPurchaseAction(Context context, Book book, Callback callback) {
            this.context = context;
            this.book = book;
            this.callback = callback;
        }

        @Override
        protected void perform(StoreEventSubscriber subscriber) {
            AnalyticsTracker.getInstance().logStoreEvent("preview_item_purchase", book.bookAppId);
            subscriber.handleStoreItem(context, book, true, callback);
        }
    }

    /**
     * Free items go to a confirmation dialog that grants without payment. Packages open their
     * preview unless showPreview is false. Everything else goes through handleStoreItem.
     */
    public static class StoreItemAction extends StoreAction {

        private boolean skipWarning = false;
        private boolean showPreview = true;
        private Context context;
        private Book book;

        public StoreItemAction(Context context, Book book) {
            this.context = context;
            this.book = book;
        }

        @Override
        protected void perform(StoreEventSubscriber subscriber) {
            if (book.free) {
                AnalyticsTracker.getInstance().logStoreEvent("free_item_download", book.bookAppId);
                subscriber.showFreeDialog(context, book);
            } else if (book.packageFlag > 0 && showPreview) {
                AnalyticsTracker.getInstance().logStoreEvent("package_preview", book.bookAppId);
                subscriber.openPackagePreview(context, book);
            } else {
                AnalyticsTracker.getInstance().logStoreEvent("purchase_item", book.bookAppId);
                subscriber.handleStoreItem(context, book, skipWarning);
            }
        }

        public void setSkipWarning(boolean skipWarning) {
            this.skipWarning = skipWarning;
        }

        /**
         * false buys a package at once instead of opening its preview first.
         */
        public void setShowPreview(boolean showPreview) {
            this.showPreview = showPreview;
        }
    }

    /**
     * Grants the item directly, with no dialog and no payment step.
     */
    public static class GrantAction extends StoreAction {

        private Book book;

        public GrantAction(Book book) {
            this.book = book;
        }

        @Override
        protected void perform(StoreEventSubscriber subscriber) {
            subscriber.grantBook(book);
        }
    }

    /**
     * Only the OK button grants the item. A failure to build the log entry is ignored, so the
     * grant and the tab switch still happen.
     */
    private void showFreeDialog(Context context, final Book book) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject logJSON = new JSONObject();
                    logJSON.put("event", "free_btn_ok");
                    // The log key "item_name" carries the numeric bookId, not the item name.
                    logJSON.put("item_name", book.bookId);
                    logJSON.put("time", SSWebLog.getStringTime());
                    SSWebLog.getInstance().addLog(logJSON.toString());
                } catch (JSONException e)  {
                }

                grantBook(book);

                // This is the same flag sequence and tab switch that onRestored performs after a
                // restore.
                PlaybackState.getInstance().setFlag(0);
                PlaybackState.getInstance().setFlag(2);
                EventBus.getDefault().post(new MainTabController.TabSwitchEvent(context, PlaybackState.getInstance().getMode()));
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject logJSON = new JSONObject();
                    logJSON.put("event", "free_btn_cancel");
                    logJSON.put("item_name", book.bookId);
                    logJSON.put("time", SSWebLog.getStringTime());
                    SSWebLog.getInstance().addLog(logJSON.toString());
                } catch (JSONException e)  {
                }
            }
        };

        String msg = context.getString(R.string.store_buy_freeitem);
        String yes = context.getString(R.string.yes);
        String no = context.getString(R.string.no);

        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(yes, okListener)
                .setNegativeButton(no, cancelListener)
                .show();
    }

    private void handleStoreItem(Context context, Book book, boolean skipWarning) {
        handleStoreItem(context, book, skipWarning, null);
    }

    /**
     * Checks run in a fixed order, and the first one that shows a dialog ends the method. First
     * comes the preference dialog, then, for language "zh" only, the first promotion whose
     * shouldShow accepts the book. If neither applies, the purchase proceeds, with a warning first
     * if the item is already covered.
     */
    private void handleStoreItem(Context context, Book book, boolean skipWarning, Callback callback) {
        BookDataManager dataManager = BookDataManager.getInstance();
        if (isPreferEligible(book, skipWarning) && hasPreferItem()) {
            String discountPercent = dataManager.getRemoteConfig().getStringOrDefault("prefer100_discount_percent", "").trim();
            // hasPreferItem has already confirmed the configured id is set and known, so getBook
            // here returns an item. discountPercent is "" when the config key is absent.
            PreferDialog.show(context, book, dataManager.getBook(dataManager.getRemoteConfig().getIntOrDefault("prefer100_prefer_store_item_id", -1)), discountPercent);
            return;
        } else if (AppConfig.language.equals("zh")) {
            List<PromotionItem> promotionItems = new ArrayList<>();
            // List order decides which promotion wins, because the loop below stops at the first
            // match.
            if (AppConfig.contentMode == AppConfig.ContentMode.SongMode) {
                promotionItems.add(new PromotionItem(10004, 10000, R.drawable.pkg108_promote_dialog));
            } else {
                promotionItems.add(new PromotionItem(10006, 10002, R.drawable.musical_promote_dialog));
                promotionItems.add(new PromotionItem(10004, 10000, R.drawable.aesop_cn_promote_dialog));
                promotionItems.add(new PromotionItem(10005, 10001, R.drawable.aesop_promote_dialog));
            }

            for (PromotionItem promotionItem : promotionItems) {
                if (promotionItem.shouldShow(book)) {
                    showPromotion(context, promotionItem, book);
                    return;
                }
            }
        }

        if (BookDataManager.getInstance().isCoveredByPurchase(book)) {
            // The warning has only a Yes button, so closing it any other way cancels the purchase
            // and the callback is not run.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    purchase(book, callback);
                }
            };
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.package_item_include_other_item_warning))
                    .setPositiveButton(context.getString(R.string.yes), listener)
                    .show();
        } else {
            purchase(book, callback);
        }
    }

    /**
     * Each of the two buy buttons checks coverage for its own item. The promotion dialog is
     * dismissed only once a purchase actually starts, so declining the warning leaves it open.
     */
    private void showPromotion(Context context, final PromotionItem promotionItem, final Book fallbackItem) {
        final PromotionDialog dialog = new PromotionDialog(context, promotionItem, fallbackItem.priceDesc);
        dialog.setOnPromotionBuyClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BookDataManager.getInstance().isCoveredByPurchase(promotionItem.getItem())) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            dialog.dismiss();
                            buyItem(promotionItem.getItem());
                        }
                    };
                    new AlertDialog.Builder(context)
                            .setMessage(context.getString(R.string.package_item_include_other_item_warning))
                            .setPositiveButton(context.getString(R.string.yes), listener)
                            .show();
                } else {
                    dialog.dismiss();
                    buyItem(promotionItem.getItem());
                }
            }
        });
        dialog.setOnItemBuyClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BookDataManager.getInstance().isCoveredByPurchase(fallbackItem)) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            dialog.dismiss();
                            buyItem(fallbackItem);
                        }
                    };
                    new AlertDialog.Builder(context)
                            .setMessage(context.getString(R.string.package_item_include_other_item_warning))
                            .setPositiveButton(context.getString(R.string.yes), listener)
                            .show();
                } else {
                    dialog.dismiss();
                    buyItem(fallbackItem);
                }
            }
        });
        dialog.show();
    }

    /**
     * The new-item count is taken before purchaseBook runs, so it reflects the state before this
     * grant. For example, a stored count of 3 and 2 new items gives 5.
     */
    private void grantBook(Book book) {
        int numItems = BookDataManager.getInstance().countNewBoughtItems(book);
        int itemCount = PlaybackState.getInstance().getCount();
        PlaybackState.getInstance().setCount(itemCount + numItems);

        PlaybackState.getInstance().setFlag(0);
        BookDataManager.getInstance().purchaseBook(book);
    }

    /**
     * The callback runs even when there is no network and no purchase follows.
     */
    private void purchase(final Book book, Callback callback) {
        if (callback != null) {
            callback.run();
        }

        SSPatcher.NetworkMode status = SSPatcher.inst().getNetworkMode();
        if (status == SSPatcher.NetworkMode.Airplane ||
                status == SSPatcher.NetworkMode.None) {
            UiUtils.showToast(R.string.network_not_connected);
        } else {
            try {
                // Any value other than "false" (case-insensitive) turns purchase confirmation on,
                // including the default "true" and an empty string.
                String purchaseConfirm = BookDataManager.getInstance().getRemoteConfig().getStringOrDefault("purchase_confirm", "true");
                PurchaseManager.Settings.confirmPurchase = !"false".equalsIgnoreCase(purchaseConfirm);
                // onRestored shows the promotion policy and logs analytics only while this index
                // is 0.
                PlaybackState.getInstance().setIndex(0);
                PurchaseManager.getInstance().purchase(book.bookAppId);
            } catch (IllegalStateException e) {
                Logger.error("Store", "", e);
            }
        }
    }

    /**
     * Eligible only when the book is one of the configured ids and fewer than three of those ids
     * are already bought. Example: ids 101,102,103,104 with book 102 and two bought returns true;
     * with three bought it returns false. The loop counts all ids even after a match.
     */
    private boolean isPreferEligible(Book book, boolean forceNormalPurchase) {
        if (forceNormalPurchase) {
            return false;
        }

        boolean eligible = false;

        BookDataManager dataManager = BookDataManager.getInstance();
        String[] itemIds = dataManager.getRemoteConfig().getStringArray("prefer100_include_store_item_ids");
        int boughtCount = 0;
        for (String itemIdStr : itemIds) {
            int itemId = Integer.parseInt(itemIdStr);
            if (book.bookId == itemId) {
                eligible = true;
            }

            Book item = dataManager.getBook(itemId);
            if (item != null && item.bought) {
                boughtCount++;
            }

        }

        if (eligible && boughtCount < 3) {
            return true;
        }

        return false;
    }

    private void openPackagePreview(Context context, Book book) {
        AnalyticsTracker.getInstance().logStorePackageTap(book.bookAppId);
        PackagePreviewActivity.start(context, book.bookId);
    }

    private void buyItem(Book book) {
        purchase(book, null);
    }

    /**
     * False when the config has no id (the -1 default) or when the id names no known book.
     */
    private boolean hasPreferItem() {
        BookDataManager dataManager = BookDataManager.getInstance();
        int itemId = dataManager.getRemoteConfig().getIntOrDefault("prefer100_prefer_store_item_id", -1);
        if (itemId == -1) {
            return false;
        } else if (dataManager.getBook(itemId) == null) {
            return false;
        }

        return true;
    }

    @Subscribe
    public void onEvent(StoreAction action) {
        action.perform(this);
    }

    public static class RestoreListener implements PurchaseManager.Listener {

        private Context context;
        private StoreEventSubscriber subscriber;

        public RestoreListener(Context context, StoreEventSubscriber subscriber) {
            this.context = context;
            this.subscriber = subscriber;
        }

        /**
         * Collects unbought books from two sources, coupons and store-reported purchases, and
         * grants each one. The tab switch at the end happens even when nothing was restored.
         */
        @Override
        public void onRestored() {
            Set<String> purchasedIds = PurchaseManager.getInstance().getPurchasedIds();

            ArrayList<Book> restoredItems = new ArrayList<>();

            for (SSCouponManager.SSCoupon coupon : SSCouponManager.getCoupons()) {
                try {
                    // A coupon id that is not a number, or any other failure for one coupon, is
                    // logged, and the loop moves on to the next coupon.
                    int bookId = Integer.parseInt(coupon.itemID);
                    Book book = BookDataManager.getInstance().getBook(bookId);
                    if (book != null && !book.bought) {
                        restoredItems.add(book);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }

            for (Book book : BookDataManager.getInstance().getBooks()) {
                // Matches by the product id that buildProductId derives from each known book, not
                // by the stored productId field.
                if (purchasedIds.contains(BookDataManager.buildProductId(book)) && !book.bought) {
                    restoredItems.add(book);
                }
            }

            for (Book item : restoredItems) {
                subscriber.grantBook(item);
            }

            // The promotion and the purchase analytics need at least one restored item and an
            // index of 0, the value purchase sets before buying.
            if (PlaybackState.getInstance().getIndex() == 0 && restoredItems.size() > 0) {
                PromotionPolicy promotionPolicy = new PromotionPolicy(BookDataManager.getInstance().getRemoteConfig());
                if (promotionPolicy.isEnabled()) {
                    promotionPolicy.show(context);
                }

                AnalyticsTracker.getInstance().logPurchaseInfo(restoredItems);
                AnalyticsTracker.getInstance().logPurchaseItemInfo(restoredItems);
            }
            PlaybackState.getInstance().setFlag(0);
            PlaybackState.getInstance().setFlag(2);
            EventBus.getDefault().post(new MainTabController.TabSwitchEvent(context, PlaybackState.getInstance().getMode()));
        }
    }

    /**
     * Run by purchase before the network check, on every path that reaches it.
     */
    public interface Callback {
        void run();
    }

}
