/*
 * Opens Help and About from the timeline's menu, then builds a long Page by hand to test the
 * Viewer. The Viewer checks cover link counting, which links are in view, moving between links
 * with the keys, following a #name anchor and handing an outside link to the platform. Private
 * fields are read with Phone.get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The Help and About pages, and the Viewer rules they rest on. */
public class PagesTest {

    static Viewer viewer(Object page) {
        return (Viewer) Phone.get(page, "viewer");
    }

    @Test
    public void helpAndAboutFromTheMenu() throws Exception {
        TweetStream timeline = Phone.openTimeline();
        Phone.menu(11);
        Phone.waitFor(() -> Phone.current() instanceof Page);
        assertEquals("Help", Phone.title(Phone.current()));
        assertTrue(((String) Phone.get(viewer(Phone.current()), "text")).contains("<b>Keys</b>"));
        assertEquals(9, Phone.get(viewer(Phone.current()), "indent"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() == timeline);

        Phone.menu(12);
        Phone.waitFor(() -> Phone.current() instanceof Page);
        assertEquals("About", Phone.title(Phone.current()));
        assertTrue(((String) Phone.get(viewer(Phone.current()), "text")).contains("Twhii, 1.0.0"));
        Phone.fire();
        Phone.waitFor(() -> Phone.requested.contains("http://m.app.example/"));
    }

    @Test
    public void linksAreNumberedSelectedInViewAndFollowAnchors() throws Exception {
        Phone.start();
        // The first link is bold inside a paragraph, the second points at the end anchor and the
        // third has an unquoted href; the forty lines between them push the anchor below the
        // screen.
        StringBuffer text = new StringBuffer("<p>Links</p><p><b><a href=\"http://one.example/\">one</a></b> <a href=\"#end\">to the end</a></p>");
        for (int i = 0; i < 40; i++) text.append("<p>Line ").append(i).append("</p>");
        text.append("<p><a name=\"end\"></a>The end</p><p><a href=http://two.example/>two</a></p>");
        Page page = new Page("Links", text.toString(), (javax.microedition.lcdui.game.GameCanvas) Phone.current());
        Phone.waitFor(() -> Phone.current() == page);
        Viewer viewer = viewer(page);
        assertEquals(3, viewer.linkCount);
        assertEquals(utils.Collections.txtFont, Phone.get(viewer, "font"));
        assertTrue(viewer.inView(0));
        // Link 2 comes after the forty lines, so it starts out of view.
        assertFalse(viewer.inView(2));

        Phone.press(Canvas.DOWN, 1);
        assertEquals(1, viewer.linkIndex);
        // A second DOWN leaves link 1 selected while link 2 is still out of view.
        Phone.press(Canvas.DOWN, 1);
        assertEquals(1, viewer.linkIndex);
        Phone.press(Canvas.UP, 2);
        assertEquals(0, viewer.linkIndex);
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        assertTrue(viewer.anchorJump);
        // Following the anchor scrolls past more than forty lines of text, and the Page's offsetY
        // matches the Viewer's scroll.
        assertTrue(viewer.scroll < -40 * utils.Collections.txtFontHgt);
        assertEquals(viewer.scroll, Phone.get(page, "offsetY"));
        assertEquals(2, viewer.linkIndex);
        Phone.fire();
        Phone.waitFor(() -> Phone.requested.contains("http://two.example/"));
    }
}
