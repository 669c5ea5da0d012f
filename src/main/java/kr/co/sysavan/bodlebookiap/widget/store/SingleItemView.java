/*
 * Stacks a 200 by 200 pixel image, grey until one is set, above a centred price line. Its zero
 * width and weight of 1 make each tile take an equal share of a horizontal LinearLayout row.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A store tile of one book: its store image and price.
 */
public class SingleItemView extends LinearLayout {
    protected final ImageView storeImage;
    protected final TextView priceView;

    public SingleItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        storeImage = new ImageView(context);
        storeImage.setBackgroundColor(Color.LTGRAY);
        addView(storeImage, new LayoutParams(200, 200));
        priceView = new TextView(context);
        priceView.setGravity(Gravity.CENTER);
        addView(priceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setPriceText(String price) {
        priceView.setText(price);
    }

    public void setStoreImage(String uri) {
        // a file path or a file:// URI of the downloaded image
        storeImage.setImageDrawable(Drawable.createFromPath(Uri.parse(uri).getPath()));
    }
}
