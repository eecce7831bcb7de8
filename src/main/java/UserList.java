/*
 * Full-screen canvas that lists users by screen name and friend/follower counts and highlights one
 * selected row. Users either come from a Vector passed in, or arrive later from a Runner thread
 * that fills users and then calls layout and draw. Three indices drive scrolling: offset is the
 * first drawn row, cursorRow is the selection's position inside the window, and selected is its
 * absolute index. layout resets all three from count and visibleRows, and the key handlers update
 * them and redraw. FIRE opens a User for the selected entry, and raw codes -7 or -11 switch the
 * display back to parent.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;
import utils.json.JSONException;
import utils.json.JSONObject;

class UserList extends GameCanvas {
	private int y;
	int width, height;
	/**
	 * count is users.size() as of the last layout, not the live vector size. visibleRows is how
	 * many rows fit between the title and menu bars.
	 */
	private int offset, count, visibleRows, cursorRow, selected;
	String url;
	Vector users;
	Hashtable params;
	private GameCanvas parent;
	Menu menu;
	Loader loader;
	private Title title;
	/**
	 * Set by Runner.showError. While true, keyPressed only reacts to -7 and keyRepeated ignores
	 * everything.
	 */
	boolean showingError;
	Graphics graphics;

	public UserList(GameCanvas parent, String title, String fetchUrl,
			Hashtable params) {
		this(parent, title, fetchUrl, params, "GET", false);
	}

	public UserList(GameCanvas parent, String title, String fetchUrl,
			Hashtable params, boolean authenticated) {
		this(parent, title, fetchUrl, params, "GET", authenticated);
	}

	/**
	 * The empty frame is drawn before the Runner thread starts. count stays 0, so draw shows no
	 * rows until Runner calls layout.
	 */
	public UserList(GameCanvas parent, String title, String url,
			Hashtable params, String method, boolean authenticated) {
		super(false);
		this.url = url;
		this.params = params;
		_construct(parent, title);
		draw();

		new Thread(new Runner(this)).start();
	}

	/**
	 * _construct assigns a fresh empty Vector to users, so the caller's vector must be assigned
	 * after it.
	 */
	public UserList(GameCanvas parent, String title, Vector users) {
		super(false);
		_construct(parent, title);
		this.users = users;
		layout();
		draw();
	}

	/**
	 * width and height are read after setFullScreenMode so they reflect the full-screen size. Ends
	 * by making this canvas current.
	 */
	public void _construct(GameCanvas parent, String title) {
		this.parent = parent;
		
		ImageManager.getInstance();

		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		count = 0;

		this.title = new Title(this, title);

		users = new Vector();

		graphics = getGraphics();

		String[] labels = { "", "", "Back" };
		menu = new Menu(this, labels);
		
		loader = new Loader(this);
		
		Main.display.setCurrent(this);
	}

	/**
	 * Only a width change triggers relayout; a change of height alone is ignored. layout moves the
	 * selection back to the top row.
	 */
	public void sizeChanged(int w, int h) {
		if (w == this.width) {
			return;
		}
		width = w;
		height = h;

		title.refresh(parent);
		menu.refresh(parent);
		layout();

		draw();
	}

	/**
	 * Rows offset through offset+visibleRows are drawn inclusive, clamped to count-1. For example,
	 * offset 0, visibleRows 4 and count 10 draw rows 0 to 4, while count 3 draws rows 0 to 2.
	 */
	public void draw() {
		title.draw(graphics);

		y = Collections.ttlFontHgt + 12;
		int rowHeight = (Collections.txtFontHgt << 1) + 7;
		boolean white = true;

		graphics.setFont(Collections.txtFont);
		graphics.setGrayScale(0);

		try {
			int finalRow = offset + visibleRows;
			if (finalRow >= count)
				finalRow = count - 1;

			for (int i = offset; i <= finalRow; i++) {
				JSONObject user = (JSONObject) users.elementAt(i);
				String username = user.getString("screen_name");
				int followers = user.getInt("followers_count");
				int following = user.getInt("friends_count");

				graphics.setGrayScale(0);
				// Backgrounds alternate white and pale blue by drawn position, and the selected
				// row overrides both.
				if (white) {
					graphics.setColor(0xFFFFFF);
					white = false;
				} else {
					graphics.setColor(0xF2F4FA);
					white = true;
				}
				if (selected == i) {
					graphics.setColor(0xC3E8E7);
				}
				graphics.fillRect(0, y, width, rowHeight);

				y += 3;

				graphics.setGrayScale(0);
				String stats = (following + " friends, " + followers + " followers");
				graphics.drawString(username, 10, y, Graphics.LEFT | Graphics.TOP);
				y += Collections.txtFontHgt;
				graphics.drawString(stats, 10, y, Graphics.LEFT | Graphics.TOP);
				y += Collections.txtFontHgt + 2;
				// The selected row gets a teal divider line; other rows get a 3-pixel light band
				// and a gray line.
				if (selected == i) {
					graphics.setColor(0x43B1AD);
				} else {
					graphics.setColor(0xEEEEEE);
					graphics.fillRect(0, y, width, 3);
					graphics.setColor(0xCFCFCF);
				}
				y += 2;
				graphics.drawLine(0, y, width, y);
				y++;
			}
		} catch (JSONException e) {
			System.out.println(e);
		}

		menu.draw(graphics);

		flushGraphics();
	}

	public void keyPressed(int keyCode) {
		if (showingError) {
			if (keyCode == -7) {
				showingError = false;
				draw();
			}
			return;
		}
		
		if (keyCode == -7 || keyCode == -11) {
			Main.display.setCurrent(parent);
			return;
		}

		switch (getGameAction(keyCode)) {
		case Canvas.UP:
		case Canvas.LEFT:
			// Moving up scrolls only when the cursor is on window row 1 and the window isn't at
			// the top, so one row stays visible above it. Wrapping from the top, with count 10 and
			// visibleRows 4, gives selected 9, cursorRow 3, offset 6.
			if (selected > 0) {
				if (cursorRow == 1 && offset != 0) {
					offset--;
				} else {
					cursorRow--;
				}
				selected--;
			} else {
				selected = count - 1;
				cursorRow = visibleRows > selected ? selected : (visibleRows - 1);
				offset = visibleRows > selected ? 0 : (count - visibleRows);
			}
			draw();
			break;
		case Canvas.DOWN:
		case Canvas.RIGHT:
			// The window scrolls once the cursor reaches its last visible row. Past the final
			// item, everything wraps back to 0.
			if (selected < count - 1) {
				if (cursorRow >= visibleRows - 1) {
					offset++;
				} else {
					cursorRow++;
				}
				selected++;
			} else {
				selected = 0;
				cursorRow = 0;
				offset = 0;
			}
			draw();
			break;
		case Canvas.FIRE:
			// An empty list ignores FIRE.
			if (count == 0)
				break;
			JSONObject user = (JSONObject) users.elementAt(selected);
			new User(user, this);
			break;
		default:
			draw();
			break;
		}
	}
	   /**
	    * Repeats the keyPressed navigation for held keys. FIRE and the back codes are not handled
	    * here.
	    */
	   public void keyRepeated(int keyCode) {
		   if (showingError) {
			   return;
		   }
		   
		       switch (getGameAction(keyCode)) {
	            case Canvas.UP:
	            case Canvas.LEFT:
	            	if (selected > 0) {
	    				if (cursorRow == 1 && offset != 0) {
	    					offset--;
	    				} else {
	    					cursorRow--;
	    				}
	    				selected--;
	    			} else {
	    				selected = count - 1;
	    				cursorRow = visibleRows > selected ? selected : (visibleRows - 1);
	    				offset = visibleRows > selected ? 0 : (count - visibleRows);
	    			}
	            	draw();
	                break;
	            case Canvas.DOWN:
	            case Canvas.RIGHT:
	            	if (selected < count - 1) {
	    				if (cursorRow >= visibleRows - 1) {
	    					offset++;
	    				} else {
	    					cursorRow++;
	    				}
	    				selected++;
	    			} else {
	    				selected = 0;
	    				cursorRow = 0;
	    				offset = 0;
	    			}
	            	draw();
	                break;
	          
	        }
	    }

	/**
	 * remainder is the height minus the title bar (ttlFontHgt+11) and the menu bar
	 * (menuFontHgt+11). For example, height 320, title font 20, menu font 16 and text font 14 give
	 * remainder 262 and rowHeight 35, so visibleRows is 7. visibleRows keeps its old value when
	 * the list is empty.
	 */
	void layout() {
		offset = cursorRow = selected = 0;
		count = users.size();
		int rowHeight = (Collections.txtFontHgt << 1) + 7;
		int remainder = height - (Collections.ttlFontHgt + 11)
				- (Collections.menuFontHgt + 11);
		if (count > 0) {
			visibleRows = remainder / rowHeight;
		}
	}

	/**
	 * Removes the listed keys from the object in place and returns that same object. The entries
	 * stored in users therefore carry only the remaining keys.
	 */
	static JSONObject stripFields(UserList view, JSONObject user) {
		user.remove("default_profile");
		user.remove("default_profile_image");
		user.remove("lang");
		user.remove("status");
		user.remove("contributors_enabled");
		user.remove("profile_background_color");
		user.remove("profile_sidebar_fill_color");
		user.remove("is_translator");
		user.remove("profile_use_background_image");
		user.remove("profile_text_color");
		user.remove("profile_background_tile");
		user.remove("notifications");
		user.remove("profile_background_image_url_https");
		user.remove("profile_link_color");
		user.remove("profile_sidebar_border_color");
		user.remove("show_all_inline_media");
		user.remove("geo_enabled");
		user.remove("profile_image_url_https");
		user.remove("profile_background_image_url");
		user.remove("follow_request_sent");
		return user;
	}
}
