/*
 * Runs on its own thread, which keyPressed starts when the new-tweet editor is sent. run builds
 * the parameters and calls get, and the two handlers report the outcome through showSaved or an
 * error dialog.
 */
import java.util.Hashtable;

/**
 * Posts tweet.getInput() as a new status, with location when Main.showLocation is set. The loader stops only
 * after the result is shown.
 */
class TweetStream$postTweet extends API implements Runnable {

    private final TweetStream stream;

    TweetStream$postTweet(TweetStream stream) {

        this.stream = stream;
    }

    public void run() {

        Hashtable params = new Hashtable();

        // The editor object stays assigned after the send key closes it, so its input can still be
        // read here.
        params.put("status", stream.tweet.getInput());

        if (Main.showLocation) {
            params.put("lat", Main.latitude);
            params.put("long", Main.longitude);
        }

        stream.loader.start(stream.gfx);

        get("tweet", "http://api.twitter.com/1/statuses/update.json", params, "POST");
    }

    public void handleResponse(int responseCode, String key, String errorMsg) {
        if (responseCode == 200) {
            TweetStream.showSaved(stream);
        } else {
            TweetStream.showDialog(stream, errorMsg);
        }

        stream.loader.stop();
    }

    public void notifyError(String key, String errorMsg) {
        TweetStream.showDialog(stream, errorMsg);
        stream.loader.stop();
    }
}
