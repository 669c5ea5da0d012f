/*
 * Routes each MarketManager call to a BillingDelegate built over BillingFactory's instance. Each
 * method first uses require to check that the params are the Google subtype, so any other variant
 * throws IllegalArgumentException before reaching the delegate. restore then chooses between a
 * legacy path and a default path based on isFullRestore().
 */
package kr.co.sysavan.pinkfongid.membership_google

import kr.co.sysavan.pinkfongid.membership.MarketManager
import android.app.Application
import android.content.Context
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import billing.BillingDelegate

/**
 * [MarketManager] implementation that only accepts the Google variants of the billing params
 * and passes them on to the billing delegate.
 */
internal class GoogleBillingManager(context: Context) : MarketManager {

    /**
     * The cast assumes the passed context is the Application itself; an Activity or other Context
     * throws ClassCastException when this is constructed.
     */
    private val client = BillingDelegate(BillingFactory.getInstance(context as Application))

    override fun restore(params: RestoreParams) {
        // Passing require also smart-casts params to RestoreParams.Google for the calls below.
        require(params is RestoreParams.Google)
        if (params.isFullRestore()) {
            restoreLegacy(params)
        } else {
            restoreDefault(params)
        }
    }

    private fun restoreLegacy(google: RestoreParams.Google) {
        client.restoreLegacy(google)
    }

    private fun restoreDefault(google: RestoreParams.Google) {
        client.restoreDefault(google)
    }

    override fun consume(params: ConsumeParams) {
        require(params is ConsumeParams.Google)
        client.consume(params)
    }

    override fun getProductDetails(params: ProductDetailParams) {
        require(params is ProductDetailParams.Google)
        client.queryProductDetails(params)
    }

    override fun purchase(params: MarketPurchaseParams) {
        require(params is MarketPurchaseParams.Google)
        client.purchase(params)
    }
}
