/*
 * Models in-app purchase requests for two markets as a sealed hierarchy. Amazon requests carry
 * only a product id, while Google requests also carry the Activity and a billing type string.
 * Google.createRequest turns a Product into a concrete request. Ptv products and TotalSubs
 * interactive products become Subs with an OldReceipt.Google built from the same in-app data.
 * NcItem interactive products become NcItem. Products without in-app data, or with any other
 * interactive type, give null.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Product

sealed class PurchaseRequest : Request {

    data class Amazon(val product: String) : PurchaseRequest() {
        companion object {
            /**
             * Gives null when the in-app data or its product id is missing, so callers must handle
             * a null request.
             */
            fun fromProduct(product: Product) = product.inApp?.productId?.let { Amazon(it) }
        }
    }

    sealed class Google : PurchaseRequest() {

        abstract val activity: Activity
        abstract val product: String
        abstract val type: String

        companion object {
            private fun createInteractiveRequest(
                activity: Activity,
                interactive: Product.Interactive
            ): PurchaseRequest? =
                interactive.inApp?.let { inApp ->
                    when (interactive.type) {
                        // The type is matched against the server string values of the enum, so an
                        // unrecognised type string reaches the else branch.
                        Product.Interactive.Type.TotalSubs.serverValue() -> {
                            val oldReceipt = OldReceipt.Google.fromInApp(interactive.inApp)
                            Subs(activity, inApp.productId, oldReceipt)
                        }
                        Product.Interactive.Type.NcItem.serverValue() -> NcItem(activity, inApp.productId)
                        else -> null
                    }
                }

            private fun createPtvRequest(activity: Activity, ptv: Product.Ptv): PurchaseRequest? =
                ptv.inApp?.let {
                    val oldReceipt = OldReceipt.Google.fromInApp(ptv.inApp)
                    Subs(activity, it.productId, oldReceipt)
                }

            /**
             * The when has no else, so it compiles only while it covers every Product subtype; a
             * new subtype forces a new branch here.
             */
            fun createRequest(activity: Activity, product: Product): PurchaseRequest? =
                when (product) {
                    is Product.Interactive -> createInteractiveRequest(activity, product)
                    is Product.Ptv -> createPtvRequest(activity, product)
                }
        }

        /**
         * The type defaults to the Google subscription type, and oldReceipt stays null unless one
         * is passed.
         */
        data class Subs(
            override val activity: Activity,
            override val product: String,
            val oldReceipt: OldReceipt.Google? = null,
            override val type: String = InApp.GoogleType.Subs.value
        ) : Google()

        /**
         * The type defaults to the one-time in-app type, and no old receipt is carried.
         */
        data class NcItem(
            override val activity: Activity,
            override val product: String,
            override val type: String = InApp.GoogleType.InApp.value
        ) : Google()
    }
}
