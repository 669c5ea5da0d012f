/*
 * Supplies the class of one market's billing manager.
 */
package kr.co.sysavan.pinkfongid.membership

/** A market the app is built for; Market loads it by name and builds its billing manager. */
interface AppStore {
    val billingManagerClass: Class<*>
}
