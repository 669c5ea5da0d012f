package kr.co.sysavan.pinkfongid.membership.data

import H4.a_2
import H4.c_2

/**
 * Each variant's loginPopups has no default, so it must always be supplied, while the three list
 * fields may be left null.
 */
sealed class ProductPage {
    data class Ptv(
        @a_2 @c_2("products") var products: List<Product.Ptv>? = null,
        @a_2 @c_2("notices") var notices: List<Notice>? = null,
        @a_2 @c_2("introduce_popup") private var introducePopups: List<ImageUrl>? = null,
        @a_2 @c_2("login_prompt_image_header") private var loginPopups: LoginPromptImageHeader
    ) : ProductPage()

    data class Interactive(
        @a_2 @c_2("products") var products: List<Product.Interactive>? = null,
        @a_2 @c_2("notices") var notices: List<Notice>? = null,
        @a_2 @c_2("introduce_popup") var introducePopups: List<ImageUrl>? = null,
        @a_2 @c_2("login_prompt_image_header") var loginPopups: LoginPromptImageHeader
    ) : ProductPage()
}
