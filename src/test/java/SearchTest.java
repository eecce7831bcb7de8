/*
 * Drives the app through Phone's menu picks and key presses to search a word, load a second page
 * of its results and then search a hashtag, to open the trends screen and search from its first
 * tag, and to check that trends which fail to load while offline show an error. Results arrive
 * asynchronously, so each step waits on the screen's own fields, such as count and loadingMore,
 * before asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import utils.Collections;
import utils.json.JSONObject;

/** Search from the menu, and trends. */
public class SearchTest {

    @Test
    public void searchForAWordAndATagThenLoadMore() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        // Menu entry 9 opens a text prompt; cancelling it with empty text must leave the timeline
        // on screen, which the wait below checks.
        Phone.menu(9);
        Phone.type("", "Cancel");
        Phone.waitFor(() -> Phone.current() == timeline);
        // Entry 8 is search: the typed word becomes both the query and the new screen's title.
        Phone.menu(8);
        Phone.type("e", "Ok");
        TweetStream results = Phone.stream(timeline);
        assertEquals("e", Phone.title(results));
        assertEquals(20, results.count);
        assertTrue(((JSONObject) results.tweets.elementAt(0)).getString("text").toLowerCase().contains("e"));

        // Twenty downs move past the 20 result rows onto the row after them, where fire loads
        // more.
        Phone.press(Canvas.DOWN, 20);
        Phone.fire();
        // Waiting on loadingMore alone could pass before the load starts, so the count must also
        // have grown; it reaches 23, so the second page adds 3.
        Phone.waitFor(() -> !results.loadingMore && results.count > 20);
        assertEquals(23, results.count);

        Phone.menu(8);
        Phone.type("#j2me", "Ok");
        TweetStream tagged = Phone.stream(results);
        assertEquals(4, tagged.count);
        // The # of the tag reaches the server percent-encoded as %23 in the q parameter.
        assertTrue(Phone.lastRequest("search.json").contains("q=%23j2me"));
    }

    @Test
    public void trendsNameTheTagsAndOpenTheirSearch() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        Phone.menu(7);
        // The trends screen can be current before its list has loaded, so the wait needs both the
        // type and a non-empty list.
        Phone.waitFor(() -> Phone.current() instanceof Trends && ((Trends) Phone.current()).trends.size() > 0);
        Trends trends = (Trends) Phone.current();
        assertEquals("#j2me", trends.trends.elementAt(0));
        assertEquals("#coffee", trends.trends.elementAt(1));
        assertEquals("#weekend", trends.trends.elementAt(2));
        int rows = (Integer) Phone.get(trends, "visibleRows");
        // The rows must fit between the title and the menu bar: title height plus 12, plus each
        // row's text height plus 8, may not pass the screen height less the menu font height and
        // 11; with title 16, text 14, menu 14 and height 320, 28 + 12 × 22 = 292 ≤ 295, so 12 rows
        // fit.
        assertTrue(Collections.ttlFontHgt + 12 + rows * (Collections.txtFontHgt + 8) <= trends.height - Collections.menuFontHgt - 11);
        // Fire on the first trend opens a search titled with that tag.
        Phone.fire();
        TweetStream search = Phone.stream(timeline);
        assertEquals("#j2me", Phone.title(search));
        assertEquals(4, search.count);
    }

    @Test
    public void trendsThatFailToLoadShowTheErrorAndStopLoading() throws Exception {
        Phone.openTimeline();
        // Going offline makes the trends request fail, and the finally puts the network back so
        // later tests are not left offline.
        Phone.offline();
        try {
            Phone.menu(7);
            Phone.waitFor(() -> Phone.current() instanceof Trends && ((Trends) Phone.current()).showingError);
            Trends trends = (Trends) Phone.current();
            assertTrue(Phone.stopped(trends.loader));
            // The right soft key and fire close the error, and the trends screen must still be
            // current afterwards.
            Phone.press(Phone.SOFT_RIGHT);
            Phone.fire();
            assertTrue(Phone.current() == trends);
        } finally {
            Phone.online();
        }
    }
}
