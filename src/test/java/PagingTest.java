/*
 * Checks how streams page and merge, using the stub's seed. It covers the since_id each stream
 * keeps in Gui, the cache stored when a stream is left, and how many tweets a merge of pending
 * updates keeps. Updates run by calling a stream's updater task directly instead of waiting for
 * its timer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import utils.json.JSONObject;

/** The paging and merging rules the streams rest on. */
public class PagingTest {

    @Test
    public void eachStreamAsksFromItsOwnNewestId() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        assertEquals("126", Gui.homeSinceId);
        Phone.menu(3);
        TweetStream mentions = Phone.stream(timeline);
        assertEquals("123", Gui.mentionsSinceId);
        ((TimerTask) Phone.get(mentions, "updater")).run();
        assertTrue(Phone.lastRequest("mentions.json").contains("since_id=123"));
        assertTrue(Phone.lastRequest("home_timeline.json").contains("since_id=126"));
        assertEquals("503", Gui.dmSinceId);
    }

    @Test
    public void leavingAStreamKeepsItsTenNewestAsTheCache() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        Phone.menu(3);
        TweetStream mentions = Phone.stream(timeline);
        Vector cached = (Vector) Main.lists.elementAt(0);
        // Leaving the timeline stores ten of its tweets, newest first, at index 0 of Main.lists;
        // the stream opened again later starts from them.
        assertEquals(10, cached.size());
        assertEquals("126", ((JSONObject) cached.elementAt(0)).getString("id_str"));

        Phone.stub.log.clear();
        Phone.menu(2);
        TweetStream again = Phone.stream(mentions);
        assertEquals(10, again.count);
        assertTrue(Phone.lastRequest("home_timeline.json").contains("since_id=126"));
    }

    @Test
    public void mergingPendingKeepsTheFortyNewest() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        Phone.press(Canvas.DOWN, 20);
        Phone.fire();
        Phone.waitFor(() -> !timeline.loadingMore && timeline.count > 20);
        assertEquals(26, timeline.count);
        long newest = 0;
        // Twenty new posts by another user give the updater twenty pending tweets.
        for (int i = 0; i < 20; i++) newest = Phone.stub.twitter.post("dan", "Update number " + i, 0, 0).id;

        ((TimerTask) Phone.get(timeline, "updater")).run();
        assertEquals(20, Phone.get(timeline, "newCount"));
        Phone.press(Phone.SOFT_RIGHT);
        // The merge keeps 40 of 46: the twenty new tweets on top, then the timeline's own tweets
        // from 126 down to 107.
        assertEquals(40, timeline.count);
        assertEquals("" + newest, Phone.id(timeline, 0));
        assertEquals("126", Phone.id(timeline, 20));
        assertEquals("107", Phone.id(timeline, 39));
    }
}
