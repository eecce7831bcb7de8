/*
 * Loads one account's profile on a background thread and feeds it into the User screen. run starts
 * the shared loader and sends a GET with the screen name. The API base class then calls back
 * handleResponse or notifyError, and each of them stops that loader first. A 200 reply is trimmed
 * by User.stripFields, read into the screen's fields by getContent and drawn. For the logged-in
 * account it also starts User$Update, replaces the stored JSON text and rebuilds that account's
 * entry in Main.accounts.
 */
import java.util.Hashtable;

import utils.json.JSONException;
import utils.json.JSONObject;

/**
 * Fetches the account for screenName and fills the screen. For the Login.username account it also
 * starts User$Update and rewrites the stored copy.
 */
class User$FindUserThread extends API implements Runnable
{
	private final User user;

	public User$FindUserThread(User user)
	{
		this.user = user;
	}

	public void run()
	{
		Hashtable params = new Hashtable();
		params.put("screen_name", user.screenName);
		params.put("skip_status", "1");
		user.loader.start(user.graphics);
		get
			("user",
				"http://api.twitter.com/1/users/show.json",
				params);
	}

	public void handleResponse
		(int code, String tag, String response)
	{
		user.loader.stop();
		if(code == 200)
		{
			try
			{
				JSONObject u = User.stripFields
					(user, new JSONObject(response));
				user.getContent(u);
				user.draw();
				if(user.screenName.equals(Login.username))
				{
					new Thread(new User$Update(user)).start();
					// The store is cleared before the single add, so it keeps only this latest
					// trimmed JSON text under the account's key.
					Db d = new Db("twhii_" + Login.username);
					d.clear();
					d.add("" + u);
					d.close();

					JSONObject data = new JSONObject();
					data.put("token", Login.accountToken);
					data.put("secret", Login.accountSecret);
					data.put("user", Login.username);
					data.put("offset", Login.offset);
					data.put
						("stat",
							user.friendsCount
							+ " friends, "
							+ user.followersCount
							+ " followers");

					// The stat text uses the counts getContent has just set, so it matches what
					// the screen shows.
					Main.accounts.put(Gui.selectedIndex, data);
					new Save();
				}
			}
			catch(JSONException t)
			{
				System.out.println(t);
				User.showPopup(user, t.getMessage());
				return;
			}
		}
		else
		{
			User.showPopup
				(user, response);
		}
	}

	public void notifyError(String tag, String error)
	{
		user.loader.stop();
		User.showPopup(user, error);
	}
}
