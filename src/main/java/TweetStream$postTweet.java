import java.util.Hashtable;

/**
 * Posts tweet.getInput() as a new status, with location when Main.b is set. The loader stops only
 * after the result is shown.
 */
class TweetStream$postTweet extends API implements Runnable {

    private final TweetStream stream;

    TweetStream$postTweet(TweetStream o) {

        stream = o;
    }

    public void run() {

        Hashtable params = new Hashtable();

        params.put("status", stream.tweet.getInput());

        if (Main.b) {
            params.put("lat", Main.d);
            params.put("long", Main.c_2);
        }

        stream.loader.start(stream.gfx);

        get("tweet", "http://api.twitter.com/1/statuses/update.json", params, "POST");
    }

    public void handleResponse(int responseCode, String response, String errorMsg) {
        if (responseCode == 200) {
            TweetStream.showSaved(stream);
        } else {
            TweetStream.showDialog(stream, errorMsg);
        }

        stream.loader.stop();
    }

    public void notifyError(String errorCode, String errorMsg) {
        TweetStream.showDialog(stream, errorMsg);
        stream.loader.stop();
    }
}
