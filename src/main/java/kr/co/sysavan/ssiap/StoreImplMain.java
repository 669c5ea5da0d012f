/*
 * Google Play store backend: it reports GoogleStoreV3, chooses the store activity, opens the
 * purchase database and, at application start, rebuilds the saved receipt list. The refresh reads
 * every purchased entry from PurchaseDatabase and wraps each entry's signature and purchase data
 * in a JSON object. It then saves the array through ProductCatalog under the googleplay_iab_v3
 * key. The class is also an Activity but overrides no activity callbacks here.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import kr.co.sysavan.ssiap.db.DatabaseBase;
import kr.co.sysavan.ssiap.db.PurchaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StoreImplMain extends Activity implements IStoreImpl {

    public static final Companion Companion = new Companion();

    /**
     * Same text as the key the refresh passes to ProductCatalog.save.
     */
    public static final String RECEIPT_TYPE_GOOGLEPLAY_IAB_V3 = "googleplay_iab_v3";

    @Override // kr.co.sysavan.ssiap.IStoreImpl
    public PurchaseManager.StoreType getPublishingStore() {
        return PurchaseManager.StoreType.GoogleStoreV3;
    }

    public static final void refreshReceiptForPinkfongID(Context context) {
        Companion.refreshReceiptForPinkfongID(context);
    }

    public static final class Companion {
        private Companion() {
        }

        public final void refreshReceiptForPinkfongID(Context context) {
            // Building starts from an empty array, so with no purchase history an empty array is
            // saved.
            JSONArray receipts = new JSONArray();
            Object companion = PurchaseDatabase.Companion;
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
            // Uses the application context, not the caller's, whatever kind of context is passed
            // in.
            for (PurchaseManager.StoreProduct storeProduct : new PurchaseDatabase(applicationContext).getPurchasedHistoryList()) {
                JSONObject receipt = new JSONObject();
                try {
                    receipt.put("INAPP_DATA_SIGNATURE", storeProduct.getSignature());
                    receipt.put("INAPP_PURCHASE_DATA", storeProduct.getPurchaseData());
                    receipts.put(receipt);
                } catch (Exception e) {
                    Log.e("PurchaseManager", "", e);
                }
            }
            PurchaseManager.ProductCatalog.getInstance().save("googleplay_iab_v3", receipts);
        }
    }

    @Override // kr.co.sysavan.ssiap.IStoreImpl
    public Class<?> getStoreActivityClass(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Class<?> unifiedStoreClass = StoreImplUtil.getUnifiedStoreClass(context);
        // A UnifiedStore activity, when declared and loadable, takes priority; otherwise
        // GoogleStoreV3 is used.
        return unifiedStoreClass == null ? GoogleStoreV3.class : unifiedStoreClass;
    }

    @Override // kr.co.sysavan.ssiap.IStoreImpl
    public DatabaseBase createDB(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Object companion = PurchaseDatabase.Companion;
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
        return new PurchaseDatabase(applicationContext);
    }

    @Override // kr.co.sysavan.ssiap.IStoreImpl
    public void onInitializeFromApplicationStart(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Companion.refreshReceiptForPinkfongID(context);
    }
}
