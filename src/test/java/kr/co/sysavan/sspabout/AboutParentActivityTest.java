/*
 * Runs AboutParentActivity, whose page comes from the url extra. The tests check that a plain URL
 * gets the device language appended while one that already has a language query is loaded as is.
 * They also check that a type new page picks its title image from the title and lang extras, that
 * the back button finishes the activity, and that with no active network nothing loads and a
 * connection-failed toast appears.
 */
package kr.co.sysavan.sspabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutParentActivityTest {
    private static final String NOTICE = "http://fs.example/notices/notice.html";

    /**
     * Sets the component on whatever intent is given, so tests can build intents with extras only.
     */
    private AboutParentActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), AboutParentActivity.class);
        return Robolectric.buildActivity(AboutParentActivity.class, intent).setup().get();
    }

    /** The app's notice page: inflated from R.layout.about_parent, the URL gets the device language. */
    @Test
    @Config(qualifiers = "en")
    public void noticePageLoadsTheUrlWithTheLanguageAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutParentActivity.class);
        // resolveActivity finds the activity only if the manifest declares it.
        assertNotNull("declared in the manifest", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        AboutParentActivity activity = open(intent.putExtra("url", NOTICE));

        WebView web = activity.findViewById(R.id.about_web);
        // Under the en qualifier the appended language is en.
        assertEquals(NOTICE + "?language=en", shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.about_btn_back).performClick();
        assertTrue(activity.isFinishing());

        // A URL already carrying a language query is loaded unchanged.
        AboutParentActivity withQuery = open(new Intent().putExtra("url", NOTICE + "?language=ko"));
        assertEquals(NOTICE + "?language=ko", shadowOf((WebView) withQuery.findViewById(R.id.about_web)).getLastLoadedUrl());
    }

    @Test
    public void newTypePageShowsTheTitleOfItsKindAndLanguage() {
        AboutParentActivity activity = open(new Intent().putExtra("type", "new")
                .putExtra("title", "privacy").putExtra("lang", "ko").putExtra("url", NOTICE));

        ImageView title = activity.findViewById(R.id.about_title);
        // The drawable is chosen from the title and lang extras together.
        assertEquals(R.drawable.about_title_privacy_ko, shadowOf(title.getDrawable()).getCreatedFromResId());
        // A new-type page loads its URL without the language parameter.
        assertEquals(NOTICE, shadowOf((WebView) activity.findViewById(R.id.about_web)).getLastLoadedUrl());
    }

    @Test
    public void offlineShowsConnectionFailedAndLoadsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the activity.
        shadowOf(cm).setActiveNetworkInfo(null);

        AboutParentActivity activity = open(new Intent().putExtra("url", NOTICE));

        // A null last URL means loadUrl was never called.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.about_web)).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
    }
}
