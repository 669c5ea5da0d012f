/*
 * Runs AboutActivity under Robolectric, with each tab's page URL passed as an intent extra named
 * after the tab plus _url. The first test starts in portrait, clicks each tab in turn and checks
 * the web view's last loaded URL and the title drawable. It then rotates to landscape with a
 * configuration change and checks that the other bottom bar takes over with the same tab still
 * selected. The second test hands a mailto link to the web view's client and checks the mail
 * intent the activity starts.
 */
package kr.co.sysavan.sspabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import kr.co.sysavan.sspatcher.SharedAppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * Each tab's URL is BASE followed by the tab name, so a loaded URL shows which tab produced
     * it.
     */
    private static final String BASE = "http://fs.example/about/";

    /** Each tab loads its page and shows its title; the tab stays chosen when the bar swaps with the orientation. */
    @Test
    @Config(qualifiers = "port")
    public void eachTabLoadsItsPageAndKeepsItsSelectionAcrossOrientations() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class);
        for (String tab : new String[]{"recommend", "notice", "staff", "ssbooks"}) {
            intent.putExtra(tab + "_url", BASE + tab);
        }
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class, intent).setup();
        AboutActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.about_web);
        View port = activity.findViewById(R.id.about_inc_bottom_layout_port);
        View land = activity.findViewById(R.id.about_inc_bottom_layout);
        // Before any click, the notice page is the one loaded and its button is selected.
        assertEquals(BASE + "notice", shadowOf(web).getLastLoadedUrl());
        // Both bars are in the layout; orientation decides which one is visible.
        assertEquals(View.VISIBLE, port.getVisibility());
        assertEquals(View.GONE, land.getVisibility());
        assertTrue(port.findViewById(R.id.about_btn_notice).isSelected());

        // Parallel arrays: index i pairs a tab button with its page and title drawable, and the
        // smartbooks button loads the recommend page.
        int[] tabs = {R.id.about_btn_smartbooks, R.id.about_btn_staff, R.id.about_btn_ssbooks, R.id.about_btn_notice};
        String[] pages = {"recommend", "staff", "ssbooks", "notice"};
        int[] titles = {R.drawable.about_title_smartbooks, R.drawable.about_title_staff, R.drawable.about_title_ssbooks, R.drawable.about_title_notice};
        ImageView title = activity.findViewById(R.id.about_title);
        for (int i = 0; i < tabs.length; i++) {
            port.findViewById(tabs[i]).performClick();
            assertEquals(BASE + pages[i], shadowOf(web).getLastLoadedUrl());
            // getCreatedFromResId tells which drawable resource the title image was created from.
            assertEquals(titles[i], shadowOf(title.getDrawable()).getCreatedFromResId());
        }
        // Choosing staff moves the selection off notice, so only one tab is selected at a time.
        port.findViewById(R.id.about_btn_staff).performClick();
        assertFalse(port.findViewById(R.id.about_btn_notice).isSelected());

        // The assertions reuse the views found before rotation, so the same bars are expected to
        // swap visibility and keep staff selected.
        RuntimeEnvironment.setQualifiers("land");
        controller.configurationChange();
        assertEquals(View.VISIBLE, land.getVisibility());
        assertEquals(View.GONE, port.getVisibility());
        assertTrue(land.findViewById(R.id.about_btn_staff).isSelected());
    }

    /** A mail link on the page opens the mail app on its address, the body filled with the device report. */
    @Test
    public void mailLinkOpensMailWithTheDeviceReport() {
        SharedAppContext.initialize(RuntimeEnvironment.getApplication());
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.about_web);

        // Returning true means the client handled the link itself instead of letting the web view
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@example.com"));

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        // Only the start of the body is checked: it begins with the package name line of the
        // device report.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("PkgName: " + activity.getPackageName()));
    }
}
