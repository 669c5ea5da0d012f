/*
 * Checks that ImagePopupView scales its click areas by the same factor it applies to the image. A
 * 200x100 bitmap with a click rectangle over its left 150 pixels must give a click view exactly as
 * tall as the popup and three quarters as wide. The popup is built twice from one Rect, and the
 * last check confirms the caller's Rect comes back unchanged.
 */
package kr.co.sysavan.sspatcher.popup;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImagePopupViewTest {
    @Test
    public void clickAreasSitWhereTheScaledImageShowsThemEachTimeThePopupIsMade() {
        Application app = RuntimeEnvironment.getApplication();
        Display display = app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        Context screen = app.createDisplayContext(display);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Rect okRect = new Rect(0, 0, 150, 100);   // the left three quarters, full height

        // The same okRect is used on both passes, so if addClickArea scaled it in place, the
        // second pass would scale it again and fail the width check.
        for (int shown = 0; shown < 2; shown++) {
            ImagePopupView popup = new ImagePopupView(screen, bitmap);
            popup.addClickArea(okRect, null);

            RelativeLayout.LayoutParams image = (RelativeLayout.LayoutParams) popup.getLayoutParams();
            // Child index 1 is read as the added click area, and the delta of 1 in the checks
            // allows for rounding of the scaled pixel sizes.
            RelativeLayout.LayoutParams ok = (RelativeLayout.LayoutParams) popup.getChildAt(1).getLayoutParams();
            assertEquals(image.height, ok.height, 1);
            assertEquals(image.width * 3 / 4, ok.width, 1);
        }
        assertEquals(new Rect(0, 0, 150, 100), okRect);
    }
}
