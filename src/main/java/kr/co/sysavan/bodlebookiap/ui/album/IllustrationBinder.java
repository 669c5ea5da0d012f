/*
 * Sets up the holder's illustration image view. bindImages picks a drawable list by language and
 * variant, passes it to the view, and sizes the view as a square tile widened by variant.
 */
package kr.co.sysavan.bodlebookiap.ui.album;

import android.widget.LinearLayout;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.ClickChangeImageView;
import kr.co.sysavan.bodlebookiap.R;

public class IllustrationBinder implements Binder {
    private int variant;

    public IllustrationBinder(int variant) {
        this.variant = variant;
    }

    public void bindImages(ClickChangeImageView view) {
        int[] phoneIllustImages;
        int[] padIllustImages;

        // English uses two phone images and two pad images; any other language uses six phone
        // images and five pad images.
        if ("en".equalsIgnoreCase(AppConfig.language)) {
            phoneIllustImages = new int[] {
                R.drawable.talealbum_illust5_phone,
                R.drawable.talealbum_illust6_phone,
            };
            padIllustImages = new int[] {
                R.drawable.talealbum_illust4_pad,
                R.drawable.talealbum_illust5_pad,
            };
        } else {
            phoneIllustImages = new int[] {
                R.drawable.talealbum_illust1_phone,
                R.drawable.talealbum_illust2_phone,
                R.drawable.talealbum_illust3_phone,
                R.drawable.talealbum_illust4_phone,
                R.drawable.talealbum_illust5_phone,
                R.drawable.talealbum_illust6_phone,
            };
            padIllustImages = new int[] {
                R.drawable.talealbum_illust1_pad,
                R.drawable.talealbum_illust2_pad,
                R.drawable.talealbum_illust3_pad,
                R.drawable.talealbum_illust4_pad,
                R.drawable.talealbum_illust5_pad,
            };
        }


        int[] illustImages;
        // Only variant 1 selects the phone list; every other value, including 0, selects the pad
        // list.
        if (this.variant != 1) {
            illustImages = padIllustImages;
        } else {
            illustImages = phoneIllustImages;
        }
        view.setImages(illustImages);

        // Width grows with variant. At scale 2.0 the base tile is 350 by 350, so variant 2 gives
        // 700 by 350, and variant 0 gives zero width.
        int w = (int) (AppConfig.scale * 175);
        int h = (int) (AppConfig.scale * 175);
        view.setLayoutParams(new LinearLayout.LayoutParams(w * this.variant, h));
    }

    @Override
    public void accept(AlbumAdapter.AlbumViewHolder holder) {
        holder.bindIllustration(this);
    }
}
