/*
 * Runs one Google Play billing request per launch and reports it to PurchaseManager. onCreate
 * reads the request type and product id from the intent, shows the progress dialog and starts
 * IabHelper setup. A setup failure reports at once; otherwise a purchase flow or an inventory
 * query follows. Either finished listener turns the orders into purchase database rows and a set
 * of purchased product ids. report then maps the response, releases the helper, tells
 * PurchaseManager and finishes, only once per instance.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.sysavan.ssiap.billing.Consts;
import kr.co.sysavan.ssiap.billing.HttpRequestTask;
import kr.co.sysavan.ssiap.billing.IabHelper;
import kr.co.sysavan.ssiap.billing.IabResult;
import kr.co.sysavan.ssiap.billing.Inventory;
import kr.co.sysavan.ssiap.billing.SSPurchase;

/**
 * The Google Play purchase and restore screen. Behind a progress dialog it runs one request of
 * PurchaseManager through IabHelper, records the verified orders in the purchase database and
 * reports the result back before it finishes.
 */
public class GoogleStoreV3 extends Activity implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener {
    static final String EXTRA_REQUEST = "request";
    static final String EXTRA_PRODUCT_ID = "productId";
    /**
     * Passed to launchPurchaseFlow to tag this activity's purchase request.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    private final ProgressBarHelper progressBar = new ProgressBarHelper();
    private IabHelper helper;
    private PurchaseManager.RequestType request;
    private String productId;
    /**
     * Set by the first report; later calls return at once, so PurchaseManager is told once and the
     * helper is disposed once.
     */
    private boolean reported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // valueOf throws when the extra is missing or is not a RequestType name;
        // PurchaseManager.startStore puts request.name() there.
        request = PurchaseManager.RequestType.valueOf(getIntent().getStringExtra(EXTRA_REQUEST));
        productId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
        progressBar.handleOnCreate(this, savedInstanceState);
        // Only a first start shows the connecting progress; a recreated activity leaves that to
        // handleOnCreate and the saved state.
        if (savedInstanceState == null) {
            progressBar.handleShowProgressBar(this, getString(R.string.ssiap_store_connecting));
        }
        // The helper also gets the saved state, which pairs with saveState in onSaveInstanceState.
        helper = new IabHelper(this, PurchaseManager.Settings.base64PublicKey, savedInstanceState);
        helper.setOnIabPurchaseFinishedListener(this);
        helper.startSetup(result -> {
            if (result.isFailure()) {
                report(result.getResponse(), Collections.emptySet());
            } else if (request == PurchaseManager.RequestType.Purchase) {
                helper.launchPurchaseFlow(this, productId, PURCHASE_REQUEST_CODE, this);
            } else {
                // Restore and every other non-purchase request both query the inventory.
                helper.queryInventoryAsync(this);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        progressBar.handleOnSaveInstanceState(outState);
        helper.saveState(outState);
    }

    /** Purchases reaching here were verified by IabHelper against the store's key. */
    @Override
    public void onIabPurchaseFinished(IabResult result, List<? extends Purchase> purchases) {
        // A purchase carrying several SKUs yields one recorded order per SKU, each built from the
        // same purchase.
        Set<String> productIds = new HashSet<>();
        // On failure, or with no purchases, the set stays empty and the response alone decides the
        // result.
        if (result.isSuccess() && purchases != null) {
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getSkus()) {
                    productIds.addAll(record(new SSPurchase(IabHelper.ITEM_TYPE_INAPP, sku, purchase)));
                }
            }
        }
        report(result.getResponse(), productIds);
    }

    /** Owned items from the store count only when their signature verifies. */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        Set<String> productIds = new HashSet<>();
        if (result.isSuccess()) {
            // Purchases that fail verification are neither recorded nor counted.
            for (SSPurchase purchase : inv.getAllPurchases()) {
                if (HttpRequestTask.verifyPurchase(PurchaseManager.Settings.base64PublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                    productIds.addAll(record(purchase));
                }
            }
        }
        report(result.getResponse(), productIds);
    }

    /** Stores the order; billing's state numbering is mapped to Consts.PurchaseState. */
    private Set<String> record(SSPurchase purchase) {
        // Only PURCHASED counts as owned; pending or other states are stored as CANCELED and left
        // out of the returned set.
        boolean purchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        PurchaseManager.getInstance().getDatabase().insertOrder(purchase.getOrderId(), purchase.getSku(),
                purchased ? Consts.PurchaseState.PURCHASED : Consts.PurchaseState.CANCELED, purchase.getPurchaseTime(),
                purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
        return purchased ? Collections.singleton(purchase.getSku()) : Collections.emptySet();
    }

    private void report(int response, Set<String> productIds) {
        if (reported) {
            return;
        }
        reported = true;
        // The helper is released and the manager told before finish, so the manager's request slot
        // is already free when the next screen resumes.
        progressBar.handleHideProgressBar();
        helper.dispose();
        PurchaseManager.getInstance().onStoreResult(resultOf(response, productIds), productIds);
        finish();
    }

    /**
     * Worked cases: OK with {gold} gives SUCCESS, and OK with an empty set gives
     * SUCCESS_BUT_NO_PURCHASED_ITEM. Both cancel codes give ERROR_PURCHASE_CANCEL, and any
     * unlisted code gives ERROR_ETC.
     */
    static PurchaseManager.PurchaseResult resultOf(int response, Set<String> productIds) {
        switch (response) {
            case IabHelper.OK:
                return productIds.isEmpty() ? PurchaseManager.PurchaseResult.SUCCESS_BUT_NO_PURCHASED_ITEM : PurchaseManager.PurchaseResult.SUCCESS;
            case IabHelper.USER_CANCELED:
            case IabHelper.IABHELPER_USER_CANCELLED:
                return PurchaseManager.PurchaseResult.ERROR_PURCHASE_CANCEL;
            case IabHelper.SERVICE_TIMEOUT:
                return PurchaseManager.PurchaseResult.ERROR_TIMEOUT;
            case IabHelper.SERVICE_DISCONNECTED:
            case IabHelper.SERVICE_UNAVAILABLE:
                return PurchaseManager.PurchaseResult.ERROR_MAINTENANCE;
            case IabHelper.ITEM_ALREADY_OWNED:
                return PurchaseManager.PurchaseResult.ERROR_PURCHASED_ALREADY;
            case IabHelper.BILLING_UNAVAILABLE:
                return PurchaseManager.PurchaseResult.ERROR_SYSTEM_ERROR;
            default:
                return PurchaseManager.PurchaseResult.ERROR_ETC;
        }
    }
}
