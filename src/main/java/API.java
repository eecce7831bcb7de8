/*
 * Wraps an OAuth consumer and access token, built from keys held in Main and Login, and sends each
 * request on its own thread through ApiSender. Results come back through the two empty callback
 * methods.
 */
import java.util.Hashtable;

import net.oauth.j2me.Consumer;
import net.oauth.j2me.token.AccessToken;

class API {

	Consumer consumer;
	AccessToken accessToken;

	public API() {
		consumer = new Consumer(Main.apiKey, Main.secret);
		accessToken = new AccessToken(Login.accountToken, Login.accountSecret);
		consumer.setSignatureMethod("HMAC-SHA1");
	}

	/**
	 * Plain GET, with noData false.
	 */
	public void get(String key, String url, Hashtable params) {
		get(key, url, params, "GET", false);
	}

	/**
	 * When a method is given, noData is always true.
	 */
	public void get(String key, String url, Hashtable params, String method) {
		get(key, url, params, method, true);
	}

	/**
	 * The lock covers only creating and starting the thread. The request itself runs later, on
	 * that thread.
	 */
	public synchronized void get(String key, String url, Hashtable params, String method, boolean noData) {

		ApiSender apiSender = new ApiSender(this, key, url, params, method, noData);

		Thread t = new Thread(apiSender);
		t.start();
	}

	/**
	 * These callbacks do nothing here and are the points where results arrive.
	 */
	public void notifyError(String key,String errorMsg) {}
	public void handleResponse(int code,String key, String text) {}

}
