/*
 * Stand-in for the app maker's account service, a sign-in service that can't be had here: members
 * with an email, a password and a session token, each with linked Twitter accounts, read from the
 * seed file and kept in memory while it runs. login.php and login_alt.php answer gzip-compressed
 * JSON, errors too; delete_profile.php unlinks an account; update_profile.php stores its counts;
 * update.php answers the newest version.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.Stub.Request;
import stub.Stub.Response;

public class Accounts {

    public final JSONObject consumer;
    /** The members, as in the seed: email, password, token, accounts. */
    public final JSONArray members;
    /** What update.php answers. */
    public String version;

    Accounts(JSONObject seed, String version) throws Exception {
        consumer = seed.getJSONObject("consumer");
        members = seed.getJSONArray("members");
        this.version = version;
    }

    Response handle(Request request) throws Exception {
        String path = request.path;
        if (path.equals("/api/update.php")) return new Response(200, "text/plain", version.getBytes("UTF-8"));
        JSONObject member = null;
        if (path.equals("/api/login.php")) {
            if (request.param("email").length() == 0 || request.param("password").length() == 0) {
                return gzip(Response.error(400, "Enter your email and password."));
            }
            member = find("email", request.param("email"));
            if (member == null || !member.getString("password").equals(request.param("password"))) {
                return gzip(Response.error(401, "Wrong email or password."));
            }
        } else {
            member = find("token", request.param("token"));
            if (member == null) {
                Response error = Response.error(401, "Your session has ended, please log in again.");
                return path.equals("/api/login_alt.php") ? gzip(error) : error;
            }
        }
        JSONArray accounts = member.getJSONArray("accounts");
        if (path.equals("/api/login.php") || path.equals("/api/login_alt.php")) {
            JSONObject answer = new JSONObject().put("key", consumer.getString("key"))
                    .put("secret", consumer.getString("secret")).put("token", member.getString("token"))
                    .put("accounts", accounts);
            return gzip(Response.json(200, answer));
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("name").equals(request.param("user"))) {
                if (path.equals("/api/delete_profile.php")) continue;
                if (path.equals("/api/update_profile.php")) {
                    account.put("friends", Integer.parseInt(request.param("friends")));
                    account.put("followers", Integer.parseInt(request.param("followers")));
                }
            }
            kept.put(account);
        }
        member.put("accounts", kept);
        return new Response(200, "text/plain", "OK".getBytes("UTF-8"));
    }

    private JSONObject find(String field, String value) throws Exception {
        for (int i = 0; i < members.length(); i++) {
            String stored = members.getJSONObject(i).getString(field);
            if (field.equals("email") ? stored.equalsIgnoreCase(value) : stored.equals(value)) return members.getJSONObject(i);
        }
        return null;
    }

    private static Response gzip(Response plain) throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
            out.write(plain.body);
        }
        Response response = new Response(plain.code, plain.type, packed.toByteArray());
        response.gzip = true;
        return response;
    }
}
