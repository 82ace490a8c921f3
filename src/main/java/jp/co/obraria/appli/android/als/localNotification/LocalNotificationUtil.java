/*
 * Schedules and cancels one-shot alarms that broadcast to LocalNotificationReceiver. The request
 * code identifies the alarm, so scheduling the same code again replaces the earlier alarm and its
 * extras. Cancelling with that code removes it.
 */
package jp.co.obraria.appli.android.als.localNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class LocalNotificationUtil {

    public static void setLocalNotification(Context context, String text, int requestCode, int delayInSeconds, String title) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("local_notification_text", text);
        intent.putExtra("local_notification_request_code", requestCode);
        intent.putExtra("local_notification_title", title);

        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this code but replaces its
        // extras with the new text and title.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // For example, a delay of 60 sets the trigger to now plus 60 seconds. Zero or a negative
        // value gives a time that has already passed, so the alarm fires at once.
        calendar.add(Calendar.SECOND, delayInSeconds);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. Since API 19, set() may deliver
        // somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    public static void cancelLocalNotification(Context context, int requestCode) {
        // No extras are needed here because PendingIntent matching ignores extras, so this matches
        // the alarm set with the same request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(context, LocalNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
