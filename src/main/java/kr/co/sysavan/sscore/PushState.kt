/*
 * Holds one process-wide push switch, off until something sets it.
 */
package kr.co.sysavan.sscore

/** Push on/off as the app's own push store keeps it (read by SSPush when its config uses that store). */
object PushState {
    @JvmStatic
    var isEnabled: Boolean = false
}
