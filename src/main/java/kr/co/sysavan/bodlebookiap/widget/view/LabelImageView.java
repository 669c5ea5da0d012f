package kr.co.sysavan.bodlebookiap.widget.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/**
 * A title row shown as an image (a playground category's tab image).
 */
public class LabelImageView extends ImageView {
    public LabelImageView(Context context) {
        super(context);
        // one title line: the label image keeps its proportions within this height
        setAdjustViewBounds(true);
        setMaxHeight(120);
    }

    public void setLabelImageUrl(String url) {
        setImageDrawable(url == null ? null : Drawable.createFromPath(Uri.parse(url).getPath()));
    }
}
