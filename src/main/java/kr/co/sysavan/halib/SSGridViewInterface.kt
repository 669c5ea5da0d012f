/*
 * Exposes the view that a grid adapter fills and the width of one column in it.
 */
package kr.co.sysavan.halib

import android.view.View

/** The grid view an SSGridAdapter lays its rows out for. */
interface SSGridViewInterface {
    val gridView: View
    val columnWidth: Int
}
