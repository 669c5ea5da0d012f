/*
 * Wraps another BaseAdapter and regroups its items into rows, so each row is a LinearLayout
 * holding up to getItemCountInRow() child views produced by the wrapped adapter. How many items
 * fit in a row depends on the parent grid's width, the margins, the item width and the spacing
 * setting. Child views are recycled through the shared viewPool: when a row is reused, its
 * children go back into the pool and are then passed to the wrapped adapter as convertView.
 * Observers registered here receive the wrapped adapter's change events through one internal relay
 * observer.
 */
package kr.co.sysavan.halib

import android.content.Context
import android.database.DataSetObserver
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import java.util.HashSet
import java.util.LinkedList

class SSGridAdapter(
    val context: Context,
    val parentView: SSGridViewInterface,
    val adapter: BaseAdapter,
    val viewPool: LinkedList<View>,
) : BaseAdapter() {

    var gridItemWidth = ITEM_WIDTH_SET_BY_GRIDVIEW
    var gridItemGravity = Gravity.CENTER

    var marginLeft = 0
    var marginRight = 0
    var marginUp = 0
    var marginDown = 0

    var gridSpaceX = SPACEX_AUTO

    fun setMargin(l: Int, r: Int, u: Int, d: Int) {
        marginLeft = l
        marginRight = r
        marginUp = u
        marginDown = d
    }

    fun setItemWidth(width: Int) {
        gridItemWidth = width
    }

    fun setGravity(gravity: Int) {
        gridItemGravity = gravity
    }

    fun setSpaceX(spacePx: Int) {
        gridSpaceX = spacePx
    }

    fun getParentGridView(): View {
        return parentView.gridView
    }

    fun getItemWidth(): Int {
        // When the width is left at ITEM_WIDTH_SET_BY_GRIDVIEW, the parent grid's column width is
        // used instead.
        return if (gridItemWidth == ITEM_WIDTH_SET_BY_GRIDVIEW) parentView.columnWidth else gridItemWidth
    }

    fun getWidth(): Int {
        return getParentGridView().width - marginLeft - marginRight
    }

    // 한 줄에 몇개인지 반환함.
    // item사이 간격을 SPACEX_AUTO로 설정한 경우 파라미터들로 부터 뒤인.
    fun getItemCountInRow(): Int {
        // Example: width 1000, item 300 and spacing 20 give (1000+20)/(300+20) = 3; auto spacing
        // gives 1000/300 = 3. The result is at least 1, so the division in getCount never divides
        // by zero.
        return maxOf(1, if (gridSpaceX == SPACEX_AUTO) getWidth() / getItemWidth() else (getWidth() + gridSpaceX) / (getItemWidth() + gridSpaceX))
    }

    override fun getCount(): Int {
        val itemCountInRow = getItemCountInRow()
        // Ceiling division: 7 items at 3 per row give (7+2)/3 = 3 rows, and an empty wrapped
        // adapter gives 0 rows.
        return ((adapter.count + itemCountInRow - 1) / itemCountInRow)
    }

    override fun getItem(position: Int): Any {
        return Any()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val linearLayout = convertView as? LinearLayout ?: LinearLayout(context)
        linearLayout.gravity = gridItemGravity
        linearLayout.setPadding(marginLeft, marginUp, marginRight, marginDown)

        // The children of a recycled row go back into the pool before removal, so the wrapped
        // adapter can reuse them below.
        val childCount = linearLayout.childCount
        for (i in 0 until childCount) {
            viewPool.add(linearLayout.getChildAt(i))
        }
        linearLayout.removeAllViews()

        val adapterCount = adapter.count
        val cnt = getItemCountInRow()
        val from = cnt * position
        // The last index is clamped to the wrapped count: with 7 items at 3 per row, row 2 covers
        // only index 6.
        val to = minOf(from + cnt, adapterCount) - 1
        for (n in from..to) {
            // poll returns null when the pool is empty, so the wrapped adapter then receives null
            // as convertView.
            val view = viewPool.poll()
            val item = adapter.getView(n, view, linearLayout)
            linearLayout.addView(item)
            val layoutParams = item.layoutParams as LinearLayout.LayoutParams
            // 간격을 자동으로 조정하는 경우
            if (gridSpaceX == SPACEX_AUTO) {
                if (cnt <= 1) {
                    layoutParams.weight = 1f  // 너비 1:1
                } else {
                    // 각 셀간의 간격 = ((테이블 전체 너이 - 각숼 너비 * 셀 개수) / 셀개수)
                    val spaceX = (getWidth() - getItemWidth() * cnt) / cnt
                    layoutParams.weight = 0f  // 너비 weight 없앰.
                    layoutParams.leftMargin = spaceX / 2
                    layoutParams.rightMargin = spaceX - layoutParams.leftMargin
                }
            } else {
                // 사용자가 간격 설정한 경우,
                layoutParams.weight = 0f
                // Fixed spacing goes only between items, so the last item in the row gets no right
                // margin.
                layoutParams.rightMargin = if (n != to) gridSpaceX else 0
            }
        }
        return linearLayout
    }

    override fun isEnabled(position: Int): Boolean {
        // Rows report themselves as disabled, so the list does not treat a whole row as one
        // clickable item.
        return false
    }

    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
    }

    var viewerObservers = HashSet<DataSetObserver>()

    /**
     * Relays each change or invalidation from the wrapped adapter to every viewer observer
     * registered on this adapter.
     */
    var observer: DataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            for (viewerObserver in viewerObservers) {
                viewerObserver.onChanged()
            }
        }

        override fun onInvalidated() {
            for (viewerObserver in viewerObservers) {
                viewerObserver.onInvalidated()
            }
        }
    }

    override fun registerDataSetObserver(dataSetObserver: DataSetObserver) {
        // The relay is registered on the wrapped adapter only for the first viewer observer.
        if (viewerObservers.size == 0) {
            adapter.registerDataSetObserver(observer)
        }
        viewerObservers.add(dataSetObserver)
        super.registerDataSetObserver(dataSetObserver)
    }

    override fun unregisterDataSetObserver(dataSetObserver: DataSetObserver) {
        viewerObservers.remove(dataSetObserver)
        // The relay is removed once the last viewer observer is gone, so the wrapped adapter stops
        // holding a reference to it.
        if (viewerObservers.size == 0) {
            adapter.unregisterDataSetObserver(observer)
        }
        super.unregisterDataSetObserver(dataSetObserver)
    }

    companion object {
        // GridView의 columnWidth를 따라간다.
        const val ITEM_WIDTH_SET_BY_GRIDVIEW = -1

        // 자동으로 cell과 cell 간격을 조정함.
        const val SPACEX_AUTO = -1
    }
}
