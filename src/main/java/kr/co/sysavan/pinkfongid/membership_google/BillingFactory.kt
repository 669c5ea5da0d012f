/*
 * Keeps one Play Billing client for the whole process and forwards its purchase updates to a
 * listener that can be swapped.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.app.Application
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener

/** One Play Billing client per process; purchase updates go to whoever launched the purchase. */
internal object BillingFactory {
    private var client: BillingClient? = null
    var purchasesListener: PurchasesUpdatedListener? = null

    /**
     * Synchronized so parallel first calls build only one client. The first application passed in
     * is kept, and later ones are ignored.
     */
    @Synchronized
    fun getInstance(app: Application): BillingClient = client ?: BillingClient.newBuilder(app)
        .setListener { result, purchases -> purchasesListener?.onPurchasesUpdated(result, purchases) }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build().also { client = it }

    /**
     * Returns null until getInstance has built a client.
     */
    fun connectionState(): Int? = client?.connectionState
}
