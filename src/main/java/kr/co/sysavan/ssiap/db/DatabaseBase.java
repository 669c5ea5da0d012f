/*
 * Defines what each store-specific purchase database must provide: reading the order history, the
 * owned items and the unconsumed purchases, updating payloads, recording and deleting orders, and
 * closing. Subclasses own the storage and hand back PurchaseManager's item types.
 */
package kr.co.sysavan.ssiap.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.billing.Consts;

/**
 * The local purchase store of one publishing store: the order history and the owned quantities
 * rebuilt from it.
 */
public abstract class DatabaseBase {

    public abstract Collection<PurchaseManager.PurchasedHistoryItem> getPurchasedHistoryList();

    public abstract Collection<PurchaseManager.PurchasedStoreItem> getPurchasedItemList();

    public abstract ArrayList<PurchaseManager.UnconsumedPurchasedItem> getUnconsumedPurchaseItem();

    public abstract void updateDeveloperPayload(PurchaseManager.PurchasedHistoryItem item);

    public abstract int insertOrder(String orderId, String productId, Consts.PurchaseState purchaseState, long purchaseTime, String developerPayload, String marketPayload, String signature);

    public abstract void deleteOrder(String orderId, String productId);

    public abstract void close();

    public static final class Clock {
        private Clock() {
        }

        /**
         * A new Date is built on every call, so each caller gets the current time and no instance
         * is shared between callers.
         */
        public static Date getDefaultDate() {
            return new Date();
        }
    }
}
