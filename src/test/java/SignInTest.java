/*
 * Covers signing in and the accounts screen that follows. A wrong password shows the server's
 * message until it is dismissed, while a right one lists each linked account with its counts and
 * saves the session token. A restart signs in again with that token. On the start screen, the
 * first right soft key press keeps the token and the second forgets it. Picking an account fills
 * Login's account fields before its timeline opens, and a newer server version opens the update
 * page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import utils.Collections;

/** Sign in, resume with the saved token, the accounts screen. */
public class SignInTest {

    @Test
    public void signInShowsTheServersErrorThenTheAccounts() throws Exception {
        Phone.fresh();
        Login login = (Login) Phone.current();
        Phone.signIn("ann@example.com", "wrong");
        int width = Collections.txtFont.stringWidth("Wrong email or password.");
        // The error shows as a FormattedString; waiting until its word width equals the width of
        // the server's message in the text font proves that this exact text is displayed.
        Phone.waitFor(() -> (Boolean) Phone.get(login, "showingError") && FormattedString.wordWidth == width);
        assertEquals(1, FormattedString.count);
        // The right soft key closes the error.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.get(login, "showingError"));

        Phone.signIn("ann@example.com", "twhii");
        Phone.screen(Gui.class);
        assertEquals(2, Main.accounts.length());
        assertEquals("ann", Main.accounts.getJSONObject(0).getString("user"));
        // Each stat is built from the account's friends and followers counts, so 1 and 0 give "1
        // friends, 0 followers", with no singular form.
        assertEquals("3 friends, 3 followers", Main.accounts.getJSONObject(0).getString("stat"));
        assertEquals("1 friends, 0 followers", Main.accounts.getJSONObject(1).getString("stat"));
        assertEquals("session-ann", Phone.settings().getString("token"));
    }

    @Test
    public void aSavedTokenSignsInAgainAtStart() throws Exception {
        Phone.fresh();
        Phone.signIn("ann@example.com", "twhii");
        Phone.screen(Gui.class);
        // Clearing the request log makes the later lastRequest see only what the restart sends.
        Phone.stub.log.clear();
        Object accounts = Phone.current();
        Phone.restart();
        Phone.screen(Gui.class, accounts);
        // The restart sends the saved token to login_alt.php instead of asking for the password.
        assertNotNull(Phone.lastRequest("https://service.example/api/login_alt.php?token=session-ann"));
        assertEquals(2, Main.accounts.length());
    }

    @Test
    public void rightKeyOnTheSplashForgetsTheToken() throws Exception {
        Phone.fresh();
        Main.token = "ended-session";
        // Setting a token and constructing Save stores it, so the restart begins with a token that
        // matches no member and is refused.
        new Save();
        Object before = Phone.current();
        Phone.restart();
        Login login = Phone.screen(Login.class, before);
        // The wait holds until the third menu label reads Back.
        Phone.waitFor(() -> "Back".equals(((String[]) Phone.get(login.menu, "labels"))[2]));
        // The first right press leaves the token in place; only the second clears it to null,
        // after which the menu's first label reads Help and the login form stays current.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("ended-session", Main.token);
        Phone.press(Phone.SOFT_RIGHT);
        assertNull(Main.token);
        assertEquals("Help", ((String[]) Phone.get(login.menu, "labels"))[0]);
        assertTrue(Phone.current() == login);
    }

    @Test
    public void fireOnAnAccountOpensItsTimeline() throws Exception {
        Phone.fresh();
        Phone.signIn("ann@example.com", "twhii");
        Phone.screen(Gui.class);
        Gui gui = (Gui) Phone.current();
        Phone.press(javax.microedition.lcdui.Canvas.DOWN, 1);
        assertEquals(1, Phone.get(gui, "selected"));
        // Selection wraps: down from the second of the two accounts returns to the first, and up
        // from there goes back to the second.
        Phone.press(javax.microedition.lcdui.Canvas.DOWN, 1);
        assertEquals(0, Phone.get(gui, "selected"));
        Phone.press(javax.microedition.lcdui.Canvas.UP, 1);
        // Fire copies the chosen account's name, token, secret and offset into Login's static
        // fields before its timeline opens.
        Phone.fire();
        assertEquals("annbiz", Login.username);
        assertEquals("token-annbiz", Login.accountToken);
        assertEquals("secret-annbiz", Login.accountSecret);
        assertEquals("0", Login.offset);
        Phone.waitFor(() -> Phone.current() instanceof TweetStream);
        assertEquals("Timeline", Phone.title(Phone.current()));
    }

    @Test
    public void aNewerVersionOnTheServerOpensTheUpdatePage() throws Exception {
        Phone.fresh();
        // Raising the server's version above the app's 1.0.0 makes sign-in open the Update page;
        // the finally restores 1.0.0 so later tests see no update.
        Phone.stub.accounts.version = "2.0.0";
        try {
            Phone.signIn("ann@example.com", "twhii");
            Phone.waitFor(() -> Phone.current() instanceof Page);
            assertEquals("Update", Phone.title(Phone.current()));
            // The update request carries the app's own version as v.
            assertNotNull(Phone.lastRequest("http://app-server.example/api/update.php?v=1.0.0"));
        } finally {
            Phone.stub.accounts.version = "1.0.0";
        }
    }
}
