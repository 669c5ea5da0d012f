/*
 * Declares storage keys for product-page and pre-live-mode values, and a readable and writable
 * pre-live-mode flag.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product

interface ProductCache {
    companion object {
        const val PTV_PRODUCT_PAGE = "ptv_page_v4"
        const val INTERACTIVE_PRODUCT_PAGE = "interactive_page_v4"
        const val PRE_LIVE_MODE = "pre_live_mode_v3"
    }

    var preLiveMode: Boolean
}
