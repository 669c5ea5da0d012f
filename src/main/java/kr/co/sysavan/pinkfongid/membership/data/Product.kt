/*
 * Models purchasable products parsed from server JSON by Gson as a sealed hierarchy with two
 * concrete kinds, Ptv and Interactive, which share the abstract properties declared on Product.
 * Each subclass fills its fields from the serialized names. It then turns the raw type and
 * purchase_status strings into many Boolean flags by comparing them with server strings held in
 * its own nested enums. The originalDetail and saleDetail slots are transient and mutable, so they
 * are left out of parsing and can be assigned afterwards. When DefaultAppSettings.isDebug() is
 * true, logPurchaseStatus maps the current status to a short popup label and passes it to debug.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import settings.DefaultAppSettings

import util.debug

import android.content.Context

/**
 * Because Product is sealed, it cannot be subclassed outside its own module and package. The
 * members declared abstract here can be read without knowing the subclass. Each subclass adds many
 * more flags of its own that are only reachable after a type check.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
sealed class Product {
    // 상품 구분 정보
    abstract val type: String?
    // 썸네일 정보
    abstract val thumbnail: ImageUrl?
    // 제품 타이틀
    abstract val title: String?
    // 상품 뱃지
    abstract val badge: String?
    abstract val hasOwnerUID: Boolean
    /**
     * Read from is_binding_by_current_pid; every BoundCurrentId and NotBoundCurrentId flag in the
     * subclasses splits isSubscribed on this value.
     */
    abstract val isBindingCurrentId: Boolean
    /**
     * Taken straight from is_stress; no flag in either subclass is derived from it.
     */
    abstract val isStress: Boolean
    // 가격정보
    abstract val inApp: InApp?
    // 원래의 가격 정보
    abstract val originalPriceInApp: InApp?
    // 말풍선 유/무
    abstract val isSpeechBubble: Boolean
    /**
     * Raw is_subscribed value. Each isSubscribed... flag below ANDs it with a type check, so on
     * its own it does not tell which kind of subscription is held.
     */
    abstract val isSubscribed: Boolean
    /**
     * Both detail slots are mutable and excluded from JSON in both subclasses, so they stay null
     * until assigned. Ptv includes them in equals and hashCode, while Interactive does not.
     */
    abstract var originalDetail: ProductDetail?
    abstract var saleDetail: ProductDetail?
    abstract val isSubscribedTotalSubs: Boolean
    /**
     * These two split isSubscribedTotalSubs on isBindingCurrentId, so for a subscribed total-subs
     * product exactly one of them is true, and for any other product both are false.
     */
    abstract val isSubscribedTotalSubsBoundCurrentId: Boolean
    abstract val isSubscribedTotalSubsNotBoundCurrentId: Boolean
    /**
     * True only when the product is a subscribed total-subs product bound to the current id and
     * its purchase_status is also subscribed_from_other_stores.
     */
    abstract val isSubscribedFromOtherStoresBound: Boolean
    /**
     * Both subclasses derive this from purchase_status being exactly scheduled_for_sale.
     */
    abstract val isScheduledSale: Boolean

    /**
     * Pairs each badge kind with its lowercase server string. The badge property itself stays a
     * raw String and is not converted to this enum here.
     */
    enum class Badge(private val value: String) {
        Recommend("recommend"),
        Sale("sale"),
        Event("event"),
        Popular("popular"),
        None("none")
    }

    /**
     * Marker type with no members, implemented by the purchasable and unpurchasable status enums
     * of both subclasses so they can be handled as one type.
     */
    interface PurchaseStatus

    /**
     * With only a protected no-arg constructor, Ptv can't be built with arguments. Gson can still
     * create it through reflection, and because a no-arg constructor exists the field initializers
     * run, so absent JSON keys keep the defaults below.
     */
    class Ptv protected constructor() : Product() {

        /**
         * Server purchase_status strings grouped as purchasable. Only serverValue exposes the
         * string, and each status flag below compares purchaseStatus with exactly one of these.
         */
        enum class PurchasableStatus(private val value: String) : PurchaseStatus {
            DifferentMarket("duplicated_purchase_different_market"),
            DuplicateSubscribe("duplicate_subscribe"),
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"),
            SubscribedTotalSubsByCurrentPidButCanPurchase("subscribed_total_subs_by_current_id_but_can_purchase");

            fun serverValue() = value
        }

        /**
         * Server type strings; isPtvSubs and isTotalSubs compare the type field against them, so
         * any other type leaves both flags false.
         */
        enum class Type(private val value: String) {
            PtvSubs("subs"),
            TotalSubs("total-subs");

            fun serverValue() = value
        }

        /**
         * Status strings grouped as not purchasable. Every value here differs from the others and
         * from those in PurchasableStatus, so at most one status flag can be true for a given
         * purchaseStatus.
         */
        enum class UnPurchasableStatus(private val value: String) : PurchaseStatus {
            ScheduledSale("scheduled_for_sale"),
            ReadyForDownUpGrade("ready_for_down_up_grade"),
            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),
            SubscribedFromOtherStores("subscribed_from_other_stores"),
            NotSupportedCountry("not_supported_country"),
            SubscribedTotalSubsByOtherPidAndRequireLogin("subscribed_total_subs_by_other_pid_and_require_login"),
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"),
            SubscribedPtvSubsByOtherPidAndRequireLogin("subscribed_ptv_subs_by_other_pid_and_require_login"),
            SubscribedPtvSubsByOtherPid("subscribed_ptv_subs_by_other_pid"),
            AlreadySubsSubscribed("already_subs_subscribed");

            fun serverValue() = value
        }

        /**
         * Fields keep these defaults when their JSON key is absent: numbers become zero, strings
         * become empty, flags become false and nested objects become null.
         */
        @Expose
        @SerializedName("seq")                      val sequence: Int = 0              // product 의 순서 값
        /**
         * displayId, status, level, isPurchasable, ownedItem and latestUpdate are private, and
         * within this class they are read only by equals, hashCode and toString.
         */
        @Expose
        @SerializedName("display_id")               private val displayId: String = ""
        @Expose
        @SerializedName("status")                   private val status: String = ""
        @Expose
        @SerializedName("level")                    private val level: String = ""              // 제품의 레벨
        @Expose
        @SerializedName("purchasable")              private val isPurchasable: Boolean = false
        @Expose
        @SerializedName("is_subscribed")            override val isSubscribed: Boolean = false
        @Expose
        @SerializedName("is_stress")                override val isStress: Boolean = false
        /**
         * The only writable status field. Every status flag below is recomputed from it on each
         * read, so reassigning it changes all of them at once and also changes equals and
         * hashCode.
         */
        @Expose
        @SerializedName("purchase_status")          var purchaseStatus: String? = null
        @Expose
        @SerializedName("product_id")               val productId: String = ""
        @Expose
        @SerializedName("owned_item")               private val ownedItem: OwnedItem? = null
        @Expose
        @SerializedName("latest_update_date")       private val latestUpdate: Long = 0

        /**
         * Non-null here, unlike in Interactive; an empty default matches neither Type value, so
         * isPtvSubs and isTotalSubs are both false.
         */
        @Expose
        @SerializedName("type")                     override val type: String = ""
        @Expose
        @SerializedName("thumbnail")                override val thumbnail: ImageUrl? = null
        @Expose
        @SerializedName("title")                    override val title: String = ""
        @Expose
        @SerializedName("badge")                    override val badge: String? = null
        @Expose
        @SerializedName("is_binding_by_current_pid")override val isBindingCurrentId: Boolean = false
        @Expose
        @SerializedName("inapp")                    override val inApp: InApp? = null
        @Expose
        @SerializedName("original_price_inapp")     override val originalPriceInApp: InApp? = null   // 원가 정보
        @Expose
        @SerializedName("has_owner_uid")            override val hasOwnerUID: Boolean = false
        @Expose
        @SerializedName("is_speech_bubble")         override val isSpeechBubble: Boolean = false
        @Transient
                                                    override var originalDetail: ProductDetail? = null
        @Transient
                                                    override var saleDetail: ProductDetail? = null

        /**
         * Infix and on Boolean evaluates both sides without short-circuiting. Example: for type
         * subs with is_subscribed true and is_binding_by_current_pid false, isSubscribedPtvSubs
         * and the NotBoundCurrentId flag are true, and the BoundCurrentId flag is false.
         */
        val isSubscribedPtvSubs                 : Boolean get() = isSubscribed and isPtvSubs
        val isSubscribedPtvSubsBoundCurrentId   : Boolean get() = isSubscribed and isBindingCurrentId and isPtvSubs
        val isSubscribedPtvSubsNotBoundCurrentId: Boolean get() = isSubscribed and !isBindingCurrentId and isPtvSubs
        override val isSubscribedTotalSubs               : Boolean get() = isSubscribed and isTotalSubs
        override val isSubscribedTotalSubsBoundCurrentId : Boolean get() = isSubscribed and isBindingCurrentId and isTotalSubs
        /**
         * Example: type total-subs, is_subscribed true, bound true and purchase_status
         * subscribed_from_other_stores gives true. With bound false it gives false, even though
         * isSubscribedFromOtherStores stays true.
         */
        override val isSubscribedFromOtherStoresBound    : Boolean get() = isSubscribedTotalSubsBoundCurrentId and isSubscribedFromOtherStores
        override val isSubscribedTotalSubsNotBoundCurrentId: Boolean get() = isSubscribed and !isBindingCurrentId and isTotalSubs
        /**
         * Each status flag is a null-safe string equality, so a null or unrecognized
         * purchaseStatus makes all of them false.
         */
        val isSubscribedFromOtherStores: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.serverValue()
        val isSubscribedPtvSubsByOtherPid: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPid.serverValue()
        val isSubscribedTotalSubsByOtherPid: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.serverValue()
        val isSubscribedPtvSubsByOtherPidAndRequireLogin: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.serverValue()
        val isSubscribedTotalSubsByOtherPidAndRequireLogin: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.serverValue()
        val isSubscribedTotalSubsByCurrentPidButCanPurchase: Boolean get() = purchaseStatus == PurchasableStatus.SubscribedTotalSubsByCurrentPidButCanPurchase.serverValue()
        val isNotSupportedCountry: Boolean get() = purchaseStatus == UnPurchasableStatus.NotSupportedCountry.serverValue()
        val isDuplicateSubscribe: Boolean get() = purchaseStatus == PurchasableStatus.DuplicateSubscribe.serverValue()
        val isDifferentMarket: Boolean get() = purchaseStatus == PurchasableStatus.DifferentMarket.serverValue()
        override val isScheduledSale: Boolean get() = purchaseStatus == UnPurchasableStatus.ScheduledSale.serverValue() // 예약 판매 상태
        val isReadyForDownUpGrade: Boolean get() = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.serverValue()
        val isReadyForDownUpGradeFromOtherStore: Boolean get() = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.serverValue()
        /**
         * These are exact, case-sensitive matches, so a value such as Total-Subs matches neither
         * type.
         */
        val isTotalSubs             : Boolean get() = type == Type.TotalSubs.serverValue()
        val isPtvSubs               : Boolean get() = type == Type.PtvSubs.serverValue()
        val isRequireLoginWhenPurchaseTotalSubs: Boolean get() = purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.serverValue()
        val isAlreadySubsSubscribed : Boolean get() = purchaseStatus == UnPurchasableStatus.AlreadySubsSubscribed.serverValue() // 이미 다른 subs 가 가입 되어 있을 때

        /**
         * Compares every field, including the mutable purchaseStatus and the transient detail
         * objects. Two parses of the same product therefore stop being equal once their status or
         * details are assigned differently.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Ptv) return false

            if (displayId != other.displayId) return false
            if (productId != other.productId) return false
            if (status != other.status) return false
            if (level != other.level) return false
            if (title != other.title) return false
            if (ownedItem != other.ownedItem) return false
            if (latestUpdate != other.latestUpdate) return false
            if (badge != other.badge) return false
            if (type != other.type) return false
            if (isBindingCurrentId != other.isBindingCurrentId) return false
            if (thumbnail != other.thumbnail) return false
            if (isPurchasable != other.isPurchasable) return false
            if (purchaseStatus != other.purchaseStatus) return false
            if (inApp != other.inApp) return false
            if (sequence != other.sequence) return false
            if (originalPriceInApp != other.originalPriceInApp) return false
            if (isSubscribed != other.isSubscribed) return false
            if (isStress != other.isStress) return false
            if (isSpeechBubble != other.isSpeechBubble) return false
            if (hasOwnerUID != other.hasOwnerUID) return false
            if (originalDetail != other.originalDetail) return false
            if (saleDetail != other.saleDetail) return false

            return true
        }

        /**
         * Folds the same fields that equals checks, using the 31 multiplier and letting Int
         * overflow wrap; a null field adds 0. Because purchaseStatus, originalDetail and
         * saleDetail are mutable, changing them while the object is a HashSet element or HashMap
         * key leaves it in the wrong bucket.
         */
        override fun hashCode(): Int {
            var result = displayId.hashCode()
            result = 31 * result + productId.hashCode()
            result = 31 * result + status.hashCode()
            result = 31 * result + level.hashCode()
            result = 31 * result + title.hashCode()
            result = 31 * result + (ownedItem?.hashCode() ?: 0)
            // Long.hashCode combines the upper and lower 32 bits with xor, so large timestamps
            // still spread across Int values.
            result = 31 * result + latestUpdate.hashCode()
            result = 31 * result + (badge?.hashCode() ?: 0)
            result = 31 * result + type.hashCode()
            result = 31 * result + isBindingCurrentId.hashCode()
            result = 31 * result + (thumbnail?.hashCode() ?: 0)
            result = 31 * result + isPurchasable.hashCode()
            result = 31 * result + (purchaseStatus?.hashCode() ?: 0)
            result = 31 * result + (inApp?.hashCode() ?: 0)
            // sequence is already an Int, so it is added directly as its own hash.
            result = 31 * result + sequence
            result = 31 * result + (originalPriceInApp?.hashCode() ?: 0)
            result = 31 * result + isSubscribed.hashCode()
            result = 31 * result + isStress.hashCode()
            result = 31 * result + isSpeechBubble.hashCode()
            result = 31 * result + hasOwnerUID.hashCode()
            result = 31 * result + (originalDetail?.hashCode() ?: 0)
            result = 31 * result + (saleDetail?.hashCode() ?: 0)
            return result
        }

        /**
         * Lists every field, the private ones included, which gives a full dump for debug output.
         */
        override fun toString(): String {
            return "Ptv(displayId=$displayId, productId=$productId, status=$status, level=$level, title=$title, ownedItem=$ownedItem, latestUpdate=$latestUpdate, badge=$badge, type=$type, isBindingCurrentId=$isBindingCurrentId, thumbnail=$thumbnail, isPurchasable=$isPurchasable, purchaseStatus=$purchaseStatus, inApp=$inApp, sequence=$sequence, originalPriceInApp=$originalPriceInApp, isSubscribed=$isSubscribed, isStress=$isStress, isSpeechBubble=$isSpeechBubble, hasOwnerUID=$hasOwnerUID, originalDetail=$originalDetail, saleDetail=$saleDetail)"
        }

        /**
         * Does nothing unless DefaultAppSettings.isDebug() is true. Otherwise it picks the label
         * of the first true status flag and passes it, with the context, to debug. Because the
         * status strings are all distinct, at most one branch can match, so branch order does not
         * decide the label. A null status, or one not in either enum, falls through to [???].
         */
        fun logPurchaseStatus(context: Context) {
            if (DefaultAppSettings.isDebug().not())
                return

            when {
                // DifferentMarket and DuplicateSubscribe share the [J] label, and the two [GEK]
                // branches also share one, so the label alone can't tell which of those statuses
                // was seen.
                isDifferentMarket -> "[J] 팝업"
                isDuplicateSubscribe -> "[J] 팝업"
                isRequireLoginWhenPurchaseTotalSubs -> "[W-1] 팝업"
                isScheduledSale -> "[L] 팝업"
                isReadyForDownUpGrade -> "[H] 팝업"
                isReadyForDownUpGradeFromOtherStore -> "[GEK] 팝업"
                isSubscribedFromOtherStores -> "[G] 팝업"
                isNotSupportedCountry -> "[A] 팝업"
                // 다른 PID 로 구독 가입 상태인 contents 이므로 로그인 하라는 팝업
                isSubscribedTotalSubsByOtherPidAndRequireLogin -> "[Z] 팝업"
                isSubscribedTotalSubsByOtherPid -> "[C-2] 팝업"
                isSubscribedTotalSubsByCurrentPidButCanPurchase -> "[D] 팝업"
                isSubscribedPtvSubsByOtherPidAndRequireLogin -> "[Z-3] 팝업"
                isSubscribedPtvSubsByOtherPid -> "[Z-2] 팝업"
                isAlreadySubsSubscribed -> "[GEK] 팝업"
                else -> "[???] 팝업"
            }.let {
                // The when expression yields the label string, and let hands it to debug as the
                // only side effect.
                debug(context, it)
            }
        }
    }

    /**
     * Shares its shape with Ptv, including the protected no-arg constructor, but its types are
     * nc-item and total-subs, several text fields are nullable, and its identity rests on
     * productId alone.
     */
    class Interactive protected constructor() : Product() {

        /**
         * isNcItem and isTotalSubs compare the type field against these values; a null or other
         * type leaves both false.
         */
        enum class Type(private val value: String) {
            NcItem("nc-item"),
            TotalSubs("total-subs");

            fun serverValue() = value
        }

        /**
         * SubscribedTotalSubsByCurrentPidAndRequireLogin and
         * SubscribedTotalSubsByOtherPidAndRequireLogin carry strings starting
         * subscribed_subs_total, a word order that differs from their names. The flags compare
         * against the strings as written.
         */
        enum class UnPurchasableStatus(private val value: String) : PurchaseStatus {
            ScheduledSale("scheduled_for_sale"),                                            // 예약 판매
            ReadyForDownUpGrade("ready_for_down_up_grade"),                                 // 업다운 구독 준비 중
            SubscribedFromOtherStores("subscribed_from_other_stores"),                      // 다른 스토어 가입 상태
            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),  // 다른 스토어 업다운 구독 준비 중
            NotSupportedCountry("not_supported_country"),                                   // 해당 국가 미지원
            SubscribedSubsRequireLogin("subscribed_subs_require_login"),
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"),
            SubscribedTotalSubsByCurrentPidAndRequireLogin("subscribed_subs_total_by_current_pid_and_require_login"),
            SubscribedTotalSubsByOtherPidAndRequireLogin("subscribed_subs_total_by_other_pid_and_require_login"),
            PurchasedNcItemByOtherPidAndRequireLogin("purchased_nc_item_by_other_pid_and_require_login"),
            AlreadySubscribed("already_subscribed"),
            AlreadyPurchased("already_purchased");

            fun serverValue() = value
        }

        /**
         * Some strings differ from Ptv's for same-named entries; for example, DuplicateSubscribe
         * is duplicated_subscribe here but duplicate_subscribe in Ptv. A status string must
         * therefore be checked against the enum of the matching subclass.
         */
        enum class PurchasableStatus(private val value: String) : PurchaseStatus {
            DifferentMarket("duplicated_purchase_different_market"),
            DuplicateSubscribe("duplicated_subscribe"),
            SubscribedTotalSubsButCanPurchase("subscribed_total_subs_but_can_purchase"),
            SubscribedTotalSubsByOtherPidButCanPurchase("subscribed_total_subs_by_other_pid_but_can_purchase"),
            PurchasedNcItemByOtherPidButCanPurchase("purchased_nc_item_by_other_pid_but_can_purchase"),
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"),
            UnSubscribedSubsRequireLogin("unsubscribed_subs_require_login");

            fun serverValue() = value
        }

        /**
         * Unlike in Ptv, displayId, status, type and title default to null here, so any reader of
         * them has to handle null.
         */
        @Expose
        @SerializedName("seq")                      val sequence: Int = 0              // product 의 순서 값
        @Expose
        @SerializedName("display_id")               private val displayId: String? = null
        @Expose
        @SerializedName("product_id")               val productId: String = ""
        @Expose
        @SerializedName("status")                   val status: String? = null
        @Expose
        @SerializedName("owned_item")               val ownedItem: OwnedItem? = null
        @Expose
        @SerializedName("latest_update_date")       private val latestUpdate: Long = 0
        @Expose
        @SerializedName("is_stress")                override val isStress: Boolean = false
        @Expose
        @SerializedName("purchasable")              val isPurchasable: Boolean = false
        @Expose
        @SerializedName("is_subscribed")            override val isSubscribed: Boolean = false
        /**
         * Writable like Ptv's. Every status flag below reads it afresh, but equals and hashCode
         * ignore it, so changing it does not affect set or map membership.
         */
        @Expose
        @SerializedName("purchase_status")          var purchaseStatus: String? = null
        /**
         * Filled from purchase_type; within this class only toString reads it.
         */
        @Expose
        @SerializedName("purchase_type")            val subscriptionPeriod: String? = null

        @Expose
        @SerializedName("type")                     override val type: String? = null
        @Expose
        @SerializedName("thumbnail")                override val thumbnail: ImageUrl? = null
        @Expose
        @SerializedName("title")                    override val title: String? = null
        @Expose
        @SerializedName("badge")                    override val badge: String? = null
        @Expose
        @SerializedName("is_binding_by_current_pid")override val isBindingCurrentId: Boolean = false
        @Expose
        @SerializedName("inapp")                    override val inApp: InApp? = null
        @Expose
        @SerializedName("original_price_inapp")     override val originalPriceInApp: InApp? = null   // 원가 정보
        @Expose
        @SerializedName("has_owner_uid")            override val hasOwnerUID: Boolean = false
        @Expose
        @SerializedName("is_speech_bubble")         override val isSpeechBubble: Boolean = false
        /**
         * Transient, as in Ptv, but unlike Ptv these details take no part in equals or hashCode
         * here.
         */
        @Transient
        override var originalDetail: ProductDetail? = null
        @Transient
        override var saleDetail: ProductDetail? = null

        /**
         * Example: type nc-item with is_subscribed true and bound true makes this flag true and
         * the NotBoundCurrentId flag false; for a total-subs product both nc-item flags are false.
         */
        val isSubscribedNcItemBoundCurrentId    : Boolean get() = isSubscribed and isBindingCurrentId and isNcItem          // nc-item 중 현재 로그인한 계정에 바인딩 된 contents
        val isSubscribedNcItemNotBoundCurrentId : Boolean get() = isSubscribed and !isBindingCurrentId and isNcItem
        override val isSubscribedTotalSubs             : Boolean get() = isSubscribed and isTotalSubs
        override val isSubscribedTotalSubsBoundCurrentId: Boolean get() = isSubscribed and isBindingCurrentId and isTotalSubs
        override val isSubscribedFromOtherStoresBound   : Boolean get() = isSubscribedTotalSubsBoundCurrentId and isSubscribedFromOtherStores
        override val isSubscribedTotalSubsNotBoundCurrentId: Boolean get() = isSubscribed and !isBindingCurrentId and isTotalSubs
        /**
         * Each status flag is a null-safe string equality, so a null or unrecognized
         * purchaseStatus leaves every one of them false.
         */
        val isSubscribedFromOtherStores : Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.serverValue()
        val isSubscribedTotalSubsByOtherPid : Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.serverValue()
        val isSubscribedTotalSubsByOtherPidAndRequireLogin : Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.serverValue()
        val isSubscribedTotalSubsByOtherPidButCanPurchase   : Boolean get() = purchaseStatus == PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.serverValue()
        val isSubscribedTotalSubsByCurrentPidAndRequireLogin: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByCurrentPidAndRequireLogin.serverValue()
        val isSubscribedTotalSubsButCanPurchase: Boolean get() = purchaseStatus == PurchasableStatus.SubscribedTotalSubsButCanPurchase.serverValue()
        val isNotSupportedCountry       : Boolean get() = purchaseStatus == UnPurchasableStatus.NotSupportedCountry.serverValue()
        val isSubscribedSubsRequireLogin: Boolean get() = purchaseStatus == UnPurchasableStatus.SubscribedSubsRequireLogin.serverValue()
        /**
         * Counterpart of isSubscribedSubsRequireLogin, but it comes from PurchasableStatus, so of
         * the two require-login cases only this one is grouped as purchasable.
         */
        val isUnSubscribedSubsRequireLogin: Boolean get() = purchaseStatus == PurchasableStatus.UnSubscribedSubsRequireLogin.serverValue()
        val isDuplicateSubscribe: Boolean get() = purchaseStatus == PurchasableStatus.DuplicateSubscribe.serverValue()
        val isDifferentMarket   : Boolean get() = purchaseStatus == PurchasableStatus.DifferentMarket.serverValue()
        override val isScheduledSale: Boolean get() = purchaseStatus == UnPurchasableStatus.ScheduledSale.serverValue() // 예약 판매 상태
        val isReadyForDownUpGrade: Boolean get() = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.serverValue()
        val isReadyForDownUpGradeFromOtherStore: Boolean get() = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.serverValue()
        val isPurchasedNcItemByOtherPidAndRequireLogin: Boolean get() = purchaseStatus == UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.serverValue()
        val isPurchasedNcItemByOtherPidButCanPurchase: Boolean get() = purchaseStatus == PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.serverValue()
        /**
         * type is nullable here, and == against a null type is simply false, with no exception.
         */
        val isTotalSubs         : Boolean get() = type == Type.TotalSubs.serverValue()
        val isNcItem            : Boolean get() = type == Type.NcItem.serverValue()
        val isRequireLoginWhenPurchaseTotalSubs: Boolean get() = purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.serverValue()
        val isAlreadyPurchased  : Boolean get() = purchaseStatus == UnPurchasableStatus.AlreadyPurchased.serverValue()  // 이미 구매한 컨텐츠
        val isAlreadySubscribed : Boolean get() = purchaseStatus == UnPurchasableStatus.AlreadySubscribed.serverValue() // 이미 가입한 컨텐츠

        /**
         * Equality uses productId alone, so two instances with the same product_id but a different
         * status, price or details are equal, and a set keeps only one of them. There is no
         * identity shortcut, but comparing productId gives the same result for the same object.
         */
        override fun equals(other: Any?): Boolean {
            if (other != null && other is Interactive)
                return productId == other.productId
            return false
        }

        /**
         * Derived from productId only, which matches equals. Because the mutable fields are left
         * out, changing purchaseStatus or the details does not move the object in a hash set.
         */
        override fun hashCode(): Int {
            return productId.hashCode() * 31
        }

        /**
         * Includes subscriptionPeriod, which Ptv lacks, together with the private fields.
         */
        override fun toString(): String {
            return "Interactive(displayId=$displayId, productId=$productId, status=$status, title=$title, ownedItem=$ownedItem, latestUpdate=$latestUpdate, badge=$badge, type=$type, isBindingCurrentId=$isBindingCurrentId, thumbnail=$thumbnail, isPurchasable=$isPurchasable, purchaseStatus=$purchaseStatus, inApp=$inApp, sequence=$sequence, originalPriceInApp=$originalPriceInApp, isStress=$isStress, subscriptionPeriod=$subscriptionPeriod, isSpeechBubble=$isSpeechBubble, hasOwnerUID=$hasOwnerUID, isSubscribed=$isSubscribed, originalDetail=$originalDetail, saleDetail=$saleDetail)"
        }

        /**
         * The four extra Booleans come from the caller and are only printed; they never affect
         * which label is chosen. Example: with purchaseStatus already_purchased and true, false,
         * true, false, it logs the [X] label followed by - true | false | true | false.
         */
        fun logPurchaseStatus(context: Context, currentPlaying: Boolean,
                              hasAnyProductPurchased: Boolean, isAllAppReady: Boolean,
                              currentlyCheckingInStoreProducts: Boolean) {
            // The message is built before the debug check, so it is formatted even when nothing
            // gets logged.
            val msg = "$currentPlaying | $hasAnyProductPurchased | $isAllAppReady | $currentlyCheckingInStoreProducts"
            if (DefaultAppSettings.isDebug().not())
                return

            // As in Ptv, the status strings are distinct, so at most one branch matches. Several
            // statuses share the [J], [GEK] and [Z-2] labels, and a null or unlisted status falls
            // through to [???].
            when {
                isDifferentMarket -> "[J] 팝업 - $msg"
                isDuplicateSubscribe -> "[J] 팝업 - $msg"
                isRequireLoginWhenPurchaseTotalSubs -> "[W-1] 팝업 - $msg"
                isUnSubscribedSubsRequireLogin -> "[W-2] 팝업 - $msg"
                isSubscribedSubsRequireLogin -> "[W-3] 팝업 - $msg"
                isScheduledSale -> "[L] 팝업 - $msg"
                isReadyForDownUpGrade -> "[H] 팝업 - $msg"
                isReadyForDownUpGradeFromOtherStore -> "[GEK] 팝업 - $msg"
                isSubscribedFromOtherStores -> "[GEK] 팝업 - $msg"
                isNotSupportedCountry -> "[A] 팝업 - $msg"
                isSubscribedTotalSubsByOtherPid -> "[C-2] 팝업 - $msg"
                isSubscribedTotalSubsByOtherPidAndRequireLogin -> "[Z-2] 팝업 - $msg"
                isSubscribedTotalSubsByCurrentPidAndRequireLogin -> "[Z-1] 팝업 - $msg"
                isSubscribedTotalSubsByOtherPidButCanPurchase -> "[C-1] 팝업 - $msg"
                isSubscribedTotalSubsButCanPurchase -> "[D] 팝업 - $msg"
                isPurchasedNcItemByOtherPidButCanPurchase -> "[C-3] 팝업 - $msg"
                isPurchasedNcItemByOtherPidAndRequireLogin -> "[Z-2] 팝업 - $msg"
                isAlreadySubscribed -> "[GEK] 팝업 - $msg"
                isAlreadyPurchased -> "[X] 팝업 - $msg"
                else -> "[???] 팝업 - $msg"
            }.let {
                // Hands the chosen label, with the flag summary appended, to debug along with the
                // context.
                debug(context, it)
            }
        }
    }
}
