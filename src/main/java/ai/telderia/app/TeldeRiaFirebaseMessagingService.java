/*
 * Receives Firebase Cloud Messaging token refreshes and push messages. A new token is saved in the
 * "telderia_mobile" shared preferences. Each message with a non-empty body is handled in a fixed
 * order: it is saved as the pending alert in those same preferences, broadcast inside the app
 * package, then posted as a high-importance notification that opens MainActivity with the alert
 * details. The preference keys, action and extra names are public constants so that code reading
 * the stored alert or the broadcast uses the same strings.
 */
package ai.telderia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TeldeRiaFirebaseMessagingService extends FirebaseMessagingService {
    public static final String CHANNEL_SECURITY = "security_alerts";
    public static final String PREFS = "telderia_mobile";
    public static final String PREF_PENDING_FCM_TOKEN = "pending_fcm_token";
    public static final String PREF_PENDING_ALERT_TITLE = "pending_alert_title";
    public static final String PREF_PENDING_ALERT_BODY = "pending_alert_body";
    public static final String PREF_PENDING_ALERT_TYPE = "pending_alert_type";
    public static final String PREF_PENDING_ALERT_IMEI = "pending_alert_imei";
    public static final String PREF_PENDING_ALERT_AT = "pending_alert_at";
    public static final String ACTION_SECURITY_ALERT = "ai.telderia.app.SECURITY_ALERT";
    public static final String EXTRA_ALERT_TITLE = "alert_title";
    public static final String EXTRA_ALERT_BODY = "alert_body";
    public static final String EXTRA_ALERT_TYPE = "alert_type";
    public static final String EXTRA_ALERT_IMEI = "imei";
    // Started from the clock, so that ids stay apart from those of an earlier process.
    private static final AtomicInteger NEXT_ALERT_ID = new AtomicInteger((int) System.currentTimeMillis());

    @Override
    public void onNewToken(String token) {
        // Blank or whitespace-only tokens are dropped, so they never overwrite a stored token;
        // apply() updates memory at once and writes to disk in the background.
        if (token == null || token.trim().isEmpty()) return;
        getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putString(PREF_PENDING_FCM_TOKEN, token)
                .apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Notification fields take priority, and data keys fill only fields left empty. For
        // example, a notification with a title but no body, plus data body "Door opened", keeps
        // the notification title and uses "Door opened".
        String title = "";
        String body = "";
        if (message.getNotification() != null) {
            title = nullToEmpty(message.getNotification().getTitle());
            body = nullToEmpty(message.getNotification().getBody());
        }
        Map<String, String> data = message.getData();
        // A missing data title falls back to a fixed default, so a shown alert always has a title.
        if (title.isEmpty()) title = data.getOrDefault("title", "Track My Car");
        if (body.isEmpty()) body = data.getOrDefault("body", "");
        // With no body from either source, nothing is stored, broadcast or shown.
        if (body.isEmpty()) return;
        storePendingAlert(title, body, data);
        broadcastInAppAlert(title, body, data);
        showNotification(title, body, data);
    }

    private void showNotification(String title, String body, Map<String, String> data) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        ensureChannel(manager);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("ai.telderia.app.OPEN_TRACKER");
        // If MainActivity is already on top, it gets this intent as a new intent instead of
        // opening a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_ALERT_TITLE, title);
        intent.putExtra(EXTRA_ALERT_BODY, body);
        if (data != null) {
            String imei = data.get("imei");
            String type = data.get("type");
            if (imei != null) intent.putExtra(EXTRA_ALERT_IMEI, imei);
            if (type != null) intent.putExtra(EXTRA_ALERT_TYPE, type);
        }
        // Each alert's own request code gives it its own PendingIntent, and so its own extras.
        int alertId = NEXT_ALERT_ID.getAndIncrement() & 0x7fffffff;
        // FLAG_UPDATE_CURRENT refreshes extras if a request code is ever reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, alertId, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_SECURITY)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The same id, kept non-negative, gives each alert its own notification.
        manager.notify(alertId, builder.build());
    }

    /**
     * Only one pending alert is kept: each message overwrites all five keys, so the latest one
     * wins.
     */
    private void storePendingAlert(String title, String body, Map<String, String> data) {
        // A missing type or imei is stored as an empty string, so readers never see values left
        // from an earlier alert.
        String type = data == null ? "" : nullToEmpty(data.get("type"));
        String imei = data == null ? "" : nullToEmpty(data.get("imei"));
        getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putString(PREF_PENDING_ALERT_TITLE, nullToEmpty(title))
                .putString(PREF_PENDING_ALERT_BODY, nullToEmpty(body))
                .putString(PREF_PENDING_ALERT_TYPE, type)
                .putString(PREF_PENDING_ALERT_IMEI, imei)
                .putLong(PREF_PENDING_ALERT_AT, System.currentTimeMillis())
                .apply();
    }

    private void broadcastInAppAlert(String title, String body, Map<String, String> data) {
        Intent intent = new Intent(ACTION_SECURITY_ALERT);
        // Limiting the broadcast to this package keeps the alert from reaching receivers in other
        // apps.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_ALERT_TITLE, nullToEmpty(title));
        intent.putExtra(EXTRA_ALERT_BODY, nullToEmpty(body));
        if (data != null) {
            // Type and imei are always put here when data exists, even when empty, while the
            // notification intent adds only values that are present.
            intent.putExtra(EXTRA_ALERT_TYPE, nullToEmpty(data.get("type")));
            intent.putExtra(EXTRA_ALERT_IMEI, nullToEmpty(data.get("imei")));
        }
        sendBroadcast(intent);
    }

    private void ensureChannel(NotificationManager manager) {
        // This is called for every notification; creating a channel that already exists reuses it
        // and keeps the user's settings.
        NotificationChannel channel = new NotificationChannel(CHANNEL_SECURITY, "Alertes securite", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Alertes Track My Car importantes");
        manager.createNotificationChannel(channel);
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Always immutable, so whoever fires the PendingIntent cannot change its extras.
     */
    private int immutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }
}
