/*
 * Follows the same pattern as the storage-full prompt, with the external_storage_not_installed
 * text: one confirm button, the activity's shared confirm and cancel listeners, and dialogOpen set
 * right after show().
 */
package kr.co.sysavan.bodlebookiap;

import android.app.AlertDialog;

class StorageMissingPrompt implements Runnable {

    final MainActivity activity;

    StorageMissingPrompt(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // An error dialog for when external storage is not installed. The button and cancel both
        // resume startup.
        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.external_storage_not_installed)).setPositiveButton(R.string.confirm, activity.confirmClickListener).setOnCancelListener(activity.cancelListener).show();
        activity.dialogOpen = true;
    }
}
