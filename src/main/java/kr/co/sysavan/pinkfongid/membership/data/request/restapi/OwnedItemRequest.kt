package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import appsettings.DefaultAppSettings
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.Market

/**
 * marketName and applicationId defaults are read each time an instance is built.
 */
data class OwnedItemRequest(
    val header: Headers,
    val queryMap: Map<String, String>? = null,
    val rgToken: String? = null,
    val marketName: String = Market.currentMarket.marketName,
    val applicationId: String = DefaultAppSettings.Provider.getAppId(),
) : GetRequest()
