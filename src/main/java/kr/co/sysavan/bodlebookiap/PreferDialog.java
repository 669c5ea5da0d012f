/*
 * Shows a full-screen translucent offer that compares a single item's price with a prefer item's
 * price and discount. A tap on either buy button becomes a store purchase event posted on the
 * default EventBus. A static flag stops show() from opening another copy while one is visible:
 * onStart sets it, and onStop and dismissDialog clear it.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class PreferDialog extends Dialog {
    private kr.co.sysavan.bodlebookiap.giftlist.Book singleItem;
    private kr.co.sysavan.bodlebookiap.giftlist.Book preferItem;
    private String discountPercent;

    private PreferDialog(Context context, kr.co.sysavan.bodlebookiap.giftlist.Book singleItem, kr.co.sysavan.bodlebookiap.giftlist.Book preferItem, String discountPercent) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.singleItem = singleItem;
        this.preferItem = preferItem;
        this.discountPercent = discountPercent;
    }

    private static boolean sShowing = false;

    private void dismissDialog() {
        dismiss();
        sShowing = false;
    }

    public static void show(Context context, kr.co.sysavan.bodlebookiap.giftlist.Book singleItem, kr.co.sysavan.bodlebookiap.giftlist.Book preferItem, String discountPercent) {
        // Returns without doing anything while another PreferDialog is showing.
        if (sShowing) return;
        new PreferDialog(context, singleItem, preferItem, discountPercent).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefer100_dialog);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        // A colour of 0 gives a fully transparent window background, so only the layout's own
        // views are drawn over the translucent theme.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        ((TextView) findViewById(R.id.tv_price_after)).setText(preferItem.price);
        ((TextView) findViewById(R.id.tv_single_price)).setText(singleItem.price);
        ((TextView) findViewById(R.id.tv_discount_percent)).setText(discountPercent);
        findViewById(R.id.btn_buy_single_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(singleItem);
            }
        });
        findViewById(R.id.btn_buy_prefer_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(preferItem);
            }
        });
        // The body is scaled by the smaller of two screen ratios; for a 2324 by 1500 screen that
        // is min(2.0, 1.5) = 1.5.
        ViewScaler.scaleViewTree(Math.min(AppConfig.screenWidth / 1162.0f, AppConfig.screenHeight / 1000.0f), findViewById(R.id.rl_body), true);
    }

    private void purchase(kr.co.sysavan.bodlebookiap.giftlist.Book book) {
        // Closes the dialog first, then posts a StoreItemAction for the chosen item with its
        // skip-warning flag set; whatever subscribes to that event handles the purchase.
        dismissDialog();
        kr.co.sysavan.bodlebookiap.giftlist.StoreEventSubscriber.StoreItemAction purchaseEvent = new kr.co.sysavan.bodlebookiap.giftlist.StoreEventSubscriber.StoreItemAction(getContext(), book);
        purchaseEvent.setSkipWarning(true);
        org.greenrobot.eventbus.EventBus.getDefault().post(purchaseEvent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the dialog through dismissDialog and consumes the key, so it goes no
            // further.
            case KeyEvent.KEYCODE_BACK:
                dismissDialog();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        UiUtils.applyFullscreen(getWindow().getDecorView());
        sShowing = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        sShowing = false;
    }
}
