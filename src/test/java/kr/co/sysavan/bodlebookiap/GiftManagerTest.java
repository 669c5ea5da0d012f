/*
 * Tests chapter downloads through GiftManager on a fixture that serves each chapter's npk file. A
 * good download fills the paid-item folder and the attached view's progress bar, and a bad file
 * leaves the chapter unchecked with a failure toast. Queued chapters download one after the other.
 * Without the storage permission, a chapter either waits for the main screen's grant or is dropped
 * when playback starts.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.ProgressBar;

import java.nio.file.Files;

import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.bodlebookiap.ui.AlbumPlayer;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GiftManagerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private AlbumFixture fixture;
    private GiftManager downloads;
    private AlbumItem chapter;

    @Before
    public void setUp() throws Exception {
        fixture = new AlbumFixture(folder.getRoot());
        downloads = GiftManager.getInstance();
        chapter = BookDataManager.getInstance().getChapter(101);
    }

    @After
    public void tearDown() throws Exception {
        fixture.stop();
    }

    @Test
    public void downloadsTheChapterIntoThePaidItemFolderShowingProgress() throws Exception {
        AlbumItemView view = new AlbumItemView(fixture.app);
        // Attaching the view makes the download report progress into that view's progress bar,
        // read back below as child 3.
        downloads.attach(view, chapter);

        assertTrue(downloads.enqueue(chapter));
        // getCurrent turns null once nothing is left downloading, which is what the pump waits
        // for.
        assertTrue(AlbumFixture.pump(() -> downloads.getCurrent() == null));

        assertTrue(chapter.isChecked());
        // The saved file must hold exactly the bytes the fixture serves for chapter 101.
        assertArrayEquals(fixture.npks.get(101), Files.readAllBytes(fixture.chapterFile(101).toPath()));
        assertEquals(100, ((ProgressBar) view.getChildAt(3)).getProgress());
    }

    @Test
    public void aFailedDownloadLeavesTheChapterToDownloadAndSaysSo() throws Exception {
        // Chapter 101's file is replaced with three bytes, so this download must end as a failure.
        fixture.server.put("/bodlebookiap/books/101.npk", new byte[] {1, 2, 3});

        assertTrue(downloads.enqueue(chapter));
        assertTrue(AlbumFixture.pump(() -> downloads.getCurrent() == null));

        assertFalse(chapter.isChecked());
        assertEquals(fixture.app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void queuedChaptersDownloadOneAfterTheOther() throws Exception {
        AlbumItem second = BookDataManager.getInstance().getChapter(102);
        assertTrue(downloads.enqueue(chapter));
        assertTrue(downloads.enqueue(second));
        // Enqueuing a chapter that is already queued returns false; the first chapter is current
        // while the second waits.
        assertFalse(downloads.enqueue(second));
        assertEquals(chapter, downloads.getCurrent());

        assertTrue(AlbumFixture.pump(() -> chapter.isChecked() && second.isChecked()));
        assertNull(downloads.getCurrent());
    }

    @Test
    public void withoutTheStoragePermissionTheMainScreenAsksAndTheGrantStartsTheDownload() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT forced to 22, enqueue refuses and asks for the storage permission, as the
        // assertions show; the global field is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertFalse(downloads.enqueue(chapter));
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

            shadowOf(fixture.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The grant is recorded before the callback runs with the request code that was asked.
            // Main then passes the held chapter on, so nothing stays pending and the chapter
            // downloads.
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            assertFalse(downloads.hasPendingDownload());
            assertTrue(AlbumFixture.pump(chapter::isChecked));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            // Main and its promoHelper are unregistered from the default EventBus so they receive
            // no events in later tests.
            EventBus.getDefault().unregister(main);
            EventBus.getDefault().unregister((Object) ReflectionHelpers.getField(main, "promoHelper"));
        }
    }

    @Test
    public void withoutTheStoragePermissionTheChapterWaitsUntilPlaybackDropsIt() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertFalse(downloads.enqueue(chapter));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Refused for lack of permission, the chapter is held as pending and no download task is
        // started.
        assertTrue(downloads.hasPendingDownload());
        assertEquals(chapter, downloads.getPendingAlbumItem());
        assertNull(downloads.getDownloadTask());

        // Starting playback drops the held chapter.
        AlbumPlayer.getInstance().playMovie(fixture.app, -1);

        assertFalse(downloads.hasPendingDownload());
    }
}
