import utils.json.JSONException;
import utils.json.JSONObject;

public class Save {
	
	Save() {
		
		try{
			
			JSONObject conf = new JSONObject();
			
			conf.put("update_interval", Main.a_6 + "");
			
			conf.put("show_location", Main.b);
			
			conf.put("live_edit", Main.c);
			
			conf.put("show_images", Main.a_2);
			
			conf.put("token", Main.e);
			
			Db tick = new Db("twhii_settings");
			
			tick.clear();
			
			tick.add(conf.toString());
			
			tick.close();
			
		} catch (JSONException ex){}
		
	}

}
