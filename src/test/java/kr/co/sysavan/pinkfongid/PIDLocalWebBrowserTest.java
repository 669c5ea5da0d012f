/*
 * Tests the two in-app browser screens of the sign-in flow. PIDLocalWebBrowser loads the url it
 * was opened with into its WebView and shows that url's host in the address view. When the page
 * navigates to the app's sign-in redirect, its WebViewClient takes over the load and starts an
 * intent for that redirect, bound to this app's package. CustomTabWebActivity opens the url from
 * its extra in another activity and finishes at once.
 */
package kr.co.sysavan.pinkfongid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PIDLocalWebBrowserTest {
    @Test
    public void browserLoadsThePageAndHandsSignInRedirectsToThisApp() {
        PidTestSupport.app();
        // The url travels as the intent's data, and setClass makes the intent start the browser
        // screen directly.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("https://id.example/login"))
                .setClass(PidTestSupport.app(), PIDLocalWebBrowser.class);
        PIDLocalWebBrowser browser = Robolectric.buildActivity(PIDLocalWebBrowser.class, open).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);

        assertEquals("https://id.example/login", page.getLastLoadedUrl());
        // The address view shows only the host, not the full url.
        assertEquals("id.example", ((TextView) browser.findViewById(R.id.addressView)).getText().toString());

        String redirect = PidTestSupport.REDIRECT + "?code=abc&state=xyz";
        // Returning true means the WebView does not load the redirect itself; the browser hands it
        // on instead.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        Intent handedOn = shadowOf(browser).getNextStartedActivity();
        assertEquals(Uri.parse(redirect), handedOn.getData());
        // The handed-on intent is limited to this app's package, so the redirect with its code and
        // state reaches only this app.
        assertEquals(browser.getPackageName(), handedOn.getPackage());
    }

    @Test
    public void customTabScreenOpensTheUrlAndFinishes() {
        PidTestSupport.app();
        // The page to open is passed in the "url" extra rather than as the intent's data.
        Intent open = new Intent(PidTestSupport.app(), CustomTabWebActivity.class).putExtra("url", "https://notice.example/1");
        CustomTabWebActivity screen = Robolectric.buildActivity(CustomTabWebActivity.class, open).setup().get();

        Intent tab = shadowOf(screen).getNextStartedActivity();
        assertEquals(Uri.parse("https://notice.example/1"), tab.getData());
        // The screen only passes the url on, so it is already finishing once the tab has been
        // started.
        assertTrue(screen.isFinishing());
    }
}
