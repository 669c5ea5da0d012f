/*
 * Implements PushClient for apps with no push service: initialize and setEnabled both return at
 * once, storing and sending nothing.
 */
package kr.co.sysavan.sspush

import push.PushClient
import push.PushConfig

/** The client used when no push service is in the app: does nothing. */
class SSPushEmptyClient : PushClient {
    override fun initialize(config: PushConfig) {}

    override fun setEnabled(optIn: Boolean, firstLaunch: Boolean) {}
}
