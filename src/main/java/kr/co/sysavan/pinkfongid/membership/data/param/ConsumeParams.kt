/*
 * Bundles the arguments for consuming a Google purchase. The builder takes the product id and an
 * optional result callback, and build() copies both into a Google instance whose constructor is
 * private.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class ConsumeParams : Params() {
    class Google private constructor(builder: Google.Builder) : ConsumeParams() {
        val product = builder.getProduct()
        val callback = builder.getCallback()

        class Builder(private val product: String) : Params.Builder<Builder>() {
            // Stays null unless setCallback is called, so consumers must allow for a missing
            // callback.
            private var callback: ((Result<ConsumeResult>) -> Unit)? = null
            fun getProduct() = product
            fun getCallback() = callback
            fun setCallback(callback: (Result<ConsumeResult>) -> Unit): Builder {
                this.callback = callback
                return this
            }

            fun build() = Google(this)
        }
    }
}
