/*
 * Checks the coupon test screen. Its form values appear in a confirmation dialog, and accepting it
 * opens SSCouponDialog with those values in the page URL. The URL field is also saved to the
 * "settings" preferences.
 */
package kr.co.sysavan.sscoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TestSSCouponActivityTest {
    /** The test screen keeps its form, shows the parameters and opens the coupon page with them. */
    @Test
    public void formOpensTheCouponPageWithItsValues() {
        SSCouponManager.initialize(RuntimeEnvironment.getApplication(), "APP1", "bodlebook");
        TestSSCouponActivity activity = Robolectric.buildActivity(TestSSCouponActivity.class).setup().get();
        // The page is never fetched; the test only reads back the URL the web view was given.
        activity.getEtUrl().setText("http://127.0.0.1:9/webview/v1/");
        activity.getEtCouponCode().setText("C0DE-1234");
        // Spinner item 1 is expected to show up as auto=true in the page URL.
        activity.getSpinAuto().setSelection(1);

        activity.findViewById(R.id.btn_test).performClick();
        AlertDialog params = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(params).getMessage().toString().contains("coupon_code=C0DE-1234"));
        params.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's work finish before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();

        SSCouponDialog page = (SSCouponDialog) ShadowDialog.getLatestDialog();
        Uri loaded = Uri.parse(shadowOf(page.getCouponWebView()).getLastLoadedUrl());
        assertEquals("/webview/v1/", loaded.getPath());
        assertEquals("true", loaded.getQueryParameter("auto"));
        // partner must be examplepartner even though the form never sets it.
        assertEquals("examplepartner", loaded.getQueryParameter("partner"));
        // The URL typed in is kept under "url" in the settings preferences.
        assertEquals("http://127.0.0.1:9/webview/v1/", activity.getSharedPreferences("settings", 0).getString("url", ""));
    }
}
