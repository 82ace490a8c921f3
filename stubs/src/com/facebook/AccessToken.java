/*
 * Stand-in for the Facebook SDK's access token (com.facebook), a sign-in service: it holds the
 * token string and user id that a login brings back, and the current token of the app.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken sCurrent;
    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
