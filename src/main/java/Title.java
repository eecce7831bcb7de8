/*
 * Paints a screen's white background, then a grey gradient title bar with its caption. The bar
 * height is fixed at construction. refresh re-reads the canvas size so that draw again fills the
 * whole screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;
import utils.Gradient;

public class Title {
    private int width;
    private int height;
    private int ttlHeight;
    
    private String title;
    
    public Title(GameCanvas canvas, String title) {
        canvas.setFullScreenMode(true);
        this.title = title;
        
        width = canvas.getWidth();
        height = canvas.getHeight();
        
        // Bar height is the title font height plus 11; Trends and TrendsRunner subtract this same
        // amount when placing content below or above it.
        ttlHeight = Collections.ttlFontHgt+11;
    }
    
    public void refresh(GameCanvas canvas) {
        canvas.setFullScreenMode(true);
        width = canvas.getWidth();
        height = canvas.getHeight();
    }
    
    public void draw(Graphics g) {
        draw(g, 5);
    }
    
    /**
     * startX is the caption's left margin; the one-argument form uses 5.
     */
    public void draw(Graphics g, int startX) {
        // Clear Background
        g.setGrayScale(255);
        g.fillRect(0, 0, width, height);
        
        g.setFont(Collections.ttlFont);
        // Draw title border
        g.setColor(0xE7E7E7);
        g.fillRect(0, 0, width, ttlHeight);
        
        Gradient.gradientBox(g, 0xE7E7E7, 0xD1D3D5, 0, 0, width, ttlHeight, 0);
        g.setColor(0xACA899);
        g.drawLine(0, ttlHeight, width, ttlHeight);
        
        g.setGrayScale(0);
        
        g.setFont(Collections.ttlFont);
        g.drawString(title, startX, 5, Graphics.TOP|Graphics.LEFT);
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
}
