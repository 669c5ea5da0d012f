/*
 * Supplies GoogleBillingManager as the billing manager class that this Google AppStore reports.
 */
package kr.co.sysavan.pinkfongid.membership

import kr.co.sysavan.pinkfongid.membership_google.GoogleBillingManager

internal class Google : AppStore {
    override val billingManagerClass: Class<*>
        get() = GoogleBillingManager::class.java

    private val subscriptionType: String = "Subs"
}
