/*
 * Gson model that reads the integer stored under the "iapreceipt.GooglemarketReceipt" key.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeletedReceiptsCount(
    @SerializedName("iapreceipt.GooglemarketReceipt") @Expose private val deletedCount: Int
)
