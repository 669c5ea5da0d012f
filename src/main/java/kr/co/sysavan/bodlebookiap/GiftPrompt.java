/*
 * Startup step that shows the gift dialog and sets dialogOpen. Nothing here resumes startup; that
 * is left to the activity's dismiss listener.
 */
package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.bodlebookiap.gift.GiftDialog;

class GiftPrompt implements Runnable {

    final MainActivity activity;

    GiftPrompt(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        GiftDialog dialog = new GiftDialog(activity);
        // Its dismiss goes to showTomorrowGiftPrompt, which decides whether startup resumes.
        dialog.setOnDismissListener(activity.giftDismissListener);
        dialog.show();
        activity.dialogOpen = true;
        PlaybackState.getInstance().setFlag(0);
        // Sets playback flag 0 and selects tab 0 once the gift dialog is up.
        activity.promoHelper.selectTab(activity, 0, false);
    }
}
