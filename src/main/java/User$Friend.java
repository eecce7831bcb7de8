/*
 * Toggles whether the logged-in account follows the shown user, on its own thread. run chooses the
 * destroy or create request from user.following and tags it "leave" or "follow". handleResponse
 * reads that tag to flip following, moves followersCount by one locally instead of fetching again,
 * and resets the menu so its left label names the opposite action.
 */
import java.util.Hashtable;

class User$Friend extends API implements Runnable
{
	private final User user;

	public User$Friend(User user)
	{
		this.user = user;
	}

	public void run()
	{
		Hashtable params = new Hashtable();
		params.put("screen_name", user.screenName);
		user.graphics.setClip(0, 0, user.width, user.height);
		user.loader.start(user.graphics);
		if(user.following)
		{
			get
				("leave",
					"http://api.twitter.com"
					+ "/1/friendships/destroy.json",
					params,
					"POST",
					true);
		}
		else
		{
			get
				("follow",
					"http://api.twitter.com" + "/1/friendships/create.json",
					params,
					"POST",
					true);
		}
	}

	public void handleResponse
		(int code, String tag, String response)
	{
		user.loader.stop();
		if(code == 200)
		{
			if(tag.equals("leave"))
			{
				user.following = false;
				user.followersCount--;
			}
			else if(tag.equals("follow"))
			{
				user.following = true;
				user.followersCount++;
			}

			String followLabel = user.following ? "Unfollow" : "Follow";
			String[] menuLabels =
			{
				followLabel, "", "Back"
			};
			user.menu.reset(menuLabels);
			user.draw();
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
