/*
 * Tests that NpkFileDataSource reads one entity out of an npk package through the ExoPlayer
 * DataSource contract. Before each test, 30000 seeded random bytes are written to a temporary file
 * and packed into book.npk as the entity song.mp4. read opens a fresh source for a uri, position
 * and length, reads to the end and always closes it, so a test compares whole byte arrays.
 * assertOpenFails expects a DataSourceException with a given reason code, which is how open
 * reports an unknown entity or a start past the end.
 */
package kr.co.sysavan.exoplayer_npk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSourceUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import kr.co.sysavan.android_npk2.NpkPacker;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NpkFileDataSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 30000 bytes, so the ranges used below (1000..1500, 29000..30000) and the one-past-the-end
     * position 30001 are all measured against this length.
     */
    private final byte[] song = new byte[30000];
    private File npk;

    @Before
    public void pack() throws IOException {
        // A fixed seed makes the content the same on every run, so a failing comparison can be
        // reproduced.
        new Random(3).nextBytes(song);
        npk = new File(tmp.getRoot(), "book.npk");
        // Files.write returns the path of the temporary file holding the song, which is packed
        // under the entity name song.mp4.
        NpkPacker.pack(npk, Collections.singletonMap("song.mp4", Files.write(tmp.newFile().toPath(), song).toFile()));
    }

    private byte[] read(Uri uri, long position, long length) throws IOException {
        NpkFileDataSource source = new NpkFileDataSource();
        try {
            // Length -1 is ExoPlayer's unset length, meaning read from the position to the end of
            // the entity.
            source.open(new DataSpec.Builder().setUri(uri).setPosition(position).setLength(length).build());
            return DataSourceUtil.readToEnd(source);
        } finally {
            source.close();
        }
    }

    private void assertOpenFails(Uri uri, long position, int reason) throws IOException {
        try {
            read(uri, position, -1);
            // Reached only if open and reading succeed, which these cases must not.
            fail();
        } catch (DataSourceException e) {
            assertEquals(reason, e.reason);
        }
    }

    @Test
    public void readsAnEntityWholeOrInPart() throws IOException {
        Integer[] keys = {19, 80, 8, 30};
        // The keys are carried in the uri built by buildUri, together with the package file and
        // the entity name.
        Uri uri = NpkFileDataSource.Companion.buildUri(npk, "song.mp4", keys);
        assertArrayEquals(song, read(uri, 0, -1));
        // Starting at 29000 with no length gives the last 1000 bytes of the 30000.
        assertArrayEquals(Arrays.copyOfRange(song, 29000, 30000), read(uri, 29000, -1));
        // Position 1000 with length 500 gives bytes 1000 to 1499 only.
        assertArrayEquals(Arrays.copyOfRange(song, 1000, 1500), read(uri, 1000, 500));
        // without keys in the uri the package opens with NPKHelper's default keys
        assertArrayEquals(song, read(Uri.parse("npk://" + npk.getPath() + "?entity=song.mp4"), 0, -1));
    }

    @Test
    public void missingEntityAndPositionPastTheEndFailToOpen() throws IOException {
        // movie.mp4 was never packed, so open fails with the file-not-found reason.
        assertOpenFails(NpkFileDataSource.Companion.buildUri(npk, "movie.mp4", new Integer[0]), 0,
                PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        // 30001 is one byte past the end of the 30000-byte entity, so open fails with the
        // out-of-range reason.
        assertOpenFails(NpkFileDataSource.Companion.buildUri(npk, "song.mp4", new Integer[0]), 30001,
                PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
    }
}
