package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ClickChangeImageView extends ImageView {
    private int[] images = null;
    private int index = 0;

    public ClickChangeImageView(Context context) {
        this(context, null);
    }

    public ClickChangeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickChangeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                advance();
            }
        });
    }

    public void advance() {
        // Taps before setImages has been called do nothing.
        if (images == null) {
            return;
        }

        index++;
        // Wraps past the last image, so with 3 images the index runs 0, 1, 2, 0.
        index = index % images.length;

        ImageLoader.getInstance().displayImage("drawable://" + images[index], this);
    }

    public void setImages(int[] images) {
        this.images = images;
        // Starting at the last index makes advance wrap to 0, so the first image shows at once;
        // the array must be non-empty, because advance divides by its length.
        index = images.length - 1;

        advance();
    }
}
