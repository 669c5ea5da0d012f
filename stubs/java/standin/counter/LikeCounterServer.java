package standin.counter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for the like-counter service that PackagePreviewActivity asks
 * (https://api.counter.example/counter/&lt;key&gt;): keeps a like count per key on loopback.
 * GET /counter/&lt;key&gt; answers {"value": n} (0 for an unknown key); POST /counter/&lt;key&gt; adds one
 * like and answers the new count.
 *
 * How the code's https URL reaches it, unchanged: start() makes this JVM route api.counter.example
 * through this server as an HTTP proxy (the JVM's ProxySelector); the server accepts the CONNECT
 * and answers over TLS with a certificate made at start for that host (the JDK's keytool), which
 * this JVM's HTTPS default then trusts besides the usual ones.
 */
public final class LikeCounterServer implements AutoCloseable {
    public static final String HOST = "api.counter.example";

    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final ServerSocket serverSocket;
    private final SSLContext serverTls;
    private final ProxySelector previousProxySelector;

    private LikeCounterServer() throws Exception {
        char[] password = "standin".toCharArray();
        File dir = Files.createTempDirectory("likecounter").toFile();
        File keyFile = new File(dir, "counter.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "counter", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", keyFile.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        serverTls = SSLContext.getInstance("TLS");
        serverTls.init(kmf.getKeyManagers(), null, null);

        final X509Certificate own = (X509Certificate) keys.getCertificate("counter");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        final X509TrustManager system = (X509TrustManager) tmf.getTrustManagers()[0];
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!own.equals(chain[0])) {
                    system.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return system.getAcceptedIssuers();
            }
        }}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());

        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, serverSocket.getLocalSocketAddress());
        previousProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (HOST.equalsIgnoreCase(uri.getHost())) {
                    return Collections.singletonList(proxy);
                }
                return previousProxySelector != null ? previousProxySelector.select(uri)
                        : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });

        Thread acceptor = new Thread(this::acceptLoop, "like-counter");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server and points this JVM's requests to api.counter.example at it. */
    public static LikeCounterServer start() throws Exception {
        return new LikeCounterServer();
    }

    /** One more like for this key (what the service's POST does). */
    public int like(String key) {
        return counts.merge(key, 1, Integer::sum);
    }

    public int port() {
        return ((InetSocketAddress) serverSocket.getLocalSocketAddress()).getPort();
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(previousProxySelector);
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "like-counter-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String requestLine = readHead(plain.getInputStream());
            if (requestLine.startsWith("CONNECT ")) {
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                plain.getOutputStream().flush();
                try (SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(plain, null, plain.getPort(), false)) {
                    tls.setUseClientMode(false);
                    answer(readHead(tls.getInputStream()), tls.getOutputStream());
                }
            } else {
                answer(requestLine, plain.getOutputStream());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void answer(String requestLine, OutputStream out) throws IOException {
        String[] parts = requestLine.split(" ");
        String path = parts.length > 1 ? URI.create(parts[1]).getPath() : "";
        int status = 404;
        String body = "{\"error\":\"not found\"}";
        if (path.startsWith("/counter/") && path.length() > "/counter/".length()) {
            String key = path.substring("/counter/".length());
            int value = "POST".equals(parts[0]) ? like(key) : counts.getOrDefault(key, 0);
            status = 200;
            body = "{\"key\":\"" + key + "\",\"value\":" + value + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: application/json\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** Reads the request line and skips the headers (no request here has a body that matters). */
    private static String readHead(InputStream in) throws IOException {
        String first = null;
        while (true) {
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return first == null ? "" : first;
            }
            if (first == null) {
                first = line;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.US_ASCII.name());
    }
}
