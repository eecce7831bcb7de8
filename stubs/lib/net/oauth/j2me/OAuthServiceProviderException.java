/*
 * Stand-in for the exception of the J2ME OAuth library (net.oauth.j2me), which no package registry
 * serves: thrown by Consumer for any answer other than 200, with its status and body.
 */
package net.oauth.j2me;

public class OAuthServiceProviderException extends Exception {

    private final int code;
    private final String response;

    public OAuthServiceProviderException(int code, String response) {
        super(code + " " + response);
        this.code = code;
        this.response = response;
    }

    public int getHTTPResponseCode() {
        return code;
    }

    public String getHTTPResponse() {
        return response;
    }
}
