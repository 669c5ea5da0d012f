/*
 * Defines the remote membership contract: each operation takes any Request subtype and returns a
 * Result wrapping that operation's response type, so implementations decide at runtime which
 * request types they accept.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse

interface MembershipRemote {

    suspend fun <T : Request> getOwnedItems(request: T): Result<OwnedItemResponse>

    suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse>

    /**
     * BaseMembershipRemote implements this by returning register's result unchanged.
     */
    suspend fun <T : Request> registerReceipt(request: T): Result<RegisterResponse>

    /**
     * BaseMembershipRemote.registerReceipt forwards every call here; each market's remote registers its own receipts.
     */
    suspend fun <T : Request> register(request: T): Result<RegisterResponse>
}
