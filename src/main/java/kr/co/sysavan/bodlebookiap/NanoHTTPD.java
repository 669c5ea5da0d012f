/*
 * Runs an HTTP server over a root folder of NPK packages. serve splits the path at its last '@'
 * into a package path under root and an entity name, looks the entity up, and streams it through
 * an NpkInputStream. It honours one bytes=start-end range.
 */
package kr.co.sysavan.bodlebookiap;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kr.co.sysavan.android_npk2.NPKHelper;
import kr.co.sysavan.android_npk2.SSNPKHelper;
import npk.NpkInputStream;

/**
 * LocalWebServer's stream server, on the nanohttpd library: serves the entities of the NPK
 * packages under its root as http://127.0.0.1:&lt;port&gt;/&lt;npk file&gt;@&lt;entity&gt;, whole or by the
 * byte range the player asks for.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
    /**
     * Matches only a single range, bytes=N- or bytes=N-M. Suffix ranges such as bytes=-500, and
     * range lists, get the whole entity.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** Told once the server listens. */
    public interface OnHTTPDStartListener {
        void onStart();
    }

    private final File root;

    /** Starts listening on 127.0.0.1:port (0 takes a free port), then tells the listener. */
    public NanoHTTPD(int port, File root, OnHTTPDStartListener listener) throws IOException {
        super("127.0.0.1", port);
        this.root = root;
        start();
        if (listener != null) {
            listener.onStart();
        }
    }

    public int getPort() {
        return getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        int at = uri.lastIndexOf('@');
        NPKHelper.NPKEntity entity = at < 0 ? null
                : SSNPKHelper.getEntity(new File(root, uri.substring(0, at)).getPath(), uri.substring(at + 1));
        if (entity == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found: " + uri);
        }
        long size = entity.getSize();
        long start = 0;
        long end = size - 1;
        // A missing header becomes the string "null", which does not match, so the whole entity is
        // sent.
        Matcher range = RANGE.matcher(String.valueOf(session.getHeaders().get("range")));
        boolean partial = range.matches();
        if (partial) {
            start = Long.parseLong(range.group(1));
            if (!range.group(2).isEmpty()) {
                // An end past the entity is clamped: bytes=0-999 on a 500-byte entity serves bytes
                // 0 to 499.
                end = Math.min(end, Long.parseLong(range.group(2)));
            }
            if (start > end) {
                Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + size);
                return response;
            }
        }
        NpkInputStream in = new NpkInputStream(entity);
        in.skip(start);
        Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                getMimeTypeForFile(uri), in, end - start + 1);
        response.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        return response;
    }
}
