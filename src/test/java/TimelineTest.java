/*
 * Walks the home timeline. A refresh run by hand finds a newly posted tweet but only counts it as
 * new, the right soft key merges it on top, and fire on the row after the last one loads older
 * tweets by max_id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The home timeline, its refresh into pending, the merge and "Load more...". */
public class TimelineTest {

    @Test
    public void refreshQueuesNewTweetsThatBackMergesAndLoadMoreFetchesOlder() throws Exception {
        TweetStream stream = Phone.openTimeline();
        assertEquals(20, stream.count);
        assertEquals("126", Phone.id(stream, 0));
        long fresh = Phone.stub.twitter.post("bob", "Fresh from the bus stop", 0, 0).id;

        ((TimerTask) Phone.get(stream, "updater")).run();
        assertEquals(1, Phone.get(stream, "newCount"));
        assertEquals(20, stream.count);
        assertTrue(Phone.lastRequest("home_timeline").contains("since_id=126"));
        // The refresh also fills Gui.unreadCounts, here 3 at index 1 and 2 at index 2.
        assertEquals(3, ((Integer) Gui.unreadCounts.elementAt(1)).intValue());
        assertEquals(2, ((Integer) Gui.unreadCounts.elementAt(2)).intValue());

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(21, stream.count);
        assertEquals("" + fresh, Phone.id(stream, 0));

        // 21 downs reach index 21, one past the last of 21 rows, which is the load-more row.
        Phone.press(Canvas.DOWN, 21);
        assertEquals(21, stream.selected);
        Phone.fire();
        Phone.waitFor(() -> !stream.loadingMore && stream.count > 21);
        assertEquals(27, stream.count);
        // Older tweets are asked for by max_id=106; six arrive, making 27 in all and ending at
        // 101.
        assertTrue(Phone.lastRequest("home_timeline").contains("max_id=106"));
        assertEquals("101", Phone.id(stream, 26));
    }
}
