/*
 * Marks the selected status as a favourite on the server. On success it sets the local favorited
 * flag, so the heart is drawn without reloading. Failures show the error text in a dialog.
 */
import java.util.Hashtable;

import utils.json.JSONException;
import utils.json.JSONObject;

class TweetStream$favThread extends API implements Runnable {

    private final TweetStream stream;

    TweetStream$favThread(TweetStream stream) {
        this.stream = stream;
    }

    public void run() {

        stream.loader.start(stream.gfx);

        Hashtable params = new Hashtable();
        String url = "http://api.twitter.com/1/favorites/create/" + stream.selId + ".json";

        get("fav", url, params, "POST");
    }

    public void handleResponse(int responseCode, String key, String errorMsg) {

        stream.loader.stop();

        if (responseCode == 200) {

            // The flag is written on the retweeted status when the row has one, because redraw
            // reads favorited from that inner status.
            JSONObject fav = (JSONObject) stream.tweets.elementAt(stream.selIndex);

            try {
                fav = fav.getJSONObject("retweeted_status");
            } catch (JSONException e) {
            }

            try {
                // If the JSON update fails the row is left unchanged, but it is still redrawn.
                fav.remove("favorited");
                fav.put("favorited", true);
            } catch (JSONException w) {
            }

            TweetStream.redraw(stream);

            return;
        }

        TweetStream.showDialog(stream, errorMsg);
    }

    public void notifyError(String key, String errorMsg) {
        stream.loader.stop();
        TweetStream.showDialog(stream, errorMsg);
    }
}
