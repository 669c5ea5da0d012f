/*
 * Gson model for an owned-items reply: the item list plus the offline expiry timestamp.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

data class OwnedItemResponse(
    @SerializedName("offline_expires_date") val offlineExpiresDate: Long,
    @SerializedName("owned_items") val ownedItems: List<OwnedItem>
)
