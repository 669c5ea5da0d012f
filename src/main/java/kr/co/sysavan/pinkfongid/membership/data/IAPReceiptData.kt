/*
 * Wraps a store's receipt list for JSON. The Amazon variant also carries the user id, and each
 * variant accepts only receipts from its own store.
 */
package kr.co.sysavan.pinkfongid.membership.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * [구독 영수증 데이터 정보 모델]
 */
@Keep
@Suppress("unused")
sealed class IAPReceiptData {

    /**
     * 인앱 Product(구독/인앱) 정보 리스트
     */
    abstract val receipts: List<IAPReceipt>

    data class Google(
        @SerializedName(value = "receipts") override val receipts: List<IAPReceipt.Google>
    ) : IAPReceiptData()

    data class Amazon internal constructor(
        @SerializedName(value = "user_id") private var userId: String,
        @SerializedName(value = "receipts") override var receipts: List<IAPReceipt.Amazon>
    ) : IAPReceiptData()
}
