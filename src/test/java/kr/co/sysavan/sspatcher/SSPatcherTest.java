/*
 * Runs SSPatcher end to end against a local PatchServer. A version file points at a list file, the
 * app's listener turns the list into download elements, and each element is fetched into the app's
 * files directory and kept only if its MD5 matches its checksum. The tests cover a normal patch
 * that also caches version.json and the list, a list failing its checksum that brings up a retry
 * dialog, a content file with a wrong checksum that is not kept, and a restart with the version
 * file gone that falls back to the cached list. Each run ends through the patch-complete listener,
 * which the tests wait for with Pump.until.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.PatchServer;

@RunWith(RobolectricTestRunner.class)
public class SSPatcherTest {
    /**
     * The version path is built from the configuration name and variant passed to
     * setConfigWithVariant.
     */
    private static final String VERSION_PATH = "/version/bodlebook_android_googlemarket_galtab";

    /**
     * The server's root; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private PatchServer server;
    private SSPatcher patcher;
    private Application app;
    private boolean completed;

    @Before
    public void setUp() throws Exception {
        server = new PatchServer(folder.getRoot());
        server.start();
        Pump.reset(SSPatcher.class);
        app = RuntimeEnvironment.getApplication();
        patcher = SSPatcher.inst();
        patcher.setApplication(app);
        patcher.setConfigWithVariant("bodlebook_android_googlemarket", app.getPackageName(), "galtab");
        patcher.setVersionUrl(server.url(VERSION_PATH));
        patcher.setParentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        patcher.setProcessDefaultOnPatchComplete(false);
        patcher.setOnPatchCompleteListener(() -> completed = true);
        // the app's list listener in its simplest form: every file of the list is wanted
        patcher.setOnCheckToBeUpdatedFileListener((data, prev, list) -> {
            try {
                JSONArray files = new JSONArray(data);
                for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.getJSONObject(i);
                    list.addDownloadElement(f.getString("url"), f.getString("checksum"), f.getString("localpath"), true);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return true;
        });
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // the next test's Application starts its own patcher
        Pump.reset(SSPatcher.class);
    }

    /**
     * Serves a cover image, then publishes a version pointing at a one-entry list; null makes the
     * entry carry the image's real MD5, and any other value makes the list promise a different
     * checksum. Returns what publish returns, which the retry test edits as the version file's
     * text.
     */
    private String publishList(String contentChecksum) throws Exception {
        byte[] image = "cover image bytes".getBytes(StandardCharsets.UTF_8);
        String md5 = server.put("/content/cover.png", image);
        JSONArray files = new JSONArray().put(new JSONObject().put("url", server.url("/content/cover.png"))
                .put("checksum", contentChecksum == null ? md5 : contentChecksum).put("localpath", "books/cover.png"));
        return server.publish(VERSION_PATH, "/list/list_1.json", "list_1.json", files.toString(), 0.0, new JSONArray());
    }

    @Test
    public void patchDownloadsTheListedFilesAndCachesTheConfig() throws Exception {
        publishList(null);

        patcher.startPatch();

        // Waits up to Pump's limit for the complete listener; the files are checked only after it
        // fires.
        assertTrue(Pump.until(() -> completed));
        File cover = new File(app.getFilesDir(), "books/cover.png");
        assertEquals("cover image bytes", new String(Files.readAllBytes(cover.toPath()), StandardCharsets.UTF_8));
        // Both the version and the list are cached in the files directory, which the restart test
        // relies on.
        assertTrue(new File(app.getFilesDir(), "version.json").isFile());
        assertTrue(new File(app.getFilesDir(), "list_1.json").isFile());
        assertEquals(server.url("/content/cover.png"),
                new JSONArray(patcher.getListConfig().data).getJSONObject(0).getString("url"));
    }

    @Test
    public void aListFailingItsChecksumShowsTheRetryDialogAndRetryingSucceeds() throws Exception {
        String version = publishList(null);
        // the version file promises another list than the one served
        server.put(VERSION_PATH, version.replaceAll("\"checksum\":\"[0-9a-f]+\"", "\"checksum\":\"00000000000000000000000000000000\"")
                .getBytes(StandardCharsets.UTF_8));

        patcher.startPatch();

        // the retry dialog follows the progress dialog (also an AlertDialog)
        assertTrue(Pump.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        // Safe to cast: the wait above excluded the progress dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(completed);
        // A list failing its checksum leaves no list data and writes no list_1.json.
        assertEquals("", patcher.getListConfig().data);
        assertFalse(new File(app.getFilesDir(), "list_1.json").exists());

        // Republishing restores a version whose list checksum matches before the retry is clicked.
        publishList(null);
        // The retry reads the corrected version, so this time the patch completes and the cover is
        // downloaded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Pump.until(() -> completed));
        assertFalse(patcher.getListConfig().data.isEmpty());
        assertTrue(new File(app.getFilesDir(), "books/cover.png").isFile());
    }

    @Test
    public void aContentFileWithAnotherChecksumIsNotKept() throws Exception {
        // The list entry promises a checksum the image does not have.
        publishList("ffffffffffffffffffffffffffffffff");

        patcher.startPatch();

        assertTrue(Pump.until(() -> completed));
        // The patch still completes; only the mismatching file is not saved.
        assertFalse(new File(app.getFilesDir(), "books/cover.png").exists());
    }

    @Test
    public void whenTheServerFailsTheCachedListIsUsed() throws Exception {
        publishList(null);
        patcher.startPatch();
        assertTrue(Pump.until(() -> completed));
        String cached = patcher.getListConfig().data;

        // next start (a new process): the version file is not served
        new File(folder.getRoot(), VERSION_PATH).delete();
        // Reset so the wait below sees only the restarted patcher's completion.
        completed = false;
        // Clearing the singleton stands for a new process: the restarted patcher keeps nothing in
        // memory from the first run.
        Pump.reset(SSPatcher.class);
        SSPatcher restarted = SSPatcher.inst();
        restarted.setApplication(app);
        restarted.setConfigWithVariant("bodlebook_android_googlemarket", app.getPackageName(), "galtab");
        restarted.setVersionUrl(server.url(VERSION_PATH));
        restarted.setShowSplashWindow(false);
        restarted.setOnPatchCompleteListener(() -> completed = true);
        restarted.startPatch();

        assertTrue(Pump.until(() -> completed));
        // The list data equals what the first run cached, so the saved list was loaded when the
        // version fetch failed.
        assertEquals(cached, restarted.getListConfig().data);
    }
}
