package kr.co.sysavan.bodlebookiap;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base screen of the app: screens it starts and its own finish cross-fade.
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
}
