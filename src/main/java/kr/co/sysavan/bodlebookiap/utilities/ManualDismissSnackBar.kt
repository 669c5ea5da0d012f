/*
 * Wraps a Material Snackbar that defaults to indefinite duration, ignores swipe and touch
 * dismissal and shows at most two text lines. Callers set an action label and handler. The
 * Snackbar's own action listener is a no-op, and the action button's click listener is then
 * replaced with one that calls the stored handler, so tapping the action does not dismiss the bar.
 * The replacement is applied again each time the bar is shown, and dismiss() is the way to close
 * it.
 */
package kr.co.sysavan.bodlebookiap.utilities

import androidx.core.content.res.ResourcesCompat
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import kr.co.sysavan.bodlebookiap.R

/**
 * 직접 닫을 때만 사라지는 스낵바
 */
class ManualDismissSnackBar(view: View) {
	private val snackbar: Snackbar

	/**
	 * When null, tapping the action does nothing.
	 */
	private var action: ((View) -> Unit)? = null

	init {
		snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE).apply {
			addCallback(object : Snackbar.Callback() {
				override fun onShown(bar: Snackbar?) {
					super.onShown(bar)
					// Despite its name, this runs when the bar is shown and re-attaches the custom
					// click listener.
					onSnackbarDismissed(this@ManualDismissSnackBar)
				}
			})
			setBackgroundTint(ResourcesCompat.getColor(view.resources, R.color.snackbar_color, null))

			setBehavior(object : BaseTransientBottomBar.Behavior() {
				// Returning false here makes swipe gestures unable to dismiss the bar.
				override fun canSwipeDismissView(child: View): Boolean {
					return false
				}

				override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: View, event: MotionEvent): Boolean {
					//
					// Prevent dismissing the bar when it is touched.
					// Do nothing here. And nothing will happen.
					//
					return false
				}
			})
			setTextMaxLines(2)
			// Keeps the bar from being shifted up by the system gesture-navigation inset.
			setGestureInsetBottomIgnored(true)
		}
	}

	fun dismiss() {
		snackbar.dismiss()
	}

	private fun setupActionClick() {
		val snackbarView = snackbar.view
		// The action button is located by Material's snackbar_action id. Setting a listener here
		// replaces the dismissing listener that setAction installed.
		val snackbarTextView = snackbarView.findViewById<View>(R.id.snackbar_action)
		snackbarTextView.setOnClickListener { onActionClicked(this, it) }
	}

	fun setActionResource(
		actionTextResId: Int,
		action: (View) -> Unit,
	) {
		setActionText(snackbar.context.getString(actionTextResId), action)
	}

	fun setActionText(
		label: String?,
		action: ((View) -> Unit)?,
	) {
		this.action = action
		// A non-null no-op listener is passed so that setAction still shows the button. Its click
		// handling is overridden on the next line.
		snackbar.setAction(label) { ignoreActionClick(it) }
		setupActionClick()
	}

	/**
	 * Lets callers replace the indefinite default, for example with Snackbar.LENGTH_LONG.
	 */
	fun setDuration(duration: Int) {
		snackbar.setDuration(duration)
	}

	fun show() {
		snackbar.show()
	}

	companion object {
		fun onSnackbarDismissed(snackBar: ManualDismissSnackBar) {
			snackBar.setupActionClick()
		}

		private fun onActionClicked(
			snackBar: ManualDismissSnackBar,
			view: View,
		) {
			snackBar.action?.invoke(view)
		}

		private fun ignoreActionClick(@Suppress("UNUSED_PARAMETER") unused: View) {
			// 아무 동작도 하지 않음
		}
	}
}
