/*
 * Connects Firebase Cloud Messaging to the notification server. initialize requests the current
 * device token asynchronously, and each token obtained goes through updateToken, which records it
 * in PushPrefs and sends a subscription. setEnabled only stores the opt-in flag and contacts no
 * server; the PushConfig passed to initialize is not read.
 */
package kr.co.sysavan.sspush

import com.google.firebase.messaging.FirebaseMessaging
import kr.co.sysavan.sscore.Logger
import kr.co.sysavan.sspatcher.SharedAppContext
import push.PushClient
import push.PushConfig

/**
 * Firebase Cloud Messaging client: asks Firebase for the device token and hands every token to
 * the notification server's subscription.
 */
class SSPush_FCM : PushClient {
    override fun initialize(config: PushConfig) {
        try {
            // The token arrives in the task's completion listener after initialize has returned; a
            // successful task with a null result is dropped without logging.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    task.result?.let { updateToken(it) }
                } else {
                    logger.warn("FCM token not available", task.exception)
                }
            }
        } catch (e: Exception) {
            // no Firebase app configured: the token arrives through SSPushServiceFCM.onNewToken only
            logger.warn("FirebaseMessaging not available", e)
        }
    }

    override fun setEnabled(optIn: Boolean, firstLaunch: Boolean) {
        // firstLaunch is not used, and no subscription is sent here; only the opt-in flag is
        // stored.
        PushPrefs.pushEnabledPref().set(optIn)
    }

    fun updateToken(token: String) {
        val context = SharedAppContext.get()
        // The dirty flag is raised only when setStringIfChanged reports that the stored token
        // changed; an unchanged token leaves the flag as it was.
        if (PushPrefs.setStringIfChanged(context, PushPrefs.KEY_FCM_DEVICE_TOKEN, token)) {
            PushPrefs.setBooleanIfChanged(context, PushPrefs.KEY_DIRTY, true)
        }
        // The subscription goes out on every call, changed token or not, under the "fcm" method,
        // with the pref key naming where the token is kept.
        SubscribeRequestTask.sendSubscription(context, METHOD, PushPrefs.KEY_FCM_DEVICE_TOKEN)
    }

    companion object {
        const val METHOD = "fcm"
        /**
         * Built on first use, so a client that never logs never creates a logger.
         */
        val logger by lazy { Logger.getLogger {} }
    }
}
