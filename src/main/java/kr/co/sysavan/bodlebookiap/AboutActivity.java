/*
 * Extends the shared about screen only to play a fade-in/fade-out transition when it pauses;
 * onResume adds nothing.
 */
package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.sspabout.AboutParentActivity;

public class AboutActivity extends AboutParentActivity {

    @Override
    protected void onPause(){
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    	super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
