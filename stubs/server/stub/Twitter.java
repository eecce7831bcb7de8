/*
 * Stand-in for the Twitter API v1 (api.twitter.com/1 and search.twitter.com), which can't be had
 * here. Users, follows, statuses, retweets, favourites and direct messages are seeded from the
 * seed file and kept in memory while it runs; every answer is computed from them: timelines newest
 * first with since_id, max_id and count, entities with their indices found in the text, favorited
 * and following for the signer, retweet counts, search and trends. Every request must carry a
 * valid OAuth 1.0 HMAC-SHA1 signature by the consumer and an account's token.
 */
package stub;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.Stub.Request;
import stub.Stub.Response;

/**
 * Routes each signed request by its path, with numeric ids turned into ID, to a handler that reads
 * and changes the in-memory lists and sets. The Stub calls it while holding its own lock. Who
 * signed is decided by the seed's consumer and account tokens.
 */
public class Twitter {

    public static class Status {
        public long id, time, replyTo, retweetOf;
        public String user, text, source, mediaLink, mediaUrl;
        public double[] geo;
    }

    public static class Message {
        public long id, time;
        public String from, to, text;
    }

    private static final String APP_SOURCE = "<a href=\"http://m.app.example/\">Twhii</a>";

    private final String consumerKey, consumerSecret;
    /** account token -> {screen name, token secret} */
    private final Map<String, String[]> tokens = new HashMap<>();
    /** lower-case screen name -> the profile fields the seed gives */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** "follower followed", lower case */
    public final Set<String> follows = new HashSet<>();
    /** "user id", lower case */
    public final Set<String> favorites = new HashSet<>();
    public final List<Status> statuses = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    private long nextId;

