/*
 * Turns MotionLayout completions of the settings transition into analytics taps; the start, change
 * and trigger callbacks are left empty. Each completion is compared with atEnd, the end-or-start
 * state the activity stored at the previous completion.
 */
package kr.co.sysavan.bodlebookiap;

import androidx.constraintlayout.motion.widget.MotionLayout;

import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;

class SettingsTransitionListener implements MotionLayout.TransitionListener {

    final MainActivity activity;

    SettingsTransitionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {
    }

    @Override
    public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
    }

    @Override
    public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {
    }

    @Override
    public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
        // True when the transition ended in the same state it started from. One pending
        // TimeTracker flag absorbs one such event; otherwise it counts as a settings tap.
        if (activity.atEnd == (currentId == R.id.end)) {
            // Example: atEnd true, completion at R.id.end, flag set: the flag is cleared and
            // nothing is logged; a second such completion then logs a tap.
            if (TimeTracker.enabled) {
                TimeTracker.enabled = false;
            } else {
                AnalyticsTracker.getInstance().logSettingTap();
            }
        }
        // Saves the new state so the next completion can be compared with it.
        activity.atEnd = currentId == R.id.end;
    }
}
