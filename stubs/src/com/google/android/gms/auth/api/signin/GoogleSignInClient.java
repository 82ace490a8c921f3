/*
 * Stand-in for Google Sign-In's client (com.google.android.gms.auth.api.signin), a sign-in
 * service. The sign-in screen is started with getSignInIntent (action SIGN_IN_ACTION, carrying
 * what the options ask for); it answers with the account's extras (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_REQUEST_EMAIL = "request_email";

    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    public Intent getSignInIntent() {
        return new Intent(SIGN_IN_ACTION)
                .putExtra(EXTRA_SERVER_CLIENT_ID, mOptions.mServerClientId)
                .putExtra(EXTRA_REQUEST_EMAIL, mOptions.mRequestEmail);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
