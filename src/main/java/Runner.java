/*
 * Loads a user list for a UserList screen on its own thread, then fills it from the response or
 * shows an error. run starts the list's loader on the list's graphics and calls the inherited get
 * with key "userlist" and the list's url and params. handleResponse and notifyError both stop the
 * loader first. A 200 body is parsed into the list's users vector, followed by layout and draw.
 * Any other outcome paints an error box over the list.
 */
import utils.Collections;
import utils.json.JSONArray;
import utils.json.JSONException;
import utils.json.JSONObject;

class Runner extends API implements Runnable {
	private final UserList list;

	Runner(UserList list) {
		this.list = list;
	}

	public void run() {
		list.loader.start(list.graphics);
		System.gc();
		System.out.println(Runtime.getRuntime().freeMemory());
		get("userlist", list.url, list.params);
	}

	/**
	 * Each array element is stripped and inserted at index i, so entries keep array order. A
	 * JSONException is printed and the list is still drawn with any users inserted before the
	 * failure.
	 */
	public void handleResponse(int code, String key, String body) {
		list.loader.stop();
		
		if (code == 200) {
			try {
				JSONArray arr = new JSONArray(body);
				for (int i = 0; i < arr.length(); i ++) {
					JSONObject user = arr.getJSONObject(i);
					user = UserList.stripFields(list,user);
					list.users.insertElementAt(user,i);
				}
				list.layout();
			} catch (JSONException e) {
				System.out.println(e);
			}
			list.draw();
		} else {
			showError(body);
		}
	}

	public void notifyError(String key, String respBody) {
		list.loader.stop();
		showError(respBody);
	}

	/**
	 * FormattedString.count is read only after the first draw call, and the 3-pixel clip limits
	 * what that call paints. The box height is count text lines plus 12, e.g. 2 lines at 14 px
	 * give 40. Setting showingError makes UserList accept only key -7, which dismisses the box.
	 */
	private void showError(String error) {
		list.showingError = true;
		list.graphics.setClip(0, 0, list.width, 3);
		FormattedString.draw(error, list.graphics, 8, 3, list.width - 16,
				Collections.txtFont);
		list.graphics.setClip(0, 0, list.width, list.height);
		int fontHgt = Collections.txtFontHgt;
		int boxHeight = (fontHgt * FormattedString.count) + 12;
		int max = list.height - (Collections.ttlFontHgt + 11) - boxHeight;
		list.graphics.setColor(0xF6C7BB);
		list.graphics.fillRoundRect(1, max, list.width - 2, boxHeight - 2, 7,
				7);
		list.graphics.setColor(0x0);
		FormattedString
				.draw(error, list.graphics, 8, max + 5, list.width - 16, Collections.txtFont);
		list.menu.draw(list.graphics);
		list.flushGraphics();
	}
}
