/*
 * Exercises composing from the menu and each entry of a tweet's own menu: posting, an over-long
 * tweet that shows its error, reply, quote, direct message, retweet, toggling a favourite,
 * deleting one's own tweet, and the error dialog shown when the network is gone. The server's
 * status and message lists are read afterwards to prove what was sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import stub.Twitter;
import utils.json.JSONObject;

/** A new tweet from the menu, and the menu of a tweet. */
public class TweetMenuTest {

    /**
     * The latest status stored on the server, the last in its list.
     */
    static Twitter.Status last() {
        return Phone.stub.twitter.statuses.get(Phone.stub.twitter.statuses.size() - 1);
    }

    @Test
    public void newTweetIsPostedAndOverLongOneShowsTheError() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        Phone.menu(1);
        Phone.type("Posting from the phone", "Ok");
        TweetStream stream = Phone.screen(TweetStream.class);
        Phone.press(Phone.SOFT_LEFT);
        // Waits both for the post to reach the server and for the stream's flash notice.
        Phone.waitFor(() -> last().text.equals("Posting from the phone") && (Boolean) Phone.get(stream, "flash"));
        assertEquals("ann", last().user);

        StringBuffer text = new StringBuffer();
        while (text.length() <= 140) text.append("long ");
        Phone.menu(1);
        Phone.type(text.toString(), "Ok");
        TweetStream again = Phone.screen(TweetStream.class);
        // Text over 140 characters still opens the compose view; the limit only shows up after
        // sending.
        assertTrue((Boolean) Phone.get(again, "composing"));
        Phone.press(Phone.SOFT_LEFT);
        int width = utils.Collections.txtFont.stringWidth("Status is over 140 characters.");
        // The dialog's text must measure as wide as the over-140 message, and the last stored
        // status is still the earlier one, so nothing was posted.
        Phone.waitFor(() -> (Boolean) Phone.get(again, "dialogOpen") && FormattedString.wordWidth == width);
        assertEquals("ann", last().user);
        assertEquals("Posting from the phone", last().text);
    }

    @Test
    public void replyQuoteAndDmAddressTheAuthor() throws Exception {
        TweetStream stream = Phone.openTimeline();
        // Eleven downs select row 11, which is tweet 115.
        Phone.press(Canvas.DOWN, 11);
        assertEquals("115", ((JSONObject) stream.tweets.elementAt(11)).getString("id_str"));

        // The first menu entry is reply; the field is prefilled with the names from the tweet,
        // each with @ and a space, leaving out the signed-in account's own name.
        Phone.press(Canvas.RIGHT, 1);
        Phone.fire();
        assertEquals("@bob @cat @dan ", Phone.field());
        Phone.type(Phone.field() + "count me in", "Ok");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> last().text.equals("@bob @cat @dan count me in"));
        // replyTo links the reply to tweet 115.
        assertEquals(115, last().replyTo);

        Phone.press(Canvas.RIGHT, 1);
        // The third entry quotes the whole text in double quotes, and Ok sends it unchanged.
        Phone.press(Canvas.DOWN, 2);
        Phone.fire();
        assertEquals("\"@bob @cat @dan same here, and @ann too\"", Phone.field());
        Phone.command("Ok");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> last().text.startsWith("\"@bob"));

        Phone.press(Canvas.RIGHT, 1);
        // The fourth entry sends a direct message to the author; the server then holds four
        // messages, the newest at index 3.
        Phone.press(Canvas.DOWN, 3);
        Phone.fire();
        Phone.type("See you at the meetup", "Ok");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.stub.twitter.messages.size() == 4);
        Twitter.Message dm = Phone.stub.twitter.messages.get(3);
        assertEquals("bob", dm.to);
        assertEquals("See you at the meetup", dm.text);
    }

    @Test
    public void retweetFavUnfavAndDeleteOwn() throws Exception {
        TweetStream stream = Phone.openTimeline();
        Phone.press(Canvas.DOWN, 11);
        // The second entry retweets: the new status belongs to the signed-in account and points
        // back at 115.
        Phone.press(Canvas.RIGHT, 1);
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        Phone.waitFor(() -> last().retweetOf == 115);
        assertEquals("ann", last().user);

        JSONObject tweet = (JSONObject) stream.tweets.elementAt(11);
        Phone.press(Canvas.RIGHT, 1);
        // The fifth entry toggles the favourite: the first press sets favorited on the row's JSON
        // and adds it on the server, and the second clears both.
        Phone.press(Canvas.DOWN, 4);
        Phone.fire();
        Phone.waitFor(() -> tweet.optBoolean("favorited"));
        assertTrue(Phone.stub.twitter.favorites.contains("ann 115"));
        Phone.press(Canvas.RIGHT, 1);
        Phone.press(Canvas.DOWN, 4);
        Phone.fire();
        Phone.waitFor(() -> !tweet.optBoolean("favorited"));
        assertTrue(!Phone.stub.twitter.favorites.contains("ann 115"));

        // Row 10, tweet 116, is the signed-in account's own tweet, so its fourth entry deletes it;
        // the stream falls to 19 rows and 115 moves up into row 10.
        Phone.press(Canvas.UP, 1);
        assertEquals("116", ((JSONObject) stream.tweets.elementAt(10)).getString("id_str"));
        Phone.press(Canvas.RIGHT, 1);
        Phone.press(Canvas.DOWN, 3);
        Phone.fire();
        Phone.waitFor(() -> stream.count == 19);
        assertNull(Phone.stub.twitter.status(116));
        assertEquals("115", ((JSONObject) stream.tweets.elementAt(10)).getString("id_str"));
    }

    @Test
    public void aLostConnectionShowsItsErrorAndStopsTheLoader() throws Exception {
        TweetStream stream = Phone.openTimeline();
        // The first update fetches the timeline alone, then waits 2 s before it ends.
        Phone.pause(2500);
        Phone.offline();
        try {
            Phone.press(Canvas.DOWN, 9);
            assertEquals("117", Phone.id(stream, 9));
            // Retweet, then Unfav: 117 is one of ann's favourites.
            for (int option : new int[] {1, 4}) {
                Phone.press(Canvas.RIGHT, 1);
                Phone.press(Canvas.DOWN, option);
                Phone.fire();
                // Each failed action must open an error dialog and stop the stream's loader; the
                // right soft key closes the dialog before the next try.
                Phone.waitFor(() -> (Boolean) Phone.get(stream, "dialogOpen"));
                assertTrue(Phone.stopped(stream.loader));
                Phone.press(Phone.SOFT_RIGHT);
            }
        } finally {
            // Going back online in the finally keeps the network state from leaking into later
            // tests.
            Phone.online();
        }
    }
}
