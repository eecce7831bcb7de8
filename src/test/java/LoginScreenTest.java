/*
 * Starts from a fresh install on the Login screen and takes its three ways out: Help on the left
 * soft key, the register row handed to the platform, and the right soft key, which ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Help, Register and Exit on the Login screen. */
public class LoginScreenTest {

    @Test
    public void helpRegisterAndExit() throws Exception {
        Phone.fresh();
        Login login = (Login) Phone.current();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.current() instanceof Page);
        assertEquals("Help", Phone.title(Phone.current()));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() == login);

        // Three DOWN presses reach the register row.
        Phone.press(javax.microedition.lcdui.Canvas.DOWN, 3);
        Phone.fire();
        Phone.waitFor(() -> Phone.requested.contains("http://m.service.example/register"));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
