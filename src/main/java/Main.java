/*
 * Starts the MIDlet: sets defaults for the shared static settings, reads the first saved settings
 * record as JSON, then hands over to Login. Other classes read these static fields, such as
 * Main.display for switching screens.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import utils.json.JSONArray;
import utils.json.JSONException;
import utils.json.JSONObject;

public class Main extends MIDlet {

    static Display display;
    static boolean showImages;
    static boolean showLocation;
    static boolean liveEdit;
    static String apiKey = "";
    static String secret = "";
    static JSONArray accounts;
    static String unusedText;
    static String unusedNote;
    static String token;
    static String latitude;
    static String longitude;
    static Vector lists;
    static int updateInterval;

    public void startApp() {
        Main.display = Display.getDisplay(this);
        Main.updateInterval = 3;
        accounts = new JSONArray();
        lists = new Vector();
        // lists always starts with three empty Vectors at indexes 0, 1 and 2.
        lists.addElement(new Vector());
        lists.addElement(new Vector());
        lists.addElement(new Vector());
        Main.unusedText = "";
        Main.unusedNote = "";
        Db db = new Db("twhii_settings");
        String[] records = db.get();
        db.close();
        if (records.length > 0) {
            // Keys are read in order, and a JSONException stops reading at the first missing or
            // mistyped one. Earlier fields keep their record values and later ones keep their
            // defaults: a missing live_edit leaves liveEdit and showImages false and token null.
            try {
                JSONObject settings = new JSONObject(records[0]);
                Main.updateInterval = Integer.parseInt(settings.getString("update_interval"));
                Main.showLocation = settings.getBoolean("show_location");
                Main.liveEdit = settings.getBoolean("live_edit");
                Main.showImages = settings.getBoolean("show_images");
                Main.token = settings.getString("token");
            } catch (JSONException ex) {
            }
        }
        new Login(this);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
