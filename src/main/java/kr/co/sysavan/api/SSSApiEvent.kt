/*
 * A lazily made process-wide instance that holds the application context. initialize creates it
 * only on the first call, and getInstance throws IllegalStateException until then.
 */
package kr.co.sysavan.api

import android.content.Context

/**
 * The service API's event category; ServiceApi initializes it with the others.
 */
class SSSApiEvent private constructor(val context: Context) {
    companion object {
        private var instance: SSSApiEvent? = null

        @JvmStatic
        fun initialize(context: Context) {
            if (instance == null) instance = SSSApiEvent(context.applicationContext)
        }

        @JvmStatic
        fun getInstance(): SSSApiEvent =
            instance ?: throw IllegalStateException("ServiceApi.initialize(context) was not called")
    }
}
