/*
 * Reports the current account's friend and follower counts to a remote endpoint in one GET.
 * User$FindUserThread starts it once fresh counts are known. The input stream is opened and then
 * closed without being read. Each connection failure listed, and any IOException from closing, is
 * caught with no action, so the thread simply ends.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import utils.UrlEncode;

class User$Update implements Runnable
{
	private final User user;

	public User$Update(User user)
	{
		this.user = user;
	}

	public void run()
	{
		try
		{
			String url
				= "https://profile-sync.example/api/update_profile.php"
					+ "?token=" + UrlEncode.encode(Main.token)
					+ "&user=" + UrlEncode.encode(Login.username)
					+ "&friends="
					+ UrlEncode.encode
						(user.friendsCount + "")
					+ "&followers="
					+ UrlEncode.encode
						(user.followersCount + "");

			HttpConnection hc = null;
			InputStream input = null;

			try
			{
				hc = (HttpConnection)
					Connector.open
						(url,
							Connector.READ_WRITE,
							true);
				hc.setRequestMethod
					(HttpConnection.GET);
				input = hc.openInputStream();
			}
			catch(ClassCastException e)
			{
			}
			catch(SecurityException e)
			{
			}
			catch(IllegalArgumentException e)
			{
			}
			catch(IOException e)
			{
			}
			finally
			{
				if(input != null)
				{
					input.close();
				}
				if(hc != null)
				{
					hc.close();
				}
			}
		}
		catch(IOException e)
		{
		}
	}
}
