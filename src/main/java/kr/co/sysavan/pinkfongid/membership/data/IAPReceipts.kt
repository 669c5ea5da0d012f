/*
 * Top-level receipt payload: each store variant nests its matching receipt data under
 * "receipt_data".
 */
package kr.co.sysavan.pinkfongid.membership.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * [구독 영수증 상세정보]
 */
@Keep
@Suppress("unused")
sealed class IAPReceipts {
    /**
     * 영수증 데이터
     */
    abstract val receiptData: IAPReceiptData

    data class Google(
        @SerializedName(value = "receipt_data") override val receiptData: IAPReceiptData.Google
    ) : IAPReceipts()

    /**
     * Amazon payloads add a "sandbox" flag alongside the receipt data.
     */
    data class Amazon internal constructor(
        @SerializedName(value = "receipt_data") override var receiptData: IAPReceiptData.Amazon,
        @SerializedName(value = "sandbox") private var isSandBox: Boolean
    ) : IAPReceipts()
}
