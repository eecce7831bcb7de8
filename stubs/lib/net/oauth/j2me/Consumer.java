/*
 * Stand-in for the consumer of the J2ME OAuth library (net.oauth.j2me), which no package registry
 * serves. It signs each request by OAuth 1.0 with HMAC-SHA1 (the MAC itself is handed on to the
 * host JVM's javax.crypto) and sends it through the MIDP Connector, so it runs on the phone's
 * network. Parameters go in the query string, or in a form body for a POST without noData.
 */
package net.oauth.j2me;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import net.oauth.j2me.token.AccessToken;

import utils.UrlEncode;

public class Consumer {

    /** The request carries no body: its parameters go in the query string. */
    public boolean noData;

    private final String key;
    private final String secret;
    private String signatureMethod = "HMAC-SHA1";
    private final Random random = new Random();

    public Consumer(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public void setSignatureMethod(String signatureMethod) {
        this.signatureMethod = signatureMethod;
    }

    public String accessProtectedResource(String url, AccessToken token, Hashtable params)
            throws OAuthServiceProviderException, IOException {
        return accessProtectedResource(url, token, params, "GET");
    }

    public String accessProtectedResource(String url, AccessToken token, Hashtable params, String method)
            throws OAuthServiceProviderException, IOException {
        Hashtable oauth = new Hashtable();
        oauth.put("oauth_consumer_key", key);
        oauth.put("oauth_token", token.getToken());
        oauth.put("oauth_nonce", Long.toString(Math.abs(random.nextLong()), 36));
        oauth.put("oauth_timestamp", "" + System.currentTimeMillis() / 1000);
        oauth.put("oauth_signature_method", signatureMethod);
        oauth.put("oauth_version", "1.0");

        Hashtable all = new Hashtable();
        copy(params, all);
        copy(oauth, all);
        String base = method + "&" + UrlEncode.encode(url) + "&" + UrlEncode.encode(join(all));
        oauth.put("oauth_signature", sign(UrlEncode.encode(secret) + "&" + UrlEncode.encode(token.getSecret()), base));

        StringBuffer header = new StringBuffer("OAuth ");
        for (Enumeration e = oauth.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            header.append(name).append("=\"").append(UrlEncode.encode((String) oauth.get(name))).append('"');
            if (e.hasMoreElements()) header.append(", ");
        }

        String query = params == null ? "" : join(params);
        boolean body = method.equals("POST") && !noData;
        String target = (body || query.length() == 0) ? url : url + "?" + query;

        HttpConnection c = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
        InputStream in = null;
        try {
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", header.toString());
            if (body) {
                byte[] data = query.getBytes("UTF-8");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.openOutputStream();
                out.write(data);
                out.close();
            }
            int code = c.getResponseCode();
            in = c.openInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) buf.write(b);
            String response = new String(buf.toByteArray(), "UTF-8");
            if (code != 200) throw new OAuthServiceProviderException(code, response);
            return response;
        } finally {
            if (in != null) in.close();
            c.close();
        }
    }

    private static void copy(Hashtable from, Hashtable to) {
        if (from == null) return;
        for (Enumeration e = from.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            to.put(name, from.get(name));
        }
    }

    /** name=value pairs, encoded and sorted, joined by '&'. */
    private static String join(Hashtable params) {
        Vector pairs = new Vector();
        for (Enumeration e = params.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String pair = UrlEncode.encode(name) + "=" + UrlEncode.encode(String.valueOf(params.get(name)));
            int i = 0;
            while (i < pairs.size() && ((String) pairs.elementAt(i)).compareTo(pair) < 0) i++;
            pairs.insertElementAt(pair, i);
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < pairs.size(); i++) {
            if (i > 0) out.append('&');
            out.append(pairs.elementAt(i));
        }
        return out.toString();
    }


    private static String sign(String keyText, String base) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(keyText.getBytes("UTF-8"), "HmacSHA1"));
            return java.util.Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e.getMessage());
        }
    }
}
