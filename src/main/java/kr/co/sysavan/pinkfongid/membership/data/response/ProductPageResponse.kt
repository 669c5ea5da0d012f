/*
 * Gson reply models for a product page, with one subclass per ProductPage variant, each pairing a
 * result flag with its page data.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.ProductPage

/**
 * The JSON has no type field to choose a subclass, so it must be parsed directly into Ptv or
 * Interactive.
 */
sealed class ProductPageResponse {
    data class Ptv(
        @SerializedName("result") private val result: Boolean,
        @SerializedName("data") val productPage: ProductPage.Ptv
    ) : ProductPageResponse()

    data class Interactive(
        @SerializedName("result") private val result: Boolean,
        @SerializedName("data") val productPage: ProductPage.Interactive
    ) : ProductPageResponse()
}
