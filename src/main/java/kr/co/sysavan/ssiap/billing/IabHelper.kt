/*
 * Wraps the Play Billing library's BillingClient in a listener-based helper. startSetup connects
 * the client and records whether subscriptions are supported; purchase, inventory and consume
 * calls are allowed only after that. A purchase starts in launchPurchaseFlow, which looks up the
 * SkuDetails and opens the billing UI; the outcome arrives in onPurchasesUpdated, which checks
 * signatures, consumes or acknowledges each purchase, and reports to purchaseListener. Inventory
 * queries chain purchase and SkuDetails lookups across the in-app type and then the subscription
 * type into one Inventory, and post the result to the main thread. asyncInProgress and
 * asyncOperation form a single-slot guard: every flagStartAsync needs a matching flagEndAsync, or
 * the next operation throws IllegalStateException.
 */
package kr.co.sysavan.ssiap.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kr.co.sysavan.ssiap.PurchaseManager
import kr.co.sysavan.sspatcher.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Implements PurchasesUpdatedListener so that the BillingClient built in startSetup delivers every
 * purchase result to onPurchasesUpdated. The init block restores saved state first, then stores
 * the key and the application context.
 */
class IabHelper(ctx: Context, base64PublicKey: String, savedInstanceState: Bundle?) :
    PurchasesUpdatedListener {
    // Is setup done?
    var setupDone = false

    // Has this object been disposed of?
    var disposed = false

    // Are subscription purchases supported?
    var subscriptionsSupported = false

    // Is an asynchronous operation in progress?
    // (only one at a time can be in progress)
    var asyncInProgress = false

    // (for logging/debugging)
    // if asyncInProgress == true, what asynchronous operation is in progress?
    var asyncOperation = ""

    // Item type of the current purchase flow
    var purchasingItemType: String? = null

    // Public key used to verify purchase signatures
    var signatureBase64: String

    // The request code used to launch purchase flow
    var purchaseRequestCode = 0

    // Connection to the billing service
    var billingClient: BillingClient? = null

    // Debug logging switch and tag, for logging
    var debugLog = false
    /**
     * Tag for all Log calls in this class; enableDebugLogging(enable, tag) replaces it for every
     * later message.
     */
    var debugTag = "IabHelper"

    // Application context
    var context: Context

    // Workaround to bug where sometimes response codes come as Long instead of Integer
    private fun getResponseCodeFromIntent(i: Intent): Int {
        // An intent with no extras maps to the unknown code 9, while extras without RESPONSE_CODE
        // are treated as OK further down.
        val extras = i.extras ?: return BILLING_RESPONSE_RESULT_UNKNOWN
        // Read untyped because the code may arrive as Int or Long; any other type throws
        // RuntimeException rather than being coerced.
        val o = extras[RESPONSE_CODE]
        if (o == null) {
            logError("Intent with no response code, assuming OK (known issue)")
            return BILLING_RESPONSE_RESULT_OK
        } else if (o is Int) {
            return o
        } else if (o is Long) {
            // toInt keeps the low 32 bits of the Long.
            return o.toInt()
        } else {
            logError("Unexpected type for intent response code.")
            logError(o.javaClass.name)
            throw RuntimeException("Unexpected type for intent response code: " + o.javaClass.name)
        }
    }

    /**
     * Shared body of the in-app and subscription entry points. It takes the async slot, resolves
     * the sku to SkuDetails and opens the billing UI. The slot is released in onPurchasesUpdated
     * when the billing client answers, or here on an early failure.
     */
    private fun launchPurchaseFlow(
        act: Activity,
        sku: String,
        itemType: String,
        requestCode: Int,
        listener: OnIabPurchaseFinishedListener?,
        extraData: String?,
    ) {
        // Setup is checked before the slot is taken, so a helper that is not set up throws without
        // leaving asyncInProgress set.
        checkNotDisposed()
        checkSetupDone("launchPurchaseFlow")
        // Throws IllegalStateException while another operation holds the slot, for example an
        // inventory refresh that has not finished.
        flagStartAsync("launchPurchaseFlow")
        var result: IabResult

        // A subscription request fails fast with -1009 when the feature check in startSetup did
        // not return OK. The slot is released before the listener runs, so the listener can start
        // another operation.
        if (itemType == ITEM_TYPE_SUBS && !subscriptionsSupported) {
            val r = IabResult(
                IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                "Subscriptions are not available.",
            )
            flagEndAsync()
            listener?.onIabPurchaseFinished(r, null)
            return
        }

        try {
            logDebug("Constructing buy for $sku, item type: $itemType")

            // Only this one sku is queried, so the callback's list holds at most this item's
            // details.
            val skuList: MutableList<String> = ArrayList()
            skuList.add(sku)
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList)
                .setType(itemType)

            // The callback runs after this method has returned. When billingClient is null, for
            // example after onBillingServiceDisconnected cleared it, the ?. skips the query and no
            // callback follows.
            billingClient?.querySkuDetailsAsync(params.build()) { billingResult: BillingResult, skuDetailsList: List<SkuDetails>? ->
                // Process the result
                if (billingResult.responseCode == BILLING_RESPONSE_RESULT_OK) {
                    // On OK, the first details entry builds the flow params and launchBillingFlow
                    // shows the purchase UI on act. The purchase outcome goes to
                    // onPurchasesUpdated and purchaseListener, not to the listener passed here.
                    if (skuDetailsList != null) {
                        val flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList[0])
                            .build()
                        billingClient?.launchBillingFlow(act, flowParams)
                    }
                } else {
                    // A failed details lookup passes the billing response code straight through,
                    // for example 4 for an unavailable item.
                    result = IabResult(billingResult.responseCode, "Unable to buy item")
                    listener?.onIabPurchaseFinished(result, null)
                }
            }

            // Returning here skips the unknown-error path below; the slot stays held until
            // onPurchasesUpdated calls flagEndAsync.
            return
        } catch (e: RemoteException) {
            logError("RemoteException while launching purchase flow for sku $sku")
            e.printStackTrace()
            // The slot is released before the -1001 result is delivered, so the listener can begin
            // a new flow.
            flagEndAsync()

            result = IabResult(
                IABHELPER_REMOTE_EXCEPTION,
                "Remote exception while starting purchase flow",
            )
            listener?.onIabPurchaseFinished(result, null)
            return
        } catch (e: Exception) {
            // Any other exception falls through to the -1008 unknown-error result below.
            logError("RemoteException while launching purchase flow for sku $sku")
            e.printStackTrace()
        }

        flagEndAsync()

        result = IabResult(IABHELPER_UNKNOWN_ERROR, "Unknown exception while starting purchase flow")
        listener?.onIabPurchaseFinished(result, null)
    }

    /**
     * 인앱 구매 상품과 구독 상품을 모두 조회
     *
     * @param itemType
     * @param skus
     * @param inv
     * @param listener - 핸들러 사용
     */
    private fun queryInventoryPurchase(
        itemType: String,
        skus: List<String>,
        inv: Inventory = Inventory(),
        listener: QueryInventoryFinishedListener,
    ) {
        // A handler on the main looper, so listener calls made from the IO coroutine run on the UI
        // thread.
        val handler = Handler(Looper.getMainLooper())
        // Each call creates its own IO-dispatcher scope for this step of the chain.
        CoroutineScope(Dispatchers.IO).launch {
            // Default result with code 0; it is replaced only when a caught IabException carries
            // its own result.
            var result: IabResult = IabResult(0, "Inventory refresh successful.")

            try {
                // The owned purchases of itemType are added to inv. The SkuDetails step for the
                // same type is started from inside the callback, so it runs only after the
                // purchase list is known.
                billingClient?.queryPurchasesAsync(itemType) { billingResult: BillingResult, list: List<Purchase> ->
                    if (billingResult.responseCode == OK) {
                        for (purchase in list) {
                            inv.addPurchase(
                                ITEM_TYPE_INAPP,
                                purchase,
                            )
                        }
                    }
                    // Called even when the purchase query did not return OK, so the chain still
                    // ends in a listener notification with whatever inv holds.
                    querySkuDetailsAsync(
                        itemType,
                        skus,
                        inv,
                        listener,
                    )
                }
            } catch (ex: IabException) {
                ex.result?.let {
                    result = it
                }
                // Releases the slot taken by queryInventoryAsync before the listener is told.
                flagEndAsync()
                launch(Dispatchers.Main) {
                    listener.onQueryInventoryFinished(result, inv)
                }

                handler.post { listener.onQueryInventoryFinished(result, inv) }
            }
        }
    }

    /**
     * Second step of the inventory chain. It adds the details of skus for itemType to the shared
     * inv, then either restarts the chain for subscriptions or ends it and notifies the listener.
     */
    private fun querySkuDetailsAsync(
        itemType: String,
        skus: List<String>,
        inv: Inventory,
        listener: QueryInventoryFinishedListener,
    ) {
        val handler = Handler(Looper.getMainLooper())
        CoroutineScope(Dispatchers.IO).launch {

            var result: IabResult = IabResult(0, "Inventory refresh successful.")

            try {
                val productList = SkuDetailsParams.newBuilder()
                // All skus are sent under the single itemType of this pass.
                productList.setSkusList(skus).setType(itemType)

                billingClient?.querySkuDetailsAsync(productList.build()) { billingResult: BillingResult, skuDetailsList: List<SkuDetails>? ->
                    if (billingResult.responseCode == OK && skuDetailsList != null) {
                        // Each returned detail is added; a non-OK or null result leaves inv
                        // unchanged, and the chain still continues.
                        for (detail in skuDetailsList) {
                            inv.addSkuDetails(detail)
                        }
                    }

                    // Worked chain: queryInventoryAsync starts the inapp pass. After the inapp
                    // details, if subscriptionsSupported, queryInventoryPurchase runs again for
                    // subs with the same inv. The subs pass reaches the else branch, so the
                    // listener gets one notification covering both types. Without subscription
                    // support, the inapp pass ends here.
                    if (itemType == ITEM_TYPE_INAPP && subscriptionsSupported) {
                        queryInventoryPurchase(
                            ITEM_TYPE_SUBS,
                            skus,
                            inv,
                            listener,
                        )
                    } else {
                        // Ends the slot taken by queryInventoryAsync. Here result is still the
                        // default code 0; the billing response codes of the individual queries are
                        // not copied into it.
                        flagEndAsync()
                        handler.post { listener.onQueryInventoryFinished(result, inv) }
                    }
                }
            } catch (ex: IabException) {
                ex.result?.let {
                    result = it
                }
                flagEndAsync()
                handler.post { listener.onQueryInventoryFinished(result, inv) }
            }
        }
    }

    /**
     * Consumes the given in-app products on a background thread and notifies the
     * listeners on the main thread.
     *
     * @param purchases 구매 정보. 여러개로 복수 소모시켜야 함.
     * @param singleListener 단일 리스너
     * @param multiListener 복수 리스너
     */
    private fun consumeAsyncInternal(
        purchases: List<SSPurchase>,
        singleListener: OnConsumeFinishedListener?,
        multiListener: OnConsumeMultiFinishedListener?,
    ) {
        // A main-looper handler, so both consume listeners are invoked on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        // The slot is taken on the calling thread before the worker starts; the public
        // consumeAsync overloads have already checked setup.
        flagStartAsync("consume")

        // A plain worker thread runs consume for each purchase, one after another, in list order.
        Thread {
            val results: MutableList<IabResult> = ArrayList()

            // A success entry means consume returned without throwing, which happens once the
            // request has been handed to billingClient. The billing outcome itself is handled
            // later in consume's own callback.
            for (p in purchases) {
                try {
                    consume(p)
                    results.add(
                        IabResult(
                            0,
                            "Successful consume of sku " + p.sku,
                        ),
                    )
                } catch (ex: IabException) {
                    // Only exceptions that carry a result add an entry to results.
                    ex.result?.let {
                        results.add(it)
                    }
                }
            }

            // Released before posting, so either listener can start a new operation.
            flagEndAsync()

            // Each consumeAsync overload leaves one of the two listeners null, so only one of
            // these posts reaches a listener. The single listener gets the first purchase and the
            // first result.
            handler.post { singleListener?.onConsumeFinished(purchases[0], results[0]) }

            handler.post { multiListener?.onConsumeMultiFinished(purchases, results) }
        }.start()
    }

    /**
     * Consumes a given in-app product. Only items of type [ITEM_TYPE_INAPP] that have
     * a purchase token can be consumed.
     *
     * @param itemInfo The purchase to consume.
     */
    fun consume(itemInfo: SSPurchase) {
        checkNotDisposed()
        checkSetupDone("consume")

        // Only "inapp" purchases can be consumed; a "subs" purchase is rejected with -1010 before
        // any billing call.
        if (itemInfo.itemType != ITEM_TYPE_INAPP) {
            throw IabException(
                IABHELPER_INVALID_CONSUMPTION,
                "Items of type '" + itemInfo.itemType + "' can't be consumed.",
            )
        }

        try {
            val token = itemInfo.purchaseToken
            val sku = itemInfo.sku
            // An empty token is rejected with -1007 before ConsumeParams is built.
            if (token == "") {
                logError("Can't consume $sku. No token.")
                throw IabException(
                    IABHELPER_MISSING_TOKEN,
                    "PurchaseInfo is missing token for sku: $sku $itemInfo",
                )
            }

            logDebug("Consuming sku: $sku, token: $token")
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build()
            // consumeAsync returns immediately. The billing result is checked in this callback
            // after consume has already returned to its caller.
            billingClient?.consumeAsync(consumeParams) { consumeResult: BillingResult, purchaseToken: String ->
                if (consumeResult.responseCode != OK) {
                    logDebug("Error consuming consuming sku $sku. " + getResponseDesc(consumeResult.responseCode))
                    throw IabException(consumeResult.responseCode, "Error consuming sku $sku")
                }
                logDebug("Successfully consumed sku: $sku")
            }
        } catch (e: RemoteException) {
            // RemoteException maps to -1001 and keeps the original exception as the cause.
            throw IabException(
                IABHELPER_REMOTE_EXCEPTION,
                "Remote exception while consuming. PurchaseInfo: $itemInfo",
                e,
            )
        }
    }

    // Workaround to bug where sometimes response codes come as Long instead of Integer
    private fun getResponseCodeFromBundle(bundle: Bundle): Int {
        // Same Int/Long handling as getResponseCodeFromIntent, but a missing code is logged at
        // debug level instead of error before mapping to OK.
        val o = bundle[RESPONSE_CODE]
        return if (o == null) {
            logDebug("Bundle with null response code, assuming OK (known issue)")
            BILLING_RESPONSE_RESULT_OK
        } else if (o is Int) {
            o
        } else if (o is Long) {
            o.toInt()
        } else {
            logError("Unexpected type for bundle response code.")
            logError(o.javaClass.name)
            throw RuntimeException("Unexpected type for bundle response code: " + o.javaClass.name)
        }
    }

    // Restores the state written by saveState()
    private fun loadState(bundle: Bundle?) {
        // A null bundle, as on a fresh start, keeps every default. The keys must match those
        // written by saveState, so renaming one means changing both.
        if (bundle != null) {
            val asyncOperation = bundle.getString("mAsyncOperation")
            // A missing or null operation name keeps the current value.
            if (asyncOperation != null) this.asyncOperation = asyncOperation
// 결제 관련 항목 복원
            purchaseRequestCode = bundle.getInt("mRequestCode", purchaseRequestCode)
            // A purchasingItemType saved as null is skipped, so the field keeps its current value.
            val purchasingItemType = bundle.getString("mPurchasingItemType")
            if (purchasingItemType != null) this.purchasingItemType = purchasingItemType
        }
    }

    /**
     * Constructor. Creates an instance of IabHelper using the given context and Google Play application public key.
     *
     * @param ctx Context; its application context is kept.
     * @param base64PublicKey Base64 데이터로 생성된 Google Play sever에서 제공받을 수 있는 public key.
     * @param savedInstanceState 가능하면 아규먼트의 액티비티의 저장된 bundle 상태 또는 null. 자세한 것은 액티비티 #onSaveInstanceState() 참조
     */
    init {
        // Property initializers and init blocks run in source order. loadState touches only
        // asyncOperation, purchaseRequestCode and purchasingItemType, which are already
        // initialised above.
        loadState(savedInstanceState)
        signatureBase64 = base64PublicKey
        // Only the application context is kept, so the helper does not hold a reference to the
        // passed Activity.
        context = ctx.applicationContext

        // debugLog and debugTag are declared above this block, so logDebug sees their defaults
        // here.
        logDebug("IAB helper created.")

    }

    /**
     * Checks that setup was done.
     * setup 함수 호출됐는지 체크
     * 에러시 예외넘김
     */
    private fun checkSetupDone(operation: String) {
        // setupDone becomes true only in onBillingSetupFinished with an OK response, and dispose
        // sets it back to false. Calls made between startSetup and its callback therefore throw
        // too.
        if (!setupDone) {
            logError("Illegal state for operation ($operation): IAB helper is not set up.")
            throw IllegalStateException("IAB helper is not set up. Can't perform operation: $operation")
        }
    }

    /**
     * 비동기 작업중인지 플래그 셋
     */
    private fun flagStartAsync(operation: String) {
        // Single-slot guard: a second start without flagEndAsync throws and names the operation
        // still held, for example "refresh inventory".
        if (asyncInProgress) {
            throw IllegalStateException(
                "Can't start async operation ($operation) because another async operation(" + asyncOperation + ") is in progress.",
            )
        }
        asyncOperation = operation
        asyncInProgress = true
        logDebug("Starting async operation: $operation")
    }

    /**
     * 비동기 작업 종료했는지 플래그 셋
     */
    private fun flagEndAsync() {
        // Clears the slot unconditionally, whether or not one was taken; onPurchasesUpdated relies
        // on this for every response code.
        logDebug("Ending async operation: $asyncOperation")
        asyncOperation = ""
        asyncInProgress = false
    }

    fun logDebug(msg: String) {
        // Logs when either this helper's switch or the shared Logger flag is on.
        if (debugLog || Logger.enabled) {
            Log.d(debugTag, msg)
        }
    }

    private fun logError(msg: String) {
        Log.e(debugTag, "In-app billing error: $msg")
    }

    private fun logWarn(msg: String) {
        Log.w(debugTag, "In-app billing warning: $msg")
    }

    // No disposal check is performed.
    private fun checkNotDisposed() {}

    /**
     * Returns whether subscriptions are supported.
     */
    fun subscriptionsSupported(): Boolean {
        checkNotDisposed()
        return subscriptionsSupported
    }

    /**
     * Queries the purchases owned for the given item type and logs a failure.
     *
     * @param inv The inventory.
     * @param itemType The item type to query.
     */
    fun queryPurchasesAsync(inv: Inventory, itemType: String): Int {
        // The return value is always 0, produced before the asynchronous query answers; the
        // callback only logs a non-OK code.
        logDebug("Querying owned items, item type: $itemType")
        logDebug("Package name: " + context.packageName)

        billingClient?.queryPurchasesAsync(itemType) { billingResult: BillingResult, list: List<Purchase> ->
            val rc = billingResult.responseCode
            if (rc != OK) {
                logDebug("getPurchases() failed: " + getResponseDesc(rc))
            }
        }
        return BILLING_RESPONSE_RESULT_OK
    }

    /**
     * Launches a purchase flow for an in-app item.
     * 인앱 상품 구매 플로우
     *
     * @param act The activity to launch the purchase UI from.
     * @param sku The sku of the item to purchase.
     * @param requestCode A request code.
     * @param listener The listener to notify when the purchase process finishes
     * @param extraData Extra data (developer payload); it is not sent with the purchase.
     */
    @JvmOverloads
    fun launchPurchaseFlow(
        act: Activity,
        sku: String,
        requestCode: Int,
        listener: OnIabPurchaseFinishedListener,
        extraData: String = "",
    ) {
        // This public overload fixes the item type to "inapp". @JvmOverloads lets Java callers
        // omit extraData.
        launchPurchaseFlow(
            act,
            sku,
            ITEM_TYPE_INAPP,
            requestCode,
            listener,
            extraData,
        )
    }

    /**
     * Launches a purchase flow for a subscription.
     * 구독 구매 플로우
     *
     * @param act The activity to launch the purchase UI from.
     * @param sku The sku of the item to purchase.
     * @param requestCode A request code.
     * @param listener The listener to notify when the purchase process finishes
     * @param extraData Extra data (developer payload); it is not sent with the purchase.
     */
    @JvmOverloads
    fun launchSubscriptionPurchaseFlow(
        act: Activity,
        sku: String,
        requestCode: Int,
        listener: OnIabPurchaseFinishedListener?,
        extraData: String? = "",
    ) {
        // Same path with the "subs" type, so it reports -1009 through the listener when setup
        // found subscriptions unsupported.
        launchPurchaseFlow(
            act,
            sku,
            ITEM_TYPE_SUBS,
            requestCode,
            listener,
            extraData,
        )
    }

    /**
     * Saves the state of the helper to a saved instance state bundle.
     *
     * @param out Saved state bundle.
     */
    fun saveState(out: Bundle) {
        // The keys must match loadState. Saving lets an activity recreated mid-purchase pass this
        // bundle back to the constructor and recover the operation name, request code and item
        // type.
        out.putString("mAsyncOperation", asyncOperation)
// 결제 관련 항목 저장
        out.putInt("mRequestCode", purchaseRequestCode)
        // A null purchasingItemType is stored as null, and loadState then ignores it.
        out.putString("mPurchasingItemType", purchasingItemType)
    }

    /**
     * Asynchronous wrapper to consume multiple items at once.
     *
     * @param purchases The list of items to consume.
     * @param listener The listener to notify when the consumption operation finishes.
     */
    fun consumeAsync(purchases: List<SSPurchase>, listener: OnConsumeMultiFinishedListener?) {
        checkNotDisposed()
        checkSetupDone("consume")
        // A null single listener selects the multi-result callback in consumeAsyncInternal.
        consumeAsyncInternal(purchases, null, listener)
    }

    /**
     * Asynchronous wrapper for consuming a single item.
     *
     * @param purchase The item to consume.
     * @param listener The listener to notify when the consumption operation finishes.
     */
    fun consumeAsync(purchase: SSPurchase, listener: OnConsumeFinishedListener) {
        checkNotDisposed()
        checkSetupDone("consume")
        // Wrapped into a one-element list so consumeAsyncInternal can report the first purchase
        // and the first result to the single listener.
        val purchases: MutableList<SSPurchase> = ArrayList()
        purchases.add(purchase)
        consumeAsyncInternal(purchases, listener, null)
    }

    /**
     * Queries the owned items and the details of the given skus asynchronously.
     * The listener is notified on the main thread.
     *
     * @param querySkuDetails not used
     * @param moreSkus skus whose details are queried
     * @param listener The listener to notify when the query finishes.
     */
    fun queryInventoryAsync(querySkuDetails: Boolean, moreSkus: List<String>, listener: QueryInventoryFinishedListener) {
        checkNotDisposed()
        checkSetupDone("queryInventory")
        // The slot taken here is released at the end of the chain in querySkuDetailsAsync, or in
        // one of the catch branches.
        flagStartAsync("refresh inventory")

        // A fresh Inventory collects the inapp pass and, when subscriptions are supported, the
        // subs pass as well.
        queryInventoryPurchase(
            ITEM_TYPE_INAPP,
            moreSkus,
            Inventory(),
            listener,
        )
    }

    /**
     * Same as `queryInventoryAsync(true, listener)`
     */
    fun queryInventoryAsync(listener: QueryInventoryFinishedListener) {
        // Both short overloads end with moreSkus empty, so the details step is sent an empty sku
        // list.
        queryInventoryAsync(true, listener)
    }

    /**
     * Same as `queryInventoryAsync(querySkuDetails, emptyList(), listener)`
     */
    fun queryInventoryAsync(querySkuDetails: Boolean, listener: QueryInventoryFinishedListener) {
        queryInventoryAsync(querySkuDetails, emptyList(), listener)
    }

    /**
     * Enables or disable debug logging through LogCat.
     */
    fun enableDebugLogging(enable: Boolean, tag: String) {
        checkNotDisposed()
        debugLog = enable
        // The new tag applies to every later log line, including error and warning logs.
        debugTag = tag
    }

    /**
     * Callback for setup process. This listener's onIabSetupFinished method is called
     * when the setup process is complete.
     */
    interface OnIabSetupFinishedListener {
        /**
         * Called to notify that setup is complete.
         *
         * @param result The result of the setup process.
         */
        fun onIabSetupFinished(result: IabResult)
    }

    /**
     * Listener that notifies when an inventory query operation completes.
     * 구매/구독 상품 정보 조회
     */
    interface QueryInventoryFinishedListener {
        /**
         * Called to notify that an inventory query operation completed.
         *
         * @param result The result of the operation.
         * @param inv The inventory.
         */
        fun onQueryInventoryFinished(result: IabResult, inv: Inventory)
    }

    /**
     * Callback that notifies when a purchase is finished.
     */
    interface OnIabPurchaseFinishedListener {
        /**
         * Called to notify that an in-app purchase finished.
         *
         * @param result The result of the purchase.
         * @param purchases The purchase information (may be null)
         */
        fun onIabPurchaseFinished(result: IabResult, purchases: List<Purchase>?)
    }

    /**
     * Callback that notifies when a consumption operation finishes.
     * 상품 소모 처리 callback 인터페이스
     */
    interface OnConsumeFinishedListener {
        /**
         * Called to notify that a consumption has finished.
         *
         * @param purchase The purchase that was (or was to be) consumed.
         * @param result The result of the consumption operation.
         */
        fun onConsumeFinished(purchase: SSPurchase, result: IabResult)
    }

    /**
     * Callback that notifies when a multi-item consumption operation finishes.
     */
    interface OnConsumeMultiFinishedListener {
        /**
         * Called to notify that a consumption of multiple items has finished.
         *
         * @param purchases The purchases that were (or were to be) consumed.
         * @param results The results of each consumption operation, corresponding to each
         * sku.
         */
        fun onConsumeMultiFinished(purchases: List<SSPurchase>, results: List<IabResult>)
    }

    /**
     * @param enable true : 디버그 로그 출력
     */
    fun enableDebugLogging(enable: Boolean) {
        // Leaves debugTag unchanged.
        checkNotDisposed()
        debugLog = enable
    }

    /**
     * Sets the listener notified when a purchase finishes.
     */
    fun setOnIabPurchaseFinishedListener(listener: OnIabPurchaseFinishedListener) {
        // purchaseListener receives every onPurchasesUpdated outcome. The listener passed to
        // launchPurchaseFlow hears only failures that occur before the billing UI opens.
        purchaseListener = listener
    }

    /**
     * Kept as a field because onPurchasesUpdated receives no per-flow listener; dispose sets it to
     * null.
     */
    var purchaseListener: OnIabPurchaseFinishedListener? = null

    /**
     * Starts the setup process asynchronously.
     * You will be notified through the listener when the setup process is complete.
     *
     * @param listener The listener to notify when the setup process is complete.
     */
    fun startSetup(listener: OnIabSetupFinishedListener?) {
        checkNotDisposed()
        // A second call after a successful setup throws. dispose resets setupDone, so setup can
        // run again afterwards.
        if (setupDone) { throw IllegalStateException("IAB helper is already set up.") }

        logDebug("Starting in-app billing setup.")

        // Start connection to Google Play for in-app billing
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()

        // startConnection returns at once; the setup listener is called from
        // onBillingSetupFinished.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // Google Play connection lost
                logDebug("Billing client disconnected.")
                // Clearing billingClient turns later ?. calls into no-ops. setupDone stays true,
                // so operations still pass checkSetupDone but reach no client.
                billingClient = null
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logDebug("Billing service connected.")
                try {
                    val packageName = context.packageName
                    logDebug("Checking for in-app billing 3 support.")
                    // Only an OK response marks setup as done; any other code skips the feature
                    // check.
                    if (billingResult.responseCode == OK) {
                        logDebug("In-app billing version 3 supported for $packageName")

// Google Play may not support subscriptions
                        val querySubResult = billingClient?.isFeatureSupported("subscriptions")
                        // Only an OK answer to the "subscriptions" feature check enables
                        // subscriptions; a null client or any other code leaves
                        // subscriptionsSupported false.
                        if (querySubResult != null) {
                            if (querySubResult.responseCode == OK) {
                                subscriptionsSupported = true
                            }
                        }
// Finish setup
                        setupDone = true
                    } else {
                        // A non-OK setup response is forwarded with its own code, for example 3
                        // for billing unavailable, and setupDone stays false.
                        listener?.onIabSetupFinished(
                            IabResult(
                                billingResult.responseCode,
                                "Error checking for billing v4 support.",
                            ),
                        )
                        return
                    }
                    // Reached only after setupDone is set, so the listener may immediately call
                    // the purchase or inventory methods.
                    listener?.onIabSetupFinished(IabResult(OK, "Setup successful."))
                } catch (e: RemoteException) {
                    listener?.onIabSetupFinished(
                        IabResult(
                            IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing.",
                        ),
                    )
                    // The listener already has the -1001 result; the stack trace is only printed.
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Resets the flags and the purchase listener only; billingClient and the async slot are left
     * as they are.
     */
    fun dispose() {
        logDebug("Disposing.")
        setupDone = false
        disposed = true
        purchaseListener = null
    }

    // Purchase result from the billing client: verifies the signatures, then consumes or
    // acknowledges each purchase and notifies the purchase listener.
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        checkNotDisposed()
        // Releases the slot taken by launchPurchaseFlow for every response code, before any
        // listener is called.
        flagEndAsync()
        var result: IabResult

        // The branches use BillingClient response codes: 0 OK, 1 user canceled, 7 item already
        // owned.
        when (billingResult.responseCode) {
            0 -> {
                result = IabResult(0, "Purchase success")
                logDebug("Successful resultcode from purchase activity.")
                logDebug("Purchase data: $purchases")
                if (purchases != null) {
                    try {
                        // Every signature is checked before anything is consumed or acknowledged.
                        // One failing purchase stops the whole batch with -1003, and nothing in it
                        // is consumed.
                        for (purchase in purchases) {
                            logDebug("Data signature: " + purchase.signature)
                            for (sku in purchase.skus) {
                                // Verify signature
                                if (!HttpRequestTask.verifyPurchase(signatureBase64, purchase.originalJson, purchase.signature)) {
                                    logError("Purchase signature verification FAILED for sku $sku")
                                    result = IabResult(
                                        IABHELPER_VERIFICATION_FAILED,
                                        "Signature verification failed for sku $sku",
                                    )
                                    purchaseListener?.onIabPurchaseFinished(result, null)
                                    return
                                }
                            }
                        }

                        // Second pass: a purchase is consumed when any of its skus is a
                        // COUNTABLE_ITEM in the product catalog, so it can be bought again;
                        // otherwise it is acknowledged. A sku unknown to the catalog gives null,
                        // so that purchase is acknowledged.
                        for (purchase in purchases) {
                            logDebug("PurchaseToken: " + purchase.purchaseToken)

                            // Only countable items are consumed; the others are acknowledged.
                            if (purchase.skus.any { PurchaseManager.ProductCatalog.getInstance().getItem(it)?.itemType == PurchaseManager.ItemType.COUNTABLE_ITEM }) {
                                val consumeParams =
                                    ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken).build()
                                // The consume and acknowledge results are only logged; the
                                // listener below is called without waiting for them.
                                billingClient?.consumeAsync(
                                    consumeParams
                                ) { billingResult: BillingResult, outToken: String ->
                                    val msg =
                                        if (billingResult.responseCode == OK) "Purchase item consume success." else "Purchase item consume fail."
                                    logDebug(msg)
                                }
                            } else {
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams
                                    .newBuilder().setPurchaseToken(purchase.purchaseToken)
                                    .build()
                                billingClient?.acknowledgePurchase(
                                    acknowledgePurchaseParams
                                ) { billingResult: BillingResult ->
                                    val msg =
                                        if (billingResult.responseCode == OK) "Acknowledge Purchase success." else "Acknowledge Purchase fail."
                                    logDebug(msg)
                                }
                            }
                        }

                        logDebug("Purchase signature successfully verified.")
                        // Success is reported with the full purchases list once all consume and
                        // acknowledge requests have been dispatched.
                        purchaseListener?.onIabPurchaseFinished(IabResult(OK, "Success"), purchases)
                    } catch (e: JSONException) {
                        logError("Failed to parse purchase data.")
                        e.printStackTrace()
                        // A JSONException raised in either pass maps to -1002 with no purchases.
                        result = IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.")
                        purchaseListener?.onIabPurchaseFinished(result, null)
                    }
                }
            }
            1 -> {
// User pressed back or canceled a dialog
                result = IabResult(USER_CANCELED, "User canceled.")
                purchaseListener?.onIabPurchaseFinished(result, null)
            }
            -1, 2, 3 -> {
                // -1 service disconnected, 2 service unavailable and 3 billing unavailable all
                // become 3.
                result = IabResult(BILLING_UNAVAILABLE, "Service or Billing Error.")
            }
            7 -> {
                result = IabResult(ITEM_ALREADY_OWNED, "Item already owned")
                // The already-owned case is passed on with code 7 and the purchases list, so the
                // caller can grant the item.
                purchaseListener?.onIabPurchaseFinished(
                    IabResult(ITEM_ALREADY_OWNED, "Success"),
                    purchases
                )
            }
            else -> {
                // Any other code, for example 4 item unavailable or 6 error, becomes 9.
                result = IabResult(BILLING_RESPONSE_RESULT_UNKNOWN, "Unknown Error.")
            }
        }
        // Final notification with the branch's result and the raw purchases, for every branch that
        // did not return early.
        purchaseListener?.onIabPurchaseFinished(result, purchases)
    }

    /**
     * Constants shared by the helper: billing response codes, helper error codes starting at
     * -1001, response bundle keys and item-type strings.
     */
    companion object {
        // Billing response codes
        const val BILLING_RESPONSE_RESULT_OK: Int = 0
        const val BILLING_RESPONSE_RESULT_USER_CANCELED: Int = 1
        /**
         * BILLING_UNAVAILABLE and its BILLING_RESPONSE_RESULT_ twin hold the same value 3; the
         * same pairing holds for codes 4 to 8.
         */
        const val BILLING_UNAVAILABLE: Int = 3
        const val ITEM_UNAVAILABLE: Int = 4
        const val DEVELOPER_ERROR: Int = 5
        const val ERROR: Int = 6
        const val ITEM_ALREADY_OWNED: Int = 7
        const val ITEM_NOT_OWNED: Int = 8
        const val BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: Int = 3
        const val BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: Int = 4
        const val BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: Int = 5
        const val BILLING_RESPONSE_RESULT_ERROR: Int = 6
        const val BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: Int = 7
        const val BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: Int = 8
        /**
         * 9 is used by this helper for unknown results; getResponseDesc gives it "9:Unknown".
         */
        const val BILLING_RESPONSE_RESULT_UNKNOWN: Int = 9

        // IAB Helper error codes
        const val IABHELPER_ERROR_BASE: Int = -1000
        /**
         * Helper codes sit at or below IABHELPER_ERROR_BASE, which is how getResponseDesc tells
         * them apart from billing codes.
         */
        const val IABHELPER_REMOTE_EXCEPTION: Int = -1001
        const val IABHELPER_BAD_RESPONSE: Int = -1002
        const val IABHELPER_VERIFICATION_FAILED: Int = -1003
        const val IABHELPER_SEND_INTENT_FAILED: Int = -1004
        const val IABHELPER_USER_CANCELLED: Int = -1005
        const val IABHELPER_UNKNOWN_PURCHASE_RESPONSE: Int = -1006
        const val IABHELPER_MISSING_TOKEN: Int = -1007
        const val IABHELPER_UNKNOWN_ERROR: Int = -1008
        const val IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE: Int = -1009
        const val IABHELPER_INVALID_CONSUMPTION: Int = -1010

        // Keys for the responses from InAppBillingService
        const val RESPONSE_CODE: String = "RESPONSE_CODE"
        const val RESPONSE_GET_SKU_DETAILS_LIST: String = "DETAILS_LIST"
        const val RESPONSE_BUY_INTENT: String = "BUY_INTENT"
        const val RESPONSE_INAPP_PURCHASE_DATA: String = "INAPP_PURCHASE_DATA"
        const val RESPONSE_INAPP_SIGNATURE: String = "INAPP_DATA_SIGNATURE"
        const val RESPONSE_INAPP_ITEM_LIST: String = "INAPP_PURCHASE_ITEM_LIST"
        const val RESPONSE_INAPP_PURCHASE_DATA_LIST: String = "INAPP_PURCHASE_DATA_LIST"
        const val RESPONSE_INAPP_SIGNATURE_LIST: String = "INAPP_DATA_SIGNATURE_LIST"
        const val INAPP_CONTINUATION_TOKEN: String = "INAPP_CONTINUATION_TOKEN"

        // Item types
        const val ITEM_TYPE_INAPP: String = "inapp"
        /**
         * Item-type strings passed to setType and queryPurchasesAsync and compared against
         * SSPurchase.itemType in consume.
         */
        const val ITEM_TYPE_SUBS: String = "subs"

        // Billing client response codes
        const val SERVICE_TIMEOUT: Int = -3
        const val FEATURE_NOT_SUPPORTED: Int = -2
        const val SERVICE_DISCONNECTED: Int = -1
        /**
         * OK equals BILLING_RESPONSE_RESULT_OK, so either name matches a successful response.
         */
        const val OK: Int = 0
        const val USER_CANCELED: Int = 1
        const val SERVICE_UNAVAILABLE: Int = 2
        const val GET_SKU_DETAILS_ITEM_LIST: String = "ITEM_ID_LIST"
        const val GET_SKU_DETAILS_ITEM_TYPE_LIST: String = "ITEM_TYPE_LIST"

        /**
         * Returns a human-readable description for the given response code.
         * 응답 코드를 문자열로 반환
         *
         * @param code The response code
         * @return A human-readable string explaining the result code.
         * It also includes the result code numerically.
         */
        fun getResponseDesc(code: Int): String {
            // The table is split on "/" on every call. Entry order must match the codes, because a
            // code is used directly as the index.
            val iab_msgs =
                ("0:OK/1:User Canceled/2:Unknown/" + "3:Billing Unavailable/4:Item unavailable/" + "5:Developer Error/6:Error/7:Item Already Owned/" + "8:Item not owned").split(
                    "/".toRegex(),
                ).toTypedArray()
            // Index 0 is "0:OK" and index n is the helper code -1000 minus n, so the order here
            // must follow the constants above.
            val iabhelper_msgs =
                ("0:OK/-1001:Remote exception during initialization/" + "-1002:Bad response received/" + "-1003:Purchase signature verification failed/" + "-1004:Send intent failed/" + "-1005:User cancelled/" + "-1006:Unknown purchase response/" + "-1007:Missing token/" + "-1008:Unknown error/" + "-1009:Subscriptions not available/" + "-1010:Invalid consumption attempt").split(
                    "/".toRegex(),
                ).toTypedArray()
            // Helper codes use index = -1000 - code: -1003 gives index 3, "-1003:Purchase
            // signature verification failed", and -1000 itself gives "0:OK". Billing codes 0 to 8
            // index iab_msgs directly, so 7 gives "7:Item Already Owned". Codes from -999 to -1,
            // and 9 or above, give "code:Unknown".
            return if (code <= IABHELPER_ERROR_BASE) {
                val index = IABHELPER_ERROR_BASE - code
                if (index >= 0 && index < iabhelper_msgs.size) iabhelper_msgs[index] else "$code:Unknown IAB Helper Error"
            } else if (code < 0 || code >= iab_msgs.size) "$code:Unknown" else iab_msgs[code]
        }
    }
}
