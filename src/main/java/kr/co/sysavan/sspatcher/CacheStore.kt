/*
 * Holds the image cache as one lazily created instance. init hands the application to
 * SharedAppContext, and path conversion is passed straight to FileHelper2.
 */
package kr.co.sysavan.sspatcher

import android.app.Application

/**
 * Local stores of downloaded data.
 */
class CacheStore {
    /**
     * Downloaded images (event and book images) kept under the app's files dir.
     */
    class ImageCache private constructor() {
        /**
         * Starts at 0 and changes only through setCacheOption, because the property's own setter
         * is private.
         */
        var cacheOption: Int = 0
            private set

        fun init(application: Application) {
            SharedAppContext.initialize(application)
        }

        fun setCacheOption(option: Int) {
            cacheOption = option
        }

        fun convertToLocalFilePath(path: String): String = FileHelper2.convertToLocalFilePath(path)

        companion object {
            private val cache: ImageCache by lazy { ImageCache() }

            @JvmStatic
            fun getInstance(): ImageCache = cache
        }
    }
}
