package kr.co.sysavan.moreapps

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kr.co.sysavan.bodlebookiap.R
import moreappsmodel.MoreAppsAction

/**
 * The more-apps page's view. Closing it reports to the handler with the action chosen, or null when
 * it closed without a choice.
 */
class MoreAppsView(context: Context) : FrameLayout(context) {
    private var onCloseMoreAppsHandler: ((MoreAppsView, MoreAppsAction?) -> Unit)? = null

    init {
        View.inflate(context, R.layout.moreapps_view, this)
        findViewById<View>(R.id.moreapps_btn_close).setOnClickListener { onCloseMoreAppsHandler?.invoke(this, null) }
    }

    fun setOnCloseMoreAppsHandler(handler: (MoreAppsView, MoreAppsAction?) -> Unit) {
        onCloseMoreAppsHandler = handler
    }
}
