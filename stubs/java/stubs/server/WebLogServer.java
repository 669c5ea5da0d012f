package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the web-log server (q.php): takes the form field "data" that SSWebLog POSTs (the
 * device fields plus a "log" array) and keeps one row per log entry, the batch's fields merged in.
 * A body that is not that JSON is refused with 400, so SSWebLog keeps the batch. See StubServer for
 * how the code's URL reaches it (SSWebLog.setServerUrl).
 */
public class WebLogServer extends StubServer {
    public static final String HOST = "weblog.example";

    private final List<JSONObject> rows = new ArrayList<>();

    public WebLogServer() throws IOException {
        super();
        on("/q.php", request -> {
            if (!"POST".equals(request.method)) {
                return Response.text(405, "POST only");
            }
            try {
                JSONObject batch = new JSONObject(request.form().get("data"));
                JSONArray log = batch.getJSONArray("log");
                synchronized (rows) {
                    for (int i = 0; i < log.length(); i++) {
                        JSONObject row = new JSONObject(log.getJSONObject(i).toString());
                        for (String key : new String[] {"id", "cms_id", "app_id", "variant", "app_ver", "os"}) {
                            row.put(key, batch.opt(key));
                        }
                        rows.add(row);
                    }
                }
                return Response.json("{\"result\":\"ok\"}");
            } catch (JSONException | NullPointerException e) {
                return Response.text(400, "bad data: " + e.getMessage());
            }
        });
    }

    /** The URL under which the code finds q.php on this server. */
    public String url() {
        return url(HOST, "/q.php");
    }

    public List<JSONObject> rows() {
        synchronized (rows) {
            return new ArrayList<>(rows);
        }
    }
}
