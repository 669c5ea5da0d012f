/*
 * Checks that PopupLayoutBuilder wraps a view in a RelativeLayout that holds the popup image first
 * and the view second, with sizes and margins worked out for a 1024 by 768 dp mdpi screen.
 */
package kr.co.sysavan.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PopupLayoutBuilderTest {
    /** popup_r is read by its fixed id (public.xml); the 240x360 image is scaled by 1024/2048 at the view's left. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-mdpi")
    public void framesTheViewWithThePopupImageScaledToTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a context tied to the screen (under Robolectric an activity's own context is not)
        Context screen = activity.createDisplayContext(activity.getWindowManager().getDefaultDisplay());
        View ui = new View(activity);
        // The builder arranges its frame around this 600 by 400 view.
        ui.setLayoutParams(new RelativeLayout.LayoutParams(600, 400));

        RelativeLayout frame = (RelativeLayout) new PopupLayoutBuilder(screen).attachPopup(ui);

        ImageView popup = (ImageView) frame.getChildAt(0);
        // At mdpi a dp is one pixel, so the image's 240x360 times 0.5 gives 120x180. A view margin
        // of 95 puts the view 25 px over the image. The frame is 600 + 120 = 720 wide, and it sits
        // (1024 - 720) * 0.35 = 106.4 px from the left, which the int cast truncates to 106.
        assertEquals(120, popup.getLayoutParams().width);
        assertEquals(180, popup.getLayoutParams().height);
        assertSame(ui, frame.getChildAt(1));
        assertEquals(120 - 25, ((RelativeLayout.LayoutParams) ui.getLayoutParams()).leftMargin);
        RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(720, frameParams.width);
        assertEquals((int) ((1024 - 720) * 0.35f), frameParams.leftMargin);
    }
}
