/*
 * Describes a GET call for owned items: headers, an optional query map and an optional rgToken.
 * The market name and application id default to the current values, which are read whenever an
 * instance is built without them.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import settings.DefaultAppSettings
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.Market

data class OwnedItemRequest(
    val header: Headers,
    val queryMap: Map<String, String>? = null,
    val rgToken: String? = null,
    val marketName: String = Market.getCurrentMarket().marketName,
    val applicationId: String = DefaultAppSettings.getApplicationId(),
) : GetRequest()
