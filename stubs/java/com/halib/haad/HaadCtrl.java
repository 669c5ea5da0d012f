// Stand-in for the HaAd ad SDK's banner controller (com.halib.haad.HaadCtrl), which is not served
// anywhere: a plain view put into the given layout that shows no ad.
package com.halib.haad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class HaadCtrl {
    private final ViewGroup container;
    private View banner;

    public HaadCtrl(Activity activity, ViewGroup container) {
        this.container = container;
    }

    /** Puts the (empty) banner view into the container. */
    public void startBanner() {
        if (banner == null) {
            banner = new View(container.getContext());
            container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void relay_onResume(Activity activity) {
    }

    public void destroy() {
        if (banner != null) {
            container.removeView(banner);
            banner = null;
        }
    }
}
