/*
 * Starting the app lands on the login form, whose left soft key opens a Help page whose viewer
 * text holds a bold Keys heading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheLoginFormAndShowsHelp() throws Exception {
        Phone.start();
        assertTrue(Phone.current() instanceof Login);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.current() instanceof Page);
        Page help = (Page) Phone.current();
        assertEquals("Help", Phone.title(help));
        assertTrue(((String) Phone.get(Phone.get(help, "viewer"), "text")).contains("<b>Keys</b>"));
    }
}
