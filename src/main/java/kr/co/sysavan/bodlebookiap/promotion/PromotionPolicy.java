package kr.co.sysavan.bodlebookiap.promotion;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import kr.co.sysavan.bodlebookiap.ConfigMap;
import kr.co.sysavan.bodlebookiap.R;

/**
 * The message shown after a purchase, set by remote config: "promotion_message" (none: off).
 */
public class PromotionPolicy {
    private final String message;

    public PromotionPolicy(ConfigMap config) {
        message = config.getStringOrDefault("promotion_message", "");
    }

    public boolean isEnabled() {
        return !TextUtils.isEmpty(message);
    }

    public void show(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }
}
