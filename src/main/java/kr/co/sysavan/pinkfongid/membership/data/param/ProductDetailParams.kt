/*
 * Describes product-detail lookups for Amazon and Google. Each builder collects a callback and a
 * list of product ids, and the Google builder also collects a type. build() hands the builder to a
 * private constructor, which copies the values and checks the required ones.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class ProductDetailParams : Params() {
    /**
     * build() throws IllegalStateException if setProductList was never called, but an empty list
     * passes.
     */
    class Amazon private constructor(builder: Amazon.Builder) : ProductDetailParams() {
        /**
         * Unlike Google, no type is required, and the callback may stay null.
         */
        val callback = builder.getCallback()
        val productList = builder.getProductList()
            ?: throw IllegalStateException("must be has product list")

        class Builder : Params.Builder<Builder>() {
            private var callback: ((Result<List<ProductDetail>>) -> Unit)? = null
            private var productList: List<String>? = null
            fun getCallback() = callback
            fun setCallback(callback: (Result<List<ProductDetail>>) -> Unit): Builder {
                this.callback = callback
                return this
            }

            fun getProductList(): List<String>? = productList
            fun setProductList(productList: List<String>): Builder {
                this.productList = productList
                return this
            }

            fun build() = Amazon(this)
        }
    }

    /**
     * Checks run in declaration order: a missing product list throws before type is checked, so a
     * builder with neither set reports the product-list message. Empty lists and empty type
     * strings pass.
     */
    class Google private constructor(builder: Google.Builder) : ProductDetailParams() {
        /**
         * The callback may stay null, since only the list and type are required.
         */
        val callback = builder.getCallback()
        val productList = builder.getProductList()
            ?: throw IllegalStateException("must be has product list")
        val type = builder.getType() ?: throw IllegalStateException("must be has type")

        class Builder : Params.Builder<Builder>() {
            private var callback: ((Result<List<ProductDetail>>) -> Unit)? = null
            private var productList: List<String>? = null
            private var type: String? = null
            fun getCallback() = callback
            fun setCallback(callback: (Result<List<ProductDetail>>) -> Unit): Builder {
                this.callback = callback
                return this
            }

            fun getProductList(): List<String>? = productList
            fun setProductList(productList: List<String>): Builder {
                this.productList = productList
                return this
            }

            fun getType(): String? = type
            fun setType(type: String): Builder {
                this.type = type
                return this
            }

            // Returns a new Google on each call; later setter calls replace the builder's fields
            // without changing instances already built.
            fun build(): Google = Google(this)
        }
    }
}
