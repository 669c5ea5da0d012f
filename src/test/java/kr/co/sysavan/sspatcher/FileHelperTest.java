/*
 * Walks one file through FileHelper's external-storage calls. A prefix and a name map to
 * prefix/name under the app's external files directory, and the existence, size, MD5 and delete
 * calls all address that same path. After deletion the existence check is false and the MD5 call
 * returns an empty result instead of failing.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.PatchServer;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {
    @Test
    public void externalFilesByPrefixAndNameAreFoundMeasuredCheckedAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        SharedAppContext.initialize(app);
        FileHelper files = FileHelper.getInstance();
        byte[] content = "npk archive".getBytes(StandardCharsets.UTF_8);

        File target = new File(files.convertToExternalFilePath("paid", "book7.npk"));
        // For example, "paid" and "book7.npk" resolve to paid/book7.npk inside
        // getExternalFilesDir(null).
        assertEquals(new File(app.getExternalFilesDir(null), "paid/book7.npk"), target);
        assertTrue(FileHelper2.writeBytesToFile(target, content));

        assertTrue(files.checkFileExistInExternal("paid", "book7.npk"));
        assertEquals(content.length, files.getFileSizeInExternal("paid", "book7.npk"));
        // PatchServer.md5 gives the expected digest in the same text form getMD5InExternal
        // returns.
        assertEquals(PatchServer.md5(content), files.getMD5InExternal("paid", "book7.npk"));
        assertTrue(files.deleteFileInExternal("paid", "book7.npk"));
        assertFalse(files.checkFileExistInExternal("paid", "book7.npk"));
        // A missing file yields an empty digest rather than an exception.
        assertEquals("", files.getMD5InExternal("paid", "book7.npk"));
    }
}
