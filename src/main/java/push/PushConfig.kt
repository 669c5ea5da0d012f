/*
 * Holds mutable settings with defaults that callers overwrite before use; none of the fields
 * depend on each other, and usesPushStore only reports pushStore as set.
 */
package push

/** Settings of the SSPush facade. */
class PushConfig {
    /** The notification server (subscriptions, click logs). */
    var serverUrl: String = "https://notification-server.example"

    /** Installs before this time (epoch seconds) count as agreed to ad notices in Korea. */
    var adCutoffSeconds: Long = 0L

    var isShowAdNotice: Boolean = false

    /** Theme of the ad-consent popup (0: the activity's own). */
    var dialogStyle: Int = 0

    var dialogMessage: String = ""

    /** Whether the enabled state is read from [kr.co.sysavan.sscore.PushState] instead of the push prefs. */
    var pushStore: Boolean = false

    fun usesPushStore(): Boolean = pushStore
}
