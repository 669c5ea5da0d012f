/*
 * On a click, logs a top tap tagged with PlaybackState's current mode name through
 * AnalyticsTracker, then jumps the activity's recyclerView to item 0 at once.
 */
package kr.co.sysavan.bodlebookiap;

import android.view.View;

import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;

class TopButtonClickListener implements View.OnClickListener {

	final MainActivity activity;

	TopButtonClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Logs the tap with the current mode name before the layout-manager call.
		String modeTag = PlaybackState.getInstance().getModeName();
		AnalyticsTracker.getInstance().logTopTap(modeTag);
		this.activity.recyclerView.getLayoutManager().scrollToPosition(0);
	}

}
