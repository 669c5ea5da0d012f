/*
 * Describes a request to delete owned items, giving an owner id and a nullable token. The Google
 * and Amazon variants hold the same fields, but as data classes a Google and an Amazon instance
 * with equal values are still not equal.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

abstract class DeleteOwnedItemsRequest : Request {

    abstract fun getRgToken(): String?
    abstract fun getOwnerId(): Long

    data class Google(
        private var rgToken: String?,
        private val ownerId: Long
    ) : DeleteOwnedItemsRequest() {
        override fun getRgToken(): String? = rgToken
        override fun getOwnerId(): Long = ownerId
    }

    data class Amazon(
        private var rgToken: String?,
        private val ownerId: Long
    ) : DeleteOwnedItemsRequest() {
        override fun getRgToken(): String? = rgToken
        override fun getOwnerId(): Long = ownerId
    }
}
