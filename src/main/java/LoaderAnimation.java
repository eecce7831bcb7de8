/*
 * Each tick draws an 11-pixel segment on rows lineY - 1 and lineY, flushes the canvas, then moves
 * 7 pixels right, so consecutive segments overlap by 4 pixels.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

class LoaderAnimation extends TimerTask {
    private final Loader loader;

    private Graphics graphics;
    private int x;

    LoaderAnimation(Loader loader, Graphics g) {
        this.loader = loader;
        this.x = (Menu.menuOpen && Menu.overflow) ?
                Menu.menuWidth + 2
                : 0;
        this.graphics = g;
    }

    public void run() {
        // Past the right edge: wipe the bar and start again from the left
        if (x > loader.width) {
            // With width 240, x steps 0, 7, ... 238, then 245 triggers the wrap; the wipe covers
            // from the new start to the right edge.
            x = (Menu.menuOpen && Menu.overflow) ?
                    Menu.menuWidth + 2
                    : 0;
            graphics.setColor(0xACA899);
            graphics.drawLine(x, loader.lineY - 1, loader.width, loader.lineY - 1);
            graphics.drawLine(x, loader.lineY, loader.width, loader.lineY);
        }
        // Keeps segments right of Menu.menuWidth + 2 while the menu is open and overflowing, even
        // if the menu opened mid-sweep.
        if (Menu.menuOpen
                && Menu.overflow && x < Menu.menuWidth + 2) {
            x = Menu.menuWidth + 2;
        }
        graphics.setColor(0x6AB9);
        graphics.drawLine(x, loader.lineY - 1, x + 10, loader.lineY - 1);
        graphics.drawLine(x, loader.lineY, x + 10, loader.lineY);
        loader.canvas.flushGraphics();
        x += 7;
    }

    public void cancelTimer() {
        this.cancel();
        loader.timer.cancel();
    }
}
