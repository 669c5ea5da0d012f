/*
 * Holds a force-register flag and an owned-items callback, defaulting to false and null. The
 * nested builder keeps its own private copies of the same two fields.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result

class OwnedItemParams :
    Params() {
    private var isForceRegister: Boolean = false
    private var callback: ((Result<List<OwnedItem>>) -> Unit)? = null

    class Builder :
        Params.Builder<Builder>() {
        private var isForceRegister: Boolean = false
        private var callback: ((Result<List<OwnedItem>>) -> Unit)? =
            null
    }
}
