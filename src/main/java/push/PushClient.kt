/*
 * The two calls every push backend implements: setup from a PushConfig, and opt-in changes.
 */
package push

/** A push service client (FCM, ADM ...) as SSPush drives it. */
interface PushClient {
    fun initialize(config: PushConfig)

    fun setEnabled(optIn: Boolean, firstLaunch: Boolean)
}
