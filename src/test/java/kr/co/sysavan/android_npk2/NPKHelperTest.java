/*
 * Before each test, packs two files into a temporary NPK with NpkPacker. The tests read them back
 * through NPKHelper with explicit keys and through SSNPKHelper with none, check the null answers
 * for bad input, and check the -1 answers after the package is closed.
 */
package kr.co.sysavan.android_npk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NPKHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] song;
    private byte[] shot;
    private File npk;

    @Before
    public void pack() throws IOException {
        song = new byte[70000];
        // Seed 1 makes the 70000 bytes the same on every run, and that size spans many 4096-byte
        // reads.
        new Random(1).nextBytes(song);
        shot = "screenshot".getBytes();
        // LinkedHashMap hands the entries to the packer in insertion order.
        Map<String, File> files = new LinkedHashMap<>();
        files.put("song.mp4", Files.write(tmp.newFile().toPath(), song).toFile());
        files.put("img/s.jpg", Files.write(tmp.newFile().toPath(), shot).toFile());
        npk = new File(tmp.getRoot(), "book.npk");
        NpkPacker.pack(npk, files);
    }

    private static byte[] readAll(NPKHelper.NPKEntity entity) {
        byte[] all = new byte[entity.getSize()];
        byte[] buf = new byte[4096];
        int pos = 0;
        int n;
        // pos is the entity offset and buf is filled from index 0, as NPKEntity.read does; a count
        // of 0 or less ends the loop. For 70000 bytes that is 17 reads of 4096 (69632 bytes), one
        // read of 368, then 0.
        while ((n = entity.read(buf, pos, buf.length)) > 0) {
            System.arraycopy(buf, 0, all, pos, n);
            pos += n;
        }
        // Trims to the bytes actually read, so a short read shows up as a length mismatch in the
        // comparison.
        return Arrays.copyOf(all, pos);
    }

    @Test
    public void entitiesReadBackThroughBothOpeners() throws IOException {
        int[] k = NpkPacker.DEFAULT_KEYS;
        NPKHelper.NPKEntity entity = NPKHelper.getEntity(npk.getPath(), "song.mp4", k[0], k[1], k[2], k[3]);
        assertNotNull(entity);
        assertEquals(song.length, entity.getSize());
        assertEquals(song.length, entity.getReadySize());
        assertArrayEquals(song, readAll(entity));
        byte[] file = Files.readAllBytes(npk.toPath());
        // getOffsetInPackage maps entity offset 100 to a file offset, and the raw file byte there
        // must equal song[100].
        assertEquals(song[100], file[entity.getOffsetInPackage(100)]);

        NPKHelper.NPKEntity image = SSNPKHelper.getEntity(npk.getPath(), "img/s.jpg");
        assertNotNull(image);
        assertArrayEquals(shot, readAll(image));
    }

    @Test
    public void missingEntitiesWrongKeysAndBadFilesGiveNull() throws IOException {
        // Keys 1, 2, 3, 4 are not the packer's defaults, and wrong keys must give null rather than
        // an entity.
        assertNull(NPKHelper.getEntity(npk.getPath(), "song.mp4", 1, 2, 3, 4));
        assertNull(SSNPKHelper.getEntity(npk.getPath(), "movie.mp4"));
        assertNull(SSNPKHelper.getEntity(new File(tmp.getRoot(), "none.npk").getPath(), "song.mp4"));
        File notNpk = Files.write(tmp.newFile().toPath(), "not a package at all, just text".getBytes()).toFile();
        assertNull(SSNPKHelper.getEntity(notNpk.getPath(), "song.mp4"));
    }

    @Test
    public void entityOfAClosedPackageAnswersMinusOne() {
        NPKHelper.NPKPackage pkg = SSNPKHelper.INSTANCE.openNPKPackage(npk.getPath());
        NPKHelper.NPKEntity entity = pkg.getEntity("song.mp4");
        // Closing the package affects entities already taken from it, not only later lookups.
        pkg.close();
        assertEquals(-1, entity.getSize());
        assertEquals(-1, entity.read(new byte[10], 0, 10));
        assertNull(pkg.getEntity("song.mp4"));
    }
}
