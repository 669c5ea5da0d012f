package kr.co.sysavan.bodlebookiap;

import android.view.View;

class MainActivity$1 implements View.OnClickListener {

	final MainActivity activity;

	MainActivity$1(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Same layout-manager call as the top button in MainActivity$6, but without the analytics
		// log.
		this.activity.recyclerView.getLayoutManager().scrollToPosition(0);
	}

}
