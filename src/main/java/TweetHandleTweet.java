/*
 * Posts the text typed in a TweetHandle as a status update, adding the stored latitude and
 * longitude when Main.showLocation is true.
 */
import java.util.Hashtable;

class TweetHandleTweet extends API {
    private final TweetHandle handle;
    
    TweetHandleTweet(TweetHandle handle) {
        super();
        this.handle = handle;
    }
    
    public void tweet() {
        Hashtable params = new Hashtable();
        params.put("status", handle.tweet.getInput());
        if (Main.showLocation == true) {
            params.put("lat", Main.latitude);
            params.put("long", Main.longitude);
        }
        get("tweet", "http://api.twitter.com/1/statuses/update.json", params, "POST");
    }
}
