/*
 * Adapts NPKEntity.read to InputStream. NPKEntity.read takes an entity offset and fills its array
 * from index 0, so this stream tracks the offset itself and copies through a scratch buffer
 * whenever the caller's array offset isn't 0.
 */
package npk;

import java.io.IOException;
import java.io.InputStream;
import kr.co.sysavan.android_npk2.NPKHelper;

/**
 * Reads an NPK entity from its start through NPKEntity.read, keeping its own position.
 */
public class NpkInputStream extends InputStream {
    private NPKHelper.NPKEntity entity;
    /**
     * Entity offset of the next byte to read; it is cast to int for each read.
     */
    private long position;
    /**
     * Scratch array for reads at a nonzero offset; it only grows, to the largest len asked, and is
     * reused.
     */
    private byte[] buffer = new byte[0];

    public NpkInputStream(NPKHelper.NPKEntity entity) {
        this.entity = entity;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masking turns the signed byte into 0..255, so a 0xFF byte isn't mistaken for the -1 end
        // marker.
        return read(one, 0, 1) > 0 ? one[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (entity == null) {
            throw new IOException("stream closed");
        }
        // A zero-length read returns 0 even at the end of the entity, as InputStream requires.
        if (len == 0) {
            return 0;
        }
        // NPKEntity.read fills its array from index 0
        byte[] out = b;
        if (off != 0) {
            if (buffer.length < len) {
                buffer = new byte[len];
            }
            out = buffer;
        }
        int n = entity.read(out, (int) position, len);
        // A negative count, which a closed package gives, becomes an IOException; a count of 0
        // means the end of the entity.
        if (n < 0) {
            throw new IOException("npk entity read failed");
        }
        if (n == 0) {
            return -1;
        }
        if (out != b) {
            System.arraycopy(out, 0, b, off, n);
        }
        // Advanced only by the bytes actually delivered.
        position += n;
        return n;
    }

    /** Moves forward by n bytes, up to the end of the entity. */
    @Override
    public long skip(long n) {
        if (entity == null) {
            return 0;
        }
        // Example: size 100, position 90 and n = 20 give 10. A negative n gives 0, and so does a
        // closed package's size of -1.
        long skipped = Math.max(0, Math.min(n, entity.getSize() - position));
        position += skipped;
        return skipped;
    }

    @Override
    public void close() {
        // Only this stream stops; the entity and any other streams on it are untouched.
        entity = null;
    }
}
