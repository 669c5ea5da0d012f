package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the push notification server (notification-server.example), on loopback:
 * POST /<appid>/subscribe/ (form) keeps the device's subscription, POST
 * /api/v3/plan/<planId>/click_log/ (JSON) keeps a click; a campaign's pictures are served under
 * /files/. Point the app at it with SSPush's config (serverUrl = {@link #url()}).
 */
public class NotificationServer {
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

    private final HttpServer server;
    /** Subscriptions by app id and device uid (a later one replaces the earlier). */
    public final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Subscription> subscribeQueue = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Click> clickQueue = new LinkedBlockingQueue<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public NotificationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves bytes at url() + "/files/" + name. */
    public String putFile(String name, byte[] bytes) {
        files.put(name, bytes);
        return url() + "/files/" + name;
    }

    public Subscription nextSubscription(long timeoutMs) throws InterruptedException {
        return subscribeQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public Click nextClick(long timeoutMs) throws InterruptedException {
        return clickQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher m;
            if ("GET".equals(method) && path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                reply(exchange, 200, files.get(path.substring(7)));
            } else if ("POST".equals(method) && (m = SUBSCRIBE.matcher(path)).matches()) {
                Map<String, String> fields = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                String token = fields.get("devicetoken");
                if (token == null || token.isEmpty()) {
                    reply(exchange, 400, "{\"result\":\"no devicetoken\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Subscription s = new Subscription(m.group(1), fields);
                subscriptions.put(m.group(1) + "/" + fields.get("deviceuid"), s);
                reply(exchange, 200, "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
                subscribeQueue.add(s);
            } else if ("POST".equals(method) && (m = CLICK_LOG.matcher(path)).matches()) {
                JSONObject log;
                try {
                    log = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    reply(exchange, 400, "{\"result\":\"bad json\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                reply(exchange, 200, "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
                clickQueue.add(new Click(m.group(1), log));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
