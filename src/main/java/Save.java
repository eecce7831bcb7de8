/*
 * Writes the current settings and token as one JSON record, replacing the whole twhii_settings
 * store; if JSON building fails, nothing is written.
 */
import utils.json.JSONException;
import utils.json.JSONObject;

public class Save {
	
	Save() {
		
		try{
			
			JSONObject conf = new JSONObject();
			
			conf.put("update_interval", Main.updateInterval + "");
			
			conf.put("show_location", Main.showLocation);
			
			conf.put("live_edit", Main.liveEdit);
			
			conf.put("show_images", Main.showImages);
			
			conf.put("token", Main.token);
			
			Db db = new Db("twhii_settings");
			
			db.clear();
			
			db.add(conf.toString());
			
			db.close();
			
		} catch (JSONException ex){}
		
	}

}
