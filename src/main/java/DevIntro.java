/*
 * Shows a bundled image centred on a white full-screen canvas, for example a splash screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DevIntro extends Canvas {
	
	private Image image;
	
	public DevIntro(String imgName) {
		
		try {
			image = Image.createImage("/"+imgName);
		} catch (IOException e) {
			// If the resource is missing, the constructor returns before going full screen, and
			// the canvas is never shown.
			return;
		}
		
		setFullScreenMode(true);
		
		Main.display.setCurrent(this);	
					
	}
	
	public void paint(Graphics g) {
		
		g.setGrayScale(255);
		g.fillRect(0, 0, getWidth(), getHeight());

		
		// The image's bottom edge sits 30 px below the vertical centre; on a 320 px tall screen it
		// ends at y=190.
		g.drawImage(image, getWidth()/2, (getHeight()/2)+30, Graphics.HCENTER | Graphics.BOTTOM);
		
		
	}
	
	
	
}
