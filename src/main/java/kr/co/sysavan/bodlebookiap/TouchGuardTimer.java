/*
 * A CountDownTimer tied to a MainActivity, with its length and tick interval chosen by the caller.
 * onFinish is its only callback with work, so stopping it with cancel() leaves timerActive as it
 * was.
 */
package kr.co.sysavan.bodlebookiap;

import android.os.CountDownTimer;

class TouchGuardTimer extends CountDownTimer {

    final MainActivity activity;

    TouchGuardTimer(MainActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // Ticks are ignored. Only the end of the countdown matters, and it clears timerActive.
        activity.timerActive = false;
    }
}
