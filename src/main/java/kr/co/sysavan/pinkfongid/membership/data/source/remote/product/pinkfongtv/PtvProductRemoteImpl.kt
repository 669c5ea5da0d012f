/*
 * Loads the PTV product page through ProductApiService and turns the outcome into a Result, so
 * that network and cast errors do not escape. getPage accepts any Request but needs a
 * ProductRequest. It reads the token, environment, application id, market and language from that
 * request. It then casts the reply to ProductPageResponse.Ptv.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.sscore.Logger

internal class PtvProductRemoteImpl(
    private val api: ProductApiService
) : ProductRemote {

    override suspend fun <T : Request> getPage(req: T): Result<ProductPageResponse> {
        // This check sits outside the try block, so any other Request type throws
        // IllegalArgumentException to the caller instead of being wrapped in a Result.
        require(req is ProductRequest)
        val request: ProductRequest = req
        // Wrapping the logging in runCatching keeps a logger failure from stopping the fetch.
        runCatching {
            Logger.getLogger("Membership")
                .debug("[Load page at PTV] Pre-live : ${request.isPreLive()} Token: ${request.getToken()}")
        }
        // A null authorization header or rg token is sent as an empty string. A thrown call, or a
        // reply of another ProductPageResponse subtype (ClassCastException), becomes
        // Result.fromException.
        return try {
            (api.fetchPtvProducts(
                request.getToken().authorizationHeader ?: "",
                request.getToken().rgToken ?: "",
                request.getEnvironment(),
                request.getApplicationId(),
                request.getMarket(),
                request.getLang()
            ) as ProductPageResponse.Ptv).apply {
                runCatching { Logger.getLogger("Membership").debug("[Load page at PTV] Response :\n$this") }
            }.let { Result.createSuccess(it) }
        } catch (e: Exception) {
            // the message carries the Unit returned by printStackTrace()
            runCatching { Logger.getLogger("Membership").debug("[Load page at PTV] error. ${e.printStackTrace()}") }
            Result.fromException(e)
        }
    }
}
