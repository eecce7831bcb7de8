/*
 * Stand-in for every server the app calls, none of which can be had here: the maker's account
 * service (Accounts), the Twitter API v1 (Twitter) and the image hosts (a plain PNG renderer).
 * One server on 127.0.0.1 that the emulator's JVM uses as its HTTP and HTTPS proxy, so no URL in
 * the app changes: plain http arrives with its absolute URL, https as CONNECT, which is answered
 * and then served over TLS with a certificate made at start by the JDK's keytool.
 */
package stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Accepts proxied connections on a daemon thread and serves each on its own thread. A CONNECT is
 * answered and then wrapped in TLS before the real request line is read. Each request is parsed,
 * logged and passed, under this object's lock, to the Twitter, account or image handler, chosen by
 * host and path.
 */
public class Stub implements Runnable {

    static final String STORE_PASSWORD = "changeit";

    public Accounts accounts;
    public Twitter twitter;
    /** Every request served, as "METHOD url?query", in order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public final File trustStore;

    private final ServerSocket server;
    private final SSLSocketFactory tls;

    public Stub(int port, File seed, String version) throws Exception {
        load(seed, version);
        trustStore = makeKeyStore();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "stub");
        thread.setDaemon(true);
        thread.start();
    }

    /** (Re)reads the seed file: the servers' data as at start. */
    public synchronized void load(File seed, String version) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), "UTF-8"));
        accounts = new Accounts(data, version);
        twitter = new Twitter(data);
        log.clear();
    }

    /** Points this JVM's HTTP and HTTPS at the stub and makes it trust the stub's certificate. */
    public void useAsProxy() {
        String port = "" + server.getLocalPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static File makeKeyStore() throws Exception {
        File dir = Files.createTempDirectory("twhii-stub").toFile();
        File store = new File(dir, "stub.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=service.example", "-ext", "SAN=dns:service.example,dns:profile-sync.example,dns:app.example",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        store.deleteOnExit();
        dir.deleteOnExit();
        return store;
    }

    public void run() {
        while (true) {
            try {
                final Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            Socket s = socket;
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] line = readLine(in).split(" ");
            String url = line[1];
            if (line[0].equals("CONNECT")) {
                readHeaders(in);
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                String host = url.substring(0, url.indexOf(':'));
                SSLSocket ssl = (SSLSocket) tls.createSocket(s, host, s.getPort(), true);
                ssl.setUseClientMode(false);
                s = ssl;
                in = new BufferedInputStream(ssl.getInputStream());
                line = readLine(in).split(" ");
                url = "https://" + host + line[1];
            }
            Request request = new Request(line[0], url, readHeaders(in));
            int length = Integer.parseInt(request.headers.getOrDefault("content-length", "0"));
            byte[] body = new byte[length];
            // Only a Content-Length body is read, unlike real servers, which also take a chunked
            // body.
            for (int read = 0; read < length;) read += in.read(body, read, length - read);
            request.addParams(new String(body, "UTF-8"));
            log.add(request.method + " " + url);
            Response response;
            synchronized (this) {
                response = dispatch(request);
            }
            OutputStream out = s.getOutputStream();
            // Every code but 200 gets the reason phrase Error, unlike real servers, which give
            // each code its own phrase, such as Not Found.
            StringBuilder head = new StringBuilder("HTTP/1.1 " + response.code + " " + (response.code == 200 ? "OK" : "Error") + "\r\n");
            head.append("Content-Type: ").append(response.type).append("\r\n");
            if (response.gzip) head.append("Content-Encoding: gzip\r\n");
            // Each connection carries one request and is then closed, where real servers can keep
            // a connection open for more.
            head.append("Content-Length: ").append(response.body.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes("ISO-8859-1"));
            out.write(response.body);
            out.flush();
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Response dispatch(Request request) throws Exception {
        if (request.host.endsWith("twitter.com")) return twitter.handle(request);
        if (request.host.endsWith(".example") && request.path.startsWith("/api/")) return accounts.handle(request);
        return image(request);
    }

    private static final Pattern SIZE = Pattern.compile("(?:size=(\\d+)x(\\d+)|/png/(\\d+)/)");

    /** The image hosts: a PNG of the asked size (48 square when none is asked), in one colour. */
    private static Response image(Request request) throws IOException {
        // Each image host answers with one flat colour picked from the path's hash, not a real
        // picture. The size comes from a size=WxH parameter or a /png/N/ path, else 48 by 48.
        int width = 48, height = 48;
        Matcher m = SIZE.matcher(request.url + " size=" + request.param("size"));
        if (m.find()) {
            width = Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(3));
            height = Integer.parseInt(m.group(2) != null ? m.group(2) : m.group(3));
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(request.path.hashCode() & 0xffffff));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Response(200, "image/png", png.toByteArray());
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    /** One request: its URL without the query, and the query and form parameters together. */
    public static class Request {
        public final String method, url, host, path;
        public final Map<String, String> headers;
        public final Map<String, String> params = new HashMap<>();

        Request(String method, String url, Map<String, String> headers) throws IOException {
            this.method = method;
            this.headers = headers;
            int query = url.indexOf('?');
            if (query != -1) {
                addParams(url.substring(query + 1));
                url = url.substring(0, query);
            }
            this.url = url;
            int slash = url.indexOf('/', url.indexOf("//") + 2);
            host = url.substring(url.indexOf("//") + 2, slash == -1 ? url.length() : slash).toLowerCase();
            path = slash == -1 ? "/" : url.substring(slash);
        }

        void addParams(String text) throws IOException {
            for (String pair : text.split("&")) {
                if (pair.length() == 0) continue;
                int eq = pair.indexOf('=');
                String name = eq == -1 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(name, "UTF-8"), eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        public String param(String name) {
            return params.getOrDefault(name, "");
        }
    }

    public static class Response {
        final int code;
        final String type;
        final byte[] body;
        boolean gzip;

        Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Response json(int code, Object json) throws IOException {
            return new Response(code, "application/json", json.toString().getBytes("UTF-8"));
        }

        static Response error(int code, String message) throws Exception {
            return json(code, new JSONObject().put("error", message));
        }
    }
}
