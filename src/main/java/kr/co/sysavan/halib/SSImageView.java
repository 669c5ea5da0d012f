/*
 * An ImageView whose applyColorFilter tints the whole image with one colour blended in the chosen
 * PorterDuff mode; for example, SRC_ATOP recolours only the opaque pixels. The three constructors
 * let it be built in code or inflated from XML.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView base of the halib buttons: applies a color filter in a given mode.
 */
public class SSImageView extends ImageView {

    public SSImageView(Context context) {
        super(context);
    }

    public SSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void applyColorFilter(int color, PorterDuff.Mode mode) {
        setColorFilter(color, mode);
    }
}
