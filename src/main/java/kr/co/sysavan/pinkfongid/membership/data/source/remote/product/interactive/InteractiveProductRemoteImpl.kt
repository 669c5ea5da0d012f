/*
 * Loads the Interactive product page: it checks that the request is a ProductRequest, maps its
 * token, environment, application ID, market and language onto
 * ProductApiService.fetchInteractiveProducts, and wraps the outcome in a Result. A successful
 * response becomes a success, and any exception thrown by the call becomes a failure, so callers
 * never see the exception thrown.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product.interactive

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.sscore.Logger

internal class InteractiveProductRemoteImpl(
    private val api: ProductApiService
) : ProductRemote {

    override suspend fun <T : Request> getPage(request: T): Result<out ProductPageResponse> {
        // Other Request types throw IllegalArgumentException before any network work.
        require(request is ProductRequest)
        runCatching {
            Logger.forTag("Membership").log("[Load page at Interactive] Pre-live : ${request.isPreLive()} Token: ${request.getToken()}")
        }
        return try {
            // Null token fields are sent as empty strings, and the environment value fills the
            // status query parameter.
            val response = api.fetchInteractiveProducts(
                request.getToken().authorizationHeader ?: "",
                request.getToken().rgToken ?: "",
                request.getEnvironment(),
                request.getApplicationId(),
                request.getMarket(),
                request.getLang(),
            )
            runCatching { Logger.forTag("Membership").log("[Load page at Interactive}] Response :\n$response") }
            Result.createSuccess(response)
        } catch (e: Exception) {
            // The stack trace is printed and logged inside runCatching, so a logging error cannot
            // replace the Result.fromException return.
            runCatching {
                val logger = Logger.forTag("Membership")
                e.printStackTrace()
                logger.log("[Load page at Interactive}] error. $e")
            }
            Result.fromException(e)
        }
    }
}
