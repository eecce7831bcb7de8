/*
 * Deletes the selected status, or the selected direct message in types 2 and 6, by its id. On
 * success it removes that row and keeps the selection inside the shorter list. run starts the
 * loader and sends the POST. The response handlers stop the loader and either redraw or show the
 * error.
 */
import java.util.Hashtable;

class TweetStream$deleteThread extends API implements Runnable {

    private final TweetStream stream;

    TweetStream$deleteThread(TweetStream stream) {

        this.stream = stream;
    }

    public void run() {

        stream.loader.start(stream.gfx);

        Hashtable params = new Hashtable();
        String url = "http://api.twitter.com/1/statuses/destroy/" + stream.selId + ".json";

        if (stream.type == 2 || stream.type == 6) {
            url = "http://api.twitter.com/1/direct_messages/destroy/" + stream.selId + ".json";
        }

        get("delete", url, params, "POST");
    }

    public void handleResponse(int responseCode, String key, String errorMsg) {

        stream.loader.stop();

        if (responseCode == 200) {

            // selIndex was set together with selId when Delete was chosen, so the removed row is
            // the one whose id was sent.
            stream.tweets.removeElementAt(stream.selIndex);
            stream.count = stream.tweets.size();

            if (stream.count == 0) {
                stream.selected = stream.topIndex = 0;
            } else {
                // Removing the last row moves the marks back one: 5 rows with selected 4 leave
                // count 4 and selected 3. Earlier rows keep their positions.
                stream.selected = (stream.selected >= stream.count) ? stream.selected - 1 : stream.selected;
                stream.topIndex = (stream.topIndex >= stream.count) ? stream.topIndex - 1 : stream.topIndex;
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
