/*
 * Click handler for the close control of one image event's overlay. It holds that event and the
 * activity, and each click reports onClose for that event.
 */
package kr.co.sysavan.bodlebookiap;

import android.view.View;

import kr.co.sysavan.sspatcher.SSPatcher;

class ImagePopupCloseListener implements View.OnClickListener {

	final MainActivity activity;
	final SSPatcher.Event event;

	ImagePopupCloseListener(MainActivity activity, SSPatcher.Event event) {
		this.activity = activity;
		this.event = event;
	}

	@Override
	public void onClick(View v) {
		// Same sequence as the back-key handler: report the close, remove the overlay, clear the
		// flag, resume startup.
		this.event.onClose();
		this.activity.dismissOverlay();
		this.activity.dialogOpen = false;
		this.activity.continueStartup();
	}

}
