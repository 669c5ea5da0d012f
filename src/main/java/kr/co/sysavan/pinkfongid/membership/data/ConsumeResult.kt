/*
 * Carries the outcome of a Google consume call: purchase token, response code and debug message.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class ConsumeResult {

    data class Google internal constructor(
        val purchaseToken: String?,
        val responseCode: Int,
        val debugMessage: String?
    ) : ConsumeResult()
}
