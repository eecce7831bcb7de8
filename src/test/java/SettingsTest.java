/*
 * Checks the settings screen. The update rate steps with the left and right keys and stops at 1,
 * and it can also be typed. The images option toggles, and both values are saved on Back and read
 * again at a restart. The second test deletes a linked account after a confirm prompt, checks the
 * unlink request, and signs in again after returning to the login form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Settings; the values are saved on Back and read at the next start. */
public class SettingsTest {

    @Test
    public void rateAndImagesAreSavedAndReadAtTheNextStart() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        Phone.menu(10);
        Phone.waitFor(() -> Phone.current() instanceof Settings);
        // The rate starts at 3: one right gives 4, three lefts give 1, and a further left stays at
        // 1, so 1 is the floor.
        Phone.press(Canvas.RIGHT, 1);
        assertEquals(4, Main.updateInterval);
        Phone.press(Canvas.LEFT, 3);
        assertEquals(1, Main.updateInterval);
        Phone.press(Canvas.LEFT, 1);
        assertEquals(1, Main.updateInterval);
        // Fire on the rate opens a prompt whose number replaces the value outright, here 7,
        // without stepping.
        Phone.fire();
        Phone.type("7", "Ok");
        assertEquals(7, Main.updateInterval);
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        assertTrue(Main.showImages);
        // Leaving with the right soft key writes the values; update_interval is stored as the
        // string "7".
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() == timeline);
        assertEquals("7", Phone.settings().getString("update_interval"));

        // Overwriting the fields before the restart proves that 7 and true come back from the
        // saved store, not from values left in memory.
        Main.updateInterval = 3;
        Main.showImages = false;
        Phone.restart();
        assertEquals(7, Main.updateInterval);
        assertTrue(Main.showImages);
        Phone.screen(Gui.class);
    }

    @Test
    public void deleteAccountAsksThenUnlinksIt() throws Exception {
        Phone.fresh();
        Phone.signIn("ann@example.com", "twhii");
        Phone.screen(Gui.class);
        // Down once and fire open the second account's timeline.
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        TweetStream timeline = Phone.stream(null);
        Phone.menu(10);
        Phone.waitFor(() -> Phone.current() instanceof Settings);
        Settings settings = (Settings) Phone.current();
        // Down twice reaches the delete row; fire only asks first, setting confirmingDelete.
        Phone.press(Canvas.DOWN, 2);
        Phone.fire();
        assertTrue((Boolean) Phone.get(settings, "confirmingDelete"));
        // The left soft key confirms: the app returns to the accounts screen with one account
        // left, and a delete_profile request names the removed account along with the session
        // token.
        Phone.press(Phone.SOFT_LEFT);
        Phone.screen(Gui.class);
        assertEquals(1, Main.accounts.length());
        assertEquals("ann", Main.accounts.getJSONObject(0).getString("user"));
        Phone.waitFor(() -> Phone.lastRequest("GET https://app.example/api/delete_profile.php?token=session-ann&user=annbiz") != null);

        Phone.menu(13);
        Phone.waitFor(() -> Phone.current() instanceof Login);
        Phone.signIn("ann@example.com", "twhii");
        Phone.screen(Gui.class);
        assertEquals(1, Main.accounts.length());
        assertFalse(timeline == Phone.current());
    }
}
