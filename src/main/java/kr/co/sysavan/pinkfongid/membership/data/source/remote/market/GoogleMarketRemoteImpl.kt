/*
 * Wraps the callback-based MarketManager in suspend functions for Google purchases, consumption,
 * restore and product-detail queries. Each call checks its parameter type and builds the matching
 * Google params object. That object carries a callback which logs the result and resumes the
 * waiting coroutine, and it is then handed to the shared MarketManager. Consume, restore, product
 * details and non-consumable purchases turn any exception thrown while suspended into an
 * HttpRequestTimeout error result and log MarketDiagnostics output; subscription purchases have no
 * such catch. Every log call is wrapped in runCatching, so a logger failure cannot change the
 * returned result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.sscore.Logger
import market.MarketDiagnostics
import kr.co.sysavan.pinkfongid.membership.MarketManager

/**
 * Holds no state besides the injected MarketManager, so each call keeps its own continuation and
 * callback.
 */
class GoogleMarketRemoteImpl(
    private val marketManager: MarketManager
) : MarketRemote {

    override suspend fun purchase(params: PurchaseParams): Result<IAPReceipts> {
        // Params that are not GoogleInApp throw IllegalArgumentException here, before the when
        // runs.
        require(params is PurchaseParams.Google.GoogleInApp)
        // Among in-app params only NonConsume is handled; any other in-app kind throws
        // NotImplementedError to the caller.
        return when (params) {
            is PurchaseParams.Google.NonConsume -> purchaseNonConsume(params)
            else -> throw NotImplementedError()
        }
    }

    override suspend fun purchaseDirect(params: PurchaseParams): Result<IAPReceipts> {
        // Accepts only Subs params. Unlike the other calls, an exception raised while suspended is
        // not caught here and reaches the caller.
        require(params is PurchaseParams.Google.Subs)
        runCatching { Logger.getLogger(TAG).log("[Purchase subs] start") }
        return suspendCancellableCoroutine { continuation ->
            val newParams = MarketPurchaseParams.Google.Subs.Builder(params.getActivity())
                .setCallback { result ->
                    runCatching { Logger.getLogger(TAG).log("[Purchase subs] result :$result") }
                    // The callback's result becomes this function's return value unchanged; until
                    // the manager invokes the callback, the coroutine stays suspended.
                    continuation.resume(result)
                }
                .setProduct(params.getProduct())
                .setOldReceipt(params.getOldReceipt())
                .build()
            // Starting the purchase inside the suspend block means the callback in newParams
            // always has a live continuation to resume.
            marketManager.purchase(newParams)
        }
    }

    override suspend fun consume(product: String): Result<ConsumeResult> {
        runCatching { Logger.getLogger(TAG).log("[Consume] $product start") }
        return try {
            suspendCancellableCoroutine { continuation ->
                val params = ConsumeParams.Google.Builder(product)
                    .setCallback { result ->
                        runCatching { Logger.getLogger(TAG).log("[Consume] $product result : $result") }
                        continuation.resume(result)
                    }
                    .build()
                marketManager.consume(params)
            }
        } catch (e: Exception) {
            // Catching Exception also catches CancellationException, so a cancelled consume
            // returns an error result instead of propagating the cancellation.
            e.printStackTrace()
            runCatching { Logger.getLogger(TAG).log("[Consume] time out! ${MarketDiagnostics.describe()}") }
            // The same HttpRequestTimeout state is returned whatever the exception was; the
            // exception itself is only printed and is not kept in the result.
            Result.createError(State.HttpRequestTimeout)
        }
    }

    override suspend fun restore(): Result<IAPReceipts> {
        runCatching { Logger.getLogger(TAG).log("[Restore from market] start") }
        return try {
            suspendCancellableCoroutine { continuation ->
                val params = RestoreParams.Google.Builder()
                    .setCallback { result ->
                        runCatching { Logger.getLogger(TAG).log("[Restore from market] result :$result") }
                        continuation.resume(result)
                    }
                    .build()
                // Restore needs no input; the callback carries back the receipts the market
                // reports.
                marketManager.restore(params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { Logger.getLogger(TAG).log("[Restore from market] time out! ${MarketDiagnostics.describe()}") }
            // As with consume, cancellation and any other failure both map to HttpRequestTimeout.
            Result.createError(State.HttpRequestTimeout)
        }
    }

    override suspend fun <T : Request> getProductDetails(request: T): Result<List<ProductDetail>> {
        // Only Google product-detail requests pass; the request's product list and type are copied
        // into the params below.
        require(request is ProductDetailRequest.Google)
        runCatching { Logger.getLogger(TAG).log("[Load product details] start") }
        return try {
            suspendCancellableCoroutine { continuation ->
                val params = ProductDetailParams.Google.Builder()
                    .setCallback { result ->
                        runCatching { Logger.getLogger(TAG).log("[Load product details] result : $result") }
                        continuation.resume(result)
                    }
                    .setProductList(request.getProductList())
                    .setType(request.getType())
                    .build()
                // The result list comes straight from the market callback; this method neither
                // filters nor reorders it.
                marketManager.getProductDetails(params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { Logger.getLogger(TAG).log("[Load product details] time out! ${MarketDiagnostics.describe()}") }
            Result.createError(State.HttpRequestTimeout)
        }
    }

    private suspend fun purchaseNonConsume(params: PurchaseParams.Google.NonConsume): Result<IAPReceipts> {
        runCatching { Logger.getLogger(TAG).log("[Purchase nc-item] start") }
        return try {
            suspendCancellableCoroutine { continuation ->
                val newParams = MarketPurchaseParams.Google.NonConsume.Builder(
                    params.getActivity()
                )
                    .setCallback { result ->
                        runCatching { Logger.getLogger(TAG).log("[Purchase nc-item] result : $result") }
                        continuation.resume(result)
                    }
                    .setProduct(params.getProduct())
                    .build()
                marketManager.purchase(newParams)
            }
        } catch (e: Exception) {
            // Any failure while waiting for the market, including cancellation, is reported as a timeout.
            e.printStackTrace()
            runCatching { Logger.getLogger(TAG).log("[Purchase nc-item] time out! ${MarketDiagnostics.describe()}") }
            Result.createError(State.HttpRequestTimeout)
        }
    }

    companion object {
        /**
         * Shared tag for every log line in this class; each message adds a bracketed operation
         * name to tell the calls apart.
         */
        private const val TAG = "Membership"
    }
}
