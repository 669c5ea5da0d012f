/*
 * Full-screen translucent popup that shows a purchase recommendation image from a local file named
 * by RecommendManager's current purchase key. Tapping the image sets clicked and dismisses; the
 * close button dismisses without it. Every dismissal, including a back-press cancel, reports
 * clicked to the ToggleListener it was built with.
 */
package kr.co.sysavan.bodlebookiap.recommend;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.sspatcher.FileHelper2;

public class PurchaseRecommendDialog extends Dialog {

    private static final String TAG = "b";
    private static final String PURCHASE_KEY = "purchase_recommend_1";

    private ToggleListener callback;
    private boolean clicked = false;

    PurchaseRecommendDialog(Context context, ToggleListener callback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        callback.onToggle(clicked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ptv_purchase_dialog);
        setupViews();
    }

    private void setupViews() {
        ImageView imageView = findViewById(R.id.purchase_popup_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before dismiss, because dismiss reports this value.
                clicked = true;
                dismiss();
            }
        });

        // request from BookDataManager
        String recommendKey = RecommendManager.getInstance().getPurchaseRecommendKey();
        // Resolves the remote-config entry's localPath through FileHelper2 to an absolute path.
        String path = FileHelper2.getPrivateLocalFile2(BookDataManager.getInstance().getRemoteConfig().getFile(recommendKey).localPath).getAbsolutePath();

        if (new File(path).exists()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + path, imageView);
        } else {
            // 혹시 remote 가 없을까봐 fallback
            RecommendManager.getInstance().setTodayRecommendKey(PURCHASE_KEY);
            AnalyticsTracker.getInstance().logTodayRecommendPopupOpen(PURCHASE_KEY);
        }

        ImageView btn = findViewById(R.id.purchase_popup_close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
