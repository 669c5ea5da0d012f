/*
 * Startup step that shows a one-button message wired to the activity's shared confirm and cancel
 * listeners, and sets dialogOpen so the activity knows a dialog is up.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.AlertDialog;

class ChatGiftPrompt implements Runnable {

    final MainActivity activity;

    ChatGiftPrompt(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A fixed message with the same single-button and cancel behavior as the other startup
        // dialogs.
        new AlertDialog.Builder(activity).setMessage("카톡 선물이 지급되었습니다.").setPositiveButton(R.string.confirm, activity.confirmClickListener).setOnCancelListener(activity.cancelListener).show();
        activity.dialogOpen = true;
    }
}
