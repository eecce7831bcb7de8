/*
 * Fetches trends in the background and fills a Trends screen with them. run shows the loader and
 * sends the request. The reply comes back through handleResponse or notifyError, and each stops
 * the loader first. A 200 reply is parsed into names and laid out; any other status, or a
 * transport error, is drawn as a pink box above the bottom bar.
 */
import java.util.Hashtable;

import utils.Collections;
import utils.json.JSONArray;
import utils.json.JSONException;
import utils.json.JSONObject;

class TrendsRunner extends API implements Runnable {
    
    private final Trends trends;
    
    TrendsRunner(Trends trends) {
        super();
        this.trends = trends;
    }
    
    public void run() {
        trends.loader.start(trends.graphics);
        get("trends", "http://api.twitter.com/1/trends/1.json", new Hashtable());
    }
    
    public void handleResponse(int status, String key, String data) {
        trends.loader.stop();
        if (status == 200) {
            try {
                JSONArray obj = new JSONArray(data);
                JSONObject trendObj = obj.getJSONObject(0);
                JSONArray trends;
                // Names are inserted at their index, so on an empty vector they keep response
                // order. A JSON error skips the rest without a message, but the menu reset and
                // redraw below still run.
                if ((trends = trendObj.getJSONArray("trends")) != null) {
                    for (int i=0; i<trends.length(); i++) {
                        trendObj = trends.getJSONObject(i);
                        String name = trendObj.getString("name");
                        this.trends.trends.insertElementAt(name, i);
                    }
                    this.trends.layout();
                }
            } catch (JSONException e) {}
            
            String[] menu = {"Menu", "Select", ""};
            trends.menu.reset(menu);
            
            trends.draw();
        } else {
            showError(data);
        }
    }
    
    public void notifyError(String key, String msg) {
        trends.loader.stop();
        showError(msg);
    }
    
    private void showError(String msg) {
        // No box is drawn while the menu is open, and showingError then stays false.
        if (Menu.menuOpen) return;
        
        trends.showingError = true;
        // This first draw only measures: the clip ends above y 3, where the text starts, so
        // nothing shows. FormattedString.count is read after it as the row count.
        trends.graphics.setClip(0, 0, trends.width, 3);
        FormattedString.draw(msg, trends.graphics, 8, 3, trends.width-16, Collections.txtFont);
        
        trends.graphics.setClip(0, 0, trends.width, trends.height);
        
        int rows = FormattedString.count;
        
        int hgt = rows * Collections.txtFontHgt;
        // Places the box above the bottom bar. With height 320, title font 20 and two rows of 16,
        // hgt is 32 and y is 320 - 31 - 44 = 245, so the box ends at 287.
        int y = trends.height - (Collections.ttlFontHgt+11) - (hgt+12);
        
        trends.graphics.setColor(0xF6C7BB);
        trends.graphics.fillRoundRect(1, y, trends.width-2, hgt+10, 7, 7);
        trends.graphics.setColor(0);
        
        FormattedString.draw(msg, trends.graphics, 8, y+5, trends.width-16, Collections.txtFont);
        
        String[] menu = {"", "", "Back"};
        trends.menu.reset(menu);
        trends.menu.draw(trends.graphics);
        trends.flushGraphics();
    }
}