    Twitter(JSONObject seed) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject consumer = seed.getJSONObject("consumer");
        consumerKey = consumer.getString("key");
        consumerSecret = consumer.getString("secret");
        JSONArray members = seed.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONArray accounts = members.getJSONObject(i).getJSONArray("accounts");
            for (int j = 0; j < accounts.length(); j++) {
                JSONObject a = accounts.getJSONObject(j);
                tokens.put(a.getString("token"), new String[] {a.getString("name"), a.getString("secret")});
            }
        }
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("screen_name").toLowerCase(), list.getJSONObject(i));
        }
        list = seed.getJSONArray("follows");
        for (int i = 0; i < list.length(); i++) {
            follows.add((list.getJSONArray(i).getString(0) + " " + list.getJSONArray(i).getString(1)).toLowerCase());
        }
        list = seed.getJSONArray("favorites");
        for (int i = 0; i < list.length(); i++) {
            favorites.add((list.getJSONArray(i).getString(0) + " " + list.getJSONArray(i).getLong(1)).toLowerCase());
        }
        list = seed.getJSONArray("statuses");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Status s = new Status();
            s.id = o.getLong("id");
            s.user = o.getString("user");
            s.time = now - o.getLong("minutes_ago") * 60000;
            s.replyTo = o.optLong("reply_to");
            s.retweetOf = o.optLong("retweet_of");
            s.text = s.retweetOf != 0 ? "RT @" + status(s.retweetOf).user + ": " + status(s.retweetOf).text : o.getString("text");
            s.source = o.optString("source", "web");
            if (o.has("media")) {
                s.mediaLink = o.getJSONObject("media").getString("url");
                s.mediaUrl = o.getJSONObject("media").getString("media_url");
            }
            if (o.has("geo")) s.geo = new double[] {o.getJSONArray("geo").getDouble(0), o.getJSONArray("geo").getDouble(1)};
            statuses.add(s);
            nextId = Math.max(nextId, s.id + 1);
        }
        list = seed.getJSONArray("messages");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Message m = new Message();
            m.id = o.getLong("id");
            m.from = o.getString("from");
            m.to = o.getString("to");
            m.text = o.getString("text");
            m.time = now - o.getLong("minutes_ago") * 60000;
            messages.add(m);
            nextId = Math.max(nextId, m.id + 1);
        }
    }

    /** Adds a status by user as if posted now, and returns it. */
    public Status post(String user, String text, long replyTo, long retweetOf) {
        Status s = new Status();
        s.id = nextId++;
        s.time = System.currentTimeMillis();
        s.user = user;
        s.text = text;
        s.replyTo = replyTo;
        s.retweetOf = retweetOf;
        s.source = APP_SOURCE;
        statuses.add(s);
        return s;
    }

    public Status status(long id) {
        for (Status s : statuses) {
            if (s.id == id) return s;
        }
        return null;
    }

    Response handle(Request r) throws Exception {
        String me = signer(r);
        if (me == null) return Response.error(401, "Could not authenticate you.");
        if (r.host.equals("search.twitter.com")) return search(r, me);
        String call = r.path.replaceFirst("^/1/", "").replaceFirst("\\.json$", "");
        String[] part = call.split("/");
        long id = part.length > 2 && part[2].matches("\\d+") ? Long.parseLong(part[2]) : 0;
        Status s = status(id);
        String name = r.param("screen_name").toLowerCase();
        switch (call.replaceAll("/\\d+$", "/ID").replaceFirst("statuses/\\d+/", "statuses/ID/")) {
            case "statuses/home_timeline":
                return timeline(r, me, t -> t.user.equalsIgnoreCase(me) || follows(me, t.user));
            case "statuses/mentions":
                return timeline(r, me, t -> t.retweetOf == 0 && !t.user.equalsIgnoreCase(me) && mentions(t.text).contains(me.toLowerCase()));
            case "statuses/retweets_of_me":
                return timeline(r, me, t -> t.user.equalsIgnoreCase(me) && t.retweetOf == 0 && retweeters(t.id).size() > 0);
            case "statuses/user_timeline":
                return users.containsKey(name) ? timeline(r, me, t -> t.user.equalsIgnoreCase(name)) : Response.error(404, "Not found");
            case "favorites":
                // Without an id parameter this lists nobody's favourites, unlike the real
                // favorites call, which then lists the authenticating user's.
                return timeline(r, me, t -> favorites.contains(r.param("id").toLowerCase() + " " + t.id));
            case "statuses/show/ID":
                return s == null ? noStatus() : Response.json(200, tweet(s, me));
            case "statuses/update": {
                String text = r.param("status");
                // The length is counted in UTF-16 chars, where the real API counts code points. A
                // repeat of a recent status is not refused here, as it is there.
                if (text.length() > 140) return Response.error(403, "Status is over 140 characters.");
                Status reply = status(parse(r.param("in_reply_to_status_id")));
                Status posted = post(users.get(me.toLowerCase()).getString("screen_name"), text, reply == null ? 0 : reply.id, 0);
                if (r.params.containsKey("lat")) posted.geo = new double[] {Double.parseDouble(r.param("lat")), Double.parseDouble(r.param("long"))};
                return Response.json(200, tweet(posted, me));
            }
            case "statuses/destroy/ID":
                if (s == null) return noStatus();
                if (!s.user.equalsIgnoreCase(me)) return Response.error(403, "You may not delete another user's status.");
                statuses.removeIf(t -> t.id == s.id || t.retweetOf == s.id);
                return Response.json(200, tweet(s, me));
            case "statuses/retweet/ID": {
                if (s == null) return noStatus();
                Status original = s.retweetOf != 0 ? status(s.retweetOf) : s;
                if (retweeters(original.id).contains(me.toLowerCase())) return Response.error(403, "You have already retweeted this status.");
                Status rt = post(users.get(me.toLowerCase()).getString("screen_name"), "RT @" + original.user + ": " + original.text, 0, original.id);
                return Response.json(200, tweet(rt, me));
            }
            case "favorites/create/ID":
            case "favorites/destroy/ID":
                if (s == null) return noStatus();
                if (part[1].equals("create")) favorites.add(me.toLowerCase() + " " + s.id);
                else favorites.remove(me.toLowerCase() + " " + s.id);
                return Response.json(200, tweet(s, me));
            case "statuses/ID/retweeted_by": {
                if (status(parse(part[1])) == null) return noStatus();
                JSONArray out = new JSONArray();
                for (String u : retweeters(parse(part[1]))) out.put(user(u, me));
                return Response.json(200, out);
            }
            case "users/show":
                return users.containsKey(name) ? Response.json(200, user(name, me)) : Response.error(404, "User not found.");
            case "friendships/create":
            case "friendships/destroy":
                if (!users.containsKey(name)) return Response.error(404, "User not found.");
                if (part[1].equals("create")) follows.add(me.toLowerCase() + " " + name);
                else follows.remove(me.toLowerCase() + " " + name);
                return Response.json(200, user(name, me));
            case "direct_messages":
                return messages(r, me, m -> m.to.equalsIgnoreCase(me));
            case "direct_messages/sent":
                return messages(r, me, m -> m.from.equalsIgnoreCase(me));
            case "direct_messages/new": {
                if (!users.containsKey(name)) return Response.error(403, "There is no user with that name.");
                if (r.param("text").length() > 140) return Response.error(403, "The text of your direct message is over 140 characters.");
                Message m = new Message();
                m.id = nextId++;
                m.time = System.currentTimeMillis();
                m.from = users.get(me.toLowerCase()).getString("screen_name");
                m.to = users.get(name).getString("screen_name");
                m.text = r.param("text");
                messages.add(m);
                return Response.json(200, message(m, me));
            }
            case "direct_messages/destroy/ID":
                for (Message m : messages) {
                    if (m.id == id && (m.from.equalsIgnoreCase(me) || m.to.equalsIgnoreCase(me))) {
                        messages.remove(m);
                        return Response.json(200, message(m, me));
                    }
                }
                return Response.error(404, "No direct message with that ID found.");
            case "trends/ID":
                // The WOEID in the path is ignored, and the trends are the ten commonest hashtags
                // among the stored statuses rather than real trends.
                return trends();
            default:
                if (call.startsWith("statuses/followers/") || call.startsWith("statuses/friends/")) {
                    String who = part[2].toLowerCase();
                    if (!users.containsKey(who)) return Response.error(404, "User not found.");
                    JSONArray out = new JSONArray();
                    for (String u : users.keySet()) {
                        if (part[1].equals("followers") ? follows(u, who) : follows(who, u)) out.put(user(u, me));
                    }
                    return Response.json(200, out);
                }
                return Response.error(404, "Sorry, that page does not exist");
        }
    }

    private static Response noStatus() throws Exception {
        return Response.error(404, "No status found with that ID.");
    }

    private static long parse(String number) {
        return number.matches("\\d+") ? Long.parseLong(number) : 0;
    }

    private boolean follows(String follower, String followed) {
        return follows.contains((follower + " " + followed).toLowerCase());
    }

    private List<String> retweeters(long id) {
        List<String> out = new ArrayList<>();
        for (Status s : statuses) {
            if (s.retweetOf == id) out.add(s.user.toLowerCase());
        }
        return out;
    }

    /** Those items that match, newest first, after since_id, at or before max_id, at most sizeParam (20 when not asked). */
    private <T> List<T> page(Request r, List<T> items, Predicate<T> which, java.util.function.ToLongFunction<T> idOf, String sizeParam) {
        List<T> all = new ArrayList<>();
        for (T t : items) {
            if (which.test(t)) all.add(t);
        }
        all.sort((a, b) -> Long.compare(idOf.applyAsLong(b), idOf.applyAsLong(a)));
        long since = parse(r.param("since_id")), max = parse(r.param("max_id"));
        // No upper bound is put on count or rpp, unlike the real API, which caps count at 200 and
        // rpp at 100.
        int size = r.params.containsKey(sizeParam) ? Integer.parseInt(r.param(sizeParam)) : 20;
        int skip = r.params.containsKey("page") ? (Integer.parseInt(r.param("page")) - 1) * size : 0;
        List<T> out = new ArrayList<>();
        for (T t : all) {
            long id = idOf.applyAsLong(t);
            if (id <= since || (max != 0 && id > max)) continue;
            if (skip-- > 0) continue;
            if (out.size() == size) break;
            out.add(t);
        }
        return out;
    }

    private Response timeline(Request r, String me, Predicate<Status> which) throws Exception {
        JSONArray out = new JSONArray();
        for (Status s : page(r, statuses, which, s -> s.id, "count")) out.put(tweet(s, me));
        return Response.json(200, out);
    }

    private Response messages(Request r, String me, Predicate<Message> which) throws Exception {
        JSONArray out = new JSONArray();
        for (Message m : page(r, messages, which, m -> m.id, "count")) out.put(message(m, me));
        return Response.json(200, out);
    }

    private Response search(Request r, String me) throws Exception {
        String q = r.param("q").toLowerCase();
        // The query is a plain substring or a single hashtag. Operators such as from: or OR, which
        // the real search understands, are not parsed.
        Predicate<Status> found = s -> s.retweetOf == 0 && (q.startsWith("#") ? hashtags(s.text).contains(q.substring(1)) : s.text.toLowerCase().contains(q));
        JSONArray results = new JSONArray();
        for (Status s : page(r, statuses, found, s -> s.id, "rpp")) {
            JSONObject user = user(s.user, me);
            results.put(new JSONObject().put("id", s.id).put("id_str", "" + s.id).put("text", s.text)
                    .put("from_user", user.getString("screen_name")).put("from_user_name", user.getString("name"))
                    .put("profile_image_url", user.getString("profile_image_url"))
                    .put("created_at", date(s.time, "EEE, dd MMM yyyy HH:mm:ss Z"))
                    .put("source", s.source.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"))
                    .put("geo", geo(s)).put("entities", entities(s)));
        }
        return Response.json(200, new JSONObject().put("results", results).put("page", r.params.getOrDefault("page", "1")).put("query", r.param("q")));
    }

    private Response trends() throws Exception {
        Map<String, Integer> counts = new TreeMap<>();
        for (Status s : statuses) {
            if (s.retweetOf != 0) continue;
            for (String tag : hashtags(s.text)) counts.merge("#" + tag, 1, Integer::sum);
        }
        List<String> names = new ArrayList<>(counts.keySet());
        names.sort((a, b) -> counts.get(b) - counts.get(a));
        JSONArray trends = new JSONArray();
        for (int i = 0; i < names.size() && i < 10; i++) {
            trends.put(new JSONObject().put("name", names.get(i)).put("query", URLEncoder.encode(names.get(i), "UTF-8")));
        }
        return Response.json(200, new JSONArray().put(new JSONObject().put("trends", trends).put("as_of", date(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss'Z'"))));
    }

    public JSONObject tweet(Status s, String me) throws Exception {
        Status reply = status(s.replyTo);
        JSONObject o = new JSONObject().put("id", s.id).put("id_str", "" + s.id).put("text", s.text)
                .put("created_at", date(s.time, "EEE MMM dd HH:mm:ss Z yyyy")).put("source", s.source)
                .put("in_reply_to_status_id_str", reply == null ? JSONObject.NULL : "" + reply.id)
                .put("in_reply_to_screen_name", reply == null ? JSONObject.NULL : reply.user)
                .put("favorited", favorites.contains(me.toLowerCase() + " " + s.id))
                .put("retweet_count", retweeters(s.retweetOf != 0 ? s.retweetOf : s.id).size())
                .put("user", user(s.user, me)).put("geo", geo(s)).put("entities", entities(s));
        if (s.retweetOf != 0) o.put("retweeted_status", tweet(status(s.retweetOf), me));
        return o;
    }

    private static Object geo(Status s) throws Exception {
        return s.geo == null ? JSONObject.NULL : new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(s.geo[0]).put(s.geo[1]));
    }

    public JSONObject user(String name, String me) throws Exception {
        JSONObject seed = users.get(name.toLowerCase());
        String screen = seed.getString("screen_name");
        int followers = 0, friends = 0, tweets = 0, favourites = 0;
        for (String u : users.keySet()) {
            if (follows(u, screen)) followers++;
            if (follows(screen, u)) friends++;
        }
        for (Status s : statuses) {
            if (s.user.equalsIgnoreCase(screen)) tweets++;
            if (favorites.contains(screen.toLowerCase() + " " + s.id)) favourites++;
        }
        // User ids are 10 plus the user's place in the seed order, not the real accounts' ids, and
        // listed_count is always 0.
        int id = 10 + new ArrayList<>(users.keySet()).indexOf(screen.toLowerCase());
        return new JSONObject(seed.toString()).put("id", id).put("id_str", "" + id)
                .put("profile_image_url", "http://img.example/avatars/" + screen + "_normal.png")
                .put("url", seed.optString("url", null) == null ? JSONObject.NULL : seed.getString("url"))
                .put("followers_count", followers).put("friends_count", friends).put("statuses_count", tweets)
                .put("favourites_count", favourites).put("listed_count", 0).put("following", follows(me, screen));
    }

    private JSONObject message(Message m, String me) throws Exception {
        return new JSONObject().put("id", m.id).put("id_str", "" + m.id).put("text", m.text)
                .put("created_at", date(m.time, "EEE MMM dd HH:mm:ss Z yyyy"))
                .put("sender", user(m.from, me)).put("recipient", user(m.to, me))
                .put("sender_screen_name", m.from).put("recipient_screen_name", m.to);
    }

    private static final Pattern URL = Pattern.compile("https?://\\S+"), TAG = Pattern.compile("(?<!\\w)#(\\w+)"),
            MENTION = Pattern.compile("(?<!\\w)@(\\w+)");

    private static JSONObject entities(Status s) throws Exception {
        JSONArray urls = new JSONArray(), media = new JSONArray(), tags = new JSONArray(), mentions = new JSONArray();
        for (Matcher m = URL.matcher(s.text); m.find();) {
            // Indices are UTF-16 char offsets, where the real API counts code points, so the two
            // differ after any character outside the Basic Multilingual Plane.
            JSONArray indices = new JSONArray().put(m.start()).put(m.end());
            if (m.group().equals(s.mediaLink)) media.put(new JSONObject().put("url", m.group()).put("media_url", s.mediaUrl).put("indices", indices));
            else urls.put(new JSONObject().put("url", m.group()).put("expanded_url", m.group()).put("indices", indices));
        }
        for (Matcher m = TAG.matcher(s.text); m.find();) {
            tags.put(new JSONObject().put("text", m.group(1)).put("indices", new JSONArray().put(m.start()).put(m.end())));
        }
        for (Matcher m = MENTION.matcher(s.text); m.find();) {
            mentions.put(new JSONObject().put("screen_name", m.group(1)).put("indices", new JSONArray().put(m.start()).put(m.end())));
        }
        JSONObject out = new JSONObject().put("urls", urls).put("hashtags", tags).put("user_mentions", mentions);
        return media.length() > 0 ? out.put("media", media) : out;
    }

    private static List<String> hashtags(String text) {
        List<String> out = new ArrayList<>();
        for (Matcher m = TAG.matcher(text); m.find();) out.add(m.group(1).toLowerCase());
        return out;
    }

    private static List<String> mentions(String text) {
        List<String> out = new ArrayList<>();
        for (Matcher m = MENTION.matcher(text); m.find();) out.add(m.group(1).toLowerCase());
        return out;
    }

    private static String date(long time, String layout) {
        SimpleDateFormat format = new SimpleDateFormat(layout, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** The screen name of the account whose token signed the request, or null when the signature fails. */
    private String signer(Request r) throws Exception {
        String header = r.headers.getOrDefault("authorization", "");
        if (!header.startsWith("OAuth ")) return null;
        Map<String, String> oauth = new HashMap<>();
        for (Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header); m.find();) {
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        String[] account = tokens.get(oauth.getOrDefault("oauth_token", ""));
        if (account == null || !consumerKey.equals(oauth.get("oauth_consumer_key"))) return null;
        TreeMap<String, String> all = new TreeMap<>();
        for (Map.Entry<String, String> e : r.params.entrySet()) all.put(encode(e.getKey()), encode(e.getValue()));
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("oauth_signature")) all.put(encode(e.getKey()), encode(e.getValue()));
        }
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            params.append(params.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        String base = r.method + "&" + encode(r.url) + "&" + encode(params.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(account[1])).getBytes("UTF-8"), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
        // Neither oauth_timestamp nor oauth_nonce is checked, so an old signed request is accepted
        // again, where the real API refuses a stale timestamp or a reused nonce.
        return expected.equals(oauth.get("oauth_signature")) ? account[0] : null;
    }

    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
