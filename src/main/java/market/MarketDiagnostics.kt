/*
 * Formats BillingFactory's connection state as one log line, writing "no client" when
 * connectionState returns null.
 */
package market

import kr.co.sysavan.pinkfongid.membership_google.BillingFactory

/** The billing connection's state, for the market calls' timeout logs. */
object MarketDiagnostics {
    fun describe(): String = "billing connection state: ${BillingFactory.connectionState() ?: "no client"}"
}
