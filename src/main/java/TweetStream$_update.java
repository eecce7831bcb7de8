import java.io.IOException;
import java.util.Vector;

import net.oauth.j2me.OAuthServiceProviderException;

import utils.json.JSONException;
import utils.json.JSONObject;

/**
 * Does one refresh in its constructor: the stream's own source first. Unless backOnly or params
 * has exactly 2 entries, it then refreshes the other sources 0..2 into their caches, 2 s apart.
 */
public class TweetStream$_update extends API {

    public TweetStream$_update(TweetStream o) {

        // Only one update at a time. A second caller returns at once.
        if (o.updating) {
            return;
        }

        o.updating = true;

        Vector timelines;
        String baseUrl = "";

        // An empty view of sources 0..2 first takes the cached list. With no cache, since_id is
        // dropped so the latest full page is fetched.
        if (o.tweets.size() < 1 && (o.type >= 0 && o.type < 3)) {

            o.tweets = (Vector) Main.lists.elementAt(o.type);

            o.response = "";

            o.count = o.tweets.size();

            if (o.count == 0) {

                switch (o.type) {
                    case 0:
                        Gui.cache1 = null;
                        break;
                    case 1:
                        Gui.cache2 = null;
                        break;
                    case 2:
                        Gui.cache3 = null;
                        break;
                }

            } else {
                TweetStream.redraw(o);
            }
        }

        timelines = new Vector();

        if (o.type >= -1 && o.type < 3) {
            timelines.addElement(o.type + "");
        } else {
            timelines.addElement("-1");
        }

        if (o.params.size() != 2 && !o.backOnly) {
            for (int j = 0; j < 3; j++) {
                if (j != o.type) {
                    timelines.addElement(j + "");
                }
            }
        }

        // Load-more fetches only the first source, with no wait.
        boolean done = o.loadingMore;

        for (int i = 0; i < timelines.size(); i++) {

            int currentType = Integer.parseInt((String) timelines.elementAt(i));
            // Each source starts from the shared params: since_id reset and 20 per request.
            o.params.remove("since_id");
            o.params.put("count", "20");
            o.params.put("include_entities", "1");

            boolean redraw = false;

            try {
                if (currentType == -1) {

                    // Sources 0..2 use the numbered branch. -1 only serves other types.
                    if (o.type >= 0 && o.type < 3) {
                        continue;
                    }

                    switch (o.type) {
                        case 3:
                            baseUrl = "http://api.twitter.com/1/statuses/public_timeline.json";
                            if (o.lastId != null) {
                                o.params.put("since_id", o.lastId);
                            }
                            break;
                        case 4:
                            baseUrl = "http://api.twitter.com/1/statuses/retweets_of_me.json";
                            if (o.lastId != null) {
                                o.params.put("since_id", o.lastId);
                            }
                            break;
                        case 6:
                            baseUrl = "http://api.twitter.com/1/direct_messages/sent.json";
                            if (o.lastId != null) {
                                o.params.put("since_id", o.lastId);
                            }
                            break;
                        default:
                            baseUrl = o.baseUrl;
                            if (o.lastId != null) {
                                o.params.put("since_id", o.lastId);
                            }
                            break;
                    }
                } else {

                    switch (currentType) {
                        case 0:
                            baseUrl = "http://api.twitter.com/1/statuses/home_timeline.json";
                            if (Gui.cache1 != null) {
                                o.params.put("since_id", Gui.cache1);
                            }
                            break;
                        case 1:
                            baseUrl = "http://api.twitter.com/1/statuses/mentions.json";
                            if (Gui.cache2 != null) {
                                o.params.put("since_id", Gui.cache2);
                            }
                            break;
                        case 2:
                            baseUrl = "http://api.twitter.com/1/direct_messages.json";
                            if (Gui.cache3 != null) {
                                o.params.put("since_id", Gui.cache3);
                            }
                            break;
                    }
                }

                // Search pages with page and rpp, the other URLs with count.
                if (baseUrl.indexOf("search.twitter") == -1) {
                    o.params.remove("page");
                    o.params.remove("rpp");
                } else {
                    o.params.remove("count");
                }

                o.loader.start(o.gfx);

                if (currentType == -1) {
                    if (!(o.type >= 0 && o.type <= 2)) {
                        redraw = true;
                    }
                }

                if (currentType == o.type) redraw = true;

                // Loading more on the shown source: search goes to the next page. Other URLs ask
                // below the oldest shown id, so 1000 gives max_id 999. Both drop since_id.
                if (redraw && o.count > 0 && o.loadingMore) {
                    try {
                        if (baseUrl.indexOf("search.twitter") != -1) {
                            o.page++;
                            o.params.put("page", o.page + "");
                            o.params.put("rpp", "20");
                            o.params.remove("since_id");
                        } else {
                            JSONObject last = (JSONObject) o.tweets.elementAt(o.tweets.size() - 1);
                            String id = last.getString("id_str");
                            long lId = Long.parseLong(id);
                            lId--;
                            o.params.put("max_id", lId + "");
                            o.params.remove("since_id");
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    o.params.remove("max_id");
                }

                o.response = consumer.accessProtectedResource(baseUrl, accessToken, o.params);

                // If updating was cleared meanwhile by stopUpdates, the response is discarded.
                // Otherwise it is parsed into pending or appended.
                if (redraw) {
                    if (!o.updating) {
                        TweetStream.stopUpdates(o);
                        System.out.println("??");
                        o.response = "";
                        o.loader.stop();
                        return;
                    }

                    o.loader.stop();

                    TweetStream.parseResponse(o);

                    // An empty list shows new tweets at once instead of waiting for Back.
                    if (o.tweets.size() == 0) TweetStream.loadPending(o);

                    if (!o.updating) {
                        TweetStream.stopUpdates(o);
                        System.out.println("???");
                        return;
                    }

                    o.updating = false;
                    TweetStream.redraw(o);

                } else {
                    // Other sources only fill their cache and unread counts.
                    o.loader.stop();
                    TweetStream.storeCached(o, currentType);
                    o.response = "";
                    TweetStream.redraw(o);
                }

            } catch (OAuthServiceProviderException e) {

                // Errors end this source. Only the shown source gets a dialog, using the "error"
                // field of a JSON body when present.
                o.updating = false;

                if (redraw) {

                    String httpMsg = e.getHTTPResponse();

                    try {
                        JSONObject response = new JSONObject(httpMsg);
                        httpMsg = response.getString("error");
                    } catch (JSONException x) {
                    }

                    TweetStream.showDialog(o, httpMsg);
                }

            } catch (IOException e) {

                o.updating = false;

                if (redraw) {
                    TweetStream.showDialog(o, "No working internet connection");
                }

            } catch (IllegalArgumentException e) {

                System.out.println(e.getMessage());

                o.updating = false;

                if (redraw) {
                    TweetStream.showDialog(o, "No working internet connection");
                }
            }

            // After each source, hide the loader and free memory if it is low.
            o.loader.stop();

            TweetStream.trimMemory(o);

            if (!done) {
                try {
                    Thread.sleep(2000);
                    continue;
                } catch (InterruptedException e) {
                }
            }
            break;
        }

        o.updating = false;
    }
}
