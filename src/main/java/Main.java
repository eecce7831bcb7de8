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
        lists.addElement(new Vector());
        lists.addElement(new Vector());
        lists.addElement(new Vector());
        Main.unusedText = "";
        Main.unusedNote = "";
        Db db = new Db("twhii_settings");
        String[] records = db.get();
        db.close();
        if (records.length > 0) {
            try {
                JSONObject rejuvo = new JSONObject(records[0]);
                Main.updateInterval = Integer.parseInt(rejuvo.getString("update_interval"));
                Main.showLocation = rejuvo.getBoolean("show_location");
                Main.liveEdit = rejuvo.getBoolean("live_edit");
                Main.showImages = rejuvo.getBoolean("show_images");
                Main.token = rejuvo.getString("token");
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
