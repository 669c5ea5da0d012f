/*
 * Config that selects the non-interactive product page for the store.
 */
package tvconfig

import viewmodel.ProductConfig

/** The Pinkfong TV store (product API v2). */
class PinkfongTvProductConfig : ProductConfig() {
    override val isInteractive = false
}
