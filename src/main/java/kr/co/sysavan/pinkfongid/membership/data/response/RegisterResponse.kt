/*
 * Gson model for a registration reply: result flag, offline expiry, owned items (both overall and
 * per receipt), and a nullable rg token, retry flag and error message.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

data class RegisterResponse(
    @SerializedName("offline_expires_date") val offlineExpiresDate: Long,
    @SerializedName("owned_items_of_receipts") private val ownedItemsOfReceipts: List<OwnedItem>,
    @SerializedName("owned_items") val ownedItems: List<OwnedItem>,
    @SerializedName("result") val result: Boolean,
    @SerializedName("retryable") private val retryable: Boolean?,
    @SerializedName("error_msg") private val errorMsg: String?,
    @SerializedName("rg_token") val rgToken: String?
)
