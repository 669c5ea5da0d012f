/*
 * Takes a snapshot of one SKU's share of a billing-library Purchase. The constructor copies the
 * purchase's ids, time, state, token, quantity, acknowledgement flag, signature and JSON into its
 * own fields, and keeps the Purchase and the caller's item type alongside them. Afterwards the
 * copies stand apart from the Purchase: setters change only these fields. Inventory builds one
 * instance for each SKU of a purchase, so several instances can share one Purchase object.
 */
package kr.co.sysavan.ssiap.billing;

import com.android.billingclient.api.Purchase;

import kotlin.jvm.internal.Intrinsics;

public final class SSPurchase {
    private boolean acknowledged;
    private String developerPayload;
    private String itemType;
    private String orderId;
    private String originalJson;
    private String packageName;
    private Purchase purchase;
    private long purchaseTime;
    private int purchaseState;
    private String purchaseToken;
    private int quantity;
    private String signature;
    private String sku;

    /**
     * The SKU is passed in separately because one Purchase may cover several SKUs, and each
     * instance records just one of them.
     */
    public SSPurchase(String itemType, String sku, Purchase purchase) {
        Intrinsics.checkNotNullParameter(itemType, "itemType");
        Intrinsics.checkNotNullParameter(sku, "sku");
        Intrinsics.checkNotNullParameter(purchase, "purchase");
        this.itemType = itemType;
        this.sku = sku;
        this.purchase = purchase;
        // The string fields start out empty so they are non-null before the copies below. Each
        // copy then passes a check that throws NullPointerException if the Purchase returns null
        // for that field, and construction stops there.
        this.orderId = "";
        this.packageName = "";
        this.developerPayload = "";
        this.purchaseToken = "";
        this.signature = "";
        this.originalJson = "";
        String value = purchase.getOrderId();
        Intrinsics.checkNotNullExpressionValue(value, "purchase.orderId");
        this.orderId = value;
        value = purchase.getPackageName();
        Intrinsics.checkNotNullExpressionValue(value, "purchase.packageName");
        this.packageName = value;
        this.purchaseTime = purchase.getPurchaseTime();
        // Stored as the raw int the Purchase reports; no conversion to Consts.PurchaseState
        // happens here.
        this.purchaseState = purchase.getPurchaseState();
        value = purchase.getDeveloperPayload();
        Intrinsics.checkNotNullExpressionValue(value, "purchase.developerPayload");
        this.developerPayload = value;
        value = purchase.getPurchaseToken();
        Intrinsics.checkNotNullExpressionValue(value, "purchase.purchaseToken");
        this.purchaseToken = value;
        this.quantity = purchase.getQuantity();
        this.acknowledged = purchase.isAcknowledged();
        value = purchase.getSignature();
        Intrinsics.checkNotNullExpressionValue(value, "purchase.signature");
        this.signature = value;
        value = purchase.getOriginalJson();
        Intrinsics.checkNotNullExpressionValue(value, "purchase.originalJson");
        this.originalJson = value;
    }

    public final String getItemType() {
        return this.itemType;
    }

    public final void setPurchaseState(int i) {
        this.purchaseState = i;
    }

    public final void setPurchaseTime(long j) {
        this.purchaseTime = j;
    }

    /**
     * Swapping the Purchase leaves the copied fields as they were. Afterwards toString shows the
     * new Purchase while the getters still return the old values.
     */
    public final void setPurchase(Purchase purchase) {
        Intrinsics.checkNotNullParameter(purchase, "<set-?>");
        this.purchase = purchase;
    }

    public final void setItemType(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.itemType = str;
    }

    public final void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public final String getSku() {
        return this.sku;
    }

    public final void setQuantity(int i) {
        this.quantity = i;
    }

    /**
     * Changing the SKU does not re-key an Inventory map that already holds this instance under its
     * old SKU.
     */
    public final void setSku(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.sku = str;
    }

    public final Purchase getPurchase() {
        return this.purchase;
    }

    public final void setOrderId(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.orderId = str;
    }

    public final String getOrderId() {
        return this.orderId;
    }

    public final void setPackageName(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.packageName = str;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final void setDeveloperPayload(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.developerPayload = str;
    }

    public final long getPurchaseTime() {
        return this.purchaseTime;
    }

    public final void setPurchaseToken(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.purchaseToken = str;
    }

    public final int getPurchaseState() {
        return this.purchaseState;
    }

    public final void setSignature(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.signature = str;
    }

    public final String getDeveloperPayload() {
        return this.developerPayload;
    }

    public final void setOriginalJson(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.originalJson = str;
    }

    public final String getPurchaseToken() {
        return this.purchaseToken;
    }

    public final int getQuantity() {
        return this.quantity;
    }

    public final boolean isAcknowledged() {
        return this.acknowledged;
    }

    public final String getSignature() {
        return this.signature;
    }

    public final String getOriginalJson() {
        return this.originalJson;
    }

    @Override
    public String toString() {
        // Prints the item type and the held Purchase's own string form rather than the copied
        // fields, so it reflects setPurchase but no other setter.
        return "PurchaseInfo(type:" + this.itemType + "):" + this.purchase;
    }
}
