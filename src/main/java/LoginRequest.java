/*
 * Runs one login HTTP request off the UI thread and turns the result into either an error on the
 * `Login` screen or a stored session. The gzip-compressed body is read in full first. A non-200
 * status shows an error, and a 200 body must hold `key`, `secret`, `token` and an `accounts`
 * array. These are copied into `Main` and `Main.accounts`, and the blink timer is stopped before
 * the next screens are created.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import net.sf.jazzlib.GZIPInputStream;

import utils.json.JSONArray;
import utils.json.JSONException;
import utils.json.JSONObject;

class LoginRequest implements Runnable
{
	private final Login login;
	private String url;

	LoginRequest (Login login, String url)
	{
		this.login = login;
		this.url = url;
	}
	
	public void run()
	{
		HttpConnection conn = null;
		InputStream io = null;
		try
		{
		try
		{
			try
			{
				conn = (HttpConnection)Connector.open(url);
				conn.setRequestProperty("Accept", "application/json");
				conn.setRequestProperty("Accept-Encoding", "gzip");
				int code = conn.getResponseCode();
				io = conn.openInputStream();
				StringBuffer buf = new StringBuffer();
				// The body is always inflated as gzip, whatever encoding the server reports.
				GZIPInputStream gzis = new GZIPInputStream(io);
				int i;
				while ((i = gzis.read()) != -1) {
		          buf.append((char)i);
				}
				gzis.close();
				
				if (code != 200)
				{
					// The default message is the status code, for example "404 error.", and it is
					// replaced by the body's "error" value when that parses as JSON.
					String error = code + " error.";
					try
					{
						JSONObject j = new JSONObject(buf.toString());
						error = j.getString("error");
					}
					catch (JSONException e) {}
					
					Login.showError(login, error);
					return;
				}
				
				try
				{
					JSONObject j = new JSONObject(buf.toString());
					Main.apiKey = j.getString("key");
					Main.secret = j.getString("secret");
					Main.token = j.getString("token");
					JSONArray accounts = j.getJSONArray("accounts");
					// Each account is copied into a new object appended to `Main.accounts`; the
					// `Login` static fields end up holding the last account.
					for (i = 0; i < accounts.length(); i++)
					{
						j = accounts.getJSONObject(i);						
						Login.accountToken = j.getString("token");
						Login.accountSecret = j.getString("secret");
						String user = j.getString("name");
						Login.offset = j.getString("offset");
						// An offset of "null" (in any case) or an empty offset is normalised to
						// "0".
						if (Login.offset.equalsIgnoreCase("null") || Login.offset.length() < 1) Login.offset = "0";
						String friends = j.getString("friends");
						String followers = j.getString("followers");
						String stats = friends + " friends, " + followers + " followers";
						try
						{
							j = new JSONObject();
							j.put("token",Login.accountToken);
							j.put("secret",Login.accountSecret);
							j.put("user",user);
							j.put("offset",Login.offset);
							j.put("stat",stats);
							Main.accounts.put(j);
						}
						catch (JSONException e){}
					}

					// Both the timer and the task are cancelled; on the saved-token path both are
					// null and are skipped.
					if (Login.getTimer(login) != null) Login.getTimer(login).cancel();
					if (login.blinker!= null) login.blinker.cancel();
					ImageManager.getInstance().remove("bg");
					ImageManager.getInstance().remove("logo");
					login.menu = null;
					System.gc();
					new Save();
					new Gui();
				}
				catch (JSONException e)
				{
					// Any missing key, including an absent `accounts` array, ends here.
					Login.showError(login, "Be sure you've added an account online and try again.");
				}
			}
			catch (ClassCastException e)
			{
				Login.showError(login, e.getMessage());
			}
			catch (SecurityException e)
			{
				Login.showError(login,"You have refused data connection for the app. Restart and allow access when prompted.");
			}
			catch (IllegalArgumentException e)
			{
				Login.showError(login,"No working internet connection");
			}
			catch (IOException e)
			{
				Login.showError(login,"Connection error: " + e.getMessage());
			}
		}
		finally
		{
			// Runs even after the non-200 `return`; an `IOException` while closing is reported by
			// the outer catch.
			if (io != null) io.close();
			if (conn != null) conn.close();
		}
		}
		catch (IOException e)
		{
			Login.showError(login, "Connection error.");
		}
	}
}
