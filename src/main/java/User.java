/*
 * Full-screen profile view for one account, drawn by hand onto a GameCanvas. Either constructor
 * fills the fields, from a given JSON object through getContent or later from User$FindUserThread.
 * __construct then sets up graphics, title and icons and makes the screen current. draw repaints
 * everything from the fields and counts the selectable rows as it goes: avatar, website link,
 * location link and four stats. The key handlers move selected and scroll contentY within that
 * count, and FIRE opens the image, a link or a list for the chosen row. Worker threads share
 * graphics, loader, menu, following and the counts through package-private fields.
 */
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;
import utils.json.JSONException;
import utils.json.JSONObject;

public class User extends GameCanvas
{
	Graphics graphics;
	private Title title;
	Menu menu;
	Loader loader;
	private GameCanvas parentCanvas;

	int width;
	int height;
	private int contentY;
	private int initialY;

	private int selected;

	private ImageManager imageManager;

	private DrawImg imageView;

	private Image globeIcon, dateIcon, homeIcon, lockIcon, starIcon;

	private String profileImageUrl, fullName, location, createdAt, website, bio;

	String screenName = "user";

	private int favourites, statusesCount;

	int followersCount, friendsCount;

	private int selectableCount;

	private int selectedY;

	boolean following;

	private boolean loading, locationIsLink, websiteIsLink, scrollable;

	private boolean popupShown;

	private boolean verified, isProtected;

	private String[] statLabels = new String[4];

	/**
	 * Builds the screen from an already fetched user object. When the screen name equals
	 * Login.username, a fresh lookup still starts in the background.
	 */
	public User(JSONObject user, GameCanvas parentCanvas)
	{
		// Passing false keeps key events delivered to keyPressed and keyRepeated.
		super(false);
		loader = new Loader(this);
		// Only "Back" is offered until getContent reads every field and replaces the menu.
		String[] menuLabels =
		{
			"", "", "Back"
		};
		menu = new Menu(this, menuLabels);
		// getContent must run before __construct, because __construct ends by drawing, and that
		// draw shows the fields and the menu that getContent sets.
		getContent(user);
		__construct(parentCanvas);
		if(screenName.equals(Login.username))
		{
			new Thread(new User$FindUserThread(this)).start();
		}
	}

	public User(String sn, GameCanvas parentCanvas)
	{
		super(false);
		// The leading @ is dropped so the name can be compared with Login.username and used as a
		// request parameter.
		if(sn.startsWith("@"))
		{
			sn = Functions.replace(sn, "@", "");
		}
		screenName = sn;
		String[] menuLabels =
		{
			"", "", "Back"
		};
		menu = new Menu(this, menuLabels);
		// No profile fields are set yet, so draw shows only the title and menu until a fetch makes
		// getContent clear this flag.
		loading = true;
		loader = new Loader(this);
		__construct(parentCanvas);
		// The thread starts last because its run calls loader.start(graphics), and graphics is
		// only set inside __construct.
		new Thread(new User$FindUserThread(this)).start();
	}

	public void __construct(GameCanvas parentCanvas)
	{
		graphics = getGraphics();
		this.parentCanvas = parentCanvas;
		// contentY is the scroll cursor and initialY its resting value below the title bar; UP
		// compares the two before scrolling back.
		contentY = Collections.ttlFontHgt + 11;
		initialY = Collections.ttlFontHgt + 11;
		imageManager = ImageManager.getInstance();

		// The title is built from screenName, so with the String constructor it shows the name as
		// it was passed in.
		title = new Title(this, "@" + screenName);

		homeIcon = imageManager.getImage("home");
		globeIcon = imageManager.getImage("globe");
		dateIcon = imageManager.getImage("date");
		lockIcon = imageManager.getImage("lock");
		starIcon = imageManager.getImage("star");

		// Width and height are read after full-screen mode is switched on, so they cover the whole
		// display.
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		Main.display.setCurrent(this);
		draw();
	}

	public void sizeChanged(int w, int h)
	{
		// Only a change of width rebuilds the screen. A change of height alone returns early and
		// leaves the old height in place.
		if(w == width)
		{
			return;
		}
		width = w;
		height = h;
		selected = 0;
		__construct(parentCanvas);
		draw();
	}

