/*
 * Walks a reply chain backwards on its own thread. run fetches the status named by statusId,
 * appends it to stream.tweets and queues a redraw. It then follows that status's
 * in_reply_to_status_id_str to the parent and repeats. The list ends up with the starting status
 * first and each older parent after it, growing on screen as each fetch returns, while the loader
 * animation covers the whole walk.
 */
import java.io.IOException;
import java.util.Hashtable;

import net.oauth.j2me.OAuthServiceProviderException;

import utils.json.JSONException;
import utils.json.JSONObject;

class TweetStream$Conversation extends API implements Runnable {

    private String statusId;
    private final TweetStream stream;

    TweetStream$Conversation(TweetStream stream, String next) {
        this.stream = stream;
        statusId = next;
    }

    public void run() {

        // loadConversation recurses synchronously, so stop runs only after the last parent has
        // been fetched or a fetch has failed.
        stream.loader.start(stream.gfx);
        loadConversation(statusId);
        stream.loader.stop();
    }

    private void loadConversation(String next) {

        Hashtable params;

        try {

            String reply = null;
            params = new Hashtable();
            params.put("include_entities", "1");
            String response = consumer.accessProtectedResource("http://api.twitter.com/1/statuses/show/" + next + ".json", accessToken, params);

            try {

                JSONObject singleTweet = new JSONObject(response);

                reply = singleTweet.getString("in_reply_to_status_id_str");

                // Inserting at size() appends the row, and count is resynced so the next redraw
                // paints it.
                stream.tweets.insertElementAt(singleTweet, stream.tweets.size());
                stream.count = stream.tweets.size();

                TweetStream.redraw(stream);

                // A reply id of "null" or empty ends the chain. Each parent adds one nested call,
                // so a chain of N statuses nests N calls. Any JSON, OAuth or IO error stops the
                // walk and keeps the rows already added.
                if (!reply.equals("null") && !reply.equals("")) {
                    loadConversation(reply);
                }

            } catch (JSONException e) {
                System.out.println(e);
            }
        } catch (OAuthServiceProviderException e) {
            System.out.println(e);
        } catch (IOException e) {
            System.out.println(e);
        }
    }
}
