/*
 * Wraps an existing view with a popup image on its left, both sized against a 2048-pixel design
 * width. The constructor fixes the scale from the current screen width. attachPopup decodes the
 * popup drawable at that scale and returns a new RelativeLayout holding the image and the given
 * view side by side. The combined layout is vertically centred and placed 35% of the way into the
 * free horizontal space.
 */
package kr.co.sysavan.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PopupLayoutBuilder {
    private static final int DESIGN_WIDTH = 2048;

    private float scale;
    private Context context;

    public PopupLayoutBuilder(Context context) {
        this.context = context;
        int screenWidth = getScreenWidth();

        // A 1024-pixel-wide screen gives a scale of 0.5, halving every design dimension.
        scale = ((float) screenWidth / DESIGN_WIDTH);
    }

    private ImageView createPopupImage() {
        Bitmap popupBitmap = BitmapFactory.decodeResource(context.getResources(), ResourceIds.Drawables.popup_r);
        // The image is sized from the decoded bitmap's own pixel size times the scale.
        RelativeLayout.LayoutParams popupLayoutParams = new RelativeLayout.LayoutParams((int) (popupBitmap.getWidth() * scale), (int) (popupBitmap.getHeight() * scale));
        popupLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        ImageView popupImage = new ImageView(context);
        popupImage.setImageBitmap(popupBitmap);
        popupImage.setLayoutParams(popupLayoutParams);

        return popupImage;
    }

    private RelativeLayout combineWithPopup(View view, ImageView popupImage) {
        RelativeLayout combinedLayout = new RelativeLayout(context);
        // left side popup image and right side original ui
        RelativeLayout.LayoutParams uiParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        RelativeLayout.LayoutParams popupParams = (RelativeLayout.LayoutParams) popupImage.getLayoutParams();
        // The given view must already carry RelativeLayout.LayoutParams with explicit sizes; its
        // left margin makes it overlap the popup by 25 pixels.
        uiParams.leftMargin = (popupParams.width) - 25;

        int combinedWidth = uiParams.width + popupParams.width;
        // The combined height follows the view alone, so a taller popup image is clipped or
        // centred within it.
        int combinedHeight = uiParams.height;
        RelativeLayout.LayoutParams combinedParams = new RelativeLayout.LayoutParams(combinedWidth, combinedHeight);
        // Screen 2048 and combined width 1600 leave 448 free pixels, and 35% of that gives a left
        // margin of 156.
        combinedParams.leftMargin = (int)((getScreenWidth() - combinedWidth) * 0.35f);
        combinedParams.addRule(RelativeLayout.CENTER_VERTICAL);

        combinedLayout.addView(popupImage, popupParams);
        combinedLayout.addView(view, uiParams);

        combinedLayout.setLayoutParams(combinedParams);

        return combinedLayout;
    }

    private int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();

        Display display ;
        // From API 30 the display comes from the context itself, so the context must be tied to a
        // display, such as an Activity.
        if (Build.VERSION.SDK_INT >= 30){
            display = context.getDisplay();
            display.getRealMetrics(metrics);
        } else {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
        }

        final Point screenSize = new Point();
        display.getSize(screenSize);

        return screenSize.x;
    }

    /**
     * The given view must not already have a parent, since it is added to the new layout.
     */
    public View attachPopup(View view) {
        return combineWithPopup(view, createPopupImage());
    }
}
