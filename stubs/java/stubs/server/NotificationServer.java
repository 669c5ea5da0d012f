package stubs.server;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the push notification server (notification-server.example): POST
 * /<appid>/subscribe/ (form) keeps the device's subscription, POST /api/v3/plan/<planId>/click_log/
 * (JSON) keeps a click; a campaign's pictures are served under /files/. A subscription without a
 * device token or a click log that is not JSON is refused with 400. The code reaches it through
 * SSPush's config: SSPush.INSTANCE.getConfig().setServerUrl(server.url()) (see StubServer).
 */
public class NotificationServer extends StubServer {
    public static final String HOST = "notification-server.example";
    private static final Pattern SUBSCRIBE = Pattern.compile("^/([^/]+)/subscribe/$");
    private static final Pattern CLICK_LOG = Pattern.compile("^/api/v3/plan/([^/]+)/click_log/$");

    /** One stored subscription: the app id of the path and the form's fields. */
    public static final class Subscription {
        public final String appId;
        public final Map<String, String> fields;

        Subscription(String appId, Map<String, String> fields) {
            this.appId = appId;
            this.fields = fields;
        }
    }

    /** One stored click: the plan id of the path and the posted JSON. */
    public static final class Click {
        public final String planId;
        public final JSONObject log;

        Click(String planId, JSONObject log) {
            this.planId = planId;
            this.log = log;
        }
    }

    /** Subscriptions by app id and device uid (a later one replaces the earlier). */
    public final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Subscription> subscribeQueue = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Click> clickQueue = new LinkedBlockingQueue<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public NotificationServer() throws IOException {
        super();
        on("/", request -> {
            Matcher m = SUBSCRIBE.matcher(request.path);
            if (!"POST".equals(request.method) || !m.matches()) {
                return null;
            }
            Map<String, String> fields = request.form();
            String token = fields.get("devicetoken");
            if (token == null || token.isEmpty()) {
                return Response.text(400, "no devicetoken");
            }
            Subscription s = new Subscription(m.group(1), fields);
            subscriptions.put(s.appId + "/" + fields.get("deviceuid"), s);
            subscribeQueue.add(s);
            return Response.json("{\"result\":\"ok\"}");
        });
        on("/api/v3/plan/", request -> {
            Matcher m = CLICK_LOG.matcher(request.path);
            if (!"POST".equals(request.method) || !m.matches()) {
                return null;
            }
            try {
                clickQueue.add(new Click(m.group(1), new JSONObject(request.bodyText())));
            } catch (JSONException e) {
                return Response.text(400, "bad json");
            }
            return Response.json("{\"result\":\"ok\"}");
        });
        on("/files/", request -> {
            byte[] bytes = files.get(request.path.substring("/files/".length()));
            return bytes == null ? null : new Response(200, "application/octet-stream", bytes);
        });
    }

    /** The notification server's base URL as the code names it, on this server. */
    public String url() {
        return url(HOST, "");
    }

    /** Serves bytes at the returned URL. */
    public String putFile(String name, byte[] bytes) {
        files.put(name, bytes);
        return url(HOST, "/files/" + name);
    }

    public Subscription nextSubscription(long timeoutMs) throws InterruptedException {
        return subscribeQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public Click nextClick(long timeoutMs) throws InterruptedException {
        return clickQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
