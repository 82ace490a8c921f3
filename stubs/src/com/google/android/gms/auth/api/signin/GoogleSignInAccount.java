/*
 * Stand-in for Google Sign-In's account (com.google.android.gms.auth.api.signin), a sign-in
 * service: the id, email and id token that the sign-in screen returns.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mId;
    private final String mEmail;
    private final String mIdToken;

    GoogleSignInAccount(String id, String email, String idToken) {
        mId = id;
        mEmail = email;
        mIdToken = idToken;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
