/*
 * Shows centred text and keeps the given item id as its view tag, so a click handler can read it
 * back with getTag.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A text row of the store list (the ad message row).
 */
public class StoreItemView extends TextView {
    public StoreItemView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setItem(String title, int itemId) {
        setText(title);
        setTag(itemId);
    }
}