	public void draw()
	{
		// The previous draw left the clip below the title bar, so it is widened again before the
		// title is painted.
		graphics.setClip(0, 0, width, height);

		if(Main.showImages)
		{
			// With images the title text is pushed right past the avatar: for txtFontHgt 14 that
			// is 28 + 9 = 37 pixels.
			title.draw(graphics, (Collections.txtFontHgt << 1) + 9);
		}
		else
		{
			title.draw(graphics);
		}

		// While loading, fields such as fullName and bio may still be null, so nothing past the
		// title is drawn.
		if(loading)
		{
			menu.draw(graphics);
			flushGraphics();
			return;
		}

		// Rows are counted in the same order that FIRE walks them: avatar, website, location, then
		// the four stats.
		selectableCount = 0;

		if(Main.showImages)
		{
			// The requested size is 2·txtFontHgt − 3, for example 25 for a font height of 14, so
			// the image fits inside the highlight box, which is 2·txtFontHgt + 1 wide.
			Image image
			= imageManager.getImage
				("http://src.sencha.io/png/"
					+ ((Collections.txtFontHgt << 1) - 3)
					+ "/"
					+ profileImageUrl);
			// If the image is not available yet, the highlight still gets a height of
			// 2·txtFontHgt.
			int h = Collections.txtFontHgt << 1;
			if(image != null)
			{
				h = image.getHeight() + 3;
			}

			if(selected == selectableCount)
			{
				graphics.setColor(0x4084f2);
				graphics.fillRect
						(2, -1, (Collections.txtFontHgt << 1) + 1, h);
			}

			if(image != null)
			{
				graphics.drawImage
					(image, 4, 0, Graphics.LEFT | Graphics.TOP);
			}
			selectableCount++;
		}

		int x = 5;
		if(Main.showImages)
		{
			x = (Collections.txtFontHgt << 1) + 9;
		}
		// The badges start right after the "@name" title text, plus 4 pixels of gap.
		x += Collections.ttlFont.stringWidth("@" + screenName) + 4;

		if(verified)
		{
			graphics.drawImage(starIcon, x, 5, Graphics.LEFT | Graphics.TOP);
			// When both badges show, the lock sits 14 pixels right of the star.
			x += 14;
		}

		if(isProtected)
		{
			graphics.drawImage(lockIcon, x, 5, Graphics.LEFT | Graphics.TOP);
		}

		// Content is clipped to below the title, so rows scrolled up past initialY do not paint
		// over it.
		graphics.setClip(0, initialY + 1, width, height);
		// contentY serves as a running cursor during the paint and is restored at the end, so
		// between draws it keeps meaning the scroll offset.
		int oldY = contentY;

		graphics.setGrayScale(0);
		contentY += 5;

		graphics.setFont(Collections.menuFont);
		graphics.drawString(fullName, 10, contentY, Graphics.LEFT | Graphics.TOP);

		contentY += Collections.menuFontHgt;

		graphics.setFont(Collections.txtFont);
		if(!bio.equalsIgnoreCase("null") && !bio.equals(""))
		{
			FormattedString.draw
				(bio,
					graphics,
					10,
					contentY,
					width - 30,
					Collections.txtFont);
			// FormattedString.count holds the number of wrapped lines from the last draw call. For
			// example, 3 lines at height 14 move the cursor 42 pixels.
			contentY += Collections.txtFontHgt * FormattedString.count;
		}

		contentY += 3;
		graphics.setColor(0xcfcfcf);
		graphics.drawLine(0, contentY, width, contentY);
		contentY += 3;

		int startY = 0;

		if(Functions.isURL(website))
		{
			// selectedY records where this row sits; DOWN reads it to decide whether to scroll.
			selectedY = contentY;
			contentY += 2;
			graphics.setColor(0x24afde);
			startY = contentY + Collections.txtFontHgt;
			graphics.drawImage
				(globeIcon, 7, startY - 2, Graphics.LEFT | Graphics.BOTTOM);
			FormattedString.draw
				(website, graphics, 22, contentY, width - 30, Collections.txtFont);
			if(selected == selectableCount)
			{
				// underline every wrapped line of the link
				int r = width - 10;
				// Every wrapped line but the last is underlined to width − 10, and the last one
				// only as far as FormattedString.wordWidth.
				for(int i = 0; i < FormattedString.count - 1; i++)
				{
					graphics.drawLine(22, startY, r, startY);
					startY += Collections.txtFontHgt;
				}
				graphics.drawLine(22, startY, 22 + FormattedString.wordWidth, startY);
			}
			contentY += Collections.txtFontHgt * FormattedString.count + 2;
			websiteIsLink = true;
			selectableCount++;
		}

		graphics.setGrayScale(0);
		if(!location.equals("null") && !location.equals(""))
		{
			contentY += 2;
			// A location that is not a URL is drawn but not counted as selectable, so the indexes
			// of the later rows do not shift for it.
			if(Functions.isURL(location))
			{
				locationIsLink = true;
				graphics.setColor(0x006ab9);
			}

			graphics.drawImage
				(homeIcon,
					7,
					contentY + Collections.txtFontHgt - 2,
					Graphics.LEFT | Graphics.BOTTOM);
			FormattedString.draw
				(location,
					graphics,
					22,
					contentY,
					width - 30,
					Collections.txtFont);
			if(selected == selectableCount && Functions.isURL(location))
			{
				selectedY = contentY - 2;
				startY = contentY + Collections.txtFontHgt;
				int r = width - 10;
				for(int i = 0; i < FormattedString.count - 1; i++)
				{
					graphics.drawLine(22, startY, r, startY);
					startY += Collections.txtFontHgt;
				}
				graphics.drawLine(22, startY, 22 + FormattedString.wordWidth, startY);
			}
			if(Functions.isURL(location))
			{
				selectableCount++;
			}
			contentY += Collections.txtFontHgt * FormattedString.count + 2;
		}

		graphics.setColor(0x000000);
		graphics.drawImage
				(dateIcon,
					7,
					contentY + Collections.txtFontHgt - 2,
					Graphics.LEFT | Graphics.BOTTOM);
		// Only the first 12 characters of the Since.at text are shown; a shorter string would make
		// substring throw.
		graphics.drawString
			(Since.at(createdAt).substring(0, 12),
				22,
				contentY,
				Graphics.LEFT | Graphics.TOP);
		contentY += Collections.txtFontHgt + 4;

		graphics.setColor(0xcfcfcf);
		graphics.drawLine(0, contentY, width, contentY);
		contentY += 1;

		// The selected stat row gets a tinted fill and sets selectedY; the others get a light band
		// under their text.
		for(int i = 0; i < statLabels.length; i++)
		{
			if(selected == selectableCount)
			{
				graphics.setColor(0xc3e8e7);
				graphics.fillRect(0, contentY, width, Collections.txtFontHgt + 8);
				selectedY = contentY;
			}
			contentY += 3;
			graphics.setColor(0);
			graphics.drawString(statLabels[i], 10, contentY, Graphics.LEFT | Graphics.TOP);
			contentY += Collections.txtFontHgt + 2;
			if(selected == selectableCount)
			{
				graphics.setColor(0x43b1ad);
			}
			else
			{
				graphics.setColor(0xeeeeee);
				graphics.fillRect(0, contentY, width, 3);
				graphics.setColor(0xcfcfcf);
			}
			selectableCount++;
			contentY += 3;
			graphics.drawLine(0, contentY, width, contentY);
			contentY += 1;
		}
		// turn the count into the index of the last selectable row
		selectableCount--;
		// The screen can scroll once the content runs into the menu area. For example, with height
		// 320 and menuFontHgt 16 the limit is 293.
		if(contentY > (height - Collections.menuFontHgt) - 11)
		{
			scrollable = true;
		}
		else
		{
			scrollable = false;
		}

		menu.draw(graphics);
		contentY = oldY;
		flushGraphics();
	}

