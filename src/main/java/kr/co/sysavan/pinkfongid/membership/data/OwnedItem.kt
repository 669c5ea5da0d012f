/*
 * Describes one item the user owns, read from JSON by Gson through the serialized names. Missing
 * JSON fields fall back to the constructor defaults. isActive combines kind, availability and end
 * date into a single usable-or-not answer. Two items count as equal when their vsku id and origin
 * market match, and hashCode follows the same two fields.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/*
* 사용자가 소유하고 있는 아이템 정보.
* */
data class OwnedItem(
    @SerializedName("vsku")
    val id: String = "",
    @SerializedName("kind")
    private val kind: String = "",
    @SerializedName("included_vskus")
    val included: List<String>? = null,
    @SerializedName("subs_level")
    private val level: Int? = -1,
    @Expose
    @SerializedName("begin_date")
    private val beginDate: Long? = null,
    @Expose
    @SerializedName("end_date")
    private val endDate: Long? = null,
    @Expose
    @SerializedName("cancel_date")
    private val cancelDate: Long? = null,
    @Expose
    @SerializedName("status")
    private val status: Int? = null,
    @Expose
    @SerializedName("is_trial_period")
    private val isTrialPeriod: Boolean? = false,
    @Expose
    @SerializedName("is_discount_period")
    private val isDiscountPeriod: Boolean? = false,
    @SerializedName("origin_market")
    private val originMarket: String = "",
    @Expose
    @SerializedName("origin_bundle_or_pkg")
    private val originIdentifier: String? = null,
    @Expose
    @SerializedName("origin_inapp_id")
    private val originProduct: String? = null,
    @Expose
    @SerializedName("origin_purchase_token")
    val originPurchaseToken: String? = null,
    @Expose
    @SerializedName("owner_uid")
    private val ownerUid: Long? = null,
    @Expose
    @SerializedName("available")
    private val available: Boolean? = true,
) {
    /**
     * An empty companion lets extensions be declared on OwnedItem itself, for example
     * OwnedItem.something.
     */
    companion object

    /**
     * A null available value counts as available, the same as the default.
     */
    private val isAvailable: Boolean
        get() = available ?: true

    val isActive: Boolean
        get() {
            // nc-item 은 만료일 검사를 하지 않는다.
            if (isNcItem) {
                // Nc-items return true before availability is checked, so even an unavailable
                // nc-item is active.
                return true
            }

            // 상태 확인
            if (!isAvailable) {
                return false
            }
            // 만료 유효성 검사
            val now = System.currentTimeMillis() / 1000L
            // A missing endDate makes a non-nc item inactive.
            return endDate?.let { now <= it } ?: false
        }

    val isNcItem: Boolean
        get() = kind == Kind.NcItem.value

    /**
     * Equality ignores every other field, so two records with the same id and market but different
     * dates are equal, and a set keeps only one of them.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? OwnedItem)?.let {
            id == it.id && originMarket == it.originMarket
        } ?: false
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Only id and originMarket feed the hash, matching equals, so equal items always hash
        // alike.
        result = 31 * result + 31 * originMarket.hashCode()
        return result
    }

    /**
     * Kind values are matched against the raw kind string from JSON; a string that matches neither
     * value is treated as not an nc-item.
     */
    enum class Kind(val value: String) {
        NcItem("nc-item"),

        Subs("subs")
    }

    @Suppress("unused")
    enum class OwnedItemStatus(private val code: Int) {
        /**
         * success
         */
        OK(0),

        /**
         * payment error
         */
        PAYMENT_ERROR(1),

        /**
         * cancel
         */
        CANCEL_READY(2),

        /**
         * refund
         */
        REFUND(3),

        /**
         * etc cancel
         */
        ETC_CANCEL(4),

        /**
         * etc error
         */
        ETC_ERROR(99)
    }

    /**
     * Lists the private fields as well, since the data class's generated output is replaced here.
     */
    override fun toString(): String {
        return "OwnedItem(id=$id, kind=$kind, included=$included, level=$level, beginDate=$beginDate, endDate=$endDate, cancelDate=$cancelDate, status=$status, isTrialPeriod=$isTrialPeriod, isDiscountPeriod=$isDiscountPeriod, originMarket=$originMarket, originIdentifier=$originIdentifier, originProduct=$originProduct, originPurchaseToken=$originPurchaseToken, ownerUid=$ownerUid, available=$available)"
    }
}
