package kr.co.sysavan.bodlebookiap.utilities

import C.h_2
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import common.Colors
import common.Ids

/**
 * 직접 닫을 때만 사라지는 스낵바
 */
class ManualDismissSnackBar(view: View) {
	private val snackbar: Snackbar

	private var action: ((View) -> Unit)? = null

	init {
		// An indefinite length means the bar stays until dismiss() is called.
		snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE).apply {
			r(object : Snackbar.Callback() {
				override fun onShown(bar: Snackbar?) {
					super.onShown(bar)
					// Reinstalls this class's action listener each time the bar is shown.
					onSnackbarDismissed(this@ManualDismissSnackBar)
				}
			})
			q0(h_2.d(view.resources, Colors.snackbarColor, null))

			setBehavior(object : BaseTransientBottomBar.Behavior() {
				override fun canSwipeDismissView(child: View): Boolean {
					return false
				}

				override fun k(parent: CoordinatorLayout, child: View, event: MotionEvent): Boolean {
					//
					// Prevent dismissing the bar when it is touched.
					// Do nothing here. And nothing will happen.
					//
					return false
				}
			})
			t0(2)
			V(true)
		}
	}

	fun dismiss() {
		snackbar.x()
	}

	private fun setupActionClick() {
		val snackbarView = snackbar.H()
		// Ids.snackbarAction must be present in the bar's view. Otherwise the null result fails on
		// setOnClickListener.
		val snackbarTextView = snackbarView.findViewById<View>(Ids.snackbarAction)
		snackbarTextView.setOnClickListener { onActionClicked(this, it) }
	}

	fun setActionResource(
		actionTextResId: Int,
		action: (View) -> Unit,
	) {
		setActionText(snackbar.B().getString(actionTextResId), action)
	}

	fun setActionText(
		label: String?,
		action: ((View) -> Unit)?,
	) {
		// A null action makes clicks do nothing, and the bar stays open.
		this.action = action
		// setAction is still needed to show the label. Its own listener, which also dismisses the
		// bar, is replaced by setupActionClick right after.
		snackbar.setAction(label) { ignoreActionClick(it) }
		setupActionClick()
	}

	fun setDuration(duration: Int) {
		snackbar.r0(duration)
	}

	fun show() {
		snackbar.Z()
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
