/*
 * Retweets the status whose id is in selId, showing the loader during the POST and then the done
 * mark or an error dialog. No row is changed locally, so the retweet count updates only when the
 * timeline is fetched again.
 */
import java.util.Hashtable;

class TweetStream$retweetThread extends API implements Runnable {

    private final TweetStream stream;

    TweetStream$retweetThread(TweetStream stream) {

        this.stream = stream;
    }

    public void run() {

        stream.loader.start(stream.gfx);

        Hashtable params = new Hashtable();
        // For a retweet row, selId is the inner status id, so the original status is retweeted.
        String url = "http://api.twitter.com/1/statuses/retweet/" + stream.selId + ".json";

        get("retweet", url, params, "POST");
    }

    public void handleResponse(int responseCode, String key, String errorMsg) {

        stream.loader.stop();

        if (responseCode == 200) {

            TweetStream.showSaved(stream);
            return;
        }

        TweetStream.showDialog(stream, errorMsg);
    }

    public void notifyError(String key, String errorMsg) {
        stream.loader.stop();
        TweetStream.showDialog(stream, errorMsg);
    }
}
