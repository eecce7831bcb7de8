/*
 * Shows a popup list of option strings at the right edge of a canvas, starting at a given y. The
 * constructor sizes the box to the widest item and draws it at once. keyPressed moves selected
 * with UP and DOWN, wrapping at both ends, and then redraws. Other keys just redraw. Acting on
 * selected is left to the owner.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;

public class TweetOptions {
    private Graphics graphics;
    private GameCanvas canvas;
    
    private int width;
    private int height;
    
    private int x;
    private int y;
    
    int selected;
    
    private Vector items;
    
    public TweetOptions(Vector items, int y, Graphics g, GameCanvas canvas) {
        width = canvas.getWidth();
        height = canvas.getHeight();
        
        this.y = y;
        graphics = g;
        this.canvas = canvas;
        this.items = items;
        
        // Find longest string
        String s;
        for (int i=0; i<items.size(); i++) {
            s = (String)items.elementAt(i);
            // x first holds the widest item's width, starting from 0.
            x = Collections.txtFont.stringWidth(s) > x ? Collections.txtFont.stringWidth(s) : x;
        }
        
        // x then becomes the left edge: width 240 and a widest item of 80 give x 145, leaving 15
        // pixels beyond the text's width.
        x = width-x-15;
        
        draw();
    }
    
    public void draw() {
        // Each row takes txt+4 (1 + 1 + txt+2 in the loop), plus 4 for the frame.
        int dispHeight = ((Collections.txtFontHgt+4)*items.size()+4);
        int dispY = y;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0x3A3939);
        // The box is 7 pixels wider than the space to the screen edge, so its right rounded
        // corners fall off screen.
        graphics.fillRoundRect(x, dispY, width-x+7, dispHeight, 7, 7);
        graphics.setColor(0x434445);
        graphics.drawRoundRect(x, dispY, width-x+7, dispHeight, 7, 7);
        
        graphics.setFont(Collections.txtFont);
        
        dispY += 1;
        
        for (int i=0; i<items.size(); i++) {
            dispY += 1;
            if (i==selected) {
                graphics.setColor(0);
                graphics.fillRect(x, dispY, width-x, Collections.txtFontHgt+4);
            }
            if (i != 0) {
                graphics.setColor(0x444444);
                graphics.drawLine(x, dispY, width, dispY);
            }
            dispY += 1;
            
            String text = (String)items.elementAt(i);
            
            graphics.setColor(0xFFFFFF);
            graphics.drawString(text, x+4, dispY, Graphics.TOP|Graphics.LEFT);
            
            dispY += Collections.txtFontHgt+2;
            
            if (i!=items.size()-1) {
                graphics.setColor(0);
                graphics.drawLine(x, dispY, width, dispY);
            }
        }
        canvas.flushGraphics();
    }
    
    public void keyPressed(int key) {
        switch (canvas.getGameAction(key)) {
            case Canvas.UP:
                if (selected == 0) {
                    selected = items.size()-1;
                } else {
                    selected--;
                }
                break;
            
            case Canvas.DOWN:
                if (selected == items.size()-1) {
                    selected = 0;
                } else {
                    selected++;
                }
                break;
        }
        draw();
    }
}
