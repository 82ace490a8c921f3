/*
 * Builds the notification shown when a scheduled local alarm fires. Tapping it opens AppActivity
 * with a boolean extra set, and it dismisses itself when tapped. It is posted on the channel id
 * that the receiver registers on Android 8.0 and later.
 */
package jp.co.obraria.appli.android.als.localNotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import jp.co.obraria.appli.android.als.AppActivity;
import jp.co.obraria.appli.android.als.R;

public class LocalNotificationFactory {
    /**
     * Shared with LocalNotificationReceiver, which creates the channel under this same id before
     * posting.
     */
    public static final String DEFAULT_FCM_CHANNEL_ID = "fcm_channel_id";
    private static final String INTENT_KEY_LOCAL_PUSH = "INTENT_KEY_LOCAL_PUSH";

    public static Notification CreateLocalNotification(Context context, String text, int requestCode, String title) {
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

        Intent activityIntent = new Intent(context, AppActivity.class);
        activityIntent.putExtra(INTENT_KEY_LOCAL_PUSH, true);

        NotificationCompat.Builder buider = new NotificationCompat.Builder(context, DEFAULT_FCM_CHANNEL_ID);
        buider.setWhen(System.currentTimeMillis());
        buider.setSmallIcon(R.drawable.ic_push);
        buider.setLargeIcon(largeIcon);
        buider.setTicker(text);
        buider.setContentTitle(title);
        buider.setContentText(text);
        // The request code tells pending intents with the same target apart. FLAG_CANCEL_CURRENT
        // cancels an existing PendingIntent with the same code and intent, so the tap action of an
        // older notification with that code stops working.
        buider.setContentIntent(PendingIntent.getActivity(context, requestCode, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        buider.setAutoCancel(true);

        return buider.build();
    }
}
