/*
 * Account picker canvas that lists each stored account with its handle and status line. The user
 * moves a highlight with UP/DOWN and opens the chosen account's timeline with FIRE. Construction
 * resets the three unread counters and the three shared lists, draws the first frame, then starts
 * the update check on its own thread. draw recomputes the whole layout from the selected index
 * each time, so every key that changes state calls it afterwards. Soft-key codes -6 and -7 go to
 * the menu while it is open, and otherwise reach the menu or send the MIDlet to the background.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;
import utils.json.JSONException;
import utils.json.JSONObject;

public class Gui extends GameCanvas {
    private Graphics graphics;
    private Title title = new Title(this, "Twhii");
    private Menu menu = new Menu(this, new String[] { "Menu", "", "Minimize" });
    /**
     * Static and shared across instances, though the constructor reassigns it. It holds one entry
     * per list, each starting at zero.
     */
    static Vector unreadCounts;
    private int marginX = 10;
    private int y;
    private int width;
    /**
     * Index into Main.accounts of the highlighted row; it wraps around at both ends.
     */
    private int selected = 0;
    static String homeSinceId;
    static String mentionsSinceId;
    static String dmSinceId;
    /**
     * Holds the value of selected at the moment an account is opened.
     */
    static int selectedIndex;

    public Gui() {
        super(false);

        this.unreadCounts = new Vector();
        this.unreadCounts.addElement(new Integer(0));
        this.unreadCounts.addElement(new Integer(0));
        this.unreadCounts.addElement(new Integer(0));
        // setElementAt replaces existing slots rather than adding, so Main.lists must already hold
        // at least three elements.
        Main.lists.setElementAt(new Vector(), 0);
        Main.lists.setElementAt(new Vector(), 1);
        Main.lists.setElementAt(new Vector(), 2);

        setFullScreenMode(true);
        width = getWidth();
        graphics = getGraphics();
        Main.display.setCurrent(this);
        // The list is drawn once before the update thread starts, so it is on screen while the
        // check runs.
        draw();

        Thread thread = new Thread(new Gui$update(this));
        thread.start();
    }

    public void sizeChanged(int w, int h) {
        // Only width affects the layout here; changes to height alone are ignored.
        if (w == width) return;

        width = w;
        title.refresh(this);
        menu.refresh(this);
        draw();
    }

    public void draw() {
        title.draw(graphics);
        String stat;

        // Rows start just below the title bar, 12 px past the title font height.
        y = Collections.ttlFontHgt + 12;

        try {
            for (int i = 0; i < Main.accounts.length(); ++i) {
                if (selected == i) {
                    graphics.setColor(0xe5f0f6);
                    graphics.fillRect(0, y, width, Collections.txtFontHgt + Collections.menuFontHgt + 11);
                }
                y += 5;
                JSONObject account = Main.accounts.getJSONObject(i);
                String user = "@" + account.getString("user");
                stat = account.getString("stat");
                graphics.setColor(0x000000);
                graphics.setFont(Collections.menuFont);
                graphics.drawString(user, marginX, y, Graphics.TOP | Graphics.LEFT);
                graphics.setFont(Collections.txtFont);
                y += Collections.menuFontHgt;
                graphics.drawString(stat, marginX, y, Graphics.TOP | Graphics.LEFT);
                // Both branches advance y by the same total, so every row is menuFontHgt +
                // txtFontHgt + 10 px tall whatever its state. With 16 px and 14 px fonts, each row
                // takes 40 px.
                if (selected == i) {
                    y += Collections.txtFontHgt + 4;
                    graphics.setColor(0x43b1ad);
                } else {
                    y += Collections.txtFontHgt + 1;
                    graphics.setColor(0xeeeeee);
                    graphics.fillRect(0, y, width, 3);
                    y += 3;
                    graphics.setColor(0xcfcfcf);
                }
                // The separator is drawn in the accent colour under the selected row and in grey
                // under the others.
                graphics.drawLine(0, y, width, y);
                ++y;
            }
        } catch (JSONException je) { }

        // A JSONException stops the row loop early, but the menu is still drawn and the frame
        // flushed.
        menu.draw(graphics);

        flushGraphics();
    }

    public void keyPressed(int keyCode) {
        int gameAction;

        if (Menu.menuOpen == true) {
            if ((keyCode == -6) || (((gameAction = getGameAction(keyCode)) == FIRE))) {
                // Redraw the list first unless the menu index occurs in this string
                if ("1.23456.10".indexOf(""+menu.selected) == -1) {
                    // For example, menu.selected 7 does not occur in the string, so the list is
                    // redrawn. Values 0, 1 and 6 are found (0 through the "10"), so no redraw
                    // happens for them.
                    draw();
                }
                menu.keyPressed(keyCode);
            } else if ((keyCode == -7) || (keyCode == -11)) {
                Menu.menuOpen = false;
                draw();
            } else {
                menu.keyPressed(keyCode);
            }
            return;
        }

        if (keyCode == -6) {
            menu.menuClicked(graphics);
            return;
        } else if (keyCode == -7) {
            // Passing null to setCurrent asks the device to put the MIDlet in the background.
            Main.display.setCurrent(null);
            return;
        } else if ((gameAction = getGameAction(keyCode)) == FIRE) {
            try {
                // Copies the chosen account's credentials into Login's static fields before the
                // stream is opened.
                JSONObject account = Main.accounts.getJSONObject(selected);
                Login.username = account.getString("user");
                Login.offset = account.getString("offset");
                Login.accountToken = account.getString("token");
                Login.accountSecret = account.getString("secret");

                // Clears the since ids left over from any account opened earlier.
                dmSinceId = mentionsSinceId = homeSinceId = null;
                selectedIndex = selected;

                new TweetStream(this, "Timeline", 0);
                return;
            } catch (JSONException je) {
                System.out.println(je);
                return;
            }
        }
        // gameAction was set by the FIRE test above, so only non-FIRE keys reach this switch.
        switch (gameAction) {
        case DOWN:
            // With three accounts, DOWN from index 2 wraps to 0, and UP from 0 wraps to 2.
            selected = selected == Main.accounts.length() - 1 ? 0 : selected + 1;
            draw();
            break;
        case UP:
            selected = selected == 0 ? Main.accounts.length() - 1 : selected - 1;
            draw();
            return;
        default:
            return;
        }
    }

    public void keyRepeated(int keyCode) {
        // Only vertical movement repeats while a key is held; FIRE and the soft keys act once per
        // press.
        switch (getGameAction(keyCode)) {
        case DOWN:
            selected = selected == Main.accounts.length() - 1 ? 0 : selected + 1;
            draw();
            break;
        case UP:
            selected = selected == 0 ? Main.accounts.length() - 1 : selected - 1;
            draw();
            return;
        default:
            return;
        }
    }
}
