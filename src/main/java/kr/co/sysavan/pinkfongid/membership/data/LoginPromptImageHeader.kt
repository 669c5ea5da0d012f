/*
 * Gson model pairing the login prompt image with the buy prompt image, both optional. Equality
 * delegates to ImageUrl equality for each image.
 */
package kr.co.sysavan.pinkfongid.membership.data

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class LoginPromptImageHeader : Banner {
    @Expose
    @SerializedName(value = "login_prompt_image")
    var loginImageUrl: ImageUrl? = null
    @Expose
    @SerializedName(value = "login_prompt_buy_image")
    var buyImageUrl: ImageUrl? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoginPromptImageHeader) return false
        if (buyImageUrl != other.buyImageUrl) return false
        if (loginImageUrl != other.loginImageUrl) return false
        return true
    }

    /**
     * A missing image hashes as 0, so a header with neither image hashes to 0.
     */
    override fun hashCode(): Int =
        (buyImageUrl?.hashCode() ?: 0) * 31 + (loginImageUrl?.hashCode() ?: 0)

    override fun toString(): String =
        "LoginPromptImageHeader(buyImageUrl=$buyImageUrl, loginImageUrl=$loginImageUrl)"
}
