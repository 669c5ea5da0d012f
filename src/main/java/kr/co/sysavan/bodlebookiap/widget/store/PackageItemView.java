/*
 * Adds a feature label and a red discount label beneath the parent tile's content. Each label's
 * visibility and text are set together through its setter.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/**
 * A store tile of a package (two slots wide): image, price, feature and discount texts.
 */
public class PackageItemView extends SingleItemView {
    private final TextView featureView;
    private final TextView discountView;

    public PackageItemView(Context context) {
        super(context);
        featureView = new TextView(context);
        addView(featureView);
        discountView = new TextView(context);
        discountView.setTextColor(Color.RED);
        addView(discountView);
        // Width 0 with weight 2 gives this tile two shares of a horizontal LinearLayout row's
        // spare width.
        setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
    }

    public void setFeatureText(boolean visible, String text) {
        featureView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The text is set even when the label is hidden, so it is already in place if the label is
        // shown later.
        featureView.setText(text);
    }

    public void setDiscountText(boolean visible, String text) {
        discountView.setVisibility(visible ? View.VISIBLE : View.GONE);
        discountView.setText(text);
    }
}
