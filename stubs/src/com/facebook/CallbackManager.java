/*
 * Stand-in for the Facebook SDK's callback manager (com.facebook), a sign-in service: it hands
 * the login activity's result to the callback registered for its request code.
 */
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

public class CallbackManager {
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final SparseArray<Callback> mCallbacks = new SparseArray<Callback>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = mCallbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
