/*
 * Shows a message dialog with the external_storage_exceed text and a single confirm button over
 * the given MainActivity, then sets dialogOpen while it stays on screen.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.AlertDialog;

class StorageFullPrompt implements Runnable {

    final MainActivity activity;

    StorageFullPrompt(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Confirm or cancel clears dialogOpen and resumes startup through the shared listeners.
        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.external_storage_exceed)).setPositiveButton(R.string.confirm, activity.confirmClickListener).setOnCancelListener(activity.cancelListener).show();
        activity.dialogOpen = true;
    }
}
