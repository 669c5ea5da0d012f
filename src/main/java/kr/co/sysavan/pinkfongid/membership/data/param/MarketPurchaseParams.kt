/*
 * Describes purchase requests per store: Amazon as a plain data class, and Google split into
 * subscription and non-consumable variants. Each Google variant has a private constructor, so
 * instances come only from its builder's build(). Each builder starts from the Activity and
 * collects product and callback, plus the previous receipt for Subs. build() passes the builder to
 * the constructor, which copies the values and sets the Google type string from InApp.GoogleType.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class MarketPurchaseParams : Params() {
    data class Amazon(
        private val product: String,
        private val callback: ((Result<IAPReceipts>) -> Unit)?
    ) : MarketPurchaseParams()

    sealed class Google : MarketPurchaseParams() {
        /**
         * Marker interface with no members; NonConsume implements it and Subs does not.
         */
        interface GoogleInApp {

        }

        class Subs private constructor(builder: Subs.Builder) : Google() {
            val type: String = InApp.GoogleType.Subs.value
            val activity = builder.getActivity()
            /**
             * Only Subs itself can reassign this; outside code can only read it.
             */
            var oldReceipt = builder.getOldReceipt()
                private set
            val callback = builder.getCallback()
            /**
             * This is the last initializer to run, so build() throws IllegalStateException when
             * setProduct was never called or was given null. An empty string passes the check.
             */
            val product = builder.getProduct() ?: throw IllegalStateException("must be has product")

            class Builder(private val activity: Activity) :
                Params.Builder<Builder>() {
                private var oldReceipt: OldReceipt.Google? = null
                private var product: String? = null
                private var type: String? = null
                private var callback: ((Result<IAPReceipts>) -> Unit)? = null
                fun getActivity() = activity
                fun getOldReceipt() = oldReceipt
                fun setOldReceipt(oldReceipt: OldReceipt.Google?): Builder {
                    this.oldReceipt = oldReceipt
                    return this
                }

                fun getProduct() = product
                // Accepts null, unlike NonConsume's setter, but a null product still fails in
                // build().
                fun setProduct(product: String?): Builder {
                    this.product = product
                    return this
                }

                fun getCallback() = callback
                fun setCallback(callback: (Result<IAPReceipts>) -> Unit): Builder {
                    this.callback = callback
                    return this
                }

                fun build(): Subs {
                    return Subs(this)
                }
            }
        }

        class NonConsume private constructor(builder: NonConsume.Builder) : Google(),
            GoogleInApp {
            val type = InApp.GoogleType.InApp.value
            val activity = builder.getActivity()
            /**
             * Same product check as in Subs, but here setProduct takes a non-null String, so the
             * throw happens only when setProduct is skipped.
             */
            val product = builder.getProduct() ?: throw IllegalStateException("must be has product")
            val callback = builder.getCallback()

            class Builder(private val activity: Activity) :
                Params.Builder<Builder>() {
                private var product: String? = null
                private var callback: ((Result<IAPReceipts>) -> Unit)? = null
                fun getActivity() = activity
                fun getProduct() = product
                fun setProduct(product: String): Builder {
                    this.product = product
                    return this
                }

                fun getCallback() = callback
                fun setCallback(callback: (Result<IAPReceipts>) -> Unit): Builder {
                    this.callback = callback
                    return this
                }

                fun build(): NonConsume {
                    return NonConsume(this)
                }
            }
        }
    }
}
