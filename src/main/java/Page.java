/*
 * Full-screen canvas that shows a titled body of formatted text through a Viewer, between a Title
 * and a Menu bar whose right caption is Back. offsetY is the vertical position given to the
 * viewer. It starts just below the title and moves one text line per arrow key, while the viewer's
 * linkIndex steps to a neighbouring link only if that link is in view. Fire opens the selected
 * link and, for an in-page anchor, jumps to the viewer's scroll position.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;

public class Page extends GameCanvas {

	private Graphics graphics;

	private int width;

	private int height;

	private int offsetY;

	private int startOffsetY;

	private GameCanvas parent;

	private Title title;

	private Viewer viewer;

	private Menu menu;

	public Page(String ttl, String content, GameCanvas parent) {

		super(false);

		this.setFullScreenMode(true);

		width = getWidth();

		height = getHeight();

		this.parent = parent;

		title = new Title(this, ttl);

		graphics = this.getGraphics();

		Main.display.setCurrent(this);

		offsetY = Collections.ttlFontHgt + 11;

		startOffsetY = offsetY;

		viewer = new Viewer(content, this);

		String[] labels = {"", "", "Back"};

		menu = new Menu(this, labels);

		draw();

	}

	public void draw() {

		title.draw(graphics);

		int start = Collections.ttlFontHgt + 11;
		
		graphics.setFont(Collections.txtFont);

		// Clipping to below the title keeps scrolled text off the header; the full clip is
		// restored so the bar can draw.
		graphics.setClip(0, start, width, height);
		
		viewer.draw(graphics, offsetY);
		
		graphics.setClip(0, 0, width, height);

		menu.draw(graphics);

		flushGraphics();

	}

	/**
	 * Calls that leave the width unchanged are ignored, and a real resize scrolls back to the top.
	 */
	public void sizeChanged(int width, int height) {

		if (width == this.width) {

			return;

		}

		this.width = width;

		this.height = height;

		viewer.refresh(width, height);

		offsetY = Collections.ttlFontHgt + 11;

		startOffsetY = offsetY;

		title.refresh(this);

		menu.refresh(this);

		draw();

	}

	public void keyPressed(int key) {

		// Raw codes -7, -8 and -11 return to the parent canvas without redrawing.
		if (key == -7 || key == -8 || key == -11) {

			Main.display.setCurrent(parent);

		} else {

			scroll(key);

			if (getGameAction(key) == Canvas.FIRE) {

				viewer.visitUrl();

				if (viewer.anchorJump) {

					offsetY = viewer.scroll;
					
					draw();

				}

			}

		}

	}

	public void keyRepeated(int key) {

		scroll(key);

	}

	private void scroll(int key) {

		switch (getGameAction(key)) {

			case Canvas.LEFT:
			case Canvas.UP:

				// offsetY never rises above its start, so the text cannot scroll down past its
				// first line.
				if (offsetY < startOffsetY) {

					offsetY += Collections.txtFontHgt;

				}

				if (viewer.linkIndex > 0 && viewer.inView(viewer.linkIndex - 1)) {

					viewer.linkIndex--;

				}

				draw();

				break;

			case Canvas.RIGHT:
			case Canvas.DOWN:

				// The viewer decides when the bottom is reached, which stops further upward
				// scrolling.
				if (!viewer.nearEnd) {

					offsetY -= Collections.txtFontHgt;

				}

				if (viewer.linkIndex < viewer.linkCount - 1
						&& viewer.inView(viewer.linkIndex + 1)) {

					viewer.linkIndex++;

				}

				draw();

				break;

		}

	}

}
