/*
 * Background task that fetches a static map image for the Map's location over HTTP, sized to the
 * area below the title bar, stores it in map.image and redraws the map. A Loader progress bar runs
 * on the map's graphics during the download. Once the connection is open, the finally block stops
 * the loader and closes the streams whether reading succeeds or throws.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Image;

class MapImageLoader implements Runnable {

    private final Map map;

    public MapImageLoader(Map map) {
        this.map = map;
    }

    public void run() {
        try {
            Loader loader = new Loader(this.map);
            loader.start(this.map.graphics);
            // Image height leaves room for the title and separator: with height 320 and ttlFontHgt
            // 20, mapH is 289, giving size 240x289 on a 240-wide screen.
            int mapH = this.map.height - utils.Collections.ttlFontHgt - 11;
            String url = "http://maps.googleapis.com/maps/api/staticmap?center="
                    + this.map.location + "&zoom=13&size=" + this.map.width + "x" + mapH
                    + "&markers=%7C" + this.map.location + "&sensor=false";
            ContentConnection c = (ContentConnection) Connector.open(url, Connector.READ, true);
            DataInputStream dis = null;
            ByteArrayOutputStream baos = null;
            try {
                dis = c.openDataInputStream();
                int l = (int) c.getLength();
                byte[] rawData;
                // A known length is read in one readFully call; -1 means the server sent no
                // length.
                if (l != -1) {
                    rawData = new byte[l];
                    dis.readFully(rawData);
                } else {
                    // Length unknown: read until end of stream
                    baos = new ByteArrayOutputStream();
                    int ch;
                    while ((ch = dis.read()) != -1) {
                        baos.write(ch);
                    }
                    rawData = baos.toByteArray();
                    baos.close();
                }
                this.map.image = Image.createImage(rawData, 0, rawData.length);
                this.map.draw();
            } finally {
                loader.stop();
                if (dis != null) {
                    dis.close();
                }
                if (c != null) {
                    c.close();
                }
                if (baos != null) {
                    baos.close();
                }
            }
        } catch (IOException ex) {
        }
    }
}
