package kr.co.sysavan.bodlebookiap;

import android.os.CountDownTimer;

class MainActivity$12 extends CountDownTimer {

    final MainActivity activity;

    MainActivity$12(MainActivity activity2, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        activity = activity2;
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
