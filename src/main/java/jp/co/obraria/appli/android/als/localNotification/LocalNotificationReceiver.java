/*
 * Runs when the alarm scheduled by LocalNotificationUtil fires. It reads the text, request code
 * and title extras, builds the notification through LocalNotificationFactory and posts it. On API
 * 26 and later it first registers the channel the factory uses. Every post uses the same fixed id,
 * so a new notification replaces the one still shown.
 */
package jp.co.obraria.appli.android.als.localNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

public class LocalNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = LocalNotificationUtil.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String text = intent.getStringExtra("local_notification_text");
        // Defaults to -1 when the extra is absent, and this value is then used as the tap intent's
        // request code.
        int requestCode = intent.getIntExtra("local_notification_request_code", -1);
        String title = intent.getStringExtra("local_notification_title");

        Notification notification = LocalNotificationFactory.CreateLocalNotification(context, text, requestCode, title);
        final int LOCAL_PUSH_NOTIFICATION_ID = 0;

        // Android8.0は独自の通知チャネルを作って登録する必要がある
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(LocalNotificationFactory.DEFAULT_FCM_CHANNEL_ID, "IKEMEN REVOLUTION: LOVE & MAGIC", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("IKEMEN REVOLUTION Push Notifications");
            channel.enableLights(true);
            channel.enableVibration(true);
            // Creating a channel whose id already exists does not reset importance or other
            // behavior the user changed, so repeating this on every broadcast keeps a single
            // channel.
            notificationManager.createNotificationChannel(channel);

            notificationManager.notify(LOCAL_PUSH_NOTIFICATION_ID, notification);
        } else {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            manager.notify(LOCAL_PUSH_NOTIFICATION_ID, notification);
        }
    }
}
