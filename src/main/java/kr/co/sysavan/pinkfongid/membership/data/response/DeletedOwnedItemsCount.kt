/*
 * Gson model that reads the integer stored under the "appservice.OwnedItem" key.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeletedOwnedItemsCount(
    @SerializedName("appservice.OwnedItem") @Expose private val deletedCount: Int
)
