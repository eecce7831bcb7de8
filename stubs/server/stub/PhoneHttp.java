/*
 * Stand-in for a phone's HTTP stack inside MicroEmulator. The emulator hands MIDP's HttpConnection
 * on to the JDK's HttpURLConnection, whose getInputStream throws for a 4xx or 5xx answer, where a
 * phone gives the MIDlet the body like any other. This handler wraps the JDK's connections so that
 * an error answer's body reads as a phone's would; everything else passes straight through.
 */
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

public class PhoneHttp extends URLStreamHandler {

    private static URL httpBase, httpsBase;

    /** Once per JVM, before the emulator opens its first connection. */
    public static synchronized void install() throws IOException {
        if (httpBase != null) return;
        // URLs made before the factory keep the JDK's own handlers, which the wrapped connections use.
        httpBase = new URL("http://localhost/");
        httpsBase = new URL("https://localhost/");
        final PhoneHttp handler = new PhoneHttp();
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") || protocol.equals("https") ? handler : null);
    }

    protected URLConnection openConnection(URL url) throws IOException {
        URL base = url.getProtocol().equals("https") ? httpsBase : httpBase;
        return new Connection((HttpURLConnection) new URL(base, url.toExternalForm()).openConnection());
    }

    static class Connection extends HttpsURLConnection {
        private final HttpURLConnection c;

        Connection(HttpURLConnection c) {
            super(c.getURL());
            this.c = c;
        }

        public InputStream getInputStream() throws IOException {
            return c.getResponseCode() >= 400 && c.getErrorStream() != null ? c.getErrorStream() : c.getInputStream();
        }

        public void connect() throws IOException { c.connect(); }
        public void disconnect() { c.disconnect(); }
        public boolean usingProxy() { return c.usingProxy(); }
        public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
        public int getResponseCode() throws IOException { return c.getResponseCode(); }
        public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
        public void setRequestMethod(String method) throws java.net.ProtocolException { c.setRequestMethod(method); }
        public String getRequestMethod() { return c.getRequestMethod(); }
        public void setInstanceFollowRedirects(boolean follow) { c.setInstanceFollowRedirects(follow); }
        public void setDoOutput(boolean output) { c.setDoOutput(output); }
        public void setDoInput(boolean input) { c.setDoInput(input); }
        public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
        public String getRequestProperty(String key) { return c.getRequestProperty(key); }
        public String getHeaderField(String name) { return c.getHeaderField(name); }
        public String getHeaderField(int n) { return c.getHeaderField(n); }
        public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
        public String getCipherSuite() { return ((HttpsURLConnection) c).getCipherSuite(); }
        public Certificate[] getLocalCertificates() { return ((HttpsURLConnection) c).getLocalCertificates(); }
        public Certificate[] getServerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException {
            return ((HttpsURLConnection) c).getServerCertificates();
        }
    }
}
