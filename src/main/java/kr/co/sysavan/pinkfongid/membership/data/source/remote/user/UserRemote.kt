/*
 * Declares the remote user operations: user info, login, logout, access-token refresh and a
 * non-suspending signed-in check. Each suspending call takes any Request subtype, which an
 * implementation may narrow.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.user

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.Request

internal interface UserRemote {
    suspend fun <T : Request> getUserInfo(request: T): UserInfo

    suspend fun <T : Request> login(request: T): Boolean

    suspend fun <T : Request> refreshToken(request: T): Result<String?>

    fun isLoggedIn(): Boolean

    suspend fun <T : Request> logout(request: T): Boolean
}
