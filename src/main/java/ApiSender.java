/*
 * Runs one signed request on a worker thread and sends the outcome to the API callbacks. A success
 * is reported with code 200. An HTTP error is reported with its status code and body, or with the
 * body's "error" field when the body parses as JSON. Failures with no HTTP response go to
 * notifyError with a short message instead.
 */
import java.io.IOException;
import java.util.Hashtable;

import net.oauth.j2me.OAuthServiceProviderException;

import utils.json.JSONException;
import utils.json.JSONObject;

class ApiSender implements Runnable {

	private String url;
	private String method;
	private String key;
	private Hashtable params;
	private boolean noData;
	private final API api;

	public ApiSender(API api, String key, String url, Hashtable params, String method, boolean noData) {
		this.api = api;
		this.key = key;
		this.url = url;
		this.params = params;
		this.method = method;
		this.noData = noData;
	}

	public void run() {
		// Every sender locks the same consumer, so requests run one at a time even though each one
		// has its own thread.
		synchronized(api.consumer) {

			// The flag is set on the shared consumer right before the request that reads it; the
			// lock on that consumer keeps another sender from changing it meanwhile.
			if(noData) {
				api.consumer.noData = true;
			} else {
				api.consumer.noData = false;
			}
			
			try {

				String response = api.consumer.accessProtectedResource(url, api.accessToken, params, method);
				api.handleResponse(200,key, response);

			} catch (OAuthServiceProviderException ex) {

				// If the body is not valid JSON, the parse fails and the raw body is passed on
				// unchanged.
				String error = ex.getHTTPResponse();

				try {
					JSONObject errJson = new JSONObject(error);
					error = errJson.getString("error");
				} catch (JSONException eEx) {
				}

				api.handleResponse(ex.getHTTPResponseCode(),key, error);

			} catch (IllegalArgumentException ex) {
				// These exceptions have no HTTP status, so they go to notifyError rather than
				// handleResponse.
				System.out.println(ex.getMessage());
				api.notifyError(key, "Connection error");
			} catch (java.lang.SecurityException ex) {
				api.notifyError(key, "Connection permission error");
			} catch (IOException ex) {
				api.notifyError(key, ex.getMessage());
			}
			
		}
	}
	
}
