/*
 * Builds the whole page once, in init. It inflates moreapps_view and adds one text row for every
 * item of every section of every category that BookDataManager holds, in that nesting order. Each
 * row shows the item's name with the icon from PlaygroundPage, 120 by 120 pixels, to its left, and
 * the row is disabled when the item is. The handler is read only when the close button or a row is
 * tapped, so it can be set after construction.
 */
package kr.co.sysavan.moreapps

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kr.co.sysavan.bodlebookiap.BookDataManager
import kr.co.sysavan.bodlebookiap.R
import kr.co.sysavan.bodlebookiap.playground.PlaygroundPage
import moreappsmodel.MoreAppsAction

/**
 * The more-apps page's view: the Playground's apps from the catalog (icon and name). A tap opens the
 * app's store page and closes with the app's package id as the action. Closing it reports to the
 * handler with the action chosen, or null when it closed without a choice.
 */
class MoreAppsView(context: Context) : FrameLayout(context) {
    private var onCloseMoreAppsHandler: ((MoreAppsView, MoreAppsAction?) -> Unit)? = null

    init {
        View.inflate(context, R.layout.moreapps_view, this)
        findViewById<View>(R.id.moreapps_btn_close).setOnClickListener { onCloseMoreAppsHandler?.invoke(this, null) }
        val list = findViewById<LinearLayout>(R.id.moreapps_list)
        for (group in BookDataManager.getInstance().categories) for (section in group.sections) for (item in section.items) {
            list.addView(TextView(context).apply {
                text = item.name
                // setCompoundDrawables needs bounds, so they are set here; a null icon leaves the
                // row as text only.
                setCompoundDrawables(PlaygroundPage.icon(item)?.apply { setBounds(0, 0, 120, 120) }, null, null, null)
                isEnabled = !item.isDisabled
                setOnClickListener {
                    PlaygroundPage.openStore(context, item)
                    onCloseMoreAppsHandler?.invoke(this@MoreAppsView, MoreAppsAction(item.bundleIdentifier))
                }
            })
        }
    }

    fun setOnCloseMoreAppsHandler(handler: (MoreAppsView, MoreAppsAction?) -> Unit) {
        onCloseMoreAppsHandler = handler
    }
}
