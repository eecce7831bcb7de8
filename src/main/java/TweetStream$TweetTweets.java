/*
 * Sends the text from the reply, quote or DM editor, doing all of its work in the constructor on
 * the calling thread. For a DM the recipient is read from the selected row, and replies and quotes
 * are posted as status updates. The outcome is reported through showSaved or an error dialog on
 * the stream.
 */
import java.util.Hashtable;

import utils.json.JSONException;
import utils.json.JSONObject;

class TweetStream$TweetTweets extends API {

    private final TweetStream stream;

    TweetStream$TweetTweets(TweetStream stream) {

        this.stream = stream;
        Hashtable params = new Hashtable();
        // call is the key handed to get. It stays "reply" for quotes as well as replies and
        // becomes "dm" only on the DM branch.
        String call = "reply";
        String url = "http://api.twitter.com/1/statuses/update.json";

        if (stream.composeDm) {

            try {

                JSONObject tweet = (JSONObject) stream.tweets.elementAt(stream.selected);

                // Types 2 and 6 hold direct messages, which carry sender and recipient objects
                // instead of a user object.
                if (stream.type != 2 && stream.type != 6) {

                    try {
                        // For a retweet row the DM goes to the original author. On a plain status
                        // the lookup throws and tweet stays the row itself.
                        tweet = tweet.getJSONObject("retweeted_status");
                    } catch (JSONException w) {
                    }

                    JSONObject user = tweet.getJSONObject("user");
                    params.put("screen_name", user.getString("screen_name"));

                } else {

                    // In the inbox (2) the other party is the sender, and in sent messages (6) it
                    // is the recipient.
                    String dmSender = (stream.type == 2) ? "sender" : "recipient";

                    try {

                        JSONObject user = tweet.getJSONObject(dmSender);
                        params.put("screen_name", user.getString("screen_name"));

                    } catch (JSONException w) {
                    }
                }

            } catch (JSONException w) {

            }

            // The text is added even when no screen_name was found, so the request is still sent.
            params.put("text", stream.tweet.getInput());
            call = "dm";
            url = "http://api.twitter.com/1/direct_messages/new.json";
        }

        // Replies and quotes are posted as updates tied to selId, with location when Main.showLocation is
        // set.
        if (stream.composeReply || stream.composeQuote) {

            if (Main.showLocation) {
                params.put("lat", Main.latitude);
                params.put("long", Main.longitude);
            }

            // selId holds the row's status id, or the inner id for a retweet, set when the option
            // was chosen. Quotes are therefore also posted as replies to that status.
            params.put("in_reply_to_status_id", stream.selId + "");
            params.put("status", stream.tweet.getInput());
        }

        get(call, url, params, "POST");
    }

    /**
     * Code 200 flashes the done mark. Any other code shows errorMsg in a dialog, which waits if an
     * overlay is open.
     */
    public void handleResponse(int responseCode, String key, String errorMsg) {

        if (responseCode == 200) {
            TweetStream.showSaved(stream);
        } else {
            TweetStream.showDialog(stream, errorMsg);
        }
    }

    public void notifyError(String key, String errorMsg) {

        TweetStream.showDialog(stream, errorMsg);
    }
}
