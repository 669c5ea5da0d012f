/*
 * Holds a receipt for an older purchase. The base class has a private constructor, so its only
 * subclass is the nested Google class. Google keeps a product id and a purchase token. It is built
 * from an InApp only when both values are present, and it compares and hashes by both fields.
 */
package kr.co.sysavan.pinkfongid.membership.data

/**
 * The private constructor means only classes nested inside OldReceipt can extend it.
 */
abstract class OldReceipt private constructor() {
    class Google(
        private val product: String, // product id
        val token: String
    ): OldReceipt() {

        companion object {
            /**
             * For example, an InApp with product "a" and token "t" gives Google("a", "t"), while a
             * null product or null token gives null.
             */
            fun fromInApp(inApp: InApp?): Google? {
                inApp?.let {
                    return it.product?.let { product ->
                        it.token?.let { token ->
                            Google(
                                product = product,
                                token = token
                            )
                        }
                    }
                }
                // This is reached only when inApp itself is null; a non-null inApp returns from
                // inside the let block.
                return null
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Google) return false

            if (product != other.product) return false
            if (token != other.token) return false

            return true
        }

        override fun hashCode(): Int {
            var result = product.hashCode()
            result = 31 * result + token.hashCode()
            return result
        }

        override fun toString(): String {
            return "Google(product=$product, token=$token)"
        }
    }
}
