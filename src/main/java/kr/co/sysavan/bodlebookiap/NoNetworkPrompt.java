/*
 * Startup step that shows the no-network message through the activity's shared confirm and cancel
 * listeners, and sets dialogOpen while the message is up.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.AlertDialog;

class NoNetworkPrompt implements Runnable {

	final MainActivity activity;

	NoNetworkPrompt(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// A network error dialog. The button and cancel both resume startup.
		new AlertDialog.Builder(this.activity)
				.setMessage(this.activity.getString(R.string.network_not_connected))
				.setPositiveButton(this.activity.getString(R.string.confirm), activity.confirmClickListener)
				.setOnCancelListener(activity.cancelListener)
				.show();
		this.activity.dialogOpen = true;
	}

}
