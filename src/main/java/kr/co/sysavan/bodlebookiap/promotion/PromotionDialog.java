/*
 * Builds a dialog in code: the promotion image on top, then a button with the fixed promotion-buy
 * label, then a button whose label is the price string the caller passes. The buttons do nothing
 * until the caller sets listeners through the two setters. The dialog does not close itself when
 * either button is clicked, so a listener that wants it gone calls dismiss.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.co.sysavan.bodlebookiap.R;

/**
 * The offer of a promotion item: its image, a button to buy it and a button to buy the tapped
 * book at its own price instead.
 */
public class PromotionDialog extends Dialog {
    private final Button promotionBuyButton;
    private final Button itemBuyButton;

    public PromotionDialog(Context context, PromotionItem item, String itemPrice) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(context);
        // The image comes from a resource id held by the PromotionItem, not from a downloaded
        // file.
        image.setImageResource(item.getImageResId());
        layout.addView(image);
        promotionBuyButton = new Button(context);
        promotionBuyButton.setText(R.string.promotion_buy);
        layout.addView(promotionBuyButton);
        itemBuyButton = new Button(context);
        // The price text is shown as given; the dialog does no formatting of its own.
        itemBuyButton.setText(itemPrice);
        layout.addView(itemBuyButton);
        setContentView(layout);
    }

    public void setOnPromotionBuyClickListener(View.OnClickListener listener) {
        promotionBuyButton.setOnClickListener(listener);
    }

    public void setOnItemBuyClickListener(View.OnClickListener listener) {
        itemBuyButton.setOnClickListener(listener);
    }
}
