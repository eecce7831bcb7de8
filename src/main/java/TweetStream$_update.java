/*
 * Fetches new statuses for a TweetStream and, in the same pass, refreshes the other cached
 * timelines 0..2, all inside the constructor on the calling thread. stream.updating serves as the
 * pass guard, and stopUpdates clears it to make a running pass drop its result. The stream's own
 * source is parsed into pending, or appended when loading more. Other timelines go into Main.lists
 * and raise their unread counts. Gui since ids and stream.lastId limit requests to statuses newer
 * than the last one seen.
 */
import java.io.IOException;
import java.util.Vector;

import net.oauth.j2me.OAuthServiceProviderException;

import utils.json.JSONException;
import utils.json.JSONObject;

public class TweetStream$_update extends API {

    public TweetStream$_update(TweetStream stream) {

        // A pass already marked as running makes this one return at once. The Load more key clears
        // the flag first so its pass gets through.
        if (stream.updating) {
            return;
        }

        stream.updating = true;

        Vector timelines;
        String baseUrl = "";

        // An empty stream of type 0..2 first adopts the cached Vector from Main.lists, so the
        // stream and the cache hold the same Vector. If the cache is empty too, the since id is
        // cleared and the next request fetches the latest statuses without a lower bound.
        if (stream.tweets.size() < 1 && (stream.type >= 0 && stream.type < 3)) {

            stream.tweets = (Vector) Main.lists.elementAt(stream.type);

            stream.response = "";

            stream.count = stream.tweets.size();

            if (stream.count == 0) {

                switch (stream.type) {
                    case 0:
                        Gui.homeSinceId = null;
                        break;
                    case 1:
                        Gui.mentionsSinceId = null;
                        break;
                    case 2:
                        Gui.dmSinceId = null;
                        break;
                }

            } else {
                TweetStream.redraw(stream);
            }
        }

        timelines = new Vector();

        // Slot 0 is the stream's own source: its type for 0..2, and -1 for any other source such
        // as search, public, sent DMs or a custom URL.
        if (stream.type >= -1 && stream.type < 3) {
            timelines.addElement(stream.type + "");
        } else {
            timelines.addElement("-1");
        }

        // The other timelines are added only when params does not hold exactly two entries and the
        // stream is not backOnly. For type 0 this gives "0","1","2", and for type 3 it gives
        // "-1","0","1","2".
        if (stream.params.size() != 2 && !stream.backOnly) {
            for (int j = 0; j < 3; j++) {
                if (j != stream.type) {
                    timelines.addElement(j + "");
                }
            }
        }

        // While loading more, done makes the loop break after its first request, which is the
        // stream's own source. Otherwise each request is followed by a 2 s pause before the next
        // timeline.
        boolean done = stream.loadingMore;

        for (int i = 0; i < timelines.size(); i++) {

            int currentType = Integer.parseInt((String) timelines.elementAt(i));
            // params is reused across requests and passes, so since_id is dropped and count reset
            // before each URL is chosen. Otherwise one timeline's since id would be sent with the
            // next.
            stream.params.remove("since_id");
            stream.params.put("count", "20");
            stream.params.put("include_entities", "1");

            boolean redraw = false;

            try {
                if (currentType == -1) {

                    if (stream.type >= 0 && stream.type < 3) {
                        continue;
                    }

                    // Sources without a Gui since id resume from stream.lastId, which
                    // parseResponse sets from the first status of the last reply.
                    switch (stream.type) {
                        case 3:
                            baseUrl = "http://api.twitter.com/1/statuses/public_timeline.json";
                            if (stream.lastId != null) {
                                stream.params.put("since_id", stream.lastId);
                            }
                            break;
                        case 4:
                            baseUrl = "http://api.twitter.com/1/statuses/retweets_of_me.json";
                            if (stream.lastId != null) {
                                stream.params.put("since_id", stream.lastId);
                            }
                            break;
                        case 6:
                            baseUrl = "http://api.twitter.com/1/direct_messages/sent.json";
                            if (stream.lastId != null) {
                                stream.params.put("since_id", stream.lastId);
                            }
                            break;
                        default:
                            baseUrl = stream.baseUrl;
                            if (stream.lastId != null) {
                                stream.params.put("since_id", stream.lastId);
                            }
                            break;
                    }
                } else {

                    switch (currentType) {
                        case 0:
                            baseUrl = "http://api.twitter.com/1/statuses/home_timeline.json";
                            if (Gui.homeSinceId != null) {
                                stream.params.put("since_id", Gui.homeSinceId);
                            }
                            break;
                        case 1:
                            baseUrl = "http://api.twitter.com/1/statuses/mentions.json";
                            if (Gui.mentionsSinceId != null) {
                                stream.params.put("since_id", Gui.mentionsSinceId);
                            }
                            break;
                        case 2:
                            baseUrl = "http://api.twitter.com/1/direct_messages.json";
                            if (Gui.dmSinceId != null) {
                                stream.params.put("since_id", Gui.dmSinceId);
                            }
                            break;
                    }
                }

                // Search URLs page with page and rpp, while the other endpoints use count. Each
                // request keeps only the paging keys its URL uses.
                if (baseUrl.indexOf("search.twitter") == -1) {
                    stream.params.remove("page");
                    stream.params.remove("rpp");
                } else {
                    stream.params.remove("count");
                }

                stream.loader.start(stream.gfx);

                // redraw marks the request for the stream's own source: its reply is parsed into
                // the stream and errors are shown. The other timelines are only cached, and their
                // errors stay silent.
                if (currentType == -1) {
                    if (!(stream.type >= 0 && stream.type <= 2)) {
                        redraw = true;
                    }
                }

                if (currentType == stream.type) redraw = true;

                // Loading more on the shown source: search goes to the next page. Other URLs ask
                // below the oldest shown id, so 1000 gives max_id 999. Both drop since_id.
                if (redraw && stream.count > 0 && stream.loadingMore) {
                    try {
                        if (baseUrl.indexOf("search.twitter") != -1) {
                            stream.page++;
                            stream.params.put("page", stream.page + "");
                            stream.params.put("rpp", "20");
                            stream.params.remove("since_id");
                        } else {
                            JSONObject last = (JSONObject) stream.tweets.elementAt(stream.tweets.size() - 1);
                            String id = last.getString("id_str");
                            long lId = Long.parseLong(id);
                            lId--;
                            stream.params.put("max_id", lId + "");
                            stream.params.remove("since_id");
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    // Regular polls drop any max_id left by an earlier load-more, since it would
                    // cap them below the rows already shown.
                    stream.params.remove("max_id");
                }

                // Blocks until the signed request returns. The body is kept in stream.response for
                // parseResponse or storeCached to read.
                stream.response = consumer.accessProtectedResource(baseUrl, accessToken, stream.params);

                if (redraw) {
                    // updating is false here when stopUpdates ran during the request, for example
                    // because the user opened another screen. The response is then dropped and the
                    // timer stopped.
                    if (!stream.updating) {
                        TweetStream.stopUpdates(stream);
                        System.out.println("??");
                        stream.response = "";
                        stream.loader.stop();
                        return;
                    }

                    stream.loader.stop();

                    TweetStream.parseResponse(stream);

                    // A stream with no rows shows the new statuses at once instead of behind the
                    // pending counter.
                    if (stream.tweets.size() == 0) TweetStream.loadPending(stream);

                    if (!stream.updating) {
                        TweetStream.stopUpdates(stream);
                        System.out.println("???");
                        return;
                    }

                    // Once the flag is cleared, a timer tick may start another pass while this
                    // loop goes on with the other timelines.
                    stream.updating = false;
                    TweetStream.redraw(stream);

                } else {
                    stream.loader.stop();
                    // storeCached adds the statuses to the shared cache and raises that timeline's
                    // unread count, and the redraw updates the badge in the title.
                    TweetStream.storeCached(stream, currentType);
                    stream.response = "";
                    TweetStream.redraw(stream);
                }

            } catch (OAuthServiceProviderException e) {

                // When the error body parses as JSON, its "error" field is shown; otherwise the
                // raw HTTP text is shown.
                stream.updating = false;

                if (redraw) {

                    String httpMsg = e.getHTTPResponse();

                    try {
                        JSONObject response = new JSONObject(httpMsg);
                        httpMsg = response.getString("error");
                    } catch (JSONException x) {
                    }

                    TweetStream.showDialog(stream, httpMsg);
                }

            } catch (IOException e) {

                stream.updating = false;

                if (redraw) {
                    TweetStream.showDialog(stream, "No working internet connection");
                }

            } catch (IllegalArgumentException e) {

                // An IllegalArgumentException from the request is reported the same way as a lost
                // connection.
                System.out.println(e.getMessage());

                stream.updating = false;

                if (redraw) {
                    TweetStream.showDialog(stream, "No working internet connection");
                }
            }

            stream.loader.stop();

            // Runs after every request, so memory is checked before the next timeline's reply is
            // read.
            TweetStream.trimMemory(stream);

            if (!done) {
                try {
                    Thread.sleep(2000);
                    continue;
                } catch (InterruptedException e) {
                }
            }
            break;
        }

        // Also reached after the loop breaks, so the guard is always open again for the next timer
        // tick once a pass ends normally.
        stream.updating = false;
    }
}
