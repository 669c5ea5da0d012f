/*
 * Implements the product cache by keeping the pre-live-mode flag in Storage under the
 * PRE_LIVE_MODE key.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product

import com.google.gson.Gson
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCache.Companion.PRE_LIVE_MODE
import membership.ServerConfig.Server

internal class ProductCacheImpl constructor(private val storage: Storage, private val server: Server) : ProductCache {

    private val gson = Gson()

    /**
     * Each read goes to storage, with false as the default when nothing was saved, so no value is
     * held in memory.
     */
    override var preLiveMode: Boolean
        get() = storage.getBoolean(PRE_LIVE_MODE, false)
        set(value) {
            storage.putBoolean(PRE_LIVE_MODE, value)
        }

}
