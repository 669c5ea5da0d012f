/*
 * Holds the product-page payload that Gson parses, with one variant per app type. Each variant
 * pairs a product list of its own Product subtype with notices, intro popup images and a login
 * prompt header, all read from the same JSON keys.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

sealed class ProductPage {
    /**
     * In this variant the popup and login header fields are private, so outside code reads only
     * products and notices; Interactive exposes all four.
     */
    data class Ptv(
        @Expose @SerializedName("products") var products: List<Product.Ptv>? = null,
        @Expose @SerializedName("notices") var notices: List<Notice>? = null,
        @Expose @SerializedName("introduce_popup") private var introducePopups: List<ImageUrl>? = null,
        @Expose @SerializedName("login_prompt_image_header") private var loginPopups: LoginPromptImageHeader
    ) : ProductPage()

    data class Interactive(
        @Expose @SerializedName("products") var products: List<Product.Interactive>? = null,
        @Expose @SerializedName("notices") var notices: List<Notice>? = null,
        @Expose @SerializedName("introduce_popup") var introducePopups: List<ImageUrl>? = null,
        @Expose @SerializedName("login_prompt_image_header") var loginPopups: LoginPromptImageHeader
    ) : ProductPage()
}
