/*
 * Base activity that swaps the default window animations for one fade pair on
 * startActivity(Intent) and on finish(). overridePendingTransition applies to the transition just
 * requested, so it must follow the super call directly. findCachedView only forwards to
 * findViewById, and clearViewCache does nothing here.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base screen of the app: screens it starts and its own finish cross-fade. Subclasses may keep a
 * cache of the views they look up.
 */
public class TransitionActivity extends AppCompatActivity {

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    public View findCachedView(int id) {
        return findViewById(id);
    }

    public void clearViewCache() {
    }
}
