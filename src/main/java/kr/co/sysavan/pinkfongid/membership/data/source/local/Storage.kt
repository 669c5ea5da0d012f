/*
 * Typed key-value contract: each getter returns the caller's default for a missing key, and string
 * values may be null.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local

internal interface Storage {
    fun getBoolean(
        tag: String,
        defaultValue: Boolean
    ): Boolean

    fun getLong(
        tag: String,
        defaultValue: Long
    ): Long

    fun getString(
        tag: String,
        defaultValue: String?
    ): String?

    fun putBoolean(
        tag: String,
        value: Boolean
    )

    fun putLong(
        tag: String,
        value: Long
    )

    fun putString(
        tag: String,
        value: String?
    )
}
