/*
 * Outcomes of a logout, each holding a private numeric code.
 */
package kr.co.sysavan.pinkfongid.membership.data

enum class LogoutResult (private val value: Int) {
    Ok(0),
    Failure(1),
    Cancel(2)
}
