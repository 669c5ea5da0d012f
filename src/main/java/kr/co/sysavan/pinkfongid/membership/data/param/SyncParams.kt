/*
 * Carries an optional callback for a sync. The callback receives a Result holding a list of
 * strings. The object can only be made through Builder.build().
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.Result

class SyncParams private constructor(
    builder: Builder
) : Params() {

    private val callback = builder.getCallback()

    fun getCallback(): ((Result<List<String>>) -> Unit)? {
        return callback
    }

    class Builder : Params.Builder<Builder>() {
        private var callback: ((Result<List<String>>) -> Unit)? = null

        /**
         * This setter accepts null, unlike the restore builders, so it can clear a callback set
         * earlier.
         */
        fun setCallback(callback: ((Result<List<String>>) -> Unit)?): Builder {
            this.callback = callback
            return this
        }

        fun build(): SyncParams {
            return SyncParams(this)
        }

        fun getCallback(): ((Result<List<String>>) -> Unit)? {
            return callback
        }
    }
}
