/*
 * Checks the Playground tab and the more-apps screen against a catalog synced from a local patch
 * server, while a local web-log server collects logged events. setUp fakes one installed app,
 * Games, which opens through its url scheme, and one missing app, Coloring. It then syncs a
 * playground of one banner and one row holding those two apps, points SSWebLog at the log server
 * and starts the main screen. tearDown stops the screen and both servers and resets the catalog.
 * Tests follow each tap to the intent it started and, for a store jump, follow the install
 * broadcast to the appjump row that gets logged.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import java.util.List;

import kr.co.sysavan.bodlebookiap.widget.ItemsRowView;
import kr.co.sysavan.moreapps.MoreAppsActivity;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.PatchServer;
import stubs.server.WebLogServer;

/** A9: the Playground tab lists the catalog's apps; a jump to the store is tracked to the install. */
@RunWith(RobolectricTestRunner.class)
public class PlaygroundTest {
    private PatchServer patchServer;
    private WebLogServer webLogServer;
    private Application app;
    private Activity screen;
    private MainActivity main;

    /**
     * Builds one catalog app entry whose app_id is the package plus _android_googlemarket; its
     * name becomes the icon's content description, which icon() matches on.
     */
    private static JSONObject app(String name, String pkg, String scheme) throws Exception {
        return new JSONObject().put("app_id", pkg + "_android_googlemarket").put("bundle_identifier", pkg)
                .put("image", "http://files.example/bodlebookiap/" + name + ".png").put("image_checksum", "0")
                .put("name", name).put("state", 2).put("url_scheme", scheme);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        patchServer = new PatchServer(StoreCatalog.temp());
        patchServer.start();
        webLogServer = new WebLogServer();
        webLogServer.start();
        // A plain activity to sync the catalog under, since the main screen starts only after the
        // sync.
        screen = Robolectric.buildActivity(Activity.class).setup().get();

        // "Games" is installed and opens by its url scheme; "Coloring" is not installed
        PackageInfo games = new PackageInfo();
        games.packageName = "kr.co.sysavan.games";
        // Registering the package makes Games count as installed.
        shadowOf(app.getPackageManager()).installPackage(games);
        ResolveInfo opener = new ResolveInfo();
        opener.activityInfo = new ActivityInfo();
        opener.activityInfo.packageName = "kr.co.sysavan.games";
        opener.activityInfo.name = "kr.co.sysavan.games.Main";
        // The scheme intent now resolves to a Games activity, so tapping its icon can open it
        // directly.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sysgames://open")), opener);

        JSONObject playground = new JSONObject()
                .put("banner_list", new JSONArray().put(app("Banner", "kr.co.sysavan.banner", "https://example.com/banner")))
                .put("category_list", new JSONArray().put(new JSONObject()
                        .put("tab_image", "http://files.example/bodlebookiap/tab1.png").put("tab_image_checksum", "0")
                        .put("row_list", new JSONArray().put(new JSONObject().put("max_col", 4)
                                .put("app_list", new JSONArray()
                                        .put(app("Games", "kr.co.sysavan.games", "sysgames://open"))
                                        .put(app("Coloring", "kr.co.sysavan.coloring", "syscoloring://open")))))));
        StoreCatalog.sync(patchServer, screen, new JSONObject().put("playground", playground));
        // The web log needs these defaults and the server URL before any event is logged, so both
        // are set before the main screen starts.
        SSWebLog.getInstance().setDefaultInfo(app, "bodlebookiap_android_googlemarket", "bodlebookiap", "galtab");
        SSWebLog.getInstance().setServerUrl(webLogServer.url());
        main = StoreCatalog.startMain();
    }

    @After
    public void tearDown() throws Exception {
        StoreCatalog.stopMain(main);
        patchServer.stop();
        webLogServer.stop();
        StoreCatalog.reset();
    }

    /** The app icons the main screen's Playground tab shows (each named by its app). */
    private List<ImageView> showPlayground() {
        List<ImageView> icons = StoreCatalog.showTab(main, R.id.button_playground, ImageView.class);
        // showTab returns every ImageView on the tab; only icons inside an ItemsRowView are kept,
        // leaving out images such as the tab image.
        icons.removeIf(icon -> !(icon.getParent() instanceof ItemsRowView));
        return icons;
    }

    private static ImageView icon(List<ImageView> icons, String name) {
        for (ImageView icon : icons) {
            // Matches on content description, which is the app's name; a missing icon fails with
            // that name.
            if (name.contentEquals(icon.getContentDescription())) {
                return icon;
            }
        }
        throw new AssertionError("no icon " + name);
    }

    private JSONObject appJump() {
        // Returns the first appjump row the log server received, or null while none has arrived
        // yet.
        for (JSONObject row : webLogServer.rows()) {
            if ("appjump".equals(row.optString("event"))) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void jumpToTheStoreIsLoggedWhenTheAppGetsInstalled() throws Exception {
        List<ImageView> icons = showPlayground();
        // Three icons appear, one for each app entry in the synced playground.
        assertEquals(3, icons.size());

        // the installed app opens
        icon(icons, "Games").performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("sysgames://open"), opened.getData());

        // the missing one goes to its store page; its install is then logged
        icon(icons, "Coloring").performClick();
        // Coloring is not installed, so its tap opens a market link that carries its package as
        // the id query.
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market", market.getData().getScheme());
        assertEquals("kr.co.sysavan.coloring", market.getData().getQueryParameter("id"));

        // the system's package-added broadcast, to the receiver the manifest declares
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:kr.co.sysavan.coloring"))
                .setClassName(app, PackageInstallReceiver.class.getName()));

        // Pumps until the appjump row reaches the log server, since it is sent asynchronously
        // after the broadcast.
        assertTrue(StoreCatalog.pump(() -> appJump() != null));
        JSONObject row = appJump();
        assertEquals("installed", row.getString("action"));
        // The logged row carries the app's url scheme as executeurl.
        assertEquals("syscoloring://open", row.getString("executeurl"));
    }

    @Test
    public void moreAppsListsTheCatalogsAppsAndReportsTheStoreJump() {
        MoreAppsActivity more = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        ViewGroup list = more.findViewById(R.id.moreapps_list);
        // Only two rows appear, one per row app; the banner entry is not listed here.
        assertEquals(2, list.getChildCount());
        assertEquals("Games", ((TextView) list.getChildAt(0)).getText().toString());

        // The second row is Coloring. It is not installed, so the tap goes to its store page.
        list.getChildAt(1).performClick();

        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("kr.co.sysavan.coloring", market.getData().getQueryParameter("id"));
        assertTrue(more.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(more).getResultCode());
        // The screen ends with RESULT_OK and returns the jumped-to package as nextAction.
        assertEquals("kr.co.sysavan.coloring", shadowOf(more).getResultIntent().getStringExtra("nextAction"));
    }
}
