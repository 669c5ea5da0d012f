/*
 * Routes log calls through android.util.Log behind one switch. The four level methods do the
 * writing and every other name forwards to one of them, so setting enabled to false silences all
 * of them together.
 */
package kr.co.sysavan.sspatcher

import android.util.Log

/**
 * Log output of the company libraries and the app (tag, message[, throwable]).
 */
object Logger {
    /**
     * It is read on every call, so a change takes effect at once for every method.
     */
    @JvmStatic
    var enabled: Boolean = true

    @JvmStatic
    @JvmOverloads
    fun d(tag: String?, msg: String?, t: Throwable? = null) {
        if (enabled) Log.d(tag, msg ?: "", t)
    }

    @JvmStatic
    @JvmOverloads
    fun i(tag: String?, msg: String?, t: Throwable? = null) {
        if (enabled) Log.i(tag, msg ?: "", t)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String?, msg: String?, t: Throwable? = null) {
        if (enabled) Log.w(tag, msg ?: "", t)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String?, msg: String?, t: Throwable? = null) {
        if (enabled) Log.e(tag, msg ?: "", t)
    }

    /**
     * log, debug and logDebug all write at debug level through d.
     */
    @JvmStatic
    @JvmOverloads
    fun log(tag: String?, msg: String?, t: Throwable? = null) = d(tag, msg, t)

    @JvmStatic
    @JvmOverloads
    fun debug(tag: String?, msg: String?, t: Throwable? = null) = d(tag, msg, t)

    @JvmStatic
    @JvmOverloads
    fun info(tag: String?, msg: String?, t: Throwable? = null) = i(tag, msg, t)

    @JvmStatic
    @JvmOverloads
    fun warn(tag: String?, msg: String?, t: Throwable? = null) = w(tag, msg, t)

    /**
     * error and logError both write at error level through e.
     */
    @JvmStatic
    @JvmOverloads
    fun error(tag: String?, msg: String?, t: Throwable? = null) = e(tag, msg, t)

    @JvmStatic
    @JvmOverloads
    fun logDebug(tag: String?, msg: String?, t: Throwable? = null) = d(tag, msg, t)

    @JvmStatic
    @JvmOverloads
    fun logError(tag: String?, msg: String?, t: Throwable? = null) = e(tag, msg, t)
}
