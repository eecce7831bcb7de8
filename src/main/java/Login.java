/*
 * A full-screen login canvas that either resumes a saved session or collects an email and password
 * and starts a login request. When `Main.token` is already set, the constructor shows a
 * "Starting..." splash and sends the token on a background `LoginRequest`. Otherwise it draws the
 * two-field form and a `Timer` runs `LoginBlinker` once a second to toggle `cursorVisible` and
 * redraw. The keys move `selected` through four rows, and a field is edited on a separate `Form`,
 * whose `commandAction` copies the text back and returns to this canvas. The `showingError` and
 * `connecting` flags make `keyPressed` ignore every key except -7 while an error or request is
 * pending.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;
import utils.UrlEncode;

public class Login extends GameCanvas implements CommandListener
{
	/**
	 * Buffer of this `GameCanvas`; every draw method paints into it and ends with `flushGraphics`
	 * so the frame appears at once.
	 */
	private Graphics g;
	private Image icon;
	Menu menu;
	static String key;
	/**
	 * Set by `LoginRequest` for each account in the response, so after a login they hold the last
	 * account's values.
	 */
	static String accountToken,accountSecret;
	static String offset;
	static String username;
	
	private Timer timer;
	/**
	 * Kept so `LoginRequest` can cancel it when the login succeeds; it stays null when the
	 * constructor takes the saved-token path.
	 */
	LoginBlinker blinker;

	/**
	 * Recomputed on every draw; `drawLogin` then moves `boxY` down row by row, so its value after
	 * drawing points at the button row.
	 */
	private int boxX;
	private int boxY;
	boolean cursorVisible;
	private int width;
	private int height;
	private boolean showingError = false;
	private boolean connecting = false;
	/**
	 * `field[0]` is the email and `field[1]` the password; both start empty, and `mask` never sees
	 * null.
	 */
	private String[] field = new String[] {"",""};
	/**
	 * Row focus: 0 email, 1 password, 2 Login button, 3 Register link; UP and DOWN wrap between 0
	 * and 3.
	 */
	int selected;
	static {
		// Starts at "0" until a login response sets it.
		offset="0";
	}
	private Command okCommand = new Command("Ok", Command.ITEM, 1);
    private Command cancelCommand = new Command("Cancel",Command.BACK, 1);
    private TextField textField;
    private Form form;
    static Main main;
    
	public Login(Main main) {
		// `false` keeps key events flowing to `keyPressed` and `keyRepeated`.
		super(false); setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		Login.main = main;
		
		icon = ImageManager.getInstance().getImage("icon");
		g = getGraphics();
		form = new Form(null);
		Main.display.setCurrent(this);
		
		// With a saved token, no blinker or timer is created, so `getTimer` returns null on this
		// path.
		if (Main.token != null)
		{
			String[] items = new String[] {"","","Logout"};
			menu = new Menu(this,items);
			drawSplash();
			new Thread(new LoginRequest(this, "https://service.example/api/login_alt.php?token=" + UrlEncode.encode(Main.token))).start();
		}
		else
		{
			String[] items = new String[] {"Help","","Exit"};
			menu = new Menu(this,items);
			drawLogin();
			blinker = new LoginBlinker(this);
			timer = new Timer();
			// First toggle runs at once, then every 1000 ms.
			timer.schedule(blinker, 0, 1000);
		}
	}

	public void sizeChanged(int w, int h)
	{
		// Only a width change triggers a relayout; a change of height alone is ignored.
		if (w == width) return;
		width = w; height = h;
		menu.refresh(this);
		drawLogin();
	}

	private void drawSplash()
	{
		
		g.setColor(0x0f4b4e);
		g.fillRect(0, 0, width, height);

		// Places the text one font height plus 10 px above mid-screen; for example, height 320 and
		// font height 16 give boxY = 160 - 10 - 16 = 134.
		boxY = (height/2) - 10 - (Collections.txtFontHgt);
		boxX = width/6;
		g.drawImage(icon, 10, 10, Graphics.TOP | Graphics.LEFT);
		g.setFont(Collections.txtFont);
		g.setColor(0xffffff);
		g.drawString("Starting...",width/2,boxY + 3,Graphics.TOP | Graphics.HCENTER);

		menu.draw(g);

		flushGraphics();
	}	
	
	private void drawLogin()
	{
		// Redraws from the blinker or `sizeChanged` show the splash instead of the form while a
		// token is set.
		if (Main.token != null)
		{
			drawSplash();
			return;
		}
		
		g.setColor(0x0f4b4e);
		g.fillRect(0, 0, width, height);

		boxY = (height/2) - 10 - (Collections.txtFontHgt);
		boxX = width/6;
		g.drawImage(icon, 10, 10, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		// The box spans the middle of the screen, leaving `boxX` on each side, and is two text
		// lines plus 10 px tall; for example, width 240 gives boxX 40 and a box 160 px wide.
		g.fillRoundRect(boxX, boxY, width - (boxX << 1), (Collections.txtFontHgt << 1) + 10, 10, 10);
		g.setColor(0);
		g.drawRoundRect(boxX, boxY, width - (boxX << 1), (Collections.txtFontHgt << 1) + 10, 10, 10);
		g.setFont(Collections.txtFont);		
		// The clip is 2 px shorter than the box so that long input cannot paint over its border;
		// it is reset after the password row.
		g.setClip(boxX, boxY, width - (boxX << 1), (Collections.txtFontHgt << 1) + 8);
		

		if (selected == 0 && cursorVisible)
		{
			g.setColor(0x31a5fa);
			// The cursor is a coloured block the width of the label's first letter, drawn behind
			// it only on ticks when `cursorVisible` is true.
			g.fillRect(boxX + 5, boxY + 3, Collections.txtFont.charWidth('E'), Collections.txtFontHgt);
			g.setColor(0x444444);
		}

		g.drawString("Email: " + field[0],boxX + 5,boxY + 3,Graphics.TOP | Graphics.LEFT);
		g.setColor(0);

		boxY += Collections.txtFontHgt + 8;

		if (selected == 1 && cursorVisible)
		{
			g.setColor(0x31a5fa);
			g.fillRect(boxX + 5, boxY, Collections.txtFont.charWidth('P'), Collections.txtFontHgt);
			g.setColor(0x444444);
		}

		
		g.drawString("Password: " + mask(field[1]),boxX + 5,boxY,Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, width, height);

		// Steps past the password row to the Login button, spacing by the menu font because the
		// button uses that font.
		boxY += Collections.menuFontHgt + 8;

		if (selected == 2) g.setColor(0xd31117);
		else g.setColor(0x9b1229);

		int w = Collections.menuFont.stringWidth("Login") + 20;
		g.fillRoundRect(boxX, boxY, w, Collections.menuFontHgt + 6, 10, 10);
		g.setFont(Collections.menuFont);
		g.setColor(0xffffff);
		boxY += 3;
		g.drawString("Login", boxX + 10, boxY, Graphics.TOP | Graphics.LEFT);

		g.setColor(0xa9dda1);
		g.drawString("Register", width - boxX, boxY, Graphics.TOP | Graphics.RIGHT);
		// The Register link shows focus with an underline rather than a colour change.
		if (selected == 3) g.drawLine(width - boxX - Collections.menuFont.stringWidth("Register"),boxY + Collections.menuFontHgt,width - boxX,boxY + Collections.menuFontHgt);

		menu.draw(g);

		flushGraphics();
	}

	public void keyPressed(int key)
	{
		
		if (showingError)
		{
			// While an error is shown, only key -7 clears both flags and restores the form's menu;
			// every other key is swallowed.
			if (key == -7)
			{
				showingError = false;
				connecting = false;
				String[] items = new String[] {"Help","","Exit"};
				menu.reset(items);
				drawLogin();
			}
			return;
		}
		else if (connecting)
		{
			if (key == -7)
			{
				// Clearing the flag only changes the screen; the request thread already started
				// keeps running.
				connecting = false;
				String[] items = new String[] {"Help","","Exit"};
				menu.reset(items);
				drawLogin();
			}
			return;
		}
		else if (Main.token != null)
		{
			// -7 here drops the saved token and starts the blinker just as the no-token
			// constructor path does, then draws the empty form.
			if (key == -7)
			{
				Main.token = null;
				String[] items = new String[] {"Help","","Exit"};
				menu.reset(items);
				blinker = new LoginBlinker(this);
				timer = new Timer();
				timer.schedule(blinker, 0, 1000);
				drawLogin();
			}
			return;
		}

		if (key == -6)
		{
			StringBuffer buf = new StringBuffer();
			try
			{
				// Reads the bundled help resource one byte at a time; each byte becomes one char,
				// so only single-byte text shows correctly, and a read error leaves whatever text
				// was read.
				InputStream io = getClass().getResourceAsStream("/help");
				int i;
				while ((i = io.read()) != -1) {
		          buf.append((char)i);
				}				
				io.close();
			}
			catch (IOException e){}

			new Page("Help",buf.toString(),this);
			return;
		}
		else if (key == -7)
		{
			main.notifyDestroyed();
			return;
		}
		else if (this.getGameAction(key) == FIRE)
		{
			switch (selected)
			{
				case 0:
					editEmail();
					return;
				case 1:
					editPassword();
					return;
				case 2:
					// `connecting` is set before the thread starts, so keys pressed while the
					// request runs are gated at once.
					connecting = true;
					String[] items = new String[] {"Connecting...","","Back"};
					menu.reset(items);
					drawLogin();
					// The email and password are URL-encoded into the query string.
					new Thread(new LoginRequest(this, "https://service.example/api/login.php?email=" + UrlEncode.encode(field[0]) + "&password=" + UrlEncode.encode(field[1]))).start();
					return;
				case 3:
					Functions.visitURL("http://m.service.example/register");
					return;
				default:
					return;
			}
		}
		else if (this.getGameAction(key) == UP)
		{
			// Wraps around, so UP on the email row (0) moves to Register (3).
			selected = selected == 0 ? 3 : selected - 1;
		}
		else if (this.getGameAction(key) == DOWN)
		{
			selected = selected == 3 ? 0 : selected + 1;
		}
		else
		{
			// Any other key on a text row opens its editor; on rows 2 and 3 it is ignored, with no
			// redraw.
			if (selected == 0) editEmail();
			else if (selected == 1) editPassword();
			return;
		}
		drawLogin();
	}

	private void editEmail()
	{
		// `textField` is kept in a field so `commandAction` can read the edited value; email input
		// is limited to 100 characters.
		textField = new TextField("Email", field[0], 100, TextField.EMAILADDR);
		form.append(textField);
		form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);            
        Main.display.setCurrent(form);	
	}

	private void editPassword()
	{
		// Password input is limited to 30 characters and masked by the platform.
		textField = new TextField("Password", field[1], 30, TextField.PASSWORD);
		form.append(textField);
		form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);            
        Main.display.setCurrent(form);	
	}
	
	
	/**
	 * Held keys only move the focus, with the same wrap; they never open an editor or send a
	 * request.
	 */
	public void keyRepeated(int key)
	{
		if (showingError) return;
		if (connecting) return;

		if (this.getGameAction(key) == UP)
		{
			selected = selected == 0 ? 3 : selected - 1;
			drawLogin();
		}
		else if (this.getGameAction(key) == DOWN)
		{
			selected = selected == 3 ? 0 : selected + 1;
			drawLogin();
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == okCommand)
		{
			// `selected` still holds the row that opened the editor, so it picks which field gets
			// the text; Cancel leaves the old value.
			switch (selected)
			{
				case 0:
					field[0] = textField.getString();
					break;
				case 1:
					field[1] = textField.getString();
					break;
			}
		}
		// The edit methods append to `form`, so a fresh `Form` keeps the next edit from also
		// showing the previous text field.
		form = new Form(null);
		setFullScreenMode(true);
		Main.display.setCurrent(this);
		drawLogin();
	}
	
	/**
	 * Builds one '*' per input character; for example, "abc" becomes "***".
	 */
	private static String mask (String input)
	{
		String output = "";
		for (int i = 0; i < input.length(); i++)
		{
			output += '*';
		}
		return output;
	}

	/**
	 * Static so the request thread can call it; setting `showingError` hands key handling to the
	 * error branch of `keyPressed`.
	 */
	static void showError(Login login, String message)
	{
		login.showingError = true;
		// Draw into a 3px clip first only to learn the line count for the box size
		login.g.setClip(0, 0, login.width, 3);
		FormattedString.draw(message, login.g, 8, 3, login.width - 16, Collections.txtFont);
		login.g.setClip(0, 0, login.width, login.height);
		// `FormattedString.count` holds the line count from the last draw; for example, 3 lines at
		// 16 px give err_h 48.
		int err_h = FormattedString.count * Collections.txtFontHgt;
		// Places the box so its bottom leaves `ttlFontHgt` + 13 px free; for example, height 320,
		// ttlFontHgt 20 and err_h 48 give err_y = 320 - 31 - 60 = 229.
		int err_y = login.height - (Collections.ttlFontHgt + 11) - (err_h + 12);
		login.g.setColor(0xf6c7bb); login.g.fillRoundRect(1, err_y, login.width - 2, err_h + 10, 7, 7);
		login.g.setColor(0); FormattedString.draw(message, login.g, 8, err_y + 5, login.width - 16, Collections.txtFont);

		String[] items = new String[] {"","","Back"};
		login.menu.reset(items); login.menu.draw(login.g);
		login.flushGraphics();
	}

	/**
	 * Accessor used by `LoginBlinker` and `LoginRequest` to stop the blink timer; it can return
	 * null.
	 */
	static Timer getTimer(Login login)
	{
		return login.timer;
	}

	static void redraw(Login login)
	{
		login.drawLogin();
	}
}
