package kr.co.sysavan.pinkfongid.membership.data.request

import settings.DefaultAppSettings
import java.util.Locale
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Token

/**
 * Every default is evaluated when the object is constructed: the application id, the current
 * market name and the device language. A request made before a locale change keeps the old
 * language.
 */
data class ProductRequest(
    private val token: Token,
    private val isPreLive: Boolean,
    private val applicationId: String = DefaultAppSettings.getApplicationId(),
    private val market: String = Market.getCurrentMarket().marketName,
    private val lang: String = Locale.getDefault().language
) :
    Request {
    fun getToken(): Token {
        return token
    }

    fun isPreLive(): Boolean {
        return isPreLive
    }

    fun getApplicationId(): String {
        return applicationId
    }

    fun getMarket(): String {
        return market
    }

    fun getLang(): String {
        return lang
    }

    /**
     * Turns the pre-live flag into an environment name. For example, isPreLive = true gives
     * "test", and false gives "live".
     */
    fun getEnvironment(): String {
        return if (isPreLive) {
            "test"
        } else {
            "live"
        }
    }
}
