/*
 * Opens the mentions, direct messages and retweets-of-me streams from the timeline menu and checks
 * what each lists. The direct message test also switches between inbox and sent through the right
 * soft key's list, where the stream's type tells the two apart. It then replies to one message and
 * deletes another, checking the server's message list after each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import stub.Twitter;
import utils.json.JSONObject;

/** Mentions, direct messages and retweets of me, each from the menu. */
public class StreamsTest {

    /**
     * Casts row i of a stream's tweets vector to its JSON object.
     */
    static JSONObject row(TweetStream stream, int i) {
        return (JSONObject) stream.tweets.elementAt(i);
    }

    @Test
    public void mentionsListTheTweetsNamingTheAccount() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        Phone.menu(3);
        TweetStream mentions = Phone.stream(timeline);
        assertEquals("Mentions", Phone.title(mentions));
        assertEquals(3, mentions.count);
        for (int i = 0; i < 3; i++) assertTrue(row(mentions, i).getString("text").contains("@ann"));
    }

    @Test
    public void retweetsOfMeListTheAccountsRetweetedTweets() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        Phone.menu(6);
        TweetStream retweets = Phone.stream(timeline);
        assertEquals(1, retweets.count);
        assertEquals("104", row(retweets, 0).getString("id_str"));
    }

    @Test
    public void directMessagesInboxSentReplyAndDelete() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        Phone.menu(4);
        TweetStream inbox = Phone.stream(timeline);
        assertEquals(2, inbox.count);
        assertEquals("cat", row(inbox, 0).getJSONObject("sender").getString("screen_name"));

        // The right soft key opens a list whose second entry switches to sent messages, type 6;
        // the same steps from sent return to the inbox, type 2.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        TweetStream sent = Phone.stream(inbox);
        assertEquals(6, sent.type);
        assertEquals("502", row(sent, 0).getString("id_str"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        inbox = Phone.stream(sent);
        assertEquals(2, inbox.type);

        // The right key opens the selected message's menu, and fire on its first entry replies to
        // the sender.
        Phone.press(Canvas.RIGHT, 1);
        Phone.fire();
        Phone.type("Sending it now", "Ok");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> last().text.equals("Sending it now"));
        assertEquals("cat", last().to);

        // The second entry of that menu deletes the message: the inbox drops to one row and the
        // server no longer holds message 503.
        Phone.press(Canvas.RIGHT, 1);
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        TweetStream shown = inbox;
        Phone.waitFor(() -> shown.count == 1);
        assertEquals("501", row(inbox, 0).getString("id_str"));
        for (Twitter.Message m : Phone.stub.twitter.messages) assertTrue(m.id != 503);
    }

    /**
     * The newest message the server stores, the last in its list.
     */
    static Twitter.Message last() {
        return Phone.stub.twitter.messages.get(Phone.stub.twitter.messages.size() - 1);
    }
}
