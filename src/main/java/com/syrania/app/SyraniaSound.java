/*
 * Maps event names to bundled raw sounds and plays them through one shared MediaPlayer. Per-id
 * de-duplication is kept in the "syrania_sound_events" preferences: playOnce checks for a stored
 * key, calls playSound, and records the play with notePlayed only if playback actually started.
 * playBuzzOnce adds the parent's push and buzz switches in front of playOnce. playSound honours
 * the sound switch, app notification permission and, from Android O, the event's notification
 * channel, and it keeps a playing buzz from being cut off by other events. A separate in-memory
 * record of the last notification lets callers ask whether a matching sound was just heard.
 */
package com.syrania.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Plays the parent-flow event sounds natively and keeps repeated triggers of the
 * same event from playing its sound again.
 */
final class SyraniaSound {
    static final String TRIP_STARTED = "trip_started";
    static final String DROP_OFF_TRIP_STARTED = "dropoff_trip_started";
    static final String DRIVER_APPROACHING = "driver_approaching";
    static final String NEW_MESSAGE = "new_message";
    static final String DRIVER_ARRIVED = "driver_arrived";
    static final String TRIP_FINISHED = "student_dropped_off";
    static final String ARRIVED_AT_SCHOOL = "arrived_at_school";
    static final String BUZZ_PARENT = "buzz_parent";
    static final String NEXT_STUDENT = "driver_on_way";
    static final String STUDENT_PICKUP = "student_picked_up";
    static final String GOING_TO_SCHOOL = "heading_to_school";
    static final String ENTIRE_TRIP_COMPLETED = "trip_completed";

    /**
     * Written only by noteNotification and read only by notificationPlayedRecently, both under the
     * class lock.
     */
    private static String lastNotificationEvent = "";
    private static long lastNotificationAt = 0L;

    /**
     * The single current player, always touched under the class lock (the completion listener
     * synchronizes too), so a new sound replaces the old one.
     */
    private static MediaPlayer active;
    private static String activeEvent = "";

    private SyraniaSound() {}

    /**
     * Returns 0 for null or unknown events, and every caller treats 0 as no sound. Several names
     * share a resource; for example, TRIP_STARTED and DROP_OFF_TRIP_STARTED both give
     * trip_started.
     */
    static int resource(String event) {
        if (event == null) return 0;
        switch (event) {
            case TRIP_STARTED:
            case DROP_OFF_TRIP_STARTED:
                return R.raw.trip_started;
            case DRIVER_APPROACHING:
            case NEXT_STUDENT:
                return R.raw.going_to_next_student;
            case NEW_MESSAGE:
                return R.raw.notification;
            case DRIVER_ARRIVED:
                return R.raw.driver_arrived;
            case TRIP_FINISHED:
                return R.raw.trip_finished;
            case ARRIVED_AT_SCHOOL:
            case "school_arrived":
                return R.raw.arrived_at_school;
            case BUZZ_PARENT:
                return R.raw.buzzer_sound;
            case GOING_TO_SCHOOL:
                return R.raw.going_to_school;
            case ENTIRE_TRIP_COMPLETED:
            case "complete":
                return R.raw.entire_trip_completed;
            case STUDENT_PICKUP:
                return R.raw.student_pickup;
            default:
                return 0;
        }
    }

    /**
     * Plays an event's sound at most once per dedupe id; plays already recorded
     * for the same sound and id are skipped.
     */
    static synchronized void playOnce(Context context, String event, String dedupeId) {
        if (resource(event) == 0) return;
        // The key uses the resource id, not the event name, so aliases sharing a sound and the
        // same dedupeId count as one play. A null or empty id is never recorded by notePlayed, so
        // such calls play every time.
        String eventId =
                "played_" + resource(event) + "_" +
                dedupeId;
        SharedPreferences prefs = context.getSharedPreferences("syrania_sound_events", Context.MODE_PRIVATE);
        if (prefs.contains(eventId)) return;
        // Muted, blocked or failed attempts are not recorded, so a later call with the same id can
        // still play.
        if (playSound(context, event)) {
            notePlayed(context, event, dedupeId);
        }
    }

