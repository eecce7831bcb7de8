import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FormattedString {

	/**
	 * These hold the results of the last draw: count is lines drawn, wordWidth the width of the
	 * last line.
	 */
	public static int count;
	public static int wordWidth = 0;

	public static void draw(String s, Graphics g, int xPos, int yPos,
                          int lineWidth, Font font) {

		count = 1;

		if (s == null) {
			return;
		}

		int subStringStart = 0;

		g.setFont(font);
		String tmpStr = "";

		for (int x = 0; x < s.length(); x++) {
			// xPos plus the width of the text with the next character is compared with lineWidth,
			// so lineWidth acts as an absolute right edge that no drawn line passes.
			if ((xPos + font.stringWidth(tmpStr + s.charAt(x))) > lineWidth) {
				g.drawString(tmpStr, xPos, yPos, Graphics.LEFT | Graphics.TOP);
				yPos += font.getHeight();
				subStringStart = x;
				count++;
			}
			tmpStr = s.substring(subStringStart, x + 1);
		}

		g.drawString(tmpStr, xPos, yPos, Graphics.LEFT | Graphics.TOP);
		wordWidth = font.stringWidth(tmpStr);
	}

}
