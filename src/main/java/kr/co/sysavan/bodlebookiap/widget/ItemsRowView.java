/*
 * Lays out child views side by side, centred across the row's width.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A horizontal row of item views.
 */
public class ItemsRowView extends LinearLayout {
    public ItemsRowView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void addItem(View view) {
        // Android refuses to add a view that already has a parent. A view still inside another
        // ItemsRowView is taken out of it first, but a parent of any other type is left as is.
        if (view.getParent() instanceof ItemsRowView) {
            ((ItemsRowView) view.getParent()).removeView(view);
        }
        addView(view);
    }

    public void clearItems() {
        removeAllViews();
    }
}
