/*
 * Wraps android.util.Log under one fixed tag, with an on/off switch that every level checks before
 * writing. log and warning are aliases of debug and warn, and the companion builds loggers either
 * from a plain tag or from a lambda.
 */
package kr.co.sysavan.sscore

import android.util.Log

/**
 * A tagged logger. `Logger.getLogger {}` / `Logger.create {}` take the tag from the class the
 * lambda is written in; `Logger.getLogger(tag)` / `Logger.forTag(tag)` take it as given.
 */
class Logger(val tag: String) {
    /**
     * Checked on each call, so turning it off silences an existing logger at once without building
     * a new one.
     */
    var isEnabled: Boolean = true

    @JvmOverloads
    fun log(msg: String, t: Throwable? = null) = debug(msg, t)

    @JvmOverloads
    fun debug(msg: String, t: Throwable? = null) {
        if (isEnabled) Log.d(tag, msg, t)
    }

    @JvmOverloads
    fun info(msg: String, t: Throwable? = null) {
        if (isEnabled) Log.i(tag, msg, t)
    }

    @JvmOverloads
    fun warn(msg: String, t: Throwable? = null) {
        if (isEnabled) Log.w(tag, msg, t)
    }

    @JvmOverloads
    fun warning(msg: String, t: Throwable? = null) = warn(msg, t)

    @JvmOverloads
    fun error(msg: String, t: Throwable? = null) {
        if (isEnabled) Log.e(tag, msg, t)
    }

    companion object {
        @JvmStatic
        fun getLogger(tag: String): Logger = Logger(tag)

        /**
         * A lambda written in com.example.Foo has a class name like com.example.Foo$bar$1; cutting
         * before the first '$' and after the last '.' leaves Foo.
         */
        @JvmStatic
        fun getLogger(owner: () -> Unit): Logger =
            Logger(owner.javaClass.name.substringBefore('$').substringAfterLast('.'))

        @JvmStatic
        fun create(owner: () -> Unit): Logger = getLogger(owner)

        @JvmStatic
        fun forTag(tag: String): Logger = Logger(tag)
    }
}
