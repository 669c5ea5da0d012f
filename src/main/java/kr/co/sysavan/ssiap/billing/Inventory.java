/*
 * Keeps two lookups keyed by SKU: product details, and purchases wrapped as SSPurchase together
 * with the caller's item type. Callers fill it through addSkuDetails and addPurchase. They then
 * query a single SKU, list the owned SKUs or purchases, or filter owned SKUs by item type. Both
 * maps are HashMaps that the getters return directly and the setters replace outright.
 */
package kr.co.sysavan.ssiap.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Inventory {
    /**
     * Keyed by SkuDetails.getSku(), so a later entry for the same SKU overwrites the earlier one.
     */
    private Map<String, SkuDetails> skuMap = (Map) new HashMap();
    private Map<String, SSPurchase> purchaseMap = (Map) new HashMap();

    public final SkuDetails getSkuDetails(String sku) {
        Intrinsics.checkNotNullParameter(sku, "sku");
        return (SkuDetails) this.skuMap.get(sku);
    }

    public final Map<String, SkuDetails> getSkuMap() {
        return this.skuMap;
    }

    public final void addSkuDetails(SkuDetails skuDetails) {
        Intrinsics.checkNotNullParameter(skuDetails, "details");
        Map map = this.skuMap;
        String sku = skuDetails.getSku();
        Intrinsics.checkNotNullExpressionValue(sku, "details.sku");
        map.put(sku, skuDetails);
    }

    public final void addPurchase(String itemType, Purchase purchase) {
        Intrinsics.checkNotNullParameter(itemType, "itemType");
        Intrinsics.checkNotNullParameter(purchase, "purchase");
        // One Purchase can list several SKUs, and each gets its own SSPurchase entry. A SKU
        // already present is replaced, so the last purchase added for it wins. An empty SKU list
        // stores nothing.
        for (String sku : purchase.getSkus()) {
            Map map = this.purchaseMap;
            Intrinsics.checkNotNullExpressionValue(sku, "sku");
            map.put(sku, new SSPurchase(itemType, sku, purchase));
        }
    }

    public final void setSkuMap(Map<String, SkuDetails> map) {
        Intrinsics.checkNotNullParameter(map, "<set-?>");
        this.skuMap = map;
    }

    public final Map<String, SSPurchase> getPurchaseMap() {
        return this.purchaseMap;
    }

    public final SSPurchase getPurchase(String sku) {
        Intrinsics.checkNotNullParameter(sku, "sku");
        return (SSPurchase) this.purchaseMap.get(sku);
    }

    public final void setPurchaseMap(Map<String, SSPurchase> map) {
        Intrinsics.checkNotNullParameter(map, "<set-?>");
        this.purchaseMap = map;
    }

    public final List<String> getAllOwnedSkus() {
        // Returns a copy of the keys, so changing the list leaves the inventory untouched. The
        // order follows HashMap iteration and is unspecified.
        return new ArrayList(this.purchaseMap.keySet());
    }

    public final boolean hasPurchase(String sku) {
        Intrinsics.checkNotNullParameter(sku, "sku");
        return this.purchaseMap.containsKey(sku);
    }

    public final List<SSPurchase> getAllPurchases() {
        return new ArrayList(this.purchaseMap.values());
    }

    public final boolean hasDetails(String sku) {
        Intrinsics.checkNotNullParameter(sku, "sku");
        return this.skuMap.containsKey(sku);
    }

    public final void erasePurchase(String sku) {
        Intrinsics.checkNotNullParameter(sku, "sku");
        this.purchaseMap.remove(sku);
    }

    public final List<String> getOwnedSkusOfType(String itemType) {
        Intrinsics.checkNotNullParameter(itemType, "itemType");
        List<String> arrayList = new ArrayList();
        for (SSPurchase purchase : this.purchaseMap.values()) {
            // Uses string equality. For example, with one purchase stored under "subs" and one
            // under "inapp", asking for "subs" returns only the first SKU.
            if (Intrinsics.areEqual((Object) purchase.getItemType(), (Object) itemType)) {
                arrayList.add(purchase.getSku());
            }
        }
        return arrayList;
    }
}
