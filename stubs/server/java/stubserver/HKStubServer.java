/*
 * Stand-in for the app's web services (not part of the app): one small replacement server for every
 * host the code calls inline (www.*.example, https://partner.example and the share server at
 * 203.0.113.10). It is reached through the JVM's own proxy settings, so the app's URLs stay as
 * written: a plain socket front takes each proxied connection; plain requests (absolute URLs in the
 * request line) are piped to a JDK HttpServer, and a CONNECT is answered and piped into a JDK
 * HttpsServer whose key pair keytool makes in the data folder. HKStubServices does the work.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HKStubServer {
    private static final String TAG = "HKStubServer";
    static final String STORE_PASS = "hkstub";
    private static final String ALIAS = "hkstub";

    private final ServerSocket mFront;
    private final HttpServer mHttp;
    private final HttpsServer mHttps;
    private final ExecutorService mPool;
    private final File mTrustStore;
    private final HKStubServices mServices;
    private final Set<Socket> mSockets = ConcurrentHashMap.newKeySet();

    /** One parsed request: host and path of the app URL, form fields and file parts. */
    static final class Request {
        String method;
        String host;
        String base;
        String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
    }

    static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    private HKStubServer(int port, File dataDir) throws Exception {
        dataDir.mkdirs();
        mServices = new HKStubServices(dataDir);
        mPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        File tls = new File(dataDir, "tls");
        File keyStore = new File(tls, "server.p12");
        mTrustStore = new File(tls, "trust.p12");
        makeKeys(tls, keyStore, mTrustStore);

        mHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttps = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
        for (HttpServer s : new HttpServer[] { mHttp, mHttps }) {
            s.createContext("/", this::handle);
            s.setExecutor(mPool);
            s.start();
        }
        mFront = new ServerSocket(port, 50, loopback);
        mPool.execute(this::acceptLoop);
    }

    public static HKStubServer start(int port, File dataDir) {
        try {
            return new HKStubServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return mFront.getLocalPort();
    }

    public File trustStore() {
        return mTrustStore;
    }

    public void stop() {
        try {
            mFront.close();
        } catch (IOException ignored) {
        }
        for (Socket s : mSockets) {
            close(s);
        }
        mHttp.stop(0);
        mHttps.stop(0);
        mPool.shutdownNow();
    }

    /**
     * Points this JVM's HTTP and HTTPS traffic at the server and makes its certificate trusted.
     * Call before the first HTTPS connection of the JVM (the default SSL context reads the trust
     * store once).
     */
    public static void setProxyProperties(HKStubServer server) {
        String port = String.valueOf(server.port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Usage: HKStubServer PORT DATA_DIR [NEWS_FILE] */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: stubserver.HKStubServer PORT DATA_DIR [NEWS_FILE]");
            System.exit(2);
        }
        if (args.length > 2) {
            System.setProperty("stubserver.news", args[2]);
        }
        HKStubServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(TAG + " listening on 127.0.0.1:" + server.port()
                + ", trust store " + server.trustStore().getAbsolutePath()
                + " (password " + STORE_PASS + ")");
        Thread.currentThread().join();
    }

    static void log(String msg) {
        System.err.println(TAG + ": " + msg);
    }

    // ---- TLS ----

    private static void makeKeys(File dir, File keyStore, File trustStore) throws Exception {
        if (keyStore.isFile() && trustStore.isFile()) {
            return;
        }
        dir.mkdirs();
        keyStore.delete();
        trustStore.delete();
        File cert = new File(dir, "server.cer");
        StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
        for (String host : HKStubServices.HOSTS) {
            san.append(host.matches("[0-9.]+") ? ",ip:" : ",dns:").append(host);
        }
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=partner.example", "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", STORE_PASS, "-keypass", STORE_PASS);
        keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", keyStore.getPath(),
                "-storepass", STORE_PASS, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", cert.getPath(),
                "-storetype", "PKCS12", "-keystore", trustStore.getPath(), "-storepass", STORE_PASS);
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + out);
        }
    }

    private static SSLContext sslContext(File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- proxy front: pipe plain requests to mHttp, CONNECT tunnels to mHttps ----

    private void acceptLoop() {
        while (!mFront.isClosed()) {
            try {
                Socket client = mFront.accept();
                mPool.execute(() -> serveConnection(client));
            } catch (IOException e) {
                if (!mFront.isClosed()) {
                    log("accept: " + e);
                }
            }
        }
    }

    private void serveConnection(Socket client) {
        mSockets.add(client);
        Socket inner = null;
        try {
            InputStream in = client.getInputStream();
            String line = readLine(in);
            if (line == null) {
                return;
            }
            byte[] head;
            int target;
            if (line.regionMatches(true, 0, "CONNECT ", 0, 8)) {
                String h;
                do {
                    h = readLine(in);
                } while (h != null && !h.isEmpty());
                String host = line.split(" ")[1].replaceFirst(":\\d+$", "").toLowerCase();
                OutputStream out = client.getOutputStream();
                // A general proxy would tunnel to any host; here a CONNECT to a host
                // HKStubServices does not serve gets 502, so such an HTTPS call fails instead of
                // reaching the network.
                if (!HKStubServices.served(host)) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                head = new byte[0];
                target = mHttps.getAddress().getPort();
            } else {
                head = (line + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
                // Unlike a forwarding proxy, every plain request goes to mHttp whatever host its
                // absolute URL names, so none leaves this machine; parse reads the host back from
                // the URL or the Host header.
                target = mHttp.getAddress().getPort();
            }
            inner = new Socket(InetAddress.getLoopbackAddress(), target);
            mSockets.add(inner);
            inner.getOutputStream().write(head);
            final Socket back = inner;
            mPool.execute(() -> pipe(back, client));
            pipe(client, inner);
        } catch (IOException e) {
            // the peer went away
        } finally {
            close(client);
            close(inner);
        }
    }

    private void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // closed
        } finally {
            close(from);
            close(to);
        }
    }

    private void close(Socket s) {
        if (s != null) {
            mSockets.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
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
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    // ---- HTTP handling ----

    private void handle(HttpExchange ex) throws IOException {
        HKStubServices.Reply reply;
        try {
            reply = mServices.serve(parse(ex));
        } catch (Exception e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            reply = new HKStubServices.Reply(500, "text/plain; charset=utf-8",
                    ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, head ? -1 : (reply.body.length == 0 ? -1 : reply.body.length));
        if (!head && reply.body.length > 0) {
            ex.getResponseBody().write(reply.body);
        }
        ex.close();
    }

    private static Request parse(HttpExchange ex) throws IOException {
        Request r = new Request();
        URI uri = ex.getRequestURI();
        String authority = uri.getRawAuthority() != null ? uri.getRawAuthority()
                : ex.getRequestHeaders().getFirst("Host");
        if (authority == null) {
            authority = "localhost";
        }
        String scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        r.method = ex.getRequestMethod();
        r.base = scheme + "://" + authority;
        r.host = authority.replaceFirst(":\\d+$", "").toLowerCase();
        r.path = uri.getPath() == null ? "/" : uri.getPath();
        parseForm(uri.getRawQuery(), r.params);

        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0) {
            Matcher m = type == null ? null
                    : Pattern.compile("(?i)multipart/form-data.*boundary=\"?([^\";]+)\"?").matcher(type);
            if (m != null && m.find()) {
                parseMultipart(body, m.group(1).trim(), r);
            } else if (type == null || type.toLowerCase().contains("urlencoded")
                    || type.toLowerCase().startsWith("text/plain")) {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), r.params);
            }
        }
        return r;
    }

    private static void parseForm(String form, Map<String, String> out) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
        Pattern fileName = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, gap, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher n = name.matcher(headers);
            if (n.find()) {
                Matcher f = fileName.matcher(headers);
                if (f.find()) {
                    r.files.put(n.group(1), new Part(f.group(1), data));
                } else {
                    r.params.put(n.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
