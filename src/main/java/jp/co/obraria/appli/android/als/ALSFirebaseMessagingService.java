/*
 * Turns each incoming message into a system notification. The data payload is copied into a Bundle
 * and attached under the "push" extra to an intent that opens AppActivity. The "title" and "body"
 * keys fill the text, with fallbacks when they are missing. On API 26 and above the notification
 * is built with Notification.Builder on a high-importance channel; below that it is built with
 * NotificationCompat and carries its own sound.
 */
package jp.co.obraria.appli.android.als;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ALSFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The library hands a new token here; as in ALSFirebaseInstanceIDService, only whether it
     * came is logged.
     */
    @Override
    public void onNewToken(String token) {
        Log.e("", "refresh token:" + (token != null ? "received" : "null"));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        // Every data key is copied as a string, so AppActivity can read the whole payload from the
        // "push" bundle.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Context context = getApplicationContext();
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the latest message's bundle.
        Intent pushIntent = new Intent(context, AppActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .putExtra("push", bundle);

        // A missing title falls back to the fixed app name, and a missing body to an empty string,
        // in both branches.
        String strTitle = bundle.getString("title");
        String strMessage = bundle.getString("body");
        // Only the pre-O branch uses this sound; from O on, sound is governed by the channel's
        // settings.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel
            String channelID = "ALSNotification";
            String channelTitle = "IKEMEN REVOLUTION: LOVE & MAGIC";
            NotificationChannel channel = new NotificationChannel(channelID, channelTitle,
                NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("IKEMEN REVOLUTION Push Notifications");
            channel.enableLights(true);
            channel.enableVibration(true);
            // Creating a channel whose ID already exists does not add a second one, so doing this
            // for each message leaves a single channel.
            notificationManager.createNotificationChannel(channel);

            // makes notification
            Notification.Builder notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_push)
                .setLargeIcon(bmp)
                .setContentTitle((strTitle != null) ? strTitle : "IKEMEN REVOLUTION: LOVE & MAGIC")
                .setContentText((strMessage != null) ? strMessage : "")
                .setStyle(new Notification.BigTextStyle().bigText((strMessage != null) ? strMessage : ""))
                .setAutoCancel(true).setChannelId(channelID)
                .setContentIntent(PendingIntent.getActivity(context, 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // finally builds it up
            notificationManager.notify(123, notification.build());
        } else {
            // Both branches post with the fixed ID 123, so each new message replaces the
            // notification that is still showing instead of stacking.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_push)
                .setLargeIcon(bmp)
                .setSound(soundUri)
                .setContentTitle((strTitle != null) ? strTitle : "IKEMEN REVOLUTION: LOVE & MAGIC")
                .setContentText((strMessage != null) ? strMessage : "")
                .setStyle(new NotificationCompat.BigTextStyle().bigText((strMessage != null) ? strMessage : ""))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // finally builds it up
            notificationManager.notify(123, notification.build());
        }
    }
}
