/*
 * Timer task that asks ImageManager for the URL on each tick; once an image comes back, it stops
 * polling, switches the menu to Open/Back and redraws.
 */
import java.util.TimerTask;

class DrawImgUpdater extends TimerTask {
	private final DrawImg drawImg;

	public DrawImgUpdater(DrawImg drawImg) {
		this.drawImg = drawImg;
	}

	public void run() {
		drawImg.image = drawImg.imgMgr.getImage(drawImg.url);
		if(drawImg.image != null) {
			cancel();
			drawImg.timer.cancel();
			String[] t = { "", "Open", "Back" };
			drawImg.menu.reset(t);
			drawImg.draw();
		}
	}
}
