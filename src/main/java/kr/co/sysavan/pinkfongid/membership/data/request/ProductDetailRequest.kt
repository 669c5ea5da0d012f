/*
 * Lists the product ids to look up. The Google variant also carries a type string, while the
 * Amazon variant holds only the list. Both are data classes, so equality compares contents.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

abstract class ProductDetailRequest : Request {

    data class Google(
        private val productList: List<String>,
        private val type: String
    ) : ProductDetailRequest(){
        fun getProductList(): List<String> {
            return productList
        }

        fun getType(): String {
            return type
        }
    }

    data class Amazon(
        private val productList: List<String>
    ) : ProductDetailRequest(){
        fun getProductList(): List<String> {
            return productList
        }
    }

}
