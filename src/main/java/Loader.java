/*
 * Runs a progress bar on a GameCanvas: start schedules a LoaderAnimation every 500 ms on a new
 * Timer, and stop cancels both. start must come before stop, because stop uses the animation that
 * start creates.
 */
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class Loader {
    GameCanvas canvas;
    int lineY;
    int width;
    Timer timer;
    private LoaderAnimation animation;

    public Loader(GameCanvas canvas) {
        this.canvas = canvas;
        this.lineY = utils.Collections.ttlFontHgt + 11;
        this.width = canvas.getWidth();
    }

    public void start(Graphics g) {
        this.animation = new LoaderAnimation(this, g);
        this.timer = new Timer();
        this.timer.schedule(this.animation, 0, 500);
    }

    public void stop() {
        this.animation.cancelTimer();
        this.timer.cancel();
    }
}
