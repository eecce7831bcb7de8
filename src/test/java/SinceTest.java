/*
 * Builds post times a given number of seconds in the past, in UTC, in both the API's layout and
 * the search results' comma layout. It then checks the age text that Since.at returns: seconds,
 * minutes, hours, Yesterday with a clock time, or a full date beyond that. Login.offset, reset to
 * "0" before each test, shifts the posted time by the account's seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

/** The ages on every row: Since.at reads both date layouts and picks the coarsest unit. */
public class SinceTest {

    /**
     * Formats now minus the given seconds in the given layout, in UTC and with US day and month
     * names, so the text parses the same on any host.
     */
    static String ago(long seconds, String layout) {
        SimpleDateFormat format = new SimpleDateFormat(layout, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    static String api(long seconds) {
        return ago(seconds, "EEE MMM dd HH:mm:ss Z yyyy");
    }

    @Before
    public void noOffset() {
        Login.offset = "0";
    }

    @Test
    public void readsTheApiAndTheSearchLayouts() {
        assertEquals("~ 5 mins ago", Since.at(api(320)));
        assertEquals("~ 5 mins ago", Since.at(ago(320, "EEE, dd MMM yyyy HH:mm:ss Z")));
    }

    @Test
    public void picksTheCoarsestUnit() {
        assertEquals("~ 30 secs ago", Since.at(api(30)));
        assertEquals("~ 1 min ago", Since.at(api(70)));
        assertEquals("~ an hr ago", Since.at(api(3700)));
        // Three hours and one minute read as "3 hrs", with the minutes dropped.
        assertEquals("~ 3 hrs ago", Since.at(api(3 * 3600 + 60)));
        assertTrue(Since.at(api(30 * 3600)).startsWith("Yesterday @ "));
        String threeDays = Since.at(api(3 * 86400));
        assertTrue(threeDays, threeDays.matches(new SimpleDateFormat("MMM", Locale.US).format(new Date(System.currentTimeMillis() - 3 * 86400000L))
                + " \\d{1,2}, \\d{4} \\d{1,2}:\\d{2} [AP]M"));
    }

    @Test
    public void theAccountsOffsetShiftsThePostedTime() {
        // An offset of -3600 adds an hour to the age, so 320 s reads as an hour; +3600 takes an
        // hour off, so 3920 s reads as 5 mins.
        Login.offset = "-3600";
        assertEquals("~ an hr ago", Since.at(api(320)));
        Login.offset = "+3600";
        assertEquals("~ 5 mins ago", Since.at(api(3600 + 320)));
        Login.offset = "";
        assertEquals("~ 5 mins ago", Since.at(api(3600 + 320)));
        // With +7200, a post 30 hours old counts as 28 hours old: still Yesterday, shown at the
        // 12-hour clock time from 28 hours back.
        Login.offset = "+7200";
        assertEquals("Yesterday @ " + ago(28 * 3600, "K:mm a"), Since.at(api(30 * 3600)));
    }
}
