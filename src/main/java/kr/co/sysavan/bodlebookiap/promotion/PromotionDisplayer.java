/*
 * Lets callers show a promotion without knowing which dialog presents it.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Shows a promotion over a screen; onDismiss runs when it closes.
 */
public interface PromotionDisplayer {
    void show(Activity activity, PromotionInfo info, DialogInterface.OnDismissListener onDismiss);
}
