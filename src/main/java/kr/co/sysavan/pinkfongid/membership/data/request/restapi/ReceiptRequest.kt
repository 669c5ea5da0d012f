/*
 * Sends IAP receipts as a POST body, with headers and the login state. The market name and
 * application id default to the current values, which are read whenever an instance is built
 * without them.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import settings.DefaultAppSettings
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Market

data class ReceiptRequest(
    val header: Headers,
    val body: IAPReceipts,
    val isLoggedIn: Boolean,
    val marketName: String = Market.getCurrentMarket().marketName,
    val applicationId: String = DefaultAppSettings.getApplicationId()
) : PostRequest<IAPReceipts>()
