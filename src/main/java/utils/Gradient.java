package utils;

import javax.microedition.lcdui.Graphics;

public class Gradient {

    /**
     * Fills the box with a blend from fromColour to toColour: top to bottom for orientation 0,
     * left to right otherwise.
     */
    public static void gradientBox(Graphics g, int fromColour, int toColour, int x, int y, int width, int height, int orientation) {
        int steps = orientation == 0 ? height : width;
        for (int i = 0; i < steps; i++) {
            int colour = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int from = (fromColour >> shift) & 0xff;
                int to = (toColour >> shift) & 0xff;
                colour |= (from + (to - from) * i / steps) << shift;
            }
            g.setColor(colour);
            if (orientation == 0) {
                g.drawLine(x, y + i, x + width - 1, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + height - 1);
            }
        }
    }
}
