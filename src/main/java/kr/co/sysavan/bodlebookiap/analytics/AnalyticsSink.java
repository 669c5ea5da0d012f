/*
 * Wraps a FirebaseAnalytics instance so callers log two fixed event shapes: a "ga_event" with
 * caller-filled parameters and a "view_item" screen record.
 */
package kr.co.sysavan.bodlebookiap.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsSink {
    private final FirebaseAnalytics analytics;
    public AnalyticsSink(FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }
    public void logGaEvent(Bundle bundle) {
        analytics.logEvent("ga_event", bundle);
    }
    /**
     * The category is always "screen"; the given value is sent as item_name.
     */
    public void logViewItem(String value) {
        Bundle b = new Bundle();
        b.putString("item_category", "screen");
        b.putString("item_name", value);
        analytics.logEvent("view_item", b);
    }
}
