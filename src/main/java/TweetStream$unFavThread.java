/*
 * Removes the selected status from favourites and, on success, stores favorited as false on the
 * row so the heart disappears on the next redraw. Failures show the error text in a dialog.
 */
import java.util.Hashtable;

import utils.json.JSONException;
import utils.json.JSONObject;

class TweetStream$unFavThread extends API implements Runnable {

    private final TweetStream stream;

    TweetStream$unFavThread(TweetStream stream) {
        this.stream = stream;
    }

    public void run() {

        stream.loader.start(stream.gfx);

        Hashtable params = new Hashtable();
        String url = "http://api.twitter.com/1/favorites/destroy/" + stream.selId + ".json";

        get("unfav", url, params, "POST");
    }

    public void handleResponse(int responseCode, String key, String errorMsg) {

        stream.loader.stop();

        if (responseCode == 200) {

            // The row comes from selIndex, set when Unfav was chosen. The flag is written on the
            // inner retweeted status when there is one, because that is the object redraw reads it
            // from.
            JSONObject fav = (JSONObject) stream.tweets.elementAt(stream.selIndex);

            try {

                fav = fav.getJSONObject("retweeted_status");

            } catch (JSONException e) {
            }

            try {

                fav.remove("favorited");
                fav.put("favorited", false);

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
