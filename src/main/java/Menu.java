/*
 * Draws the soft-key bar at the bottom of a full-screen GameCanvas. When opened, it also draws a
 * scrollable pop-up list of fifteen destinations and acts on the chosen one. The owning canvas
 * calls draw for the closed bar and menuClicked for the open list, and it forwards keyPressed and
 * keyRepeated. scroll moves selected, cursor and topIndex together, then repaints through
 * menuClicked using the Graphics saved by the last draw, so draw must run first. Fire or raw key
 * -6 runs the selected entry; Search and Find User show a Form whose Ok or Cancel returns through
 * commandAction. menuOpen, menuWidth and overflow are static, so every Menu instance shares them.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;
import utils.Gradient;
import utils.json.JSONArray;
import utils.json.JSONException;
import utils.json.JSONObject;

public class Menu implements CommandListener {

	private Graphics graphics;

	private GameCanvas canvas;

	/**
	 * Left, centre and right captions; draw reads indexes 0 to 2, so the array needs at least
	 * three entries.
	 */
	private String[] labels = {};

	private String[] menuItems = {};

	private ImageManager imageManager;

	private Image upImage;

	private Image downImage;

	private int width;

	private int height;

	private int barHeight;

	/**
	 * Index into menuItems of the highlighted entry.
	 */
	int selected;

	private int itemCount;

	private int menuHeight;

	/**
	 * Rows that fit the screen, each row being menuFontHgt + 5 pixels tall.
	 */
	private int visibleCount;

	private int topIndex;

	/**
	 * Row of the selection inside the visible window; scroll keeps selected equal to topIndex +
	 * cursor.
	 */
	private int cursor;

	/**
	 * Set by menuClicked, cleared by draw, so it tells whether the list was painted last.
	 */
	static boolean menuOpen;

	/**
	 * Only ever raised: menuClicked keeps the widest item text plus 20 pixels seen by any
	 * instance.
	 */
	static int menuWidth;

	/**
	 * Set by setMenus when the full list is taller than the screen; nothing in this class sets it
	 * back to false.
	 */
	static boolean overflow;

	/**
	 * awaitingUser and awaitingSearch record which prompt the form shows, so commandAction knows
	 * whether Ok opens a profile or a search.
	 */
	private boolean awaitingUser;

	private boolean awaitingSearch;

	private Command okCommand = new Command("Ok", Command.ITEM, 1);

	private Command cancelCommand = new Command("Cancel", Command.BACK, 1);

	private TextField input;

	private Form form;

	public Menu(GameCanvas parent, String[] labels) {

		this.labels = labels;

		parent.setFullScreenMode(true);

		canvas = parent;

		width = canvas.getWidth();

		height = canvas.getHeight();

		// The bar is 11 pixels taller than the menu font, room for the captions drawn 5 pixels
		// above the bottom.
		barHeight = Collections.menuFontHgt + 11;

		imageManager = ImageManager.getInstance();

		upImage = imageManager.getImage("up");

		downImage = imageManager.getImage("down");

		String currentUser = Login.username == null ? "@[you]" : "@"
				+ Login.username;

		// keyPressed switches on these positions, and the greyed-out set "1.2.3.4.5.6.9" refers to
		// them too, so reordering needs both changed.
		String[] items = {"Home", "Tweet", "Timeline", "Mentions", "DM",
				currentUser, "Retweets of Me", "Trends", "Search", "Find User",
				"Settings", "Help", "About", "Logout", "Exit"};

		setMenus(items);

	}

	/**
	 * Only the screen size is re-read; itemCount and visibleCount keep the values setMenus
	 * computed.
	 */
	public void refresh(GameCanvas parent) {

		parent.setFullScreenMode(true);

		width = parent.getWidth();

		height = parent.getHeight();

	}

	public void draw(Graphics g) {

		graphics = g;

		menuOpen = false;

		g.setFont(Collections.menuFont);

		Gradient.gradientBox(g, 0x434445, 0x232323, 0, height - barHeight,
				width, barHeight, 0);

		g.setGrayScale(0);

		g.drawLine(0, height - barHeight - 1, width, height - barHeight - 1);

		g.setColor(0x797270);

		g.drawLine(0, height - barHeight, width, height - barHeight);

		g.setColor(0);

		// Each caption is painted black and then white. The left and right ones shift one pixel
		// inward, giving a shadow; the centre one overlaps exactly.
		g.drawString(labels[0], 5, height - 5, Graphics.LEFT
				| Graphics.BOTTOM);

		g.drawString(labels[1], width / 2, height - 5, Graphics.HCENTER
				| Graphics.BOTTOM);

		g.drawString(labels[2], width - 5, height - 5, Graphics.RIGHT
				| Graphics.BOTTOM);

		g.setGrayScale(255);

		g.drawString(labels[0], 5 + 1, height - 5, Graphics.LEFT
				| Graphics.BOTTOM);

		g.drawString(labels[1], width / 2, height - 5, Graphics.HCENTER
				| Graphics.BOTTOM);

		g.drawString(labels[2], width - 6, height - 5, Graphics.RIGHT
				| Graphics.BOTTOM);

	}

	public void menuClicked(Graphics g) {

		menuOpen = true;

		int h = height - 1;

		// Widest label decides the box width, e.g. a 90-pixel label gives menuWidth 110.
		for (int i = itemCount - 1; i > -1; i--) {

			int w = Collections.menuFont.stringWidth(menuItems[i]) + 20;

			menuWidth = w > menuWidth ? w : menuWidth;

		}

		g.setGrayScale(0xE5);

		g.setFont(Collections.menuFont);

		Gradient.gradientBox(g, 0x434445, 0x232323, 0, height - barHeight,
				width, barHeight, 0);

		g.setGrayScale(0);

		g.drawLine(0, height - barHeight - 1, width, height - barHeight - 1);

		g.setColor(0x797270);

		g.drawLine(0, height - barHeight, width, height - barHeight);

		g.setColor(0);

		g.drawString("Cancel", width - 5, height - 5, Graphics.RIGHT
				| Graphics.BOTTOM);

		g.setGrayScale(255);

		g.drawString("Cancel", width - 6, height - 5, Graphics.RIGHT
				| Graphics.BOTTOM);

		g.setColor(0x3A3939);

		// Box sits on the bottom edge when it fits, else 2 pixels from the top; height 240 with
		// 20-pixel rows and 15 items gives 300 > 239, so y = 2.
		int y = menuHeight > h ? 2 : h - menuHeight;

		g.fillRoundRect(-7, y, menuWidth + 7, menuHeight, 7, 7);

		g.setColor(0x434445);

		g.drawRoundRect(-7, y, menuWidth + 7, menuHeight, 7, 7);

		// Text start; without overflow, height 320 with 20-pixel rows and 15 items gives 320 - 300
		// - 1 = 19.
		y = overflow ? 6 : height - ((Collections.menuFontHgt + 5) * itemCount)
				- 1;

		int last = topIndex + visibleCount - 1;

		int end = last >= itemCount ? itemCount - 1 : last;

		for (int i = topIndex; i <= end; i++) {

			// Each row advances 1 + 2 + menuFontHgt + 2 pixels, matching the menuFontHgt + 5 row
			// height used by setMenus.
			y++;

			if (i == selected) {

				g.setColor(0);

				g.fillRect(0, y, menuWidth, Collections.menuFontHgt + 4);

			}

			if (i != topIndex) {

				g.setColor(0x444444);

				if (i == selected) {

					g.drawLine(0, y - 1, menuWidth, y - 1);

				} else {

					g.drawLine(0, y, menuWidth, y);

				}

			}

			y = y + 2;

			// The index's decimal text is looked up in the string, so entries 1 to 6 and 9 are
			// greyed while nobody is logged in; 10 to 14 do not occur in it.
			if ("1.2.3.4.5.6.9".indexOf(i + "") != -1 && Login.username == null) {

				g.setColor(0xACA899);

			} else {

				g.setColor(0xFFFFFF);

			}

			g.drawString(menuItems[i], 7, y, Graphics.TOP | Graphics.LEFT);

			y = y + Collections.menuFontHgt + 2;

			if (i != end) {

				g.setColor(0);

				g.drawLine(0, y, menuWidth, y);

			}

		}

		// Arrows show that entries lie past the bottom or above the top of the window.
		if (topIndex + visibleCount < itemCount) {

			g.drawImage(downImage, menuWidth - 15, y, Graphics.BOTTOM
					| Graphics.LEFT);

		}

		if (topIndex > 0) {

			g.drawImage(upImage, menuWidth - 15, 5, Graphics.TOP
					| Graphics.LEFT);

		}

		canvas.flushGraphics();

	}

	public void commandAction(Command c, Displayable d) {

		if (c == cancelCommand) {

			awaitingUser = awaitingSearch = false;

			canvas.setFullScreenMode(true);

			form.deleteAll();

			Main.display.setCurrent(canvas);

		} else if (c == okCommand) {

			// The text is read before the form is emptied and replaced on screen.
			String inputStr = input.getString();

			canvas.setFullScreenMode(true);

			Main.display.setCurrent(canvas);

			form.deleteAll();

			if (awaitingUser) {

				awaitingUser = false;

				new User(inputStr, canvas);

			} else if (awaitingSearch) {

				awaitingSearch = false;

				Hashtable params = new Hashtable();

				params.put("q", inputStr);

				params.put("rpp", "20");

				new TweetStream(canvas, inputStr,
						"http://search.twitter.com/search.json", params);

			}

		}

	}

	public void keyPressed(int key) {

		if (key == -6 || canvas.getGameAction(key) == Canvas.FIRE) {

			// Greyed entries do nothing, and the early return also skips scroll.
			if ("1.2.3.4.5.6.9".indexOf(selected + "") != -1
					&& Login.username == null) {

				return;

			}

			menuOpen = false;

			// Repaints the closed bar before the chosen screen replaces this one.
			draw(graphics);

			switch (selected) {

				case 0:

					new Gui();

					break;

				case 1:

					TweetStream tweet = new TweetStream(canvas, "Timeline", 0);

					tweet.composeTweet();

					break;

				case 2:

					new TweetStream(canvas, "Timeline", 0);

					break;

				case 3:

					new TweetStream(canvas, "Mentions", 1);

					break;

				case 4:

					new TweetStream(canvas, "DM", 2);

					break;

				case 5:

					// Looks for a stored profile for the current user. If its first record parses,
					// that profile opens; if parsing fails, nothing opens.
					Db db = new Db("twhii_" + Login.username);

					String[] user = db.get();

					db.close();

					if (user.length > 0) {

						try {

							JSONObject j = new JSONObject(user[0]);

							new User(j, canvas);

							return;

						} catch (JSONException ex) {
						}

					} else {

						new User(Login.username, canvas);

					}

					break;

				case 6:

					new TweetStream(canvas,
							"Retweets of me", 4);

					break;

				case 7:

					new Trends();

					break;

				case 8:

					awaitingSearch = true;

					input = new TextField("Enter word or hash", "",
							100, TextField.ANY);

					form = new Form("");

					form.append(input);

					form.addCommand(okCommand);

					form.addCommand(cancelCommand);

					form.setCommandListener(this);

					Main.display.setCurrent(form);

					break;

				case 9:

					awaitingUser = true;

					input = new TextField("Enter username", "", 50,
							TextField.ANY);

					form = new Form("");

					form.append(input);

					form.addCommand(okCommand);

					form.addCommand(cancelCommand);

					form.setCommandListener(this);

					Main.display.setCurrent(form);

					break;

				case 10:

					new Settings(canvas);

					break;

				case 11:

					StringBuffer help = new StringBuffer();

					try {

						// Bytes become chars one by one, so only single-byte text reads correctly;
						// an IOException keeps what was read so far.
						InputStream helpStream = getClass()
								.getResourceAsStream("/help");

						int i;

						while ((i = helpStream.read()) != -1) {

							help.append((char) i);

						}

						helpStream.close();

					} catch (IOException ioerror) {
					}

					new Page("Help", help.toString(),
							canvas);

					break;

				case 12:

					String version = Login.main
							.getAppProperty("MIDlet-Version");

					// Builds a small HTML fragment that Page renders.
					StringBuffer about = new StringBuffer();

					about.append("<p>");

					about.append("Twhii, " + version);

					about.append("</p>");

					about.append("<p>");

					about.append("A twitter mobile client for java supported phones");

					about.append("</p>");

					about.append("<p>");

					about.append("\u00a9 2012, <a href=\"http://m.app.example/\">Twhii</a>");

					about.append("</p>");

					new Page("About", about.toString(),
							canvas);

					break;

				case 13:

					// Logout drops the token, accounts and the first three lists, persists that
					// through Save, and shows the login screen.
					Main.token = null;

					Main.accounts = new JSONArray();

					Main.lists.setElementAt(new Vector(), 0);

					Main.lists.setElementAt(new Vector(), 1);

					Main.lists.setElementAt(new Vector(), 2);

					new Save();

					new Login(Login.main);

					break;

				case 14:

					Login.main.destroyApp(false);
					
					Login.main.notifyDestroyed();

					break;

				default:

					break;

			}

		}

		// Fire moves nothing here, since scroll handles only UP and DOWN.
		scroll(key);

	}

	public void keyRepeated(int key) {

		scroll(key);

	}

	/**
	 * With 15 items and 11 visible rows, pressing DOWN at selected 10, cursor 10, topIndex 0 gives
	 * topIndex 1 and selected 11, leaving cursor on the last row.
	 */
	public void scroll(int key) {

		switch (canvas.getGameAction(key)) {

			case Canvas.UP:

				if (selected > 0) {

					// Going up keeps the cursor on row 1 while rows remain above, so one row of
					// context stays visible.
					if (cursor == 1 && topIndex != 0) {

						topIndex--;

					} else {

						cursor--;

					}

					selected--;

				} else {

					// Wraps to the last item; with 15 items and 11 visible rows this gives cursor
					// 10 and topIndex 4.
					selected = itemCount - 1;

					cursor = visibleCount > selected ? selected
							: visibleCount - 1;

					topIndex = visibleCount > selected ? 0
							: itemCount - visibleCount;

				}

				menuClicked(graphics);

				break;

			case Canvas.DOWN:

				if (selected < itemCount - 1) {

					if (cursor >= visibleCount - 1) {

						topIndex++;

					} else {

						cursor++;

					}

					selected++;

				} else {

					selected = 0;

					cursor = 0;

					topIndex = 0;

				}

				menuClicked(graphics);

				break;

		}

	}

	/**
	 * For example, height 240 and menuFontHgt 15 give visibleCount 238 / 20 = 11 and menuHeight
	 * 300, so overflow is set.
	 */
	public void setMenus(String[] items) {

		menuItems = items;

		itemCount = items.length;

		menuHeight = (Collections.menuFontHgt + 5) * itemCount;

		visibleCount = (height - 2) / (Collections.menuFontHgt + 5);

		topIndex = 0;

		if (menuHeight > height) {

			overflow = true;

		}

	}

	public void reset(String[] lb) {

		labels = lb;

	}

	/**
	 * Puts the selection back on the first item and the window at the top.
	 */
	public void resetIndex() {

		selected = 0;

		cursor = 0;

		topIndex = 0;

	}

}