	public void getContent(JSONObject user)
	{
		try
		{
			// A missing or non-boolean "following" counts as not following, without dropping the
			// rest of the parse.
			following = user.getBoolean("following");
		}
		catch(JSONException t)
		{
			following = false;
		}

		// The first missing or mistyped field ends the parse and leaves loading true. Fields read
		// before it keep their new values.
		try
		{
			profileImageUrl = user.getString("profile_image_url");
			screenName = user.getString("screen_name");
			fullName = user.getString("name");
			// The value is thrown away; the read only makes a missing key fail the whole parse.
			user.getString("id_str");
			followersCount = user.getInt("followers_count");
			friendsCount = user.getInt("friends_count");
			location = user.getString("location");
			createdAt = user.getString("created_at");
			website = user.getString("url");
			bio = user.getString("description");
			favourites = user.getInt("favourites_count");
			user.getInt("listed_count");
			statusesCount = user.getInt("statuses_count");
			verified = user.getBoolean("verified");
			isProtected = user.getBoolean("protected");

			statLabels[0] = "Tweets: " + statusesCount;
			statLabels[1] = "Followers: " + followersCount;
			statLabels[2] = "Friends: " + friendsCount;
			statLabels[3] = "Favourites: " + favourites;

			// The own account gets no follow label. The -6 key in keyPressed still starts
			// User$Friend either way.
			if(!screenName.equals(Login.username))
			{
				String followLabel = following ? "Unfollow" : "Follow";
				String[] menuLabels =
				{
					followLabel, "", "Back"
				};
				menu = new Menu(this, menuLabels);
			}
			else
			{
				String[] menuLabels =
				{
					"", "", "Back"
				};
				menu = new Menu(this, menuLabels);
			}

			loading = false;
		}
		catch(JSONException t)
		{
			System.out.println(t);
			loading = true;
		}
	}

