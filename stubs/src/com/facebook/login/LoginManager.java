/*
 * Stand-in for the Facebook SDK's login manager (com.facebook.login), a sign-in service. A login
 * starts the sign-in screen for result (action LOGIN_ACTION); the result intent carries the
 * token and user id (EXTRA_TOKEN, EXTRA_USER_ID), or the login is cancelled.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Sends an implicit LOGIN_ACTION intent to any activity that answers and reads the token from its
 * result; the SDK starts its own FacebookActivity.
 */
public class LoginManager {
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final int REQUEST_CODE = 0x4642;
    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                    return;
                }
                String token = data.getStringExtra(EXTRA_TOKEN);
                if (token == null) {
                    callback.onError(new FacebookException("no access token"));
                    return;
                }
                AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID));
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Only the token is cleared; the SDK's logOut also clears the current profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
