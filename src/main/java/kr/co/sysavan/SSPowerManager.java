/*
 * Sets and clears FLAG_KEEP_SCREEN_ON on the window of the activity it was built with. No wake
 * lock is taken, so the effect ends whenever that window is not visible.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps the screen on while a player screen holds it: acquire on resume, release on stop.
 */
public class SSPowerManager {
    private final Activity activity;

    public SSPowerManager(Activity activity) {
        this.activity = activity;
    }

    public void acquire() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void release() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
