/*
 * Shows a remote image full screen over a translucent grey layer with a Loading/Back menu. A timer
 * runs DrawImgUpdater to poll ImageManager for the URL until the image arrives, then the image is
 * drawn with a border. The canvas, graphics, timer and menu are shared with the updater through
 * package fields. After loading, FIRE opens the URL on the platform.
 */
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;

public class DrawImg {

	private Graphics g;
	private GameCanvas canvas;

	private int canvasWidth;
	private int canvasHeight;
	
	ImageManager imgMgr;
	Image image;
	Timer timer;

	String url;
	Menu menu;

	public DrawImg(GameCanvas canvas, Graphics g, String url) {

		this.g = g;
		this.canvas = canvas;
		this.url = url;
		
		String[] t = { "Loading...", "", "Back" };
		menu = new Menu(canvas, t);

		canvas.setFullScreenMode(true);
		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();

		Main.display.setCurrent(canvas);

		// This is an ARGB value, and drawRGB with processAlpha true blends it over whatever is
		// already on the canvas.
		int color = 0xAAA0A0A0;
		// One int per pixel is needed, so a 240x320 screen needs 76,800 entries.
		int[] rgbData = new int[canvasWidth * canvasHeight];

		for (int i = 0; i < rgbData.length; i++) {
			rgbData[i] = color;
		}

		g.drawRGB(rgbData, 0, canvasWidth, 0, 0, canvasWidth, canvasHeight, true);

		g.setFont(Collections.txtFont);
		g.setColor(0xFFFFFF);

		imgMgr = ImageManager.getInstance();

		timer = new Timer();
		// Polls every 2000 ms, starting at once; the updater cancels it and itself once the image loads,
		// and Back cancels it.
		timer.schedule( new DrawImgUpdater(this) , 0, 2000);

		draw();
		
	}

	public void draw() {

		if(image != null) {
			int width = image.getWidth();
			int height = image.getHeight();
		
			g.drawImage(image, canvasWidth/2, canvasHeight/2, Graphics.VCENTER|Graphics.HCENTER);
			
			// add border
			g.setColor(0x6AB9);
			// The border matches the centred image, so a 100 px wide image on a 240 px canvas
			// starts at x=70.
			g.drawRect((canvasWidth-width)/2, (canvasHeight-height)/2, width, height);			
		}

		menu.draw(g);

		canvas.flushGraphics();
	}

	public void keyPressed(int keyCode) {

		// Key code -7 is handled as Back: it stops polling and shows the canvas again.
		if (keyCode == -7) {
			timer.cancel();
			Main.display.setCurrent(canvas);
		} else if (canvas.getGameAction(keyCode) == GameCanvas.FIRE) {
			// FIRE does nothing until the updater has stored an image.
			if (image == null) {
				return;
			}
			Functions.visitURL(url);
		}
	}
}
