/*
 * Logs, on each token refresh, only whether an instance ID token is present, never the token
 * itself; fetch errors are logged instead.
 */
package jp.co.obraria.appli.android.als;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ALSFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.e("", "refresh token:" + (token != null ? "received" : "null"));
        } catch (Exception e) {
            Log.e("test", "Failed to complete token refresh", e);
        }
    }
}
