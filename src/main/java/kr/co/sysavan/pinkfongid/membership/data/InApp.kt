/*
 * A store item mapped by Gson. Only the fields marked @Expose take part when Gson is built to
 * honour that mark, and @Keep keeps the class through shrinking so that reflection still finds it.
 * toString leaves the token out.
 */
package kr.co.sysavan.pinkfongid.membership.data

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Store item of a product (`inapp` / `original_price_inapp`); product and token name a receipt already held. */
@Keep
class InApp(
    @Expose @SerializedName("product_id") val productId: String,
    @Expose @SerializedName("product") val product: String? = null,
    @Expose @SerializedName("token") val token: String? = null
) {
    enum class GoogleType(val value: String) {
        Subs("subs"),
        InApp("inapp")
    }

    override fun toString() = "InApp(productId=$productId, product=$product)"
}
