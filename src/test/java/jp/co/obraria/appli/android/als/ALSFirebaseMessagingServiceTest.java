/*
 * Runs the push-message service under Robolectric and checks what it does with incoming data and
 * with a new token. A message bundle goes through onMessageReceived, and the notification posted
 * under id 123 is read back through the NotificationManager shadow to check its title, text,
 * channel and the intent it opens. A token refresh is sent as the library's intent through
 * handleIntent, and the captured log is then searched.
 */
package jp.co.obraria.appli.android.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ALSFirebaseMessagingServiceTest {

    /**
     * Posts the bundle as a RemoteMessage and returns notification 123, so the second receive
     * reads the newer notification under the same id.
     */
    private static Notification receive(ALSFirebaseMessagingService service, Bundle data) {
        service.onMessageReceived(new RemoteMessage(data));
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
    }

    @Test
    public void messageBecomesNotificationThatOpensTheGameWithThePayload() {
        ALSFirebaseMessagingService service = Robolectric.buildService(ALSFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("title", "Event");
        data.putString("body", "Starts now");
        data.putString("scene", "12");
        Notification n = receive(service, data);
        assertEquals("ALSNotification", n.getChannelId());
        assertEquals("Event", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Starts now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent's saved Intent shows the target activity, the VIEW action and the
        // payload copied into a "push" bundle extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("12", open.getBundleExtra("push").getString("scene"));

        // A bundle with only a scene checks the fallbacks: the app title and empty text.
        Bundle bare = new Bundle();
        bare.putString("scene", "3");
        n = receive(service, bare);
        // The fallback title is the fixed app title, which also names the channel.
        CharSequence appTitle = ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("ALSNotification").getName();
        assertEquals(appTitle.toString(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("3", shadowOf(n.contentIntent).getSavedIntent().getBundleExtra("push").getString("scene"));
    }

    @Test
    public void tokenRefreshLogsOnlyWhetherATokenCame() {
        // The library's dispatch of a new token to the service registered for MESSAGING_EVENT.
        Robolectric.buildService(ALSFirebaseMessagingService.class).create().get()
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "secret-token"));
        // Every log line is scanned: one must be the fixed "received" message, and none may
        // contain the token value itself.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.equals("refresh token:received");
            assertFalse(item.msg.contains("secret-token"));
        }
        // The log dump is the failure message, so a miss shows what was logged.
        assertTrue(String.valueOf(ShadowLog.getLogs()), logged);
    }
}
