package ai.telderia.app;

import static ai.telderia.app.TeldeRiaFirebaseMessagingService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String ALARM = "Alarm|Door opened|theft|356";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(PREFS, Application.MODE_PRIVATE);
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final TeldeRiaFirebaseMessagingService service =
            Robolectric.buildService(TeldeRiaFirebaseMessagingService.class).create().get();

    /** gcm.n.* keys are the notification payload. */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    private static RemoteMessage alert(String title, String body) {
        return message("gcm.n.e", "1", "gcm.n.title", title, "gcm.n.body", body, "type", "theft", "imei", "356");
    }

    private String pending() {
        return prefs.getString(PREF_PENDING_ALERT_TITLE, null) + "|" + prefs.getString(PREF_PENDING_ALERT_BODY, null)
                + "|" + prefs.getString(PREF_PENDING_ALERT_TYPE, null) + "|" + prefs.getString(PREF_PENDING_ALERT_IMEI, null);
    }

    private static String shown(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString().replace("\n\n", "|");
    }

    private static String alertOf(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE) + "|"
                + notification.extras.getString(Notification.EXTRA_TEXT) + "|theft|356";
    }

    private Intent tapOn(int notification) {
        return shadowOf(shadowOf(manager).getAllNotifications().get(notification).contentIntent).getSavedIntent();
    }

    @Test
    public void newTokenIsKeptAndBlankOnesAreIgnored() {
        service.onNewToken("token-1");
        service.onNewToken(" ");
        service.onNewToken(null);
        assertEquals("token-1", prefs.getString(PREF_PENDING_FCM_TOKEN, null));
    }

    @Test
    public void alertIsStoredBroadcastAndNotified() {
        service.onMessageReceived(alert("Alarm", "Door opened"));

        assertEquals(ALARM, pending());
        assertTrue(prefs.getLong(PREF_PENDING_ALERT_AT, 0) > 0);
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(ACTION_SECURITY_ALERT, broadcast.getAction());
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(CHANNEL_SECURITY).getImportance());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(ALARM, alertOf(notification));
        assertEquals("Door opened", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(MainActivity.class.getName(), tapOn(0).getComponent().getClassName());
        assertEquals("ai.telderia.app.OPEN_TRACKER", tapOn(0).getAction());
    }

    @Test
    public void launcherShowsAppNameAndPendingAlert() {
        service.onNewToken("token-1");
        service.onMessageReceived(alert("Alarm", "Door opened"));

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Track My Car", activity.getTitle().toString());
        assertEquals(ALARM, shown(activity));
        assertEquals("null|null|null|null", pending());
        assertEquals("token-1", prefs.getString(PREF_PENDING_FCM_TOKEN, null));
    }

    @Test
    public void eachAlertNotificationOpensItsOwnAlert() {
        service.onMessageReceived(alert("Alarm", "Door opened"));
        service.onMessageReceived(alert("Second", "Engine started"));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tapOn(0)).setup();
        assertEquals(alertOf(posted.get(0)), shown(controller.get()));
        controller.newIntent(tapOn(1));
        assertEquals(alertOf(posted.get(1)), shown(controller.get()));
    }

    @Test
    public void startedActivityShowsAlertAtOnce() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service.onMessageReceived(alert("Alarm", "Door opened"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ALARM, shown(activity));
    }

    @Test
    public void messageWithoutBodyIsDroppedElseNotificationPayloadWinsOverDataThenDefaultTitle() {
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Alarm", "type", "theft"));
        assertEquals("null|null|null|null", pending());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Alarm", "gcm.n.body", "Moved",
                "title", "Data title", "body", "Data body"));
        assertEquals("Alarm|Moved||", pending());
        service.onMessageReceived(message("title", "Data title", "body", "Data body"));
        assertEquals("Data title|Data body||", pending());
        service.onMessageReceived(message("body", "Only a body"));
        assertEquals("Track My Car|Only a body||", pending());
    }
}
