/*
 * Contract for locally keeping owned items, the rg token, the token hash and the offline expiry,
 * with a single call that clears them all.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.membership

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

internal interface MembershipCache {
    fun getOwnedItems(): List<OwnedItem>?
    fun setOwnedItems(list: List<OwnedItem>?)

    fun getRgToken(): String?
    fun setRgToken(rgToken: String?)

    fun setTokenHash(tokenHash: String?)

    fun setOfflineExpiresDate(offlineExpiresDate: Long)

    fun clear()
}
