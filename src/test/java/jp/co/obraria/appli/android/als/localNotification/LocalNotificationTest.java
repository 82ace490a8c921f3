/*
 * Checks local notifications from start to end. Two alarms are scheduled and one is cancelled by
 * its id. The alarm that is left is checked for its type and trigger time. Its saved broadcast is
 * then fed to the receiver by hand, and the notification it posts is checked for its channel, text
 * and the activity it opens.
 */
package jp.co.obraria.appli.android.als.localNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import jp.co.obraria.appli.android.als.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    @Test
    public void alarmIsSetAndCancelledAndItsBroadcastShowsTheNotification() {
        Robolectric.buildActivity(AppActivity.class).setup();
        Context context = AppActivity.getContext();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        // The trigger time is checked against a window between this moment and the end of
        // scheduling, plus the delay.
        long before = System.currentTimeMillis();
        LocalNotificationUtil.setLocalNotification(context, "stamina is full", 3, 3600, "Title");
        LocalNotificationUtil.setLocalNotification(context, "other", 4, 60, "Title");
        // Cancelling id 4 leaves only the alarm for id 3, so ids identify the alarms.
        LocalNotificationUtil.cancelLocalNotification(context, 4);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A delay of 3600 seconds gives a trigger 3,600,000 ms after the call.
        assertTrue(alarm.triggerAtTime >= before + 3600000 && alarm.triggerAtTime <= System.currentTimeMillis() + 3600000);

        // The pending intent's saved intent is the broadcast the alarm would send.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationReceiver.class.getName(), fired.getComponent().getClassName());
        // The receiver is run directly, since Robolectric does not fire the alarm.
        new LocalNotificationReceiver().onReceive(context, fired);
        // The notification is looked up under id 0.
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("fcm_channel_id", shown.getChannelId());
        assertEquals("Title", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("stamina is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AppActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
