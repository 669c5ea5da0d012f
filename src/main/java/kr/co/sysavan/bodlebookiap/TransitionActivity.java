package kr.co.sysavan.bodlebookiap;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the full-screen activities: fades between screens and gives its subclasses a view cache
 * hook.
 */
public class TransitionActivity extends AppCompatActivity {
    @Override
    protected void onPause() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onPause();
    }

    public View findCachedView(int id) {
        return findViewById(id);
    }

    public void clearViewCache() {
    }
}
