// Stand-in for the app's backend: the network front. One 127.0.0.1 port acts as the HTTP proxy the app's
// JVM is pointed at (useAsProxy). Plain requests are relayed to a JDK HttpServer; CONNECT (https://) is
// answered, TLS is ended there (key store stubserver.jks, password "stubserver", made once with keytool for
// every host name the app's URLs give, localhost and 127.0.0.1) and the tunnel is relayed to the same HttpServer.
// Requests are routed by path only, whatever the host, into Backend.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StubServer {
    /** Folder holding data.json and stubserver.jks; override with -Dstubserver.dir=… */
    public static final String DIR = System.getProperty("stubserver.dir", "stubs/server");
    public static final String KEYSTORE = DIR + "/stubserver.jks", KEYSTORE_PASSWORD = "stubserver";

    private final ServerSocket front;
    private final HttpServer http;
    private final KeyManager[] keys;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });
    public final Backend backend;
    /** Paths of the requests that came in the clear (a proxy's absolute http:// URI), not through a TLS tunnel. */
    public final Set<String> inClear = ConcurrentHashMap.newKeySet();

    /** Starts the server on a free 127.0.0.1 port, seeded from DIR/data.json. */
    public static StubServer start() throws Exception {
        return new StubServer();
    }

    private StubServer() throws Exception {
        backend = new Backend(new File(DIR, "data.json"));
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        keys = kmf.getKeyManagers();
        http.createContext("/", this::exchange);
        http.setExecutor(pool);
        http.start();
        front = new ServerSocket(0, 50, lo);
        pool.execute(() -> {
            while (!front.isClosed()) {
                try {
                    Socket c = front.accept();
                    pool.execute(() -> relay(c));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public int port() {
        return front.getLocalPort();
    }

    /** Points this JVM's HTTP and HTTPS proxy properties at the server. */
    public StubServer useAsProxy() {
        String port = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        return this;
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code the server "sent" to this phone number, or null. */
    public static String lastSmsCode(String mobile) {
        return Backend.SMS.get(mobile);
    }

    // ---- proxy front: CONNECT goes to the TLS listener, everything else to the plain one ----

    private void relay(Socket client) {
        try {
            Socket c = client, target = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
            String first = line(c.getInputStream());
            if (first.startsWith("CONNECT ")) {
                while (!line(c.getInputStream()).isEmpty()) {
                    // skip the CONNECT headers
                }
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                c.getOutputStream().flush();
                // A context per tunnel, from the security providers installed now (Robolectric adds Conscrypt).
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(keys, null, null);
                SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(c, "localhost", c.getPort(), true);
                s.setUseClientMode(false);
                c = s;
            } else {
                target.getOutputStream().write((first + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            Socket from = c;
            pool.execute(() -> pipe(from, target));
            pipe(target, from);
        } catch (Exception e) {
            close(client);
        }
    }

    /** Copies a to b until either side ends, then closes both. */
    private static void pipe(Socket a, Socket b) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = a.getInputStream();
            OutputStream out = b.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(a);
            close(b);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    // ---- one HTTP exchange: parameters from the query, a form body or a multipart body ----

    private void exchange(HttpExchange ex) {
        try {
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, Backend.Upload> files = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            if (ex.getRequestURI().getScheme() != null) inClear.add(ex.getRequestURI().getPath());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.startsWith("multipart/") && m.find()) multipart(body, m.group(1), p, files);
            else form(new String(body, StandardCharsets.ISO_8859_1), p);
            Backend.Raw r = backend.handle(ex.getRequestURI().getPath(), p, files);
            if (r == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(200, r.data().length == 0 ? -1 : r.data().length);
            ex.getResponseBody().write(r.data());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (pair.isEmpty() || i == 0) continue;
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, Backend.Upload> files) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = find(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        Pattern name = Pattern.compile("name=\"([^\"]*)\""), file = Pattern.compile("filename=\"([^\"]*)\"");
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 >= body.length || body[start] == '-') break;
            int head = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = find(body, delim, head + 4);
            if (head < 0 || end < 0) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, end);
            Matcher n = name.matcher(headers), f = file.matcher(headers);
            if (n.find()) {
                if (f.find()) files.put(n.group(1), new Backend.Upload(f.group(1), content, null));
                else p.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static int find(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
