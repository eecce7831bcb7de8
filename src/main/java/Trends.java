/*
 * Shows a full-screen list of trend names that the user scrolls through and opens as a search. The
 * constructor paints the empty screen, then starts a TrendsRunner thread that fills trends and
 * calls layout; until then count is 0 and no rows are drawn. Scrolling keeps three values in step:
 * selected is the highlighted index, top is the first row drawn, and cursor is the highlight's
 * place within the window of visibleRows. Keys are handled in three modes, in order: an error box,
 * an open menu, then the list.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;

class Trends extends GameCanvas {
    private int y;
    int width;
    int height;
    
    private int cursor;
    private int selected;
    private int top;
    private int count;
    private int visibleRows;
    
    /**
     * Set by TrendsRunner while an error box is shown. Keys are then ignored, except the one that
     * closes it.
     */
    boolean showingError;
    
    Vector trends;
    
    Menu menu;
    private Title title;
    
    Loader loader;
    
    Graphics graphics;
    
    public Trends() {
        super(false);
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        
        count = 0;
        
        title = new Title(this, "Trends");
        loader = new Loader(this);
        
        trends = new Vector();
        graphics = this.getGraphics();
        String[] menuText = {"Menu", "", ""};
        menu = new Menu(this, menuText);
        
        Main.display.setCurrent(this);
        
        draw();
        new Thread(new TrendsRunner(this)).start();
    }
    
    public void draw() {
        title.draw(graphics);
        
        y = Collections.ttlFontHgt+12;
        graphics.setFont(Collections.txtFont);
        graphics.setGrayScale(0);
        
        boolean alt = true;
        
        // Rows top through top+visibleRows inclusive are drawn, clamped to the last item. With
        // count 0, end becomes -1 and the loop draws nothing.
        int end = top+visibleRows;
        end = end >= count ? count-1 : end;
        
        for (int i=top; i<=end; i++) {
            String trend = (String)trends.elementAt(i);
            
            graphics.setGrayScale(0);
                
            if (alt) {
                graphics.setColor(0xFFFFFF);
                alt = false;
            } else {
                graphics.setColor(0xF2F4FA);
                alt = true;
            }
            if (selected == i) graphics.setColor(0xC3E8E7);
            // A row's background is txt+7 high, while y advances 3 + txt+2 + 2 + 1 = txt+8 per
            // row, the size layout divides by.
            graphics.fillRect(0, y, width, Collections.txtFontHgt+7);
            y += 3;
            
            // Draw the trend
            graphics.setGrayScale(0);
            graphics.drawString(trend, 10, y, Graphics.TOP|Graphics.LEFT);
            
            // Add the separating line below it
            y += Collections.txtFontHgt + 2;
            // The selected row gets a teal line; other rows get a 3-pixel pale band and a grey
            // line.
            if (selected == i) {
                graphics.setColor(0x43B1AD);
            } else {
                graphics.setColor(0xEEEEEE);
                graphics.fillRect(0, y, width, 3);
                graphics.setColor(0xCFCFCF);
            }
            y += 2;
            graphics.drawLine(0, y, width, y);
            y++;
        }
        
        menu.draw(graphics);
        flushGraphics();
    }
    
    public void sizeChanged(int w, int h) {
        // Only a width change causes a relayout; a change in height alone is ignored. layout also
        // resets the selection to the first row.
        if (w == width) return;
        width = w;
        height = h;
        
        title.refresh(this);
        menu.refresh(this);
        
        layout();
        
        draw();
    }
    
    public void keyPressed(int key) {
        if (showingError) {
            // Right soft key closes the error
            if (key == -7) {
                showingError = false;
                String[] menuTxt = {"Menu", "", ""};
                menu.reset(menuTxt);
                draw();
            }
            return;
        }
        
        if (Menu.menuOpen) {
            // Left soft key or fire
            if (key == -6 || getGameAction(key) == FIRE) {
                Menu.menuOpen = false;
                draw();
                menu.keyPressed(key);
                return;
            } else if (key == -7 || key == -11) {
                Menu.menuOpen = false;
                draw();
                return;
            }
            menu.keyPressed(key);
            return;
        }
        
        // Left soft key opens the menu
        if (key == -6) {
            menu.menuClicked(graphics);
            return;
        }
        
        switch (getGameAction(key)) {
            case UP:
            case LEFT:
                if (selected > 0) {
                    // Moving up scrolls only while the highlight is on the window's second row and
                    // rows exist above it. For example, top 3, cursor 1, selected 4 becomes top 2,
                    // cursor 1, selected 3.
                    if (cursor == 1 && top != 0) {
                        top--;
                    } else {
                        cursor--;
                    }
                    selected--;
                } else {
                    // Wrapping from the first item jumps to the last. With count 15 and
                    // visibleRows 10, selected becomes 14, cursor 9 and top 5.
                    selected = count-1;
                    cursor = visibleRows > selected ? selected : visibleRows-1;
                    top = visibleRows > selected ? 0 : count-visibleRows;
                }
            break;
            
            case DOWN:
            case RIGHT:
                if (selected < count-1) {
                    // At the last visible row the window scrolls by one instead of moving the
                    // cursor; past the last item it wraps to the top.
                    if (cursor >= visibleRows-1) {
                        top++;
                    } else {
                        cursor++;
                    }
                    selected++;
                } else {
                    selected = 0;
                    cursor = 0;
                    top = 0;
                }
            break;
            
            case FIRE: {
                // Needs at least one loaded trend; while none is loaded, FIRE does nothing.
                if (count == 0) break;
                // Opens a search stream for the chosen trend, asking for 20 results with entities.
                // The return skips the list redraw below.
                String query = (String)this.trends.elementAt(this.selected);
                Hashtable params = new Hashtable();
                params.put("q", query);
                params.put("include_entities", "1");
                params.put("rpp", "20");
                new TweetStream(this, query, "http://search.twitter.com/search.json", params, true);
                return;
            }
        }
        draw();
    }
    
    /**
     * Repeats only navigation, and none while the menu or an error is shown. There is no FIRE here.
     */
    public void keyRepeated(int key) {
        if (showingError || Menu.menuOpen) return;
        // Uses the same stepping rules as keyPressed, so a change to one should be made in both.
        switch (getGameAction(key)) {
            case UP:
            case LEFT:
                if (selected > 0) {
                    if (cursor == 1 && top != 0) {
                        top--;
                    } else {
                        cursor--;
                    }
                    selected--;
                } else {
                    selected = count-1;
                    cursor = visibleRows > selected ? selected : visibleRows-1;
                    top = visibleRows > selected ? 0 : count-visibleRows;
                }
            break;
            
            case DOWN:
            case RIGHT:
                if (selected < count-1) {
                    if (cursor >= visibleRows-1) {
                        top++;
                    } else {
                        cursor++;
                    }
                    selected++;
                } else {
                    selected = 0;
                    cursor = 0;
                    top = 0;
                }
            break;
        }
        draw();
    }
    
    void layout() {
        top = 0;
        cursor = 0;
        selected = 0;
        
        // Runs after the runner fills trends, and on width changes.
        count = trends.size();
        // The available height excludes the title bar and the menu bar, each its font height plus
        // 11. A row takes txt + 8 (see draw). Example: 320 - 31 - 31 = 258; 258 / 24 (txt 16 + 8)
        // gives 10 rows. The division is integer.
        int scrnHgt = height - (Collections.ttlFontHgt+11) - (Collections.menuFontHgt+11);
        // visibleRows is recomputed only when items are present, so an empty list keeps its
        // previous value.
        if (count > 0) {
            visibleRows = scrnHgt/(Collections.txtFontHgt+8);
        }
    }
}
