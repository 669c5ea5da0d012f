/*
 * Lets each product source load a page from one Request and return its own ProductPageResponse
 * subtype inside a Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse

internal interface ProductRemote {
    suspend fun <T : Request> getPage(request: T): Result<out ProductPageResponse>
}
