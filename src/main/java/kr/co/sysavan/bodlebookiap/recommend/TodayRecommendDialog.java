/*
 * Full-screen translucent popup that shows the daily store recommendation image from a local file
 * named by RecommendManager's today key. A tap on the image marks the result accepted and
 * dismisses; the close button or a back-press cancel dismisses with false. Each dismissal passes
 * that flag to the ToggleListener given at construction.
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

public class TodayRecommendDialog extends Dialog {

    private static final String TAG = "d";

    private ToggleListener callback;
    private static final String TODAY_KEY = "today_recommend_1";

    private boolean clicked = false;

    TodayRecommendDialog(Context context, ToggleListener callback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        // The flag is reported after the window is closed; it is false unless onImageClicked ran
        // first.
        super.dismiss();
        callback.onToggle(clicked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ptv_recommend_dialog);
        setupViews();
    }

    private void setupViews() {
        ImageView imageView = findViewById(R.id.recommend_popup_image);
        imageView.setOnClickListener(this::onImageClicked);

        // request from BookDataManager
        String recommendKey = RecommendManager.getInstance().getTodayRecommendKey();
        // Resolves the remote-config entry's localPath through FileHelper2 to an absolute path.
        String path = FileHelper2.getPrivateLocalFile2(BookDataManager.getInstance().getRemoteConfig().getFile(recommendKey).localPath).getAbsolutePath();

        if (new File(path).exists()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + path, imageView);
        } else {
            // 혹시 remote 가 없을까봐 fallback
            RecommendManager.getInstance().setTodayRecommendKey(TODAY_KEY);
            AnalyticsTracker.getInstance().logTodayRecommendPopupOpen(TODAY_KEY);
        }

        ImageView btn = findViewById(R.id.recommend_popup_close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void onImageClicked(View v) {
        // Set before dismiss because dismiss reports this value.
        clicked = true;
        dismiss();
    }

}
