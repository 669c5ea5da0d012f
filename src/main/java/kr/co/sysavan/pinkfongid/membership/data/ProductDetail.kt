/*
 * Models store product details behind one base type with a private constructor, so Google and
 * Amazon are its only subclasses. Callers read productId, price and subscriptionPeriod through the
 * base type. Google is a data class whose defaults fill any missing fields. Amazon fills lateinit
 * fields after construction and compares by all four of its fields.
 */
package kr.co.sysavan.pinkfongid.membership.data

abstract class ProductDetail private constructor() {
    abstract val productId: String
    abstract val price: String
    abstract val subscriptionPeriod: String

    data class Google(
        override val price: String = "",
        val priceAmountMicros: Long = -1,
        private val priceCurrencyCode: String = "",
        override val productId: String = "",
        override val subscriptionPeriod: String = "",
        private val title: String = "",
        private val type: String = ""
    ): ProductDetail() {

        /**
         * The names follow ISO 8601 duration form, so P3M is three months and P1Y is one year.
         */
        enum class SubscriptionPeriod {
            P1W, // week
            P1M, // month
            P2M,
            P3M,
            P6M,
            P1Y, // year
        }
    }

    class Amazon protected constructor(): ProductDetail() {
        /**
         * Reading any of these lateinit fields before it is assigned throws
         * UninitializedPropertyAccessException. This includes equals, hashCode and toString.
         */
        override lateinit var productId: String
        override lateinit var price: String
        private lateinit var type: String
        override lateinit var subscriptionPeriod: String // monthly or annual

        /**
         * Each constant carries the period text "Monthly" or "Annual" in period.
         */
        enum class SubscriptionPeriod(val period: String) {
            P1M("Monthly"), // month
            P1Y("Annual") // year
        }

        /**
         * The private type field also takes part in equality, so two details that differ only in
         * type are not equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Amazon) return false

            if (productId != other.productId) return false
            if (price != other.price) return false
            if (type != other.type) return false
            if (subscriptionPeriod != other.subscriptionPeriod) return false

            return true
        }

        override fun hashCode(): Int {
            var result = productId.hashCode()
            result = 31 * result + price.hashCode()
            result = 31 * result + type.hashCode()
            result = 31 * result + subscriptionPeriod.hashCode()
            return result
        }

        override fun toString(): String {
            return "Amazon(productId=$productId, price=$price, type=$type, subscriptionPeriod=$subscriptionPeriod)"
        }
    }

}
