/*
 * Full-screen settings canvas with three rows: update interval, images and account deletion. draw
 * rebuilds the screen from Main's fields every time, so each key handler changes
 * Main.updateInterval or Main.showImages and then calls draw. Fire on the first row opens a
 * numeric Form answered through commandAction. Fire on the last row switches keyPressed into a
 * confirmation mode where raw key -6 deletes and -7 cancels. Deleting starts an Update thread,
 * removes the selected account from Main.accounts, saves and opens Gui; keys -7 or -11 otherwise
 * save settings and return to the parent.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;
import utils.UrlEncode;
import utils.json.JSONArray;
import utils.json.JSONException;
import utils.json.JSONObject;

public class Settings extends GameCanvas implements CommandListener {

	private Graphics graphics;

	private Title title;

	private Menu menu;

	private GameCanvas parent;

	/**
	 * While true, keyPressed answers only the confirmation keys and keyRepeated does nothing.
	 */
	private boolean confirmingDelete;

	private int labelX;

	/**
	 * Running draw position, reset at the top of every draw.
	 */
	private int y;

	private int width;

	private int height;

	/**
	 * Highlighted row, 0 to 2; UP and DOWN wrap between the ends.
	 */
	private int selectedItem;

	private Command okCommand = new Command("Ok", Command.ITEM, 1);

	private Command cancelCommand = new Command("Cancel", Command.BACK, 1);

	private TextField input;

	private Form form;

	public Settings(GameCanvas parent) {

		super(false);

		title = new Title(this, "Settings");

		String[] labels = {"", "Edit", "Back"};

		menu = new Menu(this, labels);

		form = new Form("");

		this.parent = parent;

		labelX = 10;

		width = getWidth();

		height = getHeight();

		graphics = this.getGraphics();

		Main.display.setCurrent(this);

		setFullScreenMode(true);

		draw();

	}

	public void sizeChanged(int width, int height) {

		if (width == this.width) {

			return;

		}

		this.width = width;

		this.height = height;

		title.refresh(this);

		menu.refresh(this);

		draw();

	}

	/**
	 * Each row takes 3 + txtFontHgt + 2 + 3 + 1 pixels, e.g. 23 with a 14-pixel font, and the
	 * highlight fill covers the first txtFontHgt + 8 of them.
	 */
	public void draw() {

		title.draw(graphics);

		y = Collections.ttlFontHgt + 12;
		
		graphics.setFont(Collections.txtFont);
		
		graphics.setColor(0);

		String[] items = {"Update rate", "Images", "Delete Account"};

		String images = Main.showImages ? "On" : "Off";

		String[] values = {" / " + Main.updateInterval, " / " + images, ""};

		for (int i = 0; i < items.length; i++) {
			
			if (selectedItem == i) {
				
				graphics.setColor(0xC3E8E7);
				
				graphics.fillRect(0, y, width, Collections.txtFontHgt + 8);
				
			}
			
			y += 3;

			// Two chevrons at the right edge, pointing right and left, show that LEFT and RIGHT
			// adjust this value.
			if (i == 0) {

				graphics.setGrayScale(0);

				int arw_x = width - 6;

				graphics.drawLine(arw_x, y + Collections.txtFontHgt / 2 - 3,
						arw_x + 3, y + Collections.txtFontHgt / 2);

				graphics.drawLine(arw_x, y + Collections.txtFontHgt / 2 + 3,
						arw_x + 3, y + Collections.txtFontHgt / 2);

				arw_x -= 5;

				graphics.drawLine(arw_x, y + Collections.txtFontHgt / 2 + 3,
						arw_x - 3, y + Collections.txtFontHgt / 2);

				graphics.drawLine(arw_x, y + Collections.txtFontHgt / 2 - 3,
						arw_x - 3, y + Collections.txtFontHgt / 2);

			}

			// Delete Account is greyed while nobody is logged in, matching the early return on
			// Fire.
			if (Login.username == null && i == 2) {

				graphics.setColor(0xACA899);

			} else {

				graphics.setColor(0);

			}

			graphics.drawString(items[i], labelX, y, Graphics.TOP
					| Graphics.LEFT);

			graphics.drawString(values[i], labelX + Collections.txtFont.stringWidth(items[i]),

			y, Graphics.TOP | Graphics.LEFT);

			y += Collections.txtFontHgt + 2;

			// Unselected rows get a light 3-pixel band and a pale rule; the selected row gets a
			// teal rule.
			if (selectedItem == i) {

				graphics.setColor(0x43B1AD);

			} else {

				graphics.setColor(0xEEEEEE);

				graphics.fillRect(0, y, width, 3);

				graphics.setColor(0xCFCFCF);

			}

			y += 3;

			graphics.drawLine(0, y, width, y);

			y++;

		}

		menu.draw(graphics);

		flushGraphics();

	}

	public void keyPressed(int key) {

		if (confirmingDelete) {

			if (key == -6) {

				confirmingDelete = false;

				System.out.println(Login.username);

				// Update is built here, so its url field captures the token and username before
				// username is cleared below.
				new Thread(new Update()).start();

				Loader loader = new Loader(this);

				loader.start(graphics);

				try {

					JSONArray remaining = new JSONArray();

					// Copies every account except the one at Gui.selectedIndex into a new array.
					for (int i = 0; i < Main.accounts.length(); i++) {

						JSONObject item = Main.accounts.getJSONObject(i);

						if (Gui.selectedIndex == i) {

							continue;

						}

						remaining.put(item);

					}

					Main.accounts = remaining;

					new Save();

					Login.username = null;

					new Gui();

				} catch (JSONException ex) {

					// A malformed account entry leaves Main.accounts unchanged and just redraws
					// this screen.
					draw();

				}

				// The loader is stopped after the new Gui has been created.
				loader.stop();

			} else if (key == -7) {

				confirmingDelete = false;

				String[] labels = {"", "Edit", "Back"};

				menu.reset(labels);

				draw();

			}

		} else if (getGameAction(key) == Canvas.FIRE) {

			switch (selectedItem) {

				case 0:

					// The numeric field is limited to three digits and starts with the current
					// interval.
					input = new TextField("Update interval", Main.updateInterval + "", 3,
							TextField.NUMERIC);

					form.append(input);

					form.addCommand(okCommand);

					form.addCommand(cancelCommand);

					form.setCommandListener(this);

					Main.display.setCurrent(form);

					break;

				case 1:

					Main.showImages = !Main.showImages;

					draw();

					break;

				case 2:

					if (Login.username == null) {

						return;

					}

					confirmingDelete = true;

					String txt = "Do you really want to delete the account @"
							+ Login.username + "?";

					// clipped pass that only counts the lines of the text
					graphics.setClip(0, 0, this.width, 3);

					FormattedString.draw(txt, graphics, 8, 3, this.width - 16,
							Collections.txtFont);

					graphics.setClip(0, 0, this.width, this.height);

					// The clipped pass left FormattedString.count set. With 2 lines, a 14-pixel
					// text font, a 16-pixel title font and height 320: textHgt = 28 and boxY = 320
					// - 27 - 40 = 253.
					int textHgt = FormattedString.count * Collections.txtFontHgt;

					int boxY = this.height - (Collections.ttlFontHgt + 11)
							- (textHgt + 12);

					graphics.setColor(0xF6C7BB);

					graphics.fillRoundRect(1, boxY, this.width - 2,
							textHgt + 10, 7, 7);

					graphics.setColor(0);

					FormattedString.draw(txt, graphics, 8, boxY + 5,
							this.width - 16, Collections.txtFont);

					// The bar captions change to the confirm choices; keyPressed restores them on
					// cancel.
					String[] labels = {"Yeah", "", "No"};

					menu.reset(labels);

					menu.draw(graphics);

					this.flushGraphics();

					break;

			}

		} else if (getGameAction(key) == Canvas.LEFT) {

			switch (selectedItem) {

				case 0:

					// The interval is kept at 1 or above by LEFT, while RIGHT has no upper limit.
					if (Main.updateInterval > 1) {

						Main.updateInterval--;

					}

					break;

				case 1:

					Main.showImages = !Main.showImages;

					break;

				default:

					return;

			}

			draw();

		} else if (getGameAction(key) == Canvas.RIGHT) {

			switch (selectedItem) {

				case 0:

					Main.updateInterval++;

					draw();

					break;

				case 1:

					Main.showImages = !Main.showImages;

					draw();

					// Returns rather than breaks; nothing follows the switch in this branch, so
					// both behave alike.
					return;

			}

		} else if (key == -7 || key == -11) {

			// Leaving the screen persists any changes before showing the parent.
			new Save();

			Main.display.setCurrent(parent);

		} else {

			switch (getGameAction(key)) {

				case Canvas.UP:

					selectedItem = selectedItem == 0 ? 2 : selectedItem - 1;

					draw();

					break;

				case Canvas.DOWN:

					selectedItem = selectedItem == 2 ? 0 : selectedItem + 1;

					draw();

					break;

			}

		}

	}

	/**
	 * Held keys repeat the navigation and adjustments of keyPressed, but not Fire, confirmation or
	 * back.
	 */
	public void keyRepeated(int key) {

		if (confirmingDelete) {

			return;

		}

		switch (getGameAction(key)) {

			case Canvas.UP:

				selectedItem = selectedItem == 0 ? 2 : selectedItem - 1;

				draw();

				break;

			case Canvas.DOWN:

				selectedItem = selectedItem == 2 ? 0 : selectedItem + 1;

				draw();

				break;

			case Canvas.LEFT:

				switch (selectedItem) {

					case 0:

						if (Main.updateInterval > 1) {

							Main.updateInterval--;

						}

						break;

					case 1:

						Main.showImages = !Main.showImages;

						break;

					default:

						return;

				}

				draw();

				break;

			case Canvas.RIGHT:

				switch (selectedItem) {

					case 0:

						Main.updateInterval++;

						draw();

						break;

					case 1:

						Main.showImages = !Main.showImages;

						draw();

						break;

					default:

						return;

				}

				break;

		}

	}

	public void commandAction(Command c, Displayable d) {

		this.setFullScreenMode(true);

		if (c == cancelCommand) {

			this.setFullScreenMode(true);

			// A fresh Form is needed because the Fire handler appends a new field each time;
			// reusing the old form would stack fields.
			form = new Form("");

			Main.display.setCurrent(this);

		} else if (c == okCommand) {

			String inputStr = input.getString();

			// Empty input is read as 0 so parseInt does not throw.
			if (inputStr.equals("")) {

				inputStr = "0";

			}

			Main.updateInterval = Integer.parseInt(inputStr);

			form = new Form("");

			Main.display.setCurrent(this);

			draw();

		}

	}

	/**
	 * Sends the delete request on its own thread, so the key handler goes on at once; the response
	 * is never read.
	 */
	class Update implements Runnable {

		// Built when the delete is confirmed, before the key handler forgets Login.username.
		private final String url = "https://app.example/api/delete_profile.php?token="
				+ UrlEncode.encode(Main.token) + "&user="
				+ UrlEncode.encode(Login.username);

		/**
		 * Every connection failure is swallowed; the finally block closes the stream and
		 * connection if they were opened.
		 */
		public void run() {

			try {

				HttpConnection c = null;

				InputStream is = null;

				try {

					c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);

					c.setRequestMethod(HttpConnection.GET);

					is = c.openInputStream();

				} catch (ClassCastException e) {
				} catch (SecurityException e) {
				} catch (IllegalArgumentException e) {
				} catch (IOException e) {
				} finally {

					if (is != null) {

						is.close();

					}

					if (c != null) {
						// The outer catch absorbs IOExceptions thrown while closing.
						c.close();
					}

				}

			} catch (IOException ex) {
			}

		}

	}

}
