/*
 * authorizationHeader yields "Bearer <token>", or null when there is no access token.
 */
package kr.co.sysavan.pinkfongid.membership.data

data class Token(
    private val _accessToken: String?,
    val rgToken: String?
) {
    val authorizationHeader: String?
        get() = _accessToken?.let { "Bearer $it" }
}
