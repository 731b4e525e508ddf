/*
 * Holds a token response: access and refresh tokens, expiry, token type and scope.
 */
package mobile.techglobal.trackpro.models;

public class AccessToken {
    public String access_token;
    public String refresh_token;
    public long expires_in;
    public String token_type;
    public String scope;
}
