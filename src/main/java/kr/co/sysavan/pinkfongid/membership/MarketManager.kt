/*
 * Lists the four billing operations a market supports. None returns a value, so results reach the
 * caller only through the callback that each params object carries.
 */
package kr.co.sysavan.pinkfongid.membership

import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams

/** A market's billing manager; each call answers through the callback of its params. */
interface MarketManager {
    fun purchase(params: MarketPurchaseParams)
    fun consume(params: ConsumeParams)
    fun restore(params: RestoreParams)
    fun getProductDetails(params: ProductDetailParams)
}
