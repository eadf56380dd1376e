/*
 * Tests how the messaging service, the notification channels, the trip sounds and the update offer
 * behave under Robolectric, with Host standing in for the backend. The @Before hook gives every
 * MediaPlayer a short clip and counts each player created in the shared players field, so tests
 * can assert how many sounds started. The @After hook publishes the installed version as the
 * latest update and clears the foreground flag, so the next test starts with no pending update and
 * the app in the background. Each test builds its own service and feeds it RemoteMessage bundles
 * made by message().
 */
package com.syrania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Push token and messages, trip sound de-duplication and the app update. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadowed system service; tests read posted notifications and created channels back from
     * it.
     */
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    /**
     * Number of MediaPlayer instances created in the current test; JUnit makes a new test object
     * per test, so it starts at zero each time.
     */
    private int players;

    @Before
    public void sounds() {
        // MediaInfo(250, 0) gives each data source a 250 ms duration and no preparation delay, so
        // a sound can be prepared and started without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        // Each player creation bumps players; sound de-duplication is asserted through this count
        // alone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players++);
    }

    @After
    public void noUpdate() {
        // With the build's own version code as the latest release the app sees nothing newer,
        // which undoes the offer published in aNewerVersionIsOfferedAndDownloaded for any test
        // that runs after it.
        Host.backend.publishAppUpdate(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME);
        MainActivity.foreground = false;
    }

    /**
     * Builds a complete parent account body for /api/account: role, guardian, one child with grade
     * and school, the pickup point with coordinates and the accepted terms and privacy versions.
     */
    private static JSONObject parentAccount() throws Exception {
        return new JSONObject().put("role", "parent").put("parentName", "Maria Santos").put("parentRelationship", "Mother")
                .put("children", new JSONArray().put(new JSONObject().put("fullName", "Ana Santos").put("grade", "Grade 2").put("school", "Rizal Elementary")))
                .put("pickupAddress", "12 Mabini St").put("pickupLat", 14.59).put("pickupLng", 121.01)
                .put("acceptance", new JSONObject().put("termsAccepted", true).put("termsVersion", "2026-01").put("privacyVersion", "2026-01"));
    }

    private SyraniaMessagingService service() {
        // create() runs the service's onCreate, so the instance is set up as it would be when the
        // system starts it.
        return Robolectric.buildService(SyraniaMessagingService.class).create().get();
    }

    /**
     * The extra arguments are read as key/value pairs: message("buzz_parent", "buzz-a", "buzzId",
     * "7") adds buzzId=7 to the bundle; an odd count fails on the missing value.
     */
    private static RemoteMessage message(String eventType, String eventKey, String... extra) {
        Bundle data = new Bundle();
        data.putString("eventType", eventType);
        data.putString("eventKey", eventKey);
        // The title follows the event key, so every message built here has a title.
        data.putString("title", "Update " + eventKey);
        for (int i = 0; i < extra.length; i += 2) data.putString(extra[i], extra[i + 1]);
        return new RemoteMessage(data);
    }

    @Test
    public void onceSignedInTheCurrentTokenAndEachNewOneAreRegisteredWithTheBackend() throws Exception {
        // The account is created before launch so the activity starts as a signed-in parent and
        // registers its token.
        SyraniaApi api = Host.signedIn("push-token@example.com");
        Host.call(api, "POST", "/api/account", parentAccount());
        String uid = api.auth().getCurrentUser().getUid();
        Host.launch(null);
        // Registration is asynchronous, so the test polls; launch alone must leave exactly one
        // token for this user.
        Host.waitFor("the current token", () -> Host.backend.pushTokens(uid).size() == 1);
        // A new token arriving through the service must reach the backend without any activity
        // call.
        service().onNewToken("fcm-token-1");
        Host.waitFor("the token", () -> Host.backend.pushTokens(uid).containsKey("fcm-token-1"));
        // The backend stores a client label next to each token, and this test expects the label
        // shown here.
        assertEquals("android-v7", Host.backend.pushTokens(uid).get("fcm-token-1"));
    }

    @Test
    public void aMessageIsPostedOnItsEventChannelOnceAndAnnouncedToOpenScreens() {
        SyraniaMessagingService service = service();
        service.onMessageReceived(message("driver_arrived", "run1:arrived"));
        // The same event key delivered twice: the notification count below shows it is posted
        // once.
        service.onMessageReceived(message("driver_arrived", "run1:arrived"));
        assertEquals(1, Shadows.shadowOf(notifications).getAllNotifications().size());
        assertEquals("syrania_driver_arrived_v7", Shadows.shadowOf(notifications).getAllNotifications().get(0).getChannelId());
        // Channels for other event types exist too, so creating one channel sets up the full set.
        assertNotNull(notifications.getNotificationChannel(SyraniaMessagingService.channelId("school_arrived")));
        assertNotNull(notifications.getNotificationChannel(SyraniaMessagingService.channelId("complete")));
        // Two broadcasts for two deliveries: open screens hear every message, even the one whose
        // notification was skipped.
        assertEquals(2, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> SyraniaMessagingService.ACTION_TRIP_UPDATE.equals(intent.getAction())).count());
    }

    @Test
    public void preferencesGateEachEventType() {
        // Trip updates and arrival alerts are switched off, so of the three messages below only
        // new_message should post, giving a count of 1.
        context.getSharedPreferences("syrania_parent_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("trip_updates_enabled", false).putBoolean("arrival_alerts_enabled", false).apply();
        SyraniaMessagingService service = service();
        service.onMessageReceived(message("trip_started", "a"));
        service.onMessageReceived(message("driver_arrived", "b"));
        service.onMessageReceived(message("new_message", "c"));
        assertEquals(1, Shadows.shadowOf(notifications).getAllNotifications().size());
        // Turning the master switch off must block new_message as well, so the count stays at 1.
        context.getSharedPreferences("syrania_parent_preferences", Context.MODE_PRIVATE).edit().putBoolean("push_enabled", false).apply();
        service.onMessageReceived(message("new_message", "d"));
        assertEquals(1, Shadows.shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aBuzzSoundsOncePerBuzzIdWhileInFront() {
        // The buzz sound is expected only while the app is in front.
        MainActivity.foreground = true;
        SyraniaMessagingService service = service();
        service.onMessageReceived(message("buzz_parent", "buzz-a", "buzzId", "7"));
        // A different event key but the same buzzId 7 must not start a second player.
        service.onMessageReceived(message("buzz_parent", "buzz-b", "buzzId", "7"));
        assertEquals(1, players);
        // A new buzzId 8 sounds again, taking the player count from 1 to 2.
        service.onMessageReceived(message("buzz_parent", "buzz-c", "buzzId", "8"));
        assertEquals(2, players);
    }

    @Test
    public void aChannelKeepsTheUsersEarlierSoundButNotAnOldBundledOne() {
        Uri ringtone = Uri.parse("content://settings/system/ringtone");
        // An earlier-version channel whose sound and low importance stand for the user's own
        // choices.
        NotificationChannel arrived = new NotificationChannel("syrania_driver_arrived_v6", "Arrival", NotificationManager.IMPORTANCE_LOW);
        arrived.setSound(ringtone, null);
        NotificationChannel buzz = new NotificationChannel("syrania_buzz_parent_v6", "Buzz", NotificationManager.IMPORTANCE_HIGH);
        // An earlier-version buzz channel still pointing at a sound bundled with the app.
        buzz.setSound(Uri.parse("android.resource://com.syrania.app/raw/old_buzz"), null);
        notifications.createNotificationChannel(arrived);
        notifications.createNotificationChannel(buzz);
        // ensureChannels must create the current channels and copy from the earlier ones only what
        // the user chose.
        SyraniaMessagingService.ensureChannels(context);
        NotificationChannel arrivedNow = notifications.getNotificationChannel("syrania_driver_arrived_v7");
        assertEquals(ringtone, arrivedNow.getSound());
        assertEquals(NotificationManager.IMPORTANCE_LOW, arrivedNow.getImportance());
        // The bundled sound is not carried over; the new channel uses the current buzzer sound.
        assertEquals("android.resource://com.syrania.app/raw/buzzer_sound", notifications.getNotificationChannel("syrania_buzz_parent_v7").getSound().toString());
    }

    @Test
    public void aTripSoundPlaysOncePerEventAndNotRightAfterItsNotification() {
        SyraniaSound.playOnce(context, SyraniaSound.DRIVER_ARRIVED, "run1:arrived");
        // The same event key a second time must not create another player.
        SyraniaSound.playOnce(context, SyraniaSound.DRIVER_ARRIVED, "run1:arrived");
        assertEquals(1, players);
        // Marking one sound kind as just notified must not mark the others, as the two asserts
        // below check.
        SyraniaSound.noteNotification(SyraniaSound.STUDENT_PICKUP);
        assertTrue(SyraniaSound.notificationPlayedRecently(SyraniaSound.STUDENT_PICKUP));
        assertFalse(SyraniaSound.notificationPlayedRecently(SyraniaSound.DRIVER_ARRIVED));
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
        SyraniaApi api = Host.signedIn("update@example.com");
        Host.call(api, "POST", "/api/account", parentAccount());
        // Offering one version above the installed one makes the launch show the update dialog.
        Host.backend.publishAppUpdate(BuildConfig.VERSION_CODE + 1, "0.43.0");
        MainActivity activity = Host.launch(null).get();
        // Both conditions are polled so an unrelated dialog shown first does not satisfy the wait.
        Host.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && Host.find(ShadowAlertDialog.getLatestAlertDialog(), "0.43.0") != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the download", () -> ShadowToast.getTextOfLatestToast() != null);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // The activity stores the download id in its update preferences; the default of -1 would
        // find no request.
        DownloadManager.Request request = Shadows.shadowOf(downloads).getRequest(activity.getSharedPreferences("syrania_updates", Context.MODE_PRIVATE).getLong("download_id", -1));
        assertNotNull(request);
        // The download URL carries the offered version code as a query parameter.
        assertEquals("https://updates.example/api/app-update/download?version=161", Shadows.shadowOf(request).getUri().toString());
        assertEquals("Downloading the update…", ShadowToast.getTextOfLatestToast());

        // Keeps the first download id so the test can check later that it was dropped.
        long first = activity.getSharedPreferences("syrania_updates", Context.MODE_PRIVATE).getLong("download_id", -1);
        Host.backend.publishAppUpdate(BuildConfig.VERSION_CODE + 2, "0.44.0");
        // Reloading the account re-checks for updates without a new launch.
        activity.loadAccount();
        Host.waitFor("the next update", () -> Host.find(ShadowAlertDialog.getLatestAlertDialog(), "0.44.0") != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stored download version moving to the newer code shows the second download replaced
        // the first record.
        Host.waitFor("the new download", () -> activity.getSharedPreferences("syrania_updates", Context.MODE_PRIVATE).getInt("download_version", 0) == BuildConfig.VERSION_CODE + 2);
        // Starting a newer download must remove the earlier request from the DownloadManager.
        assertNull(Shadows.shadowOf(downloads).getRequest(first));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUntrustedUpdateUrlIsRefused() {
        // The host begins with the update host's name but is a different host; start must reject
        // it with IllegalArgumentException.
        AppUpdateDownloader.start(context, "https://updates.example.evil/Syrania-Android.apk", 161);
    }
}
