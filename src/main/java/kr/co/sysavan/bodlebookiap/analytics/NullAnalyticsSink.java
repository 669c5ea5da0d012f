/*
 * Replaces both sink methods with no-ops, so events sent before the tracker is initialised are
 * dropped.
 */
package kr.co.sysavan.bodlebookiap.analytics;

import android.os.Bundle;

public class NullAnalyticsSink extends AnalyticsSink{
    public NullAnalyticsSink() {
        super(null);
    }

    @Override
    public void logGaEvent(Bundle bundle) {

    }

    @Override
    public void logViewItem(String value) {

    }
}
