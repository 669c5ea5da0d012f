/*
 * Holds the arguments for starting a purchase, split by store. Each Google variant can only be
 * made through its nested Builder, because the constructors are private. The Builder takes the
 * Activity up front and collects the product and, for subscriptions, an optional old receipt. Each
 * field is read from the Builder once, at construction. The Amazon variant skips the Builder and
 * takes the product directly. Every variant exposes the product through getProduct.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result

/**
 * Every subclass has to supply getProduct, and it returns a non-null String, so callers can read
 * the product id without a null check.
 */
abstract class PurchaseParams : Params() {

    abstract fun getProduct(): String

    //region ====== Google ======

    abstract class Google : PurchaseParams() {

        interface GoogleInApp

        /**
         * NonConsume implements the GoogleInApp marker and Subs does not, so a check for
         * GoogleInApp separates one-time Google purchases from subscriptions.
         */
        class NonConsume private constructor(
            builder: Builder
        ) : Google(), GoogleInApp {

            private val type = InApp.GoogleType.InApp.value

            private val activity = builder.getActivity()

            private val callback = builder.getCallback()

            /**
             * This runs when the object is constructed, so build() throws IllegalStateException if
             * setProduct was never called. Any NonConsume that exists therefore holds a product.
             */
            private val product = builder.getProduct() ?: throw IllegalStateException("must be has product")
            override fun getProduct(): String {
                return product
            }

            fun getActivity(): Activity {
                return activity
            }

            /**
             * The Activity is a constructor argument because it is required. setProduct returns
             * the same Builder for chaining, as in Builder(activity).setProduct("item").build().
             */
            class Builder(
                private val activity: Activity
            ) : Params.Builder<Builder>() {
                private var product: String? = null

                private var callback: ((Result<List<String>>) -> Unit)? = null

                fun setProduct(product: String): Builder {
                    this.product = product
                    return this
                }

                fun build(): NonConsume {
                    return NonConsume(this)
                }

                fun getActivity(): Activity {
                    return activity
                }

                fun getCallback(): ((Result<List<String>>) -> Unit)? {
                    return callback
                }

                fun getProduct(): String? {
                    return product
                }
            }
        }

        class Subs private constructor(
            builder: Builder
        ) : Google() {

            private val type = InApp.GoogleType.Subs.value

            private val activity = builder.getActivity()

            private val callback = builder.getCallback()

            /**
             * This check works as in NonConsume: a Subs built without setProduct fails with
             * IllegalStateException inside build().
             */
            private val product: String = builder.getProduct() ?: throw IllegalStateException("must be has product")

            /**
             * The old receipt is optional and stays null unless setOldReceipt was given a non-null
             * value.
             */
            private val oldReceipt: OldReceipt.Google? = builder.getOldReceipt()

            override fun getProduct(): String {
                return product
            }

            fun getActivity(): Activity {
                return activity
            }

            fun getOldReceipt(): OldReceipt.Google? {
                return oldReceipt
            }

            /**
             * The Activity is required here, setProduct must be called before build(), and
             * setOldReceipt may be skipped.
             */
            class Builder(private val activity: Activity) :
                Params.Builder<Builder>() {
                private var product: String? = null
                private var oldReceipt: OldReceipt.Google? = null
                private var callback: ((Result<List<String>>) -> Unit)? = null

                fun setProduct(product: String): Builder {
                    this.product = product
                    return this
                }

                /**
                 * Passing null clears a receipt set earlier, because the last call before build()
                 * wins.
                 */
                fun setOldReceipt(oldReceipt: OldReceipt.Google?): Builder {
                    this.oldReceipt = oldReceipt
                    return this
                }

                fun build(): Subs {
                    return Subs(this)
                }

                fun getActivity(): Activity {
                    return activity
                }

                fun getCallback(): ((Result<List<String>>) -> Unit)? {
                    return callback
                }

                fun getProduct(): String? {
                    return product
                }

                fun getOldReceipt(): OldReceipt.Google? {
                    return oldReceipt
                }
            }
        }
    }

    //endregion

    //region ====== Amazon ======

    class Amazon(private val product: String, private val callback: ((Result<List<String>>) -> Unit)? = null) : PurchaseParams() {

        /**
         * Returns the product passed to the constructor. This variant has no Builder, so the
         * product is mandatory there and the callback defaults to null.
         */
        override fun getProduct(): String {
            return product
        }

    }

    //endregion
}