	public void keyPressed(int key)
	{
		// While the image viewer is open it receives every key; -7 is passed on and then closes
		// it.
		if(imageView != null)
		{
			if(key == -7)
			{
				imageView.keyPressed(key);
				imageView = null;
				draw();
				return;
			}
			imageView.keyPressed(key);
			return;
		}

		// While a popup is up, only -7 dismisses it and all other keys are ignored.
		if(popupShown)
		{
			if(key == -7)
			{
				popupShown = false;
				draw();
			}
			return;
		}

		if(key == -6)
		{
			new Thread(new User$Friend(this)).start();
			return;
		}
		if(key == -7 || key == -11)
		{
			Main.display.setCurrent(parentCanvas);
			return;
		}

		switch(getGameAction(key))
		{
			case GameCanvas.UP:
			case GameCanvas.LEFT:
				if(contentY != initialY)
				{
					// Scrolling moves in steps of txtFontHgt + 11, for example 25 pixels for a
					// font height of 14.
					contentY += Collections.txtFontHgt + 11;
				}
				if(selected != 0)
				{
					selected--;
				}
				break;
			case GameCanvas.DOWN:
			case GameCanvas.RIGHT:
				if(scrollable)
				{
					// A step down happens only when the content overflows and the selected row's y
					// plus one step reaches menuFontHgt + 11.
					if(selectedY + Collections.txtFontHgt + 11 >= Collections.menuFontHgt + 11)
					{
						contentY -= Collections.txtFontHgt + 11;
					}
				}
				// selectableCount was left by draw as the last valid index, so selected stops
				// there.
				if(selected != selectableCount)
				{
					selected++;
				}
				break;
			case GameCanvas.FIRE:
				// skip the avatar and link rows to get the stats row index
				int current = selected;
				int i = 0;
				if(Main.showImages)
				{
					current--;
					if(selected == 0)
					{
						graphics.setClip(0, 0, width, height);
						String imageUrl = "http://src.sencha.io/png/"
								+ (width - 10)
								+ "/" + Functions.replace(profileImageUrl, "_normal", "");
						imageView = new DrawImg(this, graphics, imageUrl);
						return;
					}
					i++;
				}
				// i tracks the index of the next special row. For example, with images on and a
				// website link only, selected 3 gives current 1, which opens the followers list.
				if(websiteIsLink)
				{
					current--;
					if(selected == i)
					{
						try
						{
							Login.main.platformRequest(website);
						}
						catch(ConnectionNotFoundException c)
						{
						}
						return;
					}
					i++;
				}
				if(locationIsLink)
				{
					current--;
					if(selected == i)
					{
						try
						{
							Login.main.platformRequest(location);
						}
						catch(ConnectionNotFoundException c)
						{
						}
						return;
					}
				}
				// The values 0 to 3 follow the statLabels order: tweets, followers, friends,
				// favourites.
				switch(current)
				{
					case 0:
						Hashtable tweetParams = new Hashtable();
						tweetParams.put("include_entities", "1");
						tweetParams.put("include_rts", "1");
						tweetParams.put("screen_name", screenName);
						new TweetStream(this, "@" + screenName, "http://api.twitter.com" + "/1/statuses/user_timeline.json", tweetParams, true);
						draw();
						return;
					case 1:
						Hashtable paramsOfFollowers = new Hashtable();
						new UserList(this, "@" + screenName + "/followers", "http://api.twitter.com" + "/1/statuses/followers/" + screenName + ".json", paramsOfFollowers);
						return;
					case 2:
						Hashtable paramsOfFriends = new Hashtable();
						new UserList(this, "@" + screenName + "/friends", "http://api.twitter.com" + "/1/statuses/friends/" + screenName + ".json", paramsOfFriends);
						return;
					case 3:
						Hashtable favParams = new Hashtable();
						favParams.put("include_entities", "1");
						favParams.put("id", screenName);
						new TweetStream(this, "@" + screenName + "/Fav", "http://api.twitter.com" + "/1/favorites.json", favParams, true);
						draw();
						return;
				}

				// Any other value of current just repaints the screen.
				draw();
				return;
		}

		draw();
	}

