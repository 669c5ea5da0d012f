/*
 * Models store purchase receipts for JSON upload. The Google and Amazon variants each expose a
 * product id and a token under store-specific JSON names, while fields marked Transient stay out
 * of Gson output.
 */
package kr.co.sysavan.pinkfongid.membership.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Date

sealed class IAPReceipt {
    abstract val product: String
    abstract val token: String

    /**
     * Google receipts also send the product type as "type".
     */
    @Keep
    @Suppress("unused")
    data class Google(
        @SerializedName(value = "iap_id") override val product: String,
        @SerializedName(value = "token") override val token: String,
        @SerializedName(value = "type") private val productType: String,
        @Transient private val orderId: String?,
        @Transient private val purchaseTime: Long?,
        @Transient private val developerPayload: String?
    ) : IAPReceipt()

    @Keep
    @Suppress("unused")
    data class Amazon internal constructor(
        @SerializedName(value = "product_id") override var product: String,
        @SerializedName(value = "receipt_id") override var token: String,
        @Transient private var purchaseDate: Date
    ) : IAPReceipt()
}
