package kr.co.sysavan.bodlebookiap;

import android.app.AlertDialog;
import android.content.DialogInterface;

import kr.co.sysavan.sspatcher.Patcher;
import kr.co.sysavan.sspatcher.SSWebLog;

class MainActivity$16 implements Runnable {

    final MainActivity activity;

    MainActivity$16(MainActivity activity2) {
        activity = activity2;
    }

    @Override
    public void run() {
        // The dialog view is logged once before the dialog is built.
        SSWebLog.getInstance().sendSimpleEvent("show_review_dlg");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("").setMessage(R.string.review_dlg_msg).setPositiveButton(R.string.review_dlg_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SSWebLog.getInstance().sendSimpleEvent("show_review_dlg_yes");
                // Rating opens the store and clears dialogOpen but does not resume startup. Only
                // the later button, through confirmClickListener, calls continueStartup.
                Patcher.getInstance().moveToAppStore();
                activity.dialogOpen = false;
            }
        }).setNegativeButton(R.string.review_dlg_later, activity.confirmClickListener);
        builder.create().show();
        // The dialog has no cancel listener, so a back-key cancel does not resume startup.
        activity.dialogOpen = true;
    }
}
