package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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

/**
 * Stands in for the company's servers in tests and the start command: a small HTTP server on the
 * loopback address (JDK com.sun.net.httpserver), one handler per path prefix. Subclasses add the
 * handlers of one server (PatchServer, WebLogServer); other areas can reuse it the same way.
 *
 * How the code reaches it: tests map the code's host names to 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/hosts (surefire argLine). The server listens on a free port (port 0:
 * several builds share this machine, and 80/443 would collide), and plain HTTP: the code's own
 * setters aim at it with the code's host name kept, e.g.
 * SSPatcher.setVersionUrl(server.url("files.example", "/version/x")) or
 * SSWebLog.setServerUrl(server.url("weblog.example", "/q.php")). An https URL written in code
 * is reached as http://same-host:port/same-path through such a setter.
 */
public class StubServer implements AutoCloseable {

    /** Answers one request. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Fields of an application/x-www-form-urlencoded body (or of the query for a GET). */
        public Map<String, String> form() {
            return parseForm("GET".equals(method) ? query : bodyText());
        }
    }

    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(String json) {
            return json(200, json);
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        /** Adds a response header (e.g. Location of a redirect). */
        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final HttpServer server;

    public StubServer() throws IOException {
        this(0);
    }

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    }

    /** Serves every path starting with prefix (the longest registered prefix wins). */
    public StubServer on(String prefix, Handler handler) {
        server.createContext(prefix, exchange -> answer(exchange, handler));
        return this;
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void close() {
        stop();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** http://host:port/path -- host as named in the code (it resolves to the loopback address). */
    public String url(String host, String path) {
        return "http://" + host + ":" + port() + path;
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), headers, readAll(exchange.getRequestBody()));
            Response response;
            try {
                response = handler.handle(request);
            } catch (Exception e) {
                response = Response.text(500, String.valueOf(e));
            }
            if (response == null) {
                response = Response.text(404, "not found: " + request.path);
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            response.headers.forEach(exchange.getResponseHeaders()::set);
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(response.body);
            }
        } finally {
            exchange.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
