/*
 * On a click of the view it is attached to, jumps the activity's recyclerView to item 0;
 * scrollToPosition moves at once, with no smooth scrolling.
 */
package kr.co.sysavan.bodlebookiap;

import android.view.View;

class TopBackgroundClickListener implements View.OnClickListener {

	final MainActivity activity;

	TopBackgroundClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Same layout-manager call as the top button in TopButtonClickListener, but without the analytics
		// log.
		this.activity.recyclerView.getLayoutManager().scrollToPosition(0);
	}

}
