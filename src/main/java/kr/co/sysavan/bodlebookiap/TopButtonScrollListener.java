/*
 * Drives the activity's topButton from each scroll delta that ScrollTrackingRecyclerView reports,
 * routing every change through MainActivity.callSetTopButtonVisible. The button's visibility
 * before the event decides whether a show is worth a call.
 */
package kr.co.sysavan.bodlebookiap;

import android.view.View;

import kr.co.sysavan.bodlebookiap.widget.ScrollTrackingRecyclerView;

class TopButtonScrollListener implements ScrollTrackingRecyclerView.ScrollListener {

	final MainActivity activity;

	TopButtonScrollListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrolled(int dx, int dy) {
		boolean wasVisible = this.activity.topButton.getVisibility() == View.VISIBLE;
		// The list scrolls vertically: the topButton should be visible only for dy above 5. For
		// example, dy 6 while already visible makes no call, and dy 3 hides it.
		boolean isVisible = dy > 5;
		// Only a redundant show is skipped. Hide requests always go through.
		if (!isVisible || !wasVisible) {
			MainActivity.callSetTopButtonVisible(this.activity, isVisible);
		}
	}

}
