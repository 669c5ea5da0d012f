/*
 * Gson model for a delete reply that reads the "deleted_owneditem_count" object into
 * DeletedOwnedItemsCount.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeleteOwnedItemsResponse(
    @SerializedName("deleted_owneditem_count") @Expose private val deletedOwnedItemCount: DeletedOwnedItemsCount
)
