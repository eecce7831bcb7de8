/*
 * A post-composer screen drawn onto a shared `GameCanvas`. It shows a title, a character counter
 * against 140, the draft text, an optional reply text below a separator, and a Post/Edit/Back
 * menu. Construction draws once and immediately opens a `Form` editor; `commandAction` stores OK'd
 * text, returns to the canvas and redraws. `getInput` returns the current draft.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;

public class Tweet implements CommandListener
{
	private Graphics g;
	private GameCanvas gc;
	private Title title;
	private int textX;
	private int width;
	private int height;
	private int y;
	private Menu menu;
	private String text;
	private String reply;
	private String label;
	private Command okCommand = new Command("Ok", Command.ITEM, 1);
    private Command cancelCommand = new Command("Cancel",Command.BACK, 1);
    private TextField textField;
    private Form form;
	
	public Tweet(String label, Graphics g, GameCanvas gc)
	{
		this(label,g,gc,"",null);
	}
	
	public Tweet(String label, Graphics g, GameCanvas gc, String text)
	{
		this(label,g,gc,text,null);
	}
	
	/**
	 * `reply` may be null, in which case no reply section is drawn.
	 */
	public Tweet(String label, Graphics g, GameCanvas gc, String text, String reply)
	{
		this.gc = gc; this.g = g;
		this.reply = reply;
		gc.setFullScreenMode(true);
		width = gc.getWidth();
		height = gc.getHeight();
		this.label = label;
		textX = 10;
		this.text = text;
		String[] items = new String[] {"Post","Edit","Back"};
		menu = new Menu(gc,items);
		title = new Title(gc,label);
		draw();
		showInput();
	}

	private void showInput()
	{
		// The field accepts 255 characters, though the counter flags anything over 140.
		textField = new TextField(label, text, 255, TextField.ANY);
		
		form = new Form("");
		form.append(textField);
		form.addCommand(okCommand);
        form.addCommand(cancelCommand);
	    form.setCommandListener(this);            
	    Main.display.setCurrent(form);
	}
	
	public void draw()
	{
		gc.setFullScreenMode(true);
		title.draw(g);
		y = Collections.ttlFontHgt + 11;

		g.setColor(0xaca899);
		int i = text.length();
		g.setFont(Collections.ttlFont);
		// Up to 140 characters shows the length, and beyond that it shows the excess as a negative
		// number; for example, 150 characters show "-10".
		if (i > 140)
		{
			g.setColor(0xb2102e);
			i -= 140;
			g.drawString("-" + i,width - 5,5,Graphics.TOP | Graphics.RIGHT);
		}
		else
		{
			g.drawString("" + i,width - 5,5,Graphics.TOP | Graphics.RIGHT);
		}

		g.setGrayScale(0);
		y += 5;			
		
		FormattedString.draw(text, g, textX, y, width - 20, Collections.txtFont);

		if (reply != null)
		{
			// The reply starts below the text using the line count from the draw just made; for
			// example, 4 lines at 16 px move y down 74.
			y += (Collections.txtFontHgt * FormattedString.count) + 10;
			g.setColor(0xaca899);
			g.drawLine(0,y,width,y);
			y++;
			g.setColor(0xf1f1f1);
			g.fillRect(0,y,width,height - y);
			// Steps back onto the separator so the notch below hangs from it.
			y--;

			g.setColor(0xffffff);
			g.fillTriangle(10,y,15,y + 5,20,y);
			g.setColor(0xaca899);
			g.drawLine(10,y,15,y + 5);
			g.drawLine(15,y + 5,20,y);
			g.setColor(0);
			y += 11;

			FormattedString.draw(reply, g, textX, y, width - 20, Collections.txtFont);
		}

		menu.draw(g);
	}
	
	public void keyPressed(int key)
	{
		
		// Any key reopens the editor.
		showInput();
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if (c == okCommand)
		{
			text = textField.getString();
		}
		// Empties the form; `showInput` builds a new one anyway.
		form.deleteAll();
		gc.setFullScreenMode(true);
		Main.display.setCurrent(gc);
		draw();
	}
	
	public String getInput()
	{
		return text;
	}
}
