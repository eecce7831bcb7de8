/*
 * Full-screen canvas that shows a map image for a location under a title bar, with a Menu whose
 * only labelled item is Back. The constructor makes it current and starts a MapImageLoader thread,
 * which fills image and calls draw again. Until then, draw paints the title, the menu and a strip
 * without the image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Map extends GameCanvas {

    Graphics graphics;
    private GameCanvas parent;
    int width, height;

    Image image = null;
    String location;

    private Menu menu;
    private Title titleBar;

    public Map(String location, GameCanvas parent) {
        super(false);
        this.location = location;
        this.parent = parent;
        this.titleBar = new Title(this, location);
        String[] menuItems = new String[]{"", "", "Back"};
        this.menu = new Menu(this, menuItems);
        this.graphics = this.getGraphics();
        setFullScreenMode(true);
        // Width and height are read after entering full-screen mode and before the loader thread
        // starts, because that thread sizes the requested image from them.
        this.width = getWidth();
        this.height = getHeight();
        Main.display.setCurrent(this);
        new Thread(new MapImageLoader(this)).start();
        this.draw();
    }

    public void sizeChanged(int w, int h) {
        // Only width changes trigger a relayout; a change to height alone is ignored.
        if (w == this.width) {
            return;
        }
        this.width = w;
        this.height = h;
        this.titleBar.refresh(this);
        this.menu.refresh(this);
        this.draw();
    }

    public void draw() {
        this.titleBar.draw(this.graphics);
        if (this.image != null) {
            this.graphics.drawImage(this.image, 0, utils.Collections.ttlFontHgt + 12, Graphics.TOP | Graphics.LEFT);
        }
        this.menu.draw(this.graphics);
        int[] rgbData = new int[this.width << 2];
        for (int x = 0; x < this.width << 2; x++) {
            rgbData[x] = 0xAAA0A0A0;
        }
        this.graphics.drawRGB(rgbData, 0, this.width, 0, utils.Collections.ttlFontHgt + 11, this.width, 3, true);
        this.flushGraphics();
    }

    public void keyPressed(int key) {
        // Key code -7 switches back to the canvas that opened this map.
        if (key == -7) {
            Main.display.setCurrent(this.parent);
        }
    }
}
