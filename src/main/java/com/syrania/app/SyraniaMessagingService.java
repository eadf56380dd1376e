/*
 * Receives Firebase Cloud Messaging pushes and turns each data payload into an in-app broadcast
 * and, when the user's preferences allow it, a system notification. onCreate first loads the
 * cached Firebase setup and creates the notification channels. Event types with a bundled sound
 * get their own channel, while the rest share a general one. Incoming messages are deduplicated
 * through a SharedPreferences file that keeps a 24-hour record of event ids. Sound is played
 * in-app when the app is in the foreground, and otherwise left to the channel or notification.
 * onNewToken sends each new push token to the backend.
 */
package com.syrania.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class SyraniaMessagingService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before channel setup so that Firebase is configured whenever the system starts the
        // service to deliver a message.
        SyraniaApi.ensureFirebaseFromCache(this);
        ensureChannels(this);
    }
    private static final String CHANNEL = "syrania_trip_alerts_general_v7";
    static final String ACTION_TRIP_UPDATE = "com.syrania.app.TRIP_UPDATE";

    /**
     * Event types with a bundled sound get their own channel, e.g. "syrania_driver_arrived_v7";
     * all others share the general channel. The aliases use their sound's channel.
     */
    static String channelId(String eventType) {
        // The bundled sound is looked up with the original event type, before aliasing, so the
        // aliases change only the id text that is returned.
        int resource = SyraniaSound.resource(eventType);
        if ("school_arrived".equals(eventType)) eventType = SyraniaSound.ARRIVED_AT_SCHOOL;
        if ("complete".equals(eventType)) eventType = SyraniaSound.ENTIRE_TRIP_COMPLETED;
        return resource == 0 ? CHANNEL : "syrania_" + eventType + "_v7";
    }

    private static Uri soundUri(Context context, String eventType) {
        final int resource = SyraniaSound.resource(eventType);
        // Builds an android.resource URI of the form package/raw/entry from the sound's resource
        // entry name, or returns null when the event has no bundled sound.
        return resource == 0 ? null : Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + context.getResources().getResourceEntryName(resource));
    }

    static void ensureChannels(Context context) {
        // Channels exist only from API 26; on older versions onMessageReceived sets the sound on
        // each notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        final AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        String[][] channels = new String[][]{{"general", "Syrania updates"}, {"new_message", "New messages"}, {"trip_started", "Trip Updates"}, {"dropoff_trip_started", "Trip Updates — Drop-off"}, {"driver_approaching", "Approaching Alerts"}, {"driver_arrived", "Arrival Alerts"}, {"buzz_parent", "Buzz Alerts"}, {"student_picked_up", "Trip Updates — Picked up"}, {"driver_on_way", "Trip Updates — Next stop"}, {"heading_to_school", "Trip Updates — Going to school"}, {"arrived_at_school", "Trip Completed — School"}, {"student_dropped_off", "Trip Completed — Home"}, {"trip_completed", "Trip Completed"}};
        for (String[] definition : channels) {
            // Ids come from channelId, so every entry without a bundled sound maps to the shared
            // general channel. The first such entry creates it, and the later ones find it and
            // skip.
            String id = channelId(definition[0]);
            // A channel that already exists is left as it is.
            if (manager.getNotificationChannel(id) == null) {
                // Looks for the same channel under its _v6 id so that the user's importance,
                // vibration and sound choices carry over to the new channel.
                NotificationChannel previous = manager.getNotificationChannel(id.replace("_v7", "_v6"));
                // The three heads-up event types start at high importance, and the rest at
                // default, unless an older channel supplies the importance.
                final int importance = (definition[0].equals("driver_approaching") || definition[0].equals("driver_arrived") || definition[0].equals("buzz_parent")) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(id, definition[1], previous == null ? importance : previous.getImportance());
                channel.setDescription("Syrania trip and service alerts");
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                // Vibration stays on for new channels and follows the older channel's setting when
                // one exists. The arrays give delays and vibration lengths in milliseconds,
                // alternating off and on.
                channel.enableVibration(previous == null || previous.shouldVibrate());
                if (previous != null && previous.getVibrationPattern() != null) channel.setVibrationPattern(previous.getVibrationPattern());
                else if (definition[0].equals("buzz_parent")) channel.setVibrationPattern(new long[]{0, 240, 120, 240});
                else if (definition[0].equals("driver_arrived")) channel.setVibrationPattern(new long[]{0, 180, 100, 180});
                Uri soundUri = soundUri(context, definition[0]);
                // Falls back to the system notification sound when there is no bundled sound.
                if (soundUri == null) soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                if (previous != null) {
                    // Keep the older channel's sound (even none) unless it was one of the app's bundled sounds
                    Uri previousUri = previous.getSound();
                    if (previousUri == null || !"android.resource".equals(previousUri.getScheme()) || !context.getPackageName().equals(previousUri.getAuthority())) soundUri = previousUri;
                }
                channel.setSound(soundUri, attributes);
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Nothing is registered if Firebase could not be set up from the cache.
        if (!SyraniaApi.ensureFirebaseFromCache(this)) return;
        JSONObject body = new JSONObject();
        // put only throws for invalid values, and a failure here leaves the body partly filled
        // rather than stopping the registration.
        try {
            body.put("token", token).put("platform", "android-v7");
        } catch (Exception ignored) {
        }
        // Sends the token to the backend once, with an empty callback, so a failed upload is not
        // retried here.
        new SyraniaApi(this).post("/api/push/subscriptions", body, (status, response, error, json) -> {
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Reads from the data payload first, then from the notification block, then fixed
        // defaults, so a title and body are always present.
        String title = message.getData().get("title");
        String body = message.getData().get("body");
        String eventType = message.getData().get("eventType");
        String eventKey = message.getData().get("eventKey");
        String groupKey = message.getData().get("notificationKey");
        String subText = message.getData().get("statusTime");
        String driverIcon = message.getData().get("driverPhoto");
        if (title == null && message.getNotification() != null)
            title = message.getNotification().getTitle();
        if (body == null && message.getNotification() != null)
            body = message.getNotification().getBody();
        if (title == null) title = "Syrania update";
        if (body == null) body = "Your school service trip was updated.";

        // The broadcast goes out before the preference and duplicate checks, so in-app screens
        // still update when no notification is shown. setPackage limits delivery to this app.
        final Intent update = new Intent(ACTION_TRIP_UPDATE).setPackage(getPackageName());
        for (Map.Entry<String, String> item : message.getData().entrySet()) {
            update.putExtra(item.getKey(), item.getValue());
        }
        sendBroadcast(update);

        if (!notificationAllowed(eventType)) return;
        // Deduplicates by eventKey when present, otherwise by FCM message id. If both are missing
        // or empty, the message is shown without a duplicate check.
        final String duplicateId = eventKey == null || eventKey.isEmpty() ? message.getMessageId() : eventKey;
        if (duplicateId != null && !duplicateId.isEmpty() && !claimNotificationEvent(duplicateId)) return;

        final boolean ongoing = "true".equalsIgnoreCase(message.getData().get("ongoing"));
        final boolean heads = "driver_approaching".equals(eventType) || "driver_arrived".equals(eventType) || "buzz_parent".equals(eventType);
        final int priority = heads ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT;
        final Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> item : message.getData().entrySet()) open.putExtra(item.getKey(), item.getValue());
        // Each buzz gets its own request code from its buzzId hash, so separate buzz notifications
        // keep separate extras. All other events share 428, and FLAG_UPDATE_CURRENT replaces the
        // extras of the earlier pending intent.
        final int requestCode = "buzz_parent".equals(eventType) && message.getData().get("buzzId") != null ? message.getData().get("buzzId").hashCode() : 428;
        final PendingIntent content = PendingIntent.getActivity(this, requestCode, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId(eventType)).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setAutoCancel(!ongoing).setOngoing(ongoing).setVisibility(preference("lock_screen_alerts_enabled", true) ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET).setOnlyAlertOnce(false).setSubText(subText == null || subText.isEmpty() ? (ongoing ? "Syrania • Live Trip" : "Syrania") : subText).setPriority(priority).setCategory(heads ? NotificationCompat.CATEGORY_REMINDER : NotificationCompat.CATEGORY_STATUS).setContentIntent(content).addAction(0, ongoing ? "View Live Trip" : "View Trip", content);
        final boolean soundsOn = preference("sounds_enabled", true);
        // Three sound paths. With sounds off, the notification is silent. In the foreground with a
        // bundled sound, the app plays it once itself and mutes the notification so it is not
        // heard twice. Below API 26, the notification carries the sound directly; otherwise the
        // channel's sound applies.
        if (!soundsOn) builder.setSilent(true);
        else if (MainActivity.foreground && SyraniaSound.resource(eventType) != 0) {
            if ("buzz_parent".equals(eventType)) SyraniaSound.playBuzzOnce(this, message.getData().get("buzzId"));
            else SyraniaSound.playOnce(this, eventType, eventKey == null ? String.valueOf(message.getMessageId()) : eventKey);
            builder.setSilent(true);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            final Uri uri = soundUri(this, eventType);
            if (uri != null) builder.setSound(uri);
        }
        // Messages with the same group key replace one notification; without a group key or event
        // key they all share "syrania-live-trip".
        final String groupId = groupKey == null || groupKey.isEmpty() ? (eventKey == null ? "syrania-live-trip" : eventKey) : groupKey;
        // Fixed high bits plus a 16-bit hash of the group key
        final int id = 0x4b440000 | (groupId.hashCode() & 0x0000ffff);
        // Only data:image URIs are decoded here, so no network fetch runs while the message is
        // handled.
        if (driverIcon != null && driverIcon.startsWith("data:image/")) {
            final Bitmap largeIcon = loadLargeIcon(driverIcon);
            if (largeIcon != null) builder.setLargeIcon(largeIcon);
        }
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
            // A buzz is marked as played only after the notification is posted and only when its
            // sound came from the channel. Foreground buzzes already went through playBuzzOnce.
            if (soundsOn && !MainActivity.foreground && "buzz_parent".equals(eventType)) SyraniaSound.notePlayed(this, eventType, message.getData().get("buzzId"));
        } catch (SecurityException ignored) {
            Log.w("SyraniaPush", "Notifications are disabled");
        }
    }

    /**
     * Reads the user's alert switches from a private preferences file; a setting that was never
     * saved counts as on.
     */
    private boolean preference(String key, boolean fallback) {
        return getSharedPreferences("syrania_parent_preferences", MODE_PRIVATE).getBoolean(key, fallback);
    }

    /**
     * push_enabled overrides everything. New messages then always pass, and buzz and arrival
     * events use their own switches. Events without a bundled sound always pass. Other sounded
     * events use trip_updates_enabled, falling back to trip_alerts_enabled and then to true.
     */
    private boolean notificationAllowed(String eventType) {
        if (!preference("push_enabled", true)) return false;
        if ("new_message".equals(eventType)) return true;
        if ("buzz_parent".equals(eventType)) return preference("buzz_alerts_enabled", true);
        if ("driver_approaching".equals(eventType) || "driver_arrived".equals(eventType)) return preference("arrival_alerts_enabled", true);
        return SyraniaSound.resource(eventType) == 0 || preference("trip_updates_enabled", preference("trip_alerts_enabled", true));
    }

    /**
     * Returns a bitmap or null and never throws. An empty source falls back to the saved driver
     * photo. A data URI is Base64-decoded from the text after the first comma. Anything else is
     * fetched as a URL with 2.5-second connect and read timeouts. BitmapFactory returns null for
     * bytes it cannot decode.
     */
    private Bitmap loadLargeIcon(String source) {
        try {
            if (source == null || source.isEmpty()) {
                source = getSharedPreferences("syrania_notification_profile", MODE_PRIVATE).getString("driver_photo", "");
            }
            if (source.isEmpty()) return null;
            if (source.startsWith("data:image/")) {
                final int comma = source.indexOf(',');
                if (comma < 0) return null;
                final byte[] bytes = Base64.decode(source.substring(comma + 1), Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            final HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            connection.setInstanceFollowRedirects(true);
            try (InputStream stream = connection.getInputStream()) {
                return BitmapFactory.decodeStream(stream);
            } finally {
                connection.disconnect();
            }
        } catch (Exception ignored) {
            return null;
        }
    }


    /**
     * Returns true only the first time an id is seen and records it with the current time. Every
     * call that records an id also removes entries older than 24 hours. For example, an entry
     * stored 25 hours earlier is older than now minus 86,400,000 ms and is removed, so that id
     * could be shown again.
     */
    private boolean claimNotificationEvent(String eventKey) {
        final SharedPreferences prefs = getSharedPreferences("syrania_push_events", MODE_PRIVATE);
        final String key = "received_" + eventKey;
        if (prefs.contains(key)) return false;
        final SharedPreferences.Editor editor = prefs.edit();
        final long expires = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        // Every entry in this file is a timestamp written below, so reading each one with getLong
        // is consistent.
        for (String name : prefs.getAll().keySet()) if (prefs.getLong(name, 0) < expires) editor.remove(name);
        // apply writes asynchronously, but the in-memory preferences change at once, so a second
        // contains check sees the key straight away.
        editor.putLong(key, System.currentTimeMillis()).apply();
        return true;
    }
}
