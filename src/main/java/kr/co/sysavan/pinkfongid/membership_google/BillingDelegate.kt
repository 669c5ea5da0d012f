/*
 * Carries out the store's market operations on Play Billing: purchase, restore, consume and
 * product-detail queries. Every operation first goes through connected, which runs it at once on a
 * ready client or after a successful connection. Every outcome, success or failure, is handed to
 * the callback inside the params as a Result, and billing response codes become State values
 * through failure. A purchase's result arrives through the client-wide listener in BillingFactory,
 * so purchase installs a one-shot listener there just before launching the flow; only one purchase
 * should be in flight at a time.
 */
package billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams as PlayConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceiptData
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership_google.BillingFactory

/** Runs the membership's market calls on Play Billing and answers each through its params' callback. */
internal class BillingDelegate(private val client: BillingClient) {

    /**
     * Any code not listed becomes PurchaseUnavailable, including OK when a purchase update arrives
     * with no purchases.
     */
    private fun failure(result: BillingResult): State = when (result.responseCode) {
        BillingResponseCode.USER_CANCELED -> State.PurchaseUserCanceled
        BillingResponseCode.ITEM_ALREADY_OWNED -> State.ItemAlreadyPurchased
        BillingResponseCode.ITEM_UNAVAILABLE -> State.InvalidItem
        BillingResponseCode.ITEM_NOT_OWNED -> State.GoogleItemNotOwned
        BillingResponseCode.BILLING_UNAVAILABLE, BillingResponseCode.SERVICE_UNAVAILABLE,
        BillingResponseCode.SERVICE_DISCONNECTED -> State.GoogleBillingUnavailable
        else -> State.PurchaseUnavailable
    }

    /** Runs block once the client is connected, or hands the failure to onError. */
    private fun connected(onError: (State) -> Unit, block: () -> Unit) {
        // A ready client skips connecting and runs block at once.
        if (client.isReady) return block()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // block runs from the setup callback; if setup fails, the failure goes to onError
                // and block never runs.
                if (result.responseCode == BillingResponseCode.OK) block() else onError(failure(result))
            }

            // A later disconnect is not reported here; the next call checks isReady again.
            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Makes one receipt per product id in each purchase, all sharing that purchase's token, order
     * id, time and payload. For example, one purchase of two products gives two receipts with the
     * same token.
     */
    private fun receipts(purchases: List<Purchase>, type: String) = IAPReceipts.Google(
        IAPReceiptData.Google(purchases.flatMap { p ->
            p.products.map { IAPReceipt.Google(it, p.purchaseToken, type, p.orderId, p.purchaseTime, p.developerPayload) }
        })
    )

