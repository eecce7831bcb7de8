/*
 * Stand-in for the access token of the J2ME OAuth library (net.oauth.j2me), which no package
 * registry serves: an account's token and its secret.
 */
package net.oauth.j2me.token;

public class AccessToken {

    private final String token;
    private final String secret;

    public AccessToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }
}
