/*
 * Checks that the local web server streams an entity stored in an NPK package over HTTP, either
 * whole or by byte range. Before each test, a 50000-byte random payload is packed as song.mp4 into
 * books/1.npk under a temporary root, and the shared server instance is started on that root. Each
 * test builds its URL through convertToStreamFileUrl and reads the reply with HttpURLConnection.
 * The server is stopped after every test. The ready flag is asserted right after startWebServer
 * returns, so the start must have run its callback by then.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import kr.co.sysavan.android_npk2.NpkPacker;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalWebServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Its length of 50000 is the total that the Content-Range header and the 416 case below are
     * checked against.
     */
    private final byte[] song = new byte[50000];
    private LocalWebServer server;

    @Before
    public void start() throws IOException {
        // A fixed seed gives the same payload on every run, so a failing byte comparison can be
        // reproduced.
        new Random(2).nextBytes(song);
        File songFile = Files.write(tmp.newFile().toPath(), song).toFile();
        NpkPacker.pack(new File(tmp.getRoot(), "books/1.npk"), Collections.singletonMap("song.mp4", songFile));
        AtomicBoolean ready = new AtomicBoolean();
        // inst() hands back a shared instance, which is why stop() in @After must run before the
        // next test starts it again.
        server = LocalWebServer.inst();
        server.startWebServer(0, tmp.getRoot().getPath(), () -> ready.set(true));
        assertTrue(ready.get());
    }

    @After
    public void stop() {
        server.stopWebServer();
    }

    /**
     * A null range sends no Range header and asks for the whole entity.
     */
    private HttpURLConnection get(String entity, String range) throws IOException {
        URL url = new URL(server.convertToStreamFileUrl("books/1.npk", entity));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesAnEntityWholeOrByRange() throws IOException {
        HttpURLConnection whole = get("song.mp4", null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("video/mp4", whole.getContentType());
        assertArrayEquals(song, body(whole));

        // HTTP ranges include both ends, so 1000-1999 covers 1000 bytes; that is why the slice
        // compared is copyOfRange(1000, 2000) and the header reads 1000-1999/50000.
        HttpURLConnection part = get("song.mp4", "bytes=1000-1999");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 1000-1999/50000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(song, 1000, 2000), body(part));

        // An open-ended range runs to the last byte, here 49000 through 49999, which is the final
        // 1000 bytes.
        HttpURLConnection rest = get("song.mp4", "bytes=49000-");
        assertEquals(206, rest.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(song, 49000, 50000), body(rest));
    }

    @Test
    public void missingEntityAndRangePastTheEndAreRefused() throws IOException {
        assertEquals(404, get("movie.mp4", null).getResponseCode());
        // The last index is 49999, so a range starting at 50000 selects no byte and must be
        // refused with 416.
        assertEquals(416, get("song.mp4", "bytes=50000-").getResponseCode());
    }
}
