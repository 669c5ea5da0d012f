/*
 * Fetches owned items, deletes receipts and registers receipts through MembershipApiService,
 * wrapping each API call in loadRemote so the caller gets a Result. The fetch and delete methods
 * accept any Request but check at runtime that it is the concrete type they read. Registration is
 * handed straight to register, which each subclass implements.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import logging.Log
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote

/**
 * Abstract because register is left to subclasses, and registerReceipt depends on it.
 */
abstract class BaseMembershipRemote(private val apiService: MembershipApiService) :
    MembershipRemote {

    override suspend fun <T : Request> getOwnedItems(request: T): Result<OwnedItemResponse> {
        // The check runs before loadRemote, so a request of the wrong type throws
        // IllegalArgumentException to the caller instead of coming back as a Result.
        require(request is OwnedItemRequest)

        return loadRemote {
            // With no rg token the access-token headers authenticate the call; with one, the token
            // goes in the URL path and no headers are sent. Both calls leave show_all at false.
            if (request.rgToken == null) {
                Log.d { "[Load owned items] with access token $request" }
                apiService.getOwnedIAPItems(
                    request.header.headerMap,
                    request.marketName,
                    request.applicationId,
                )
            } else {
                Log.d { "[Load owned items] with rg token $request" }
                apiService.getOwnedIAPItemsWithRgToken(
                    request.marketName,
                    request.applicationId,
                    request.rgToken,
                )
            }
        }
    }

    override suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse> {
        require(request is DeleteOwnedItemsRequest)

        Log.d { "[Delete owned items] with rg token $request" }
        return loadRemote {
            // The market comes from Market.getCurrentMarket(), not from the request, and a missing
            // rg token is sent as an empty rg_token value.
            apiService.deleteIapReceipts(
                Market.getCurrentMarket().marketName,
                request.getRgToken() ?: "",
                // An owner id of 0 leaves the owner_uid query parameter out
                if (request.getOwnerId() == 0L) null else request.getOwnerId(),
            )
        }
    }

    /**
     * Every receipt goes through the market remote's own register.
     */
    override suspend fun <T : Request> registerReceipt(request: T): Result<RegisterResponse> {
        return register(request)
    }
}
