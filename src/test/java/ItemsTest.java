/*
 * Drives a signed-in timeline built from the stub's seed with key presses and checks where FIRE on
 * a tweet's items leads. The destinations are the image viewer, a profile, a search stream, a page
 * or link handed to the platform, a conversation, the retweeters list and a map. Each case gets to
 * its item through item, which goes through openTimeline and so starts from a fresh install every
 * time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** FIRE on a tweet walks its items; FIRE on an item opens what it names. */
public class ItemsTest {

    /** Opens the timeline (with avatars when images is on), selects row and its item. */
    static TweetStream item(boolean images, int row, int item) throws Exception {
        TweetStream stream = Phone.openTimeline();
        // Set only after the timeline is open, because fresh turns showImages off; row and item
        // are counts of DOWN presses, and the FIRE between them opens the tweet's items.
        Main.showImages = images;
        Phone.press(Canvas.DOWN, row);
        Phone.fire();
        Phone.press(Canvas.DOWN, item);
        return stream;
    }

    @Test
    public void avatarOpensTheImageViewerAndNamesOpenProfiles() throws Exception {
        TweetStream stream = item(true, 0, 0);
        Phone.fire();
        DrawImg image = (DrawImg) Phone.get(stream, "imageView");
        // Only the tail is checked: the avatar's address follows a prefix in the viewer's URL.
        assertTrue(image.url.endsWith("/http://img.example/avatars/bob.png"));
        Phone.waitFor(() -> image.image != null);
        // A second FIRE, once the image has loaded, hands the viewer's URL to the platform, which
        // Phone records from the emulator's message.
        Phone.fire();
        Phone.waitFor(() -> Phone.requested.contains(image.url));
        // SOFT_RIGHT leaves the viewer; one DOWN then reaches the item that opens bob's profile.
        Phone.press(Phone.SOFT_RIGHT);

        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        Phone.waitFor(() -> Phone.current() instanceof User);
        assertEquals("bob", ((User) Phone.current()).screenName);

        // Row 7 without images: this profile fetches bob's full name from the stub, so the wait
        // also needs loading to be false.
        item(false, 7, 1);
        Phone.fire();
        Phone.waitFor(() -> Phone.current() instanceof User && !(Boolean) Phone.get(Phone.current(), "loading"));
        assertEquals("bob", ((User) Phone.current()).screenName);
        assertEquals("Bob Baker", Phone.get(Phone.current(), "fullName"));
    }

    @Test
    public void tagsSearchAndLinksOpenAPage() throws Exception {
        TweetStream stream = item(false, 5, 1);
        Phone.fire();
        TweetStream search = Phone.stream(stream);
        assertEquals("#j2me", Phone.title(search));
        assertEquals(4, search.count);
        // The search's query does not end up in the timeline's own request parameters.
        assertNull(stream.params.get("q"));

        stream = item(false, 19, 1);
        Phone.fire();
        Phone.waitFor(() -> Phone.current() instanceof Page);
        assertEquals("http://news.example.com/phones", Phone.title(Phone.current()));
        Phone.fire();
        Phone.waitFor(() -> Phone.requested.contains("http://news.example.com/phones"));
    }

    @Test
    public void replyRetweetsAndMapOpenTheirScreens() throws Exception {
        // Item 4 of row 11 opens a new stream of two tweets whose second tweet has id 113.
        TweetStream stream = item(false, 11, 4);
        Phone.fire();
        Phone.waitFor(() -> Phone.current() != stream && Phone.current() instanceof TweetStream && ((TweetStream) Phone.current()).count == 2);
        TweetStream conversation = (TweetStream) Phone.current();
        assertEquals("Conversation", Phone.title(conversation));
        assertEquals("113", ((utils.json.JSONObject) conversation.tweets.elementAt(1)).getString("id_str"));

        item(false, 16, 2);
        Phone.fire();
        Phone.waitFor(() -> Phone.current() instanceof UserList && ((UserList) Phone.current()).users.size() > 0);
        assertEquals("Retweeters", Phone.title(Phone.current()));
        assertEquals("bob", ((utils.json.JSONObject) ((UserList) Phone.current()).users.elementAt(0)).getString("screen_name"));

        item(false, 17, 1);
        Phone.fire();
        // The wait needs the map's image, and the stub's log must hold a static map request
        // centred on the tweet's coordinates.
        Phone.waitFor(() -> Phone.current() instanceof Map && ((Map) Phone.current()).image != null);
        assertNotNull(Phone.lastRequest("staticmap?center=53.79,-1.54"));
    }

    @Test
    public void mediaAndTwitpicLinksOpenTheImageViewer() throws Exception {
        TweetStream stream = Phone.openTimeline();
        // Twenty DOWN presses reach the row past the first page, where FIRE loads more tweets; the
        // selection stays on row 20 once they arrive.
        Phone.press(Canvas.DOWN, 20);
        Phone.fire();
        Phone.waitFor(() -> !stream.loadingMore && stream.count > 20);
        // Gives the update thread time to redraw before the keys go on.
        Phone.pause(300);
        assertEquals(20, stream.selected);
        Phone.fire();
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        assertEquals("http://img.example/media/s1.png", ((DrawImg) Phone.get(stream, "imageView")).url);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Canvas.DOWN, 2);
        assertEquals(21, stream.selected);
        Phone.fire();
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        DrawImg thumb = (DrawImg) Phone.get(stream, "imageView");
        // A twitpic link opens the viewer on twitpic's thumbnail address.
        assertEquals("http://twitpic.com/show/thumb/abc12", thumb.url);
        Phone.waitFor(() -> thumb.image != null);
    }
}
