/*
 * Store fragments for the non-interactive store; both take all of their behaviour unchanged from
 * the shared base classes.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.ui.BaseHiddenFragment
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductFragment

class TvProductFragment : BaseProductFragment() {
    companion object {
        fun newInstance() = TvProductFragment()
    }
}

class TvHiddenFragment : BaseHiddenFragment() {
    companion object {
        fun newInstance() = TvHiddenFragment()
    }
}