    static synchronized void notePlayed(Context context, String event, String dedupeId) {
        if (dedupeId == null || dedupeId.isEmpty() || resource(event) == 0) return;
        String eventId = "played_" + resource(event) + "_" + dedupeId;
        SharedPreferences prefs = context.getSharedPreferences("syrania_sound_events", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A cutoff of 24 h (86,400,000 ms) removes every entry older than a day, so the same
        // dedupe id may sound again after that.
        long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (String key : prefs.getAll().keySet()) {
            if (prefs.getLong(key, 0L) < cutoff) editor.remove(key);
        }
        // One apply writes the pruning and the new timestamp together, asynchronously.
        editor.putLong(eventId, System.currentTimeMillis()).apply();
    }

    /**
     * Buzzes need a non-empty buzz id plus both push and buzz alerts switched on; either
     * switch defaults to on when never set.
     */
    static void playBuzzOnce(Context context, String buzzId) {
        SharedPreferences preferences = context.getSharedPreferences(
                "syrania_parent_preferences",
                Context.MODE_PRIVATE
        );
        if (buzzId == null ||
                buzzId.isEmpty() ||
                !preferences.getBoolean("push_enabled", true) ||
                !preferences.getBoolean("buzz_alerts_enabled", true)
        ) return;
        playOnce(context, BUZZ_PARENT, buzzId);
    }

    /** Plays the event's sound without any de-duplication. */
    static synchronized void play(Context context, String event) {
        // The result is ignored and nothing is recorded, so repeated calls always try to play.
        playSound(context, event);
    }

    private static boolean playSound(Context context, String event) {
        SharedPreferences preferences = context.getSharedPreferences(
                "syrania_parent_preferences", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("sounds_enabled", true)) return false;
        int resource = resource(event);
        if (resource == 0) return false;
        try {
            // A buzz that is still playing is never interrupted by another event, but a new buzz
            // replaces it. activeEvent is not cleared on completion, so isPlaying is what decides.
            if (active != null && BUZZ_PARENT.equals(activeEvent) && !BUZZ_PARENT.equals(event) &&
                    active.isPlaying()) return false;
            // Default URI is the bundled raw resource by entry name; a channel sound may replace
            // it below.
            Uri sound = Uri.parse(
                    "android.resource://" + context.getPackageName() + "/raw/" +
                    context.getResources().getResourceEntryName(resource));
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android N, notifications disabled for the app also silence these in-app sounds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled()) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel =
                        manager.getNotificationChannel(SyraniaMessagingService.channelId(event));
                // A configured channel decides whether and which sound plays.
                if (channel != null) {
                    // A blocked channel, or one whose sound was removed, mutes playback even when
                    // sounds_enabled is on.
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE ||
                            channel.getSound() == null) return false;
                    sound = channel.getSound();
                }
            }
            if (active != null) {
                active.stop();
                active.release();
                active = null;
            }
            active = new MediaPlayer();
            active.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            active.setDataSource(context.getApplicationContext(), sound);
            // prepare is synchronous, so the caller waits for loading while holding the class
            // lock.
            active.prepare();
            // Releases the finished player and clears active only if it is still current, so a
            // newer player started meanwhile is kept.
            active.setOnCompletionListener(player -> {
                synchronized (SyraniaSound.class) {
                    player.release();
                    if (active == player) active = null;
                }
            });
            active.start();
            // Set only after a successful start, so the buzz guard above sees the event that is
            // actually sounding.
            activeEvent = event;
            return true;
        } catch (Exception error) {
            Log.w("SyraniaSound", "Unable to play trip sound", error);
            // Drops a half-built player so the next call starts fresh; activeEvent is left as it
            // was.
            if (active != null) {
                try {
                    active.release();
                } catch (Exception ignored) {
                    // Release failure must never mask the original sound error.
                }
                active = null;
            }
            return false;
        }
    }

    /** Records the most recent notification event and when it arrived. */
    static synchronized void noteNotification(String event) {
        lastNotificationEvent = event == null ? "" : event;
        lastNotificationAt = System.currentTimeMillis();
    }

    /** Whether a notification with the same sound as this event arrived within the last four seconds. */
    static synchronized boolean notificationPlayedRecently(String event) {
        // Compares by resource, so aliases match. For example, TRIP_STARTED checked 3 s after a
        // DROP_OFF_TRIP_STARTED notification returns true; at 4 s or later it returns false.
        return event != null && resource(event) != 0 && resource(event) == resource(lastNotificationEvent) &&
                System.currentTimeMillis() - lastNotificationAt < 4_000L;
    }
}
