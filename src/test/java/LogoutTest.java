/*
 * Signs in and picks menu item 13 from the accounts screen, then checks that the token, the
 * account list and the saved token are gone. After signing in again, item 14 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Logout and Exit from the menu. */
public class LogoutTest {

    @Test
    public void logoutForgetsTheAccountsAndExitEnds() throws Exception {
        Phone.fresh();
        Phone.signIn("ann@example.com", "twhii");
        Phone.screen(Gui.class);
        Phone.menu(13);
        Phone.waitFor(() -> Phone.current() instanceof Login);
        assertNull(Main.token);
        assertEquals(0, Main.accounts.length());
        // Phone.settings reads the record stored in RMS, so this checks storage and not only
        // memory.
        assertFalse(Phone.settings().has("token"));

        Phone.signIn("ann@example.com", "twhii");
        Phone.screen(Gui.class);
        Phone.menu(14);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}