    fun purchase(params: MarketPurchaseParams.Google) {
        // Both param kinds carry the same fields but share no accessor, so each branch copies them
        // out.
        val activity: Activity
        val product: String
        val type: String
        val callback: ((Result<IAPReceipts>) -> Unit)?
        when (params) {
            is MarketPurchaseParams.Google.Subs -> {
                activity = params.activity; product = params.product; type = params.type; callback = params.callback
            }
            is MarketPurchaseParams.Google.NonConsume -> {
                activity = params.activity; product = params.product; type = params.type; callback = params.callback
            }
        }
        // With a null callback, every answer is a no-op.
        val answer = { r: Result<IAPReceipts> -> callback?.invoke(r) }
        // Only a subscription purchase can name an old receipt to replace.
        val oldReceipt = (params as? MarketPurchaseParams.Google.Subs)?.oldReceipt
        connected({ answer(Result.createError(it)) }) {
            val query = QueryProductDetailsParams.newBuilder().setProductList(listOf(
                QueryProductDetailsParams.Product.newBuilder().setProductId(product).setProductType(type).build()
            )).build()
            client.queryProductDetailsAsync(query) { result, details ->
                val detail = details.firstOrNull()
                // Finding no matching product gives InvalidItem, even when the response code was
                // OK.
                if (result.responseCode != BillingResponseCode.OK || detail == null) {
                    answer(Result.createError(if (detail == null) State.InvalidItem else failure(result)))
                    return@queryProductDetailsAsync
                }
                val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(detail)
                // Subscriptions need an offer token, and the first offer is used. One-time
                // products have no subscription offers, so no token is set for them.
                detail.subscriptionOfferDetails?.firstOrNull()?.let { productParams.setOfferToken(it.offerToken) }
                val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build()))
                // With an old receipt, the flow becomes a change from that purchase token's
                // subscription.
                oldReceipt?.let {
                    flow.setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(it.token).build()
                    )
                }
                // The listener is set before launching because updates arrive on the shared client
                // listener. It clears itself on the first update, so this purchase's callback is
                // answered only once.
                BillingFactory.purchasesListener = PurchasesUpdatedListener { r, purchases ->
                    BillingFactory.purchasesListener = null
                    // A null purchase list with an OK code still fails and maps to
                    // PurchaseUnavailable.
                    if (r.responseCode == BillingResponseCode.OK && purchases != null) {
                        answer(Result.createSuccess(receipts(purchases, type)))
                    } else {
                        answer(Result.createError(failure(r)))
                    }
                }
                val launched = client.launchBillingFlow(activity, flow.build())
                // If the flow never opens, no update will come, so the listener is removed and the
                // error is answered here.
                if (launched.responseCode != BillingResponseCode.OK) {
                    BillingFactory.purchasesListener = null
                    answer(Result.createError(failure(launched)))
                }
            }
        }
    }

    /**
     * Queries one product type at a time, in list order, starting each query from the previous
     * one's callback.
     */
    private fun restore(params: RestoreParams.Google, types: List<String>) {
        val callback = params.getCallback()
        connected({ callback?.invoke(Result.createError(it)) }) {
            val found = mutableListOf<IAPReceipt.Google>()
            fun next(index: Int) {
                // After the last type, all receipts found are answered together; an empty types
                // list answers success with none.
                if (index == types.size) {
                    callback?.invoke(Result.createSuccess(IAPReceipts.Google(IAPReceiptData.Google(found))))
                    return
                }
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(types[index]).build()) { r, purchases ->
                    if (r.responseCode != BillingResponseCode.OK) {
                        // The first failing type ends the restore, and the receipts already found
                        // are dropped.
                        callback?.invoke(Result.createError(failure(r)))
                    } else {
                        found += receipts(purchases, types[index]).receiptData.receipts
                        next(index + 1)
                    }
                }
            }
            next(0)
        }
    }

    /** Subscriptions and one-time items. */
    fun restoreLegacy(params: RestoreParams.Google) =
        restore(params, listOf(InApp.GoogleType.Subs.value, InApp.GoogleType.InApp.value))

    /** Subscriptions only. */
    fun restoreDefault(params: RestoreParams.Google) = restore(params, listOf(InApp.GoogleType.Subs.value))

    fun consume(params: ConsumeParams.Google) {
        connected({ params.callback?.invoke(Result.createError(it)) }) {
            // params.product is used as the purchase token. The callback always gets a success
            // that carries the response code and debug message, so the caller must check the code.
            client.consumeAsync(PlayConsumeParams.newBuilder().setPurchaseToken(params.product).build()) { r, token ->
                params.callback?.invoke(Result.createSuccess(ConsumeResult.Google(token, r.responseCode, r.debugMessage)))
            }
        }
    }

    fun queryProductDetails(params: ProductDetailParams.Google) {
        connected({ params.callback?.invoke(Result.createError(it)) }) {
            // Every id is queried with the same product type.
            val query = QueryProductDetailsParams.newBuilder().setProductList(params.productList.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(params.type).build()
            }).build()
            client.queryProductDetailsAsync(query) { r, details ->
                if (r.responseCode != BillingResponseCode.OK) {
                    params.callback?.invoke(Result.createError(failure(r)))
                    return@queryProductDetailsAsync
                }
                params.callback?.invoke(Result.createSuccess(details.map { d ->
                    val phase = d.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()
                    // Used for the price when there is no subscription phase.
                    val once = d.oneTimePurchaseOfferDetails
                    // Missing prices give empty strings and -1 micros.
                    ProductDetail.Google(
                        price = phase?.formattedPrice ?: once?.formattedPrice ?: "",
                        priceAmountMicros = phase?.priceAmountMicros ?: once?.priceAmountMicros ?: -1,
                        priceCurrencyCode = phase?.priceCurrencyCode ?: once?.priceCurrencyCode ?: "",
                        productId = d.productId,
                        subscriptionPeriod = phase?.billingPeriod ?: "",
                        title = d.title,
                        type = d.productType
                    )
                }))
            }
        }
    }
}
