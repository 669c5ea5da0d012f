/*
 * Sends an Amazon in-app purchase receipt to the membership server by unpacking a ReceiptRequest
 * into the arguments of MembershipApiService.registerAmazonReceipts. The call runs inside
 * loadRemote, and what loadRemote returns is the Result given back to the caller.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.BaseMembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.sscore.Logger

internal class AmazonMembershipRemoteImpl(
    private val apiService: MembershipApiService,
) : BaseMembershipRemote(apiService) {

    override suspend fun <T : Request> register(request: T): Result<RegisterResponse> {
        // Any other Request type throws IllegalArgumentException here. Passing the check
        // smart-casts request, which makes its receipt fields reachable.
        require(request is ReceiptRequest)
        // runCatching keeps a logger failure from stopping registration.
        runCatching { Logger.forTag("Membership").log("[Receipts register] $request") }
        return loadRemote {
            // The body cast throws ClassCastException if the request carries a non-Amazon receipt.
            apiService.registerAmazonReceipts(
                requestHeaders = request.header.headerMap,
                marketName = request.marketName,
                packageName = request.applicationId,
                iapReceipts = request.body as IAPReceipts.Amazon,
            )
        }
    }
}
