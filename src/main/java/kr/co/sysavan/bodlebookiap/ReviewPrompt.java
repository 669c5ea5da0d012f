/*
 * Shows the review request dialog over the given MainActivity and records its use through SSWebLog
 * events. The rating button opens the app store through SSPatcher and resumes startup on its own.
 * The later button and a cancel go to the activity's shared confirmClickListener and
 * cancelListener.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.AlertDialog;
import android.content.DialogInterface;

import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;

class ReviewPrompt implements Runnable {

    final MainActivity activity;

    ReviewPrompt(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The dialog view is logged once before the dialog is built.
        SSWebLog.getInstance().addEventLog("show_review_dlg");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("").setMessage(R.string.review_dlg_msg).setPositiveButton(R.string.review_dlg_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SSWebLog.getInstance().addEventLog("show_review_dlg_yes");
                // Rating opens the store, clears dialogOpen and resumes startup, as the later
                // button (confirmClickListener) and a back-key cancel do.
                SSPatcher.inst().moveToAppStore();
                activity.dialogOpen = false;
                activity.continueStartup();
            }
        }).setNegativeButton(R.string.review_dlg_later, activity.confirmClickListener)
                .setOnCancelListener(activity.cancelListener);
        builder.create().show();
        // Set right after show() on the same thread, so no button handler can run in between and
        // clear it first; it stays true until one of the handlers runs.
        activity.dialogOpen = true;
    }
}
