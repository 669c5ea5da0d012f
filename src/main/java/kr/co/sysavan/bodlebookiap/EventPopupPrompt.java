/*
 * Startup step that shows the patcher's next event popup, if there is one. Image events go to the
 * activity's overlay, whose close listener resumes startup. Any other type uses the patcher's text
 * dialog, which reports its close to onDialogResult. With no event, control moves on to the next
 * prompt or to continueStartup.
 */
package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.sspatcher.SSPatcher;

class EventPopupPrompt implements Runnable {

    final MainActivity activity;

    EventPopupPrompt(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Startup resumes only on a false result. A true result leaves dialogOpen set.
     */
    private void onDialogResult(boolean result) {
        if (!result) {
            activity.dialogOpen = false;
            activity.continueStartup();
        }
    }

    @Override
    public void run() {
        SSPatcher.Event event = SSPatcher.inst().getEventToShow(false);

        if (event == null) {
            // With no patcher event, a non-empty pending URL goes to the next prompt. Null or
            // empty goes straight to continueStartup.
            if (LaunchExtras.pendingUrl != null && LaunchExtras.pendingUrl.length() > 0) {
                activity.showNextPrompt();
            } else {
                activity.continueStartup();
            }
        } else {
            // Image events use the overlay popup. Every other dialog type uses the
            // patcher's text dialog.
            if (event.dialog.type == SSPatcher.EventDialogType.Image) {
                // This branch neither sets dialogOpen nor calls event.onShow itself.
                MainActivity.callShowImagePopup(activity, event);
            } else {
                // The listener is registered before show(), so a close cannot be missed.
                SSPatcher.inst().setOnEventPopupClosedListener(result -> EventPopupPrompt.this.onDialogResult(result));

                SSPatcher.inst().createTextPopupDialog(event).show();
                activity.dialogOpen = true;
                // onShow is reported only after the dialog is shown and the flag is set.
                event.onShow();
            }
        }
    }
}
