/*
 * Receives Firebase messages and ignores them: onMessageReceived has an empty body, so nothing is
 * shown or stored.
 */
package jp.co.obraria.appli.android.als;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "CYLibrary.FcmListenerService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
    }
}
