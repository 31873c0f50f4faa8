/*
 * Stand-in for the Facebook Android SDK, which is not rebuilt here: only the members that the
 * account library calls. No Facebook service is reached; the signed-in account (its id and token)
 * comes back in the result intent of the sign-in that LoginManager starts.
 */
package com.facebook;

public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