	public void keyRepeated(int key)
	{
		// Repeats only move the selection. A popup or the image viewer blocks them, and UP scrolls
		// back only when scrollable.
		if(popupShown)
		{
			return;
		}

		if(imageView != null)
		{
			return;
		}

		switch(getGameAction(key))
		{
			case GameCanvas.UP:
			case GameCanvas.LEFT:
				if(scrollable)
				{
					if(contentY != initialY)
					{
						contentY += Collections.txtFontHgt + 11;
					}
				}
				if(selected != 0)
				{
					selected--;
				}
				break;
			case GameCanvas.DOWN:
			case GameCanvas.RIGHT:
				if(scrollable)
				{
					if(selectedY + Collections.txtFontHgt + 11 >= Collections.menuFontHgt + 11)
					{
						contentY -= Collections.txtFontHgt + 11;
					}
				}
				if(selected != selectableCount)
				{
					selected++;
				}
				break;
		}

		draw();
	}

	/**
	 * It is static and takes the screen so the worker threads can report errors on it. popupShown
	 * then holds keys until -7.
	 */
	static void showPopup(User screen, String message)
	{
		screen.popupShown = true;
		// draw into a tiny clip first so the line count gets measured
		screen.graphics.setClip(0, 0, screen.width, 3);
		FormattedString.draw(message, screen.graphics, 8, 3, screen.width - 16, Collections.txtFont);
		screen.graphics.setClip(0, 0, screen.width, screen.height);
		int rowHeight = Collections.txtFontHgt * FormattedString.count;
		// The box sits above the bottom of the screen. For example, height 320, ttlFontHgt 18 and
		// two lines of 14 give 320 − 29 − 40 = 251.
		int startY = (screen.height - (Collections.ttlFontHgt + 11)) - (rowHeight + 12);
		screen.graphics.setColor(0xf6c7bb);
		screen.graphics.fillRoundRect(1, startY, (screen.width - 2), rowHeight + 10, 7, 7);
		screen.graphics.setColor(0);
		FormattedString.draw(message, screen.graphics, 8, startY + 5, screen.width - 16, Collections.txtFont);
		screen.menu.draw(screen.graphics);
		screen.flushGraphics();
	}

	static JSONObject stripFields(User screen, JSONObject object)
	{
		// Keys that getContent never reads are removed in place, so the JSON text that
		// User$FindUserThread stores is shorter; the same object is returned.
		object.remove("contributors_enabled");
		object.remove("default_profile");
		object.remove("default_profile_image");
		object.remove("follow_request_sent");
		object.remove("geo_enabled");
		object.remove("is_translator");
		object.remove("lang");
		object.remove("notifications");
		object.remove("profile_background_color");
		object.remove("profile_sidebar_fill_color");
		object.remove("profile_use_background_image");
		object.remove("profile_text_color");
		object.remove("profile_background_tile");
		object.remove("profile_background_image_url_https");
		object.remove("profile_link_color");
		object.remove("profile_sidebar_border_color");
		object.remove("profile_image_url_https");
		object.remove("profile_background_image_url");
		object.remove("show_all_inline_media");
		object.remove("time_zone");
		return object;
	}
}
