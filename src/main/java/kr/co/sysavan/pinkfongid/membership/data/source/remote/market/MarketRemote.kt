/*
 * Declares the store operations (purchase, direct purchase, consume by token, restore and
 * product-detail lookup). Each one suspends and returns a Result, so callers handle success and
 * failure the same way.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request

interface MarketRemote {
    suspend fun purchase(param: PurchaseParams): Result<out IAPReceipts>
    suspend fun purchaseDirect(param: PurchaseParams): Result<out IAPReceipts>
    suspend fun consume(token: String): Result<out ConsumeResult>
    suspend fun restore(): Result<out IAPReceipts>
    /**
     * The request is generic over Request, so each store implementation can insist on its own
     * subtype.
     */
    suspend fun <T : Request> getProductDetails(request: T): Result<out List<ProductDetail>>
}
