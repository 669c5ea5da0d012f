package kr.co.sysavan.bodlebookiap.widget.view;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

/**
 * A title row shown as an image (a playground category's tab image).
 */
public class LabelImageView extends ImageView {
    public LabelImageView(Context context) {
        super(context);
        setAdjustViewBounds(true);
    }

    public void setLabelImageUrl(String url) {
        setImageURI(url == null ? null : Uri.parse(url));
    }
}
