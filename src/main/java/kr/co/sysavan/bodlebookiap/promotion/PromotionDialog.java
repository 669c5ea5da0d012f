package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.co.sysavan.bodlebookiap.R;

/**
 * Offers the promoted package (its image and a buy button) beside the tapped book (a buy button
 * with that book's price).
 */
public class PromotionDialog extends Dialog {
    private final PromotionItem item;
    private final String itemPrice;
    private View.OnClickListener promotionBuyListener;
    private View.OnClickListener itemBuyListener;

    public PromotionDialog(Context context, PromotionItem item, String itemPrice) {
        super(context);
        this.item = item;
        this.itemPrice = itemPrice;
    }

    public void setOnPromotionBuyClickListener(View.OnClickListener listener) {
        promotionBuyListener = listener;
    }

    public void setOnItemBuyClickListener(View.OnClickListener listener) {
        itemBuyListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(getContext());
        image.setImageResource(item.getImageResId());
        image.setOnClickListener(promotionBuyListener);
        root.addView(image, new LinearLayout.LayoutParams(600, 400));
        Button promotionBuy = new Button(getContext());
        promotionBuy.setText(getContext().getString(R.string.promotion_buy_package, item.getItem().priceDesc));
        promotionBuy.setOnClickListener(promotionBuyListener);
        root.addView(promotionBuy);
        Button itemBuy = new Button(getContext());
        itemBuy.setText(getContext().getString(R.string.promotion_buy_item, itemPrice));
        itemBuy.setOnClickListener(itemBuyListener);
        root.addView(itemBuy);
        setContentView(root);
    }
}
