package kr.co.sysavan.bodlebookiap.utilities

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * 터치로 스크롤되지 않도록 설정욘 ScrollView
 */
class NonScrollableScrollView
	@JvmOverloads
	constructor(
		context: Context,
		attrs: AttributeSet?,
		defStyle: Int = 0,
	) : ScrollView(context, attrs, defStyle) {
		// Touches pass through to the children. With onTouchEvent also returning false, dragging
		// never scrolls this view, but code can still scroll it.
		override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
			// Don't do anything with intercepted touch events so this view will not scroll itself
			return false
		}

		override fun onTouchEvent(event: MotionEvent?): Boolean {
			// Don't do anything with touch events so this view will not scroll itself
			return false
		}
	}
