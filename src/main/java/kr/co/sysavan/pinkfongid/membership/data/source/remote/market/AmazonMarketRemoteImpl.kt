/*
 * Turns Amazon store calls on MarketManager into suspend functions that return a Result. Each call
 * builds Amazon-specific params whose callback resumes the suspended coroutine with the market's
 * result, then passes those params to MarketManager. The coroutine stays suspended until that
 * callback fires. Exceptions thrown while suspended are printed and turned into error Results.
 * purchase and purchaseDirect share one path, and consume is not backed by the market.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.MarketManager

class AmazonMarketRemoteImpl(private val marketManager: MarketManager) : MarketRemote {

    private suspend fun purchaseInternal(param: PurchaseParams): Result<out IAPReceipts> {
        return try {
            // Suspends until the Amazon purchase callback resumes with its result. The callback
            // may run at most once, because resuming the same continuation twice throws.
            suspendCancellableCoroutine {
                val newParams = MarketPurchaseParams.Amazon(param.getProduct()) { result ->
                    it.resume(result)
                }
                marketManager.purchase(newParams)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Result.fromException(e)
        }
    }

    override suspend fun purchase(param: PurchaseParams): Result<out IAPReceipts> {
        return purchaseInternal(param)
    }

    override suspend fun purchaseDirect(param: PurchaseParams): Result<out IAPReceipts> {
        return purchaseInternal(param)
    }

    /**
     * Every call returns an UnknownError result without reaching MarketManager.
     */
    override suspend fun consume(token: String): Result<out ConsumeResult> {
        return Result.createError(State.UnknownError)
    }

    override suspend fun restore(): Result<out IAPReceipts> {
        return try {
            suspendCancellableCoroutine {
                val params = RestoreParams.Amazon.Builder()
                    .setCallback { result ->
                        it.resume(result)
                    }
                    .setReset(true)
                    .build()
                marketManager.restore(params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception during restore is reported as HttpRequestTimeout, not built from the
            // exception itself, unlike the other methods here.
            Result.createError(State.HttpRequestTimeout)
        }
    }

    override suspend fun <T : Request> getProductDetails(request: T): Result<out List<ProductDetail>> {
        // Only Amazon product-detail requests are accepted. Any other Request type fails with
        // IllegalArgumentException before the market is called, because this check sits outside
        // the try. The smart cast it gives is what lets getProductList be read.
        require(request is ProductDetailRequest.Amazon)
        return try {
            suspendCancellableCoroutine {
                val params = ProductDetailParams.Amazon.Builder()
                    .setProductList(request.getProductList())
                    .setCallback { result ->
                        it.resume(result)
                    }
                    .build()
                marketManager.getProductDetails(params)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Result.fromException(e)
        }
    }
}
