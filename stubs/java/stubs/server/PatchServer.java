package stubs.server;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the patch (content) server of SSPatcher: serves the version file
 * (/version/&lt;cmsId&gt;_&lt;variant&gt;), the list file it names and the content files the list names
 * (images, NPK archives), all as plain files under a root directory, GET by path. Data is made for
 * it with put()/publish(); checksums are the MD5 hex that SSPatcher checks. See StubServer for how
 * the code's URLs reach it (SSPatcher.setVersionUrl).
 */
public class PatchServer extends StubServer {
    public static final String HOST = "files.example";

    private final File root;

    public PatchServer(File root) throws IOException {
        super();
        this.root = root;
        on("/", request -> {
            File f = new File(root, request.path);
            if (!f.getCanonicalPath().startsWith(root.getCanonicalPath()) || !f.isFile()) {
                return null;
            }
            return new Response(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
        });
    }

    /** Stores a file at path; returns its MD5 (hex), as the list and version files carry it. */
    public String put(String path, byte[] content) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return md5(content);
    }

    /** The URL under which the code finds path on this server. */
    public String url(String path) {
        return url(HOST, path);
    }

    /**
     * Publishes a list file ({"data": listData}) at listPath and the version file naming it at
     * versionPath; returns the version file's text.
     *
     * @param appVersion the store version of the app (app_info.version)
     * @param events the version file's "event" array (may be empty)
     */
    public String publish(String versionPath, String listPath, String listLocalPath, String listData,
                          double appVersion, JSONArray events) throws IOException {
        try {
            String listText = new JSONObject().put("data", listData).toString();
            String listMd5 = put(listPath, listText.getBytes(StandardCharsets.UTF_8));
            JSONObject version = new JSONObject()
                    .put("listdata", new JSONObject().put("url", url(listPath)).put("checksum", listMd5)
                            .put("localpath", listLocalPath))
                    .put("app_info", new JSONObject().put("version", appVersion).put("force_update", 0)
                            .put("notice", "A new version is available."))
                    .put("event", events);
            put(versionPath, version.toString().getBytes(StandardCharsets.UTF_8));
            return version.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static String md5(byte[] content) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
