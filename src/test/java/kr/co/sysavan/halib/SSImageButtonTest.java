/*
 * Tests how the two image buttons show their state through a colour filter. SSImageButton reads
 * tintTouch and tintSelected from XML and applies the matching colour with SRC_ATOP while pressed
 * or selected, with no filter otherwise. SSImageButton2 needs no attributes: pressing gives a
 * translucent white filter, and disabling drops the filter and lowers the image alpha. The tests
 * compare the filter the button returns after each state change.
 */
package kr.co.sysavan.halib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSImageButtonTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A tint given in XML (a colour resource or a literal) is the colour drawn for its state. */
    @Test
    public void tintsFromXmlFollowTheState() {
        // One tint is a colour resource and the other a literal, so both ways of giving a colour
        // are covered; the assertion expects the resource to resolve to 0xFFFFB300.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintTouch, "@color/about_tab_selected")
                .addAttribute(R.attr.tintSelected, "#FF00FF00")
                .build();
        SSImageButton button = new SSImageButton(activity, attrs);

        button.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xFFFFB300, PorterDuff.Mode.SRC_ATOP), button.getColorFilter());
        // Pressed is cleared before selected is set, so each assertion sees a single state.
        button.setPressed(false);
        button.setSelected(true);
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP), button.getColorFilter());
        button.setSelected(false);
        // With neither state set the button must have no filter at all, not a transparent one.
        assertNull(button.getColorFilter());
    }

    @Test
    public void button2TintsWhiteOnTouchAndFadesWhenDisabled() {
        SSImageButton2 button = new SSImageButton2(activity);

        button.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0x66FFFFFF, PorterDuff.Mode.SRC_ATOP), button.getColorFilter());
        button.setPressed(false);
        // The press is released first, so the disabled assertions see only the disabled state.
        button.setEnabled(false);
        assertNull(button.getColorFilter());
        // Disabling dims the image through its alpha rather than through a filter.
        assertEquals(76, button.getImageAlpha());
    }
}
