/*
 * Holds the arguments for restoring earlier purchases, one class per store. Each class has a
 * private constructor and is made only through its Builder's build(). Construction copies the
 * Builder's callback and boolean flag into vals, so changing the Builder after build() does not
 * change an object already built.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result

abstract class RestoreParams : Params() {

    class Google private constructor(
        builder: Builder
    ) : RestoreParams() {

        private val callback = builder.getCallback()

        /**
         * Stays false unless setFullRestore(true) is called before build().
         */
        private val isFullRestore = builder.isFullRestore()

        fun getCallback(): ((Result<IAPReceipts>) -> Unit)? {
            return callback
        }

        fun isFullRestore(): Boolean {
            return isFullRestore
        }

        /**
         * The callback is optional. If setCallback is never called, getCallback returns null on
         * both the Builder and the built object.
         */
        class Builder : Params.Builder<Builder>() {
            private var isFullRestore = false
            private var callback: ((Result<IAPReceipts>) -> Unit)? = null
            fun setFullRestore(isFullRestore: Boolean): Builder {
                this.isFullRestore = isFullRestore
                return this
            }

            fun setCallback(callback: ((Result<IAPReceipts>) -> Unit)): Builder {
                this.callback = callback
                return this
            }

            fun build(): Google {
                return Google(this)
            }

            fun getCallback(): ((Result<IAPReceipts>) -> Unit)? {
                return callback
            }

            fun isFullRestore(): Boolean {
                return isFullRestore
            }
        }
    }

    class Amazon private constructor(
        builder: Builder
    ) : RestoreParams() {

        private val callback = builder.getCallback()

        /**
         * Defaults to false. It becomes true only when setReset(true) is called before build().
         */
        private val isReset = builder.isReset()

        class Builder : Params.Builder<Builder>() {

            private var callback: ((Result<IAPReceipts>) -> Unit)? = null

            private var isReset: Boolean = false

            fun setCallback(callback: ((Result<IAPReceipts>) -> Unit)): Builder {
                this.callback = callback
                return this
            }

            fun setReset(reset: Boolean): Builder {
                isReset = reset
                return this
            }

            fun build(): Amazon {
                return Amazon(this)
            }

            fun getCallback(): ((Result<IAPReceipts>) -> Unit)? {
                return callback
            }

            fun isReset(): Boolean {
                return isReset
            }
        }
    }
}
