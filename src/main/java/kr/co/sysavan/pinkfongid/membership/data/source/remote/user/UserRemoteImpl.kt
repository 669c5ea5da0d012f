/*
 * Adapts PinkfongIdManager to UserRemote by passing each call on to the manager.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.user

import kr.co.sysavan.pinkfongid.PinkfongIdManager
import kr.co.sysavan.pinkfongid.membership.data.PidUserInfo
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request

internal class UserRemoteImpl(private val pinkfongID: PinkfongIdManager) : UserRemote {
    override suspend fun <T : Request> getUserInfo(request: T): UserInfo {
        // The request is ignored. The id and number come from the manager's current state.
        return PidUserInfo(pinkfongID.userId(), pinkfongID.userNo())
    }

    override fun isLoggedIn(): Boolean {
        return pinkfongID.isSignedIn()
    }

    override suspend fun <T : Request> login(request: T): Boolean {
        // Any request that is not a LoginRequest throws IllegalArgumentException. True is returned
        // whenever the manager's login returns without throwing.
        require(request is LoginRequest)
        pinkfongID.login(request.getActivity(), request.getRequestCode())
        return true
    }

    override suspend fun <T : Request> refreshToken(request: T): Result<String?> {
        // When signed out there is nothing to refresh, so this returns a success holding a null
        // token rather than an error.
        if (!isLoggedIn()) {
            return Result.createSuccess(null)
        }
        val refreshed = pinkfongID.refreshAccessToken()
        if (refreshed.isSuccess()) {
            return Result.createSuccess(refreshed.accessToken())
        }
        // A refresh that reports no success maps to State.PidAccessTokenFreshFail instead of an
        // exception.
        return Result.createError(State.PidAccessTokenFreshFail)
    }

    override suspend fun <T : Request> logout(request: T): Boolean {
        // The result is true once logout() returns, whatever the manager did.
        pinkfongID.logout()
        return true
    }
}
