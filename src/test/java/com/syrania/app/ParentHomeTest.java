/*
 * Drives the parent's home screen end to end under Robolectric. Each test signs a parent in
 * through Host, posts the parent account, grants the Plus plan on request, and launches
 * MainActivity until its parent home exists. A second, driver-side user is set up over HTTP in
 * connect, which stores that user's token and session in fields that every driver request reuses,
 * so connect must run before any run, GPS or finish request. Trip changes reach the app as
 * trip-update broadcasts, and the tests then wait for the matching home view. One test instead
 * calls ParentHome.screenFor directly with hand-built JSON to cover each screen choice.
 */
package com.syrania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.syrania.host.ShadowGoogleMap;
import com.syrania.host.ShadowMapView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The parent home through MainActivity against the backend stand-in; a second user drives the run over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class ParentHomeTest {
    /**
     * The driver's bearer token and session token; both are set only in connect, so drive belongs
     * after a connect call in the same test.
     */
    private String driver, session;

    /**
     * MainActivity.foreground is static and shared across instances, so it is reset after each
     * test; otherwise the next test would start with whatever value this run left.
     */
    @After
    public void background() {
        MainActivity.foreground = false;
    }

    /** A signed-in parent whose account is posted as the setup does, Plus when asked, then the app started. */
    private static MainActivity parent(String email, boolean plus, String... children) throws Exception {
        // Runs in three steps: post the account, grant Plus, then launch, so MainActivity's first
        // account load already finds a complete parent and its plan.
        SyraniaApi api = Host.signedIn(email);
        JSONArray kids = new JSONArray();
        // Every child gets the same grade and school and no school coordinates; with no names the
        // account is posted with an empty children list.
        for (String name : children) kids.put(new JSONObject().put("fullName", name).put("grade", "Grade 3").put("school", "Rizal Elementary"));
        Host.call(api, "POST", "/api/account", new JSONObject().put("role", "parent").put("parentName", "Maria Santos").put("parentRelationship", "Mother")
                .put("children", kids).put("pickupAddress", "12 Mabini St").put("pickupLat", 14.59).put("pickupLng", 121.01)
                .put("acceptance", new JSONObject().put("termsAccepted", true)));
        // Plus is granted by uid only after the account exists.
        if (plus) Host.backend.grantPlus(api.auth().getCurrentUser().getUid());
        MainActivity app = Host.launch(null).get();
        // Returns once app.parent is set, meaning the parent home has been built.
        Host.waitFor("the parent home", () -> app.parent != null);
        return app;
    }

    /** The driver's device sets up, puts the first child on its roster (school point known) and invites; the parent's app accepts. */
    private void connect(MainActivity app, boolean rideToday) throws Exception {
        // A 23:59 pickup time is still ahead at almost any hour the test runs, which the pre-trip
        // test needs; without a ride today the driver's current day in the Asia/Manila zone is
        // marked off instead, so no ride is due.
        String pickupTime = rideToday ? "23:59" : "06:30";
        // The driver uid is built from the parent's uid, so each parent in a run gets its own
        // driver.
        if (!rideToday) Host.backend.dayOff("driver-" + app.account.optString("uid"), LocalDate.now(ZoneId.of("Asia/Manila")));
        driver = Host.token("driver-" + app.account.optString("uid"));
        // The session token returned here is sent with every later drive call, alongside the
        // driver token.
        session = Host.http("POST", "/api/auth/session", driver, null, new JSONObject()).getString("sessionToken");
        drive("POST", "/api/account", new JSONObject().put("role", "driver").put("serviceName", "Ben's Service").put("driverName", "Ben Cruz")
                .put("honorific", "Kuya").put("driverMobile", "09171234567").put("vehicleType", "Van").put("vehicleName", "White van")
                .put("plateNumber", "ABC 1234").put("pickupTime", pickupTime).put("acceptance", new JSONObject().put("termsAccepted", true)));
        // The roster entry reuses the first child's name and adds school coordinates (14.60,
        // 121.00), which the parent account lacks.
        JSONObject child = app.account.getJSONArray("children").getJSONObject(0);
        String student = drive("POST", "/api/children", new JSONObject().put("fullName", child.getString("fullName")).put("grade", "Grade 3")
                .put("school", "Rizal Elementary").put("schoolLat", 14.60).put("schoolLng", 121.00)).getString("id");
        String token = drive("POST", "/api/connection-invites", new JSONObject().put("action", "create").put("serviceStudentId", student)).getString("token");
        // The parent accepts the driver's invite and names its own child id, which links that
        // child to the roster student.
        Host.call(app.api, "POST", "/api/connection-invites", new JSONObject().put("action", "accept").put("token", token).put("childId", child.getString("id")));
        // Keeps the current home so the wait can tell when loadAccount has built a new one;
        // waiting on the connection count alone could pass before the home is rebuilt.
        ParentHome before = app.parent;
        app.loadAccount();
        Host.waitFor("the home with the connection", () -> app.parent != before && app.account.optJSONArray("connections").length() == 1);
    }

    /**
     * Sends a request as the driver, with both the driver token and the session.
     */
    private JSONObject drive(String method, String path, JSONObject body) throws Exception {
        return Host.http(method, path, driver, session, body);
    }

    /**
     * Posts one GPS position for the driver's current run.
     */
    private void fix(double lat, double lng) throws Exception {
        drive("POST", "/api/gps", new JSONObject().put("lat", lat).put("lng", lng));
    }

    /**
     * Starts a live run; the tests pass either pickup or dropoff.
     */
    private void startRun(String direction) throws Exception {
        drive("POST", "/api/live-trip", new JSONObject().put("action", "start").put("direction", direction));
    }

    /** A trip push reaching the app as SyraniaMessagingService broadcasts it. */
    private static void push(MainActivity app, String event) {
        // Setting the package restricts delivery to this app; eventType carries the trip event
        // name the home reacts to.
        app.sendBroadcast(new Intent(SyraniaMessagingService.ACTION_TRIP_UPDATE).setPackage(app.getPackageName()).putExtra("eventType", event));
    }

    /**
     * Polls until a view of the type is on the current screen, then looks it up again and returns
     * the first one Host.first finds.
     */
    private static <T extends View> T await(MainActivity app, Class<T> type) {
        Host.waitFor(type.getSimpleName(), () -> Host.first(Host.screen(app), type) != null);
        return Host.first(Host.screen(app), type);
    }

    /**
     * Same wait as above, but for the first view that Host.find matches against the given words.
     */
    private static View await(MainActivity app, String words) {
        Host.waitFor(words, () -> Host.find(Host.screen(app), words) != null);
        return Host.find(Host.screen(app), words);
    }

    /**
     * Reaches the Google map behind the first MapView on screen through its shadow, so tests can
     * read markers and polylines.
     */
    private static ShadowGoogleMap map(MainActivity app) {
        return ((ShadowMapView) Shadow.extract(await(app, MapView.class))).shadowMap();
    }

    /**
     * Clicks the chooser found by its words, then picks the list item at the given index in the
     * latest alert dialog; index 0 is the first child.
     */
    private static void choose(MainActivity app, String chooser, int child) {
        Host.find(Host.screen(app), chooser).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(child);
    }

    /**
     * Pops the next started activity, so consecutive calls check successive launches in order.
     */
    private static void assertStarted(MainActivity app, String action, String data) {
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(data, started.getDataString());
    }

    @Test
    public void planCheckShowsLoadingThenTryAgainAfterAFailure() throws Exception {
        MainActivity app = parent("plan-check@example.com", false, "Ana Santos");
        await(app, ParentUpgradeHomeView.class);
        // Stopping the backend makes the plan check fail; the restart sits in finally so a failed
        // assertion cannot leave the backend down.
        Host.backend.stop();
        try {
            app.parent.home();
            // Checked right after home() with no wait, because the loading text is only shown
            // until the failed request reports back.
            assertNotNull(Host.find(Host.screen(app), "Checking the current plan"));
            await(app, "Try Again");
        } finally {
            Host.backend.start();
        }
        // With the backend back, Try Again repeats the plan check and the upgrade home returns.
        Host.find(Host.screen(app), "Try Again").performClick();
        await(app, ParentUpgradeHomeView.class);
    }

    @Test
    public void withoutPlusTheUpgradeHomeStaysEvenOnceConnected() throws Exception {
        MainActivity app = parent("upgrade@example.com", false, "Ana Santos");
        await(app, ParentUpgradeHomeView.class);
        assertNotNull(Host.find(Host.screen(app), "Try Syrania+ free"));
        Host.find(Host.screen(app), "Connect School Service").performClick();
        Host.waitFor("the invite sheet", () -> app.parent.invites().isShowing());
        // The invite sheet is closed before connecting so it does not cover the later screen
        // lookups.
        app.parent.invites().close();
        connect(app, false);
        await(app, "Unlock Live Tracking");
        // A connection alone does not leave the upgrade home, since this parent has no Plus.
        assertNotNull(Host.first(Host.screen(app), ParentUpgradeHomeView.class));
        Host.find(Host.screen(app), "Unlock Live Tracking").performClick();
        await(app, "Choose Your Plan");
    }

    @Test
    public void aRideTodayShowsThePreTripSheetWithTheDriverUntilTheRideMoves() throws Exception {
        MainActivity app = parent("pre-trip@example.com", true, "Ana Santos", "Leo Santos");
        connect(app, true);
        await(app, ParentHomeSheetView.class);
        // Two getParent steps climb from the greeting text to its row; the row's third child must
        // be an image.
        ViewGroup greeting = (ViewGroup) await(app, "Here's today's school ride.").getParent().getParent();
        assertTrue(greeting.getChildAt(2) instanceof ImageView);
        assertNotNull(Host.find(Host.screen(app), "Kuya Ben Cruz"));
        assertNotNull(Host.first(Host.screen(app), ParentGoogleMapView.class));
        Host.find(Host.screen(app), "Call driver").performClick();
        assertStarted(app, Intent.ACTION_DIAL, "tel:09171234567");
        // The second child has no connection, so choosing it falls back to the idle home, and
        // choosing the first again brings the pre-trip sheet back.
        choose(app, "Choose child", 1);
        await(app, ParentIdleHomeView.class);
        choose(app, "Choose child", 0);
        await(app, ParentHomeSheetView.class);
        // Marking today off on the backend and pushing trip_updated leaves no ride today, so the
        // home must drop to idle.
        Host.backend.dayOff("driver-" + app.account.optString("uid"), LocalDate.now(ZoneId.of("Asia/Manila")));
        push(app, "trip_updated");
        await(app, ParentIdleHomeView.class);
    }

    @Test
    public void aLiveRunShowsTheRideThenTheChildOnBoardWithEtaAndDriverContact() throws Exception {
        MainActivity app = parent("live@example.com", true, "Ana Santos");
        connect(app, false);
        startRun("pickup");
        // A first driver position, which the ETA and the road route on the map need.
        fix(14.58, 121.01);
        push(app, "trip_started");
        ParentRideView ride = await(app, ParentRideView.class);
        Host.waitFor("ride ETA", () -> Host.find(ride, "Estimated arrival in") != null);
        Host.waitFor("the road route", () -> !map(app).polylines().isEmpty() && map(app).marker("Live driver GPS") != null);
        // Keeps the ETA figures so the full map can be checked to show the same text.
        String figures = String.valueOf(((TextView) await(app, "min by road")).getText());
        Host.find(Host.screen(app), "Track ride on full Google map").performClick();
        // The full map is a different ParentRideView instance from the inline one.
        Host.waitFor("the full map", () -> Host.first(Host.screen(app), ParentRideView.class) != ride);
        assertNotNull(Host.find(Host.screen(app), figures));
        app.onBackPressed();
        Host.find(Host.screen(app), "Call driver").performClick();
        assertStarted(app, Intent.ACTION_DIAL, "tel:09171234567");
        Host.find(Host.screen(app), "Message driver").performClick();
        assertStarted(app, Intent.ACTION_SENDTO, "smsto:09171234567");
        // Two more positions move the driver past the pickup point (14.59, 121.01) before the
        // pickup push.
        fix(14.5901, 121.01);
        fix(14.5930, 121.0070);
        push(app, "student_picked_up");
        await(app, ParentActiveTripView.class);
        await(app, "min away");
        BuzzSignalView buzz = Host.first(Host.screen(app), BuzzSignalView.class);
        List<Paint.Style> arcs = new ArrayList<>();
        // Records only the paint style of each arc drawn; two draws giving four strokes means two
        // arcs per draw, and a style changed during one draw must not leak into the next.
        Canvas canvas = new Canvas() {
            @Override public void drawArc(RectF oval, float start, float sweep, boolean center, Paint paint) { arcs.add(paint.getStyle()); }
        };
        // A 26 by 26 layout gives the view bounds to draw within.
        buzz.layout(0, 0, 26, 26);
        buzz.draw(canvas);
        buzz.draw(canvas);
        assertEquals("the rings stay strokes when drawn again", Collections.nCopies(4, Paint.Style.STROKE), arcs);
        assertNotNull(Host.find(Host.screen(app), "On the way to school"));
    }

    @Test
    public void aCompletedRunShowsTheArrivalAndTheIdleDashboardItsDetails() throws Exception {
        MainActivity app = parent("arrival@example.com", true, "Ana Santos");
        connect(app, false);
        startRun("pickup");
        fix(14.5901, 121.01);
        // The second position equals the school coordinates set in connect, so the run reaches the
        // school before the school_arrived push.
        fix(14.60, 121.00);
        push(app, "school_arrived");
        await(app, ParentArrivalSuccessView.class);
        assertNotNull(Host.find(Host.screen(app), "Ana is now at school!"));
        // A dropoff run is started and finished so that a completed trip exists for the idle
        // dashboard.
        startRun("dropoff");
        drive("POST", "/api/live-trip", new JSONObject().put("action", "finish"));
        push(app, "trip_completed");
        await(app, ParentIdleDashboardView.class);
        // View details reopens the arrival screen, and back must return to the dashboard rather
        // than any earlier home.
        Host.find(Host.screen(app), "View details").performClick();
        await(app, ParentArrivalSuccessView.class);
        assertNotNull(Host.find(Host.screen(app), "Ana is now at school!"));
        app.onBackPressed();
        await(app, ParentIdleDashboardView.class);
    }

    @Test
    public void theIdleHomeChoosesAChildShowsThePickupAndSetsNotifications() throws Exception {
        MainActivity app = parent("idle@example.com", true, "Ana Santos", "Leo Santos");
        // With Plus but no connection the parent lands on the idle home.
        await(app, ParentIdleHomeView.class);
        assertNotNull(Host.find(Host.screen(app), "No active trip"));
        choose(app, "Choose child or open child profile", 1);
        await(app, "Leo Santos");
        Host.find(Host.screen(app), "Open pickup point").performClick();
        // Waits for the pickup marker on the map that the pickup button opens.
        Host.waitFor("the pickup pin", () -> map(app).marker("Pickup point") != null);
        app.onBackPressed();
        await(app, ParentIdleHomeView.class);
        assertNotNull(Host.find(Host.screen(app), "Leo Santos"));
        assertNotNull(Host.find(Host.screen(app), "Notifications enabled"));
        // Switching push notifications off and saving must change the home's notification row to
        // the enable prompt.
        Host.find(Host.screen(app), "Notification settings").performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) Host.find(settings, "Push notifications")).setChecked(false);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(app, "Enable notifications");
    }

    @Test
    public void aNewTripEventSoundsOnceUnlessItsNotificationJustPlayed() throws Exception {
        // A one-element array lets the listener lambda count MediaPlayer creations.
        int[] players = new int[1];
        // Every media source reports a 250 ms duration and no preparation delay, so playback can
        // finish within looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        MainActivity app = parent("sounds@example.com", true, "Ana Santos");
        connect(app, false);
        await(app, ParentIdleHomeView.class);
        // Lets pending work from connecting run first so its sounds, if any, are not counted
        // below.
        Host.settle();
        startRun("pickup");
        fix(14.58, 121.01);
        push(app, "trip_started");
        ParentRideView ride = await(app, ParentRideView.class);
        Host.waitFor("ride ETA", () -> Host.find(ride, "Estimated arrival in") != null);
        // Starting the run and showing its ETA must create no player.
        assertEquals(0, players[0]);
        // A position beside the pickup point, then five seconds of main-looper time, must produce
        // exactly one player.
        fix(14.5901, 121.01);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.waitFor("driver arrived sound", () -> players[0] == 1);
        Host.settle();
        // Another five seconds and settles must not create a second player for the same arrival.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.settle();
        assertNotNull(Host.find(Host.screen(app), "Your service has arrived."));
        assertEquals(1, players[0]);
    }

    @Test
    public void eachStateSelectsItsHomeScreen() throws Exception {
        // A single now is shared by every case so the time comparisons are exact.
        long now = System.currentTimeMillis();
        JSONObject plus = new JSONObject().put("hasPlus", true), ana = new JSONObject().put("id", "ana");
        JSONObject completed = new JSONObject().put("childId", "ana").put("status", "arrived_at_school").put("completedAt", now - 60_000);
        // Without Plus the upgrade screen wins even over an onboard trip.
        assertEquals(ParentHome.Screen.UPGRADE, ParentHome.screenFor(new JSONObject().put("hasPlus", false), trips(trip("ana", "onBoard")), ana, now));
        // For the chosen child the trip flag decides the screen: arrived gives RIDE, onBoard gives
        // ACTIVE, completed gives ARRIVAL.
        assertEquals(ParentHome.Screen.RIDE, ParentHome.screenFor(plus, trips(trip("ana", "arrived")), ana, now));
        assertEquals(ParentHome.Screen.ACTIVE, ParentHome.screenFor(plus, trips(trip("ana", "onBoard")), ana, now));
        assertEquals(ParentHome.Screen.ARRIVAL, ParentHome.screenFor(plus, trips(trip("ana", "completed")), ana, now));
        // A trip for another child leaves ana idle.
        assertEquals(ParentHome.Screen.IDLE, ParentHome.screenFor(plus, trips(trip("leo", "onBoard")), ana, now));
        // ana's completed last trip from a minute ago still yields to PRE_TRIP when her next ride
        // is due now.
        assertEquals(ParentHome.Screen.PRE_TRIP, ParentHome.screenFor(plus, trips().put("lastTrip", completed), new JSONObject(ana.toString()).put("nextRideAt", now), now));
        // A next ride a full day away (86,400,000 ms) with no last trip gives IDLE.
        assertEquals(ParentHome.Screen.IDLE, ParentHome.screenFor(plus, trips(), new JSONObject(ana.toString()).put("nextRideAt", now + 86_400_000L), now));
        assertEquals(ParentHome.Screen.DASHBOARD, ParentHome.screenFor(plus, trips().put("lastTrip", completed), ana, now));
        // Even when the newest last trip is leo's, ana's entry in lastTrips still gives her
        // DASHBOARD.
        JSONObject leos = new JSONObject(completed.toString()).put("childId", "leo").put("completedAt", now);
        assertEquals(ParentHome.Screen.DASHBOARD, ParentHome.screenFor(plus, trips().put("lastTrip", leos).put("lastTrips", new JSONArray().put(completed).put(leos)), ana, now));
        // completed.put changes completed itself, so this case comes last; with only leo's last
        // trip and no lastTrips, ana is idle.
        assertEquals(ParentHome.Screen.IDLE, ParentHome.screenFor(plus, trips().put("lastTrip", completed.put("childId", "leo")), ana, now));
    }

    /**
     * One trip entry on run_1 with only the given flag set to true.
     */
    private static JSONObject trip(String child, String flag) throws Exception {
        return new JSONObject().put("childId", child).put("runId", "run_1").put(flag, true);
    }

    /**
     * Wraps the entries in a trips array; with none, the array is empty.
     */
    private static JSONObject trips(JSONObject... trips) throws Exception {
        return new JSONObject().put("trips", new JSONArray(java.util.Arrays.asList(trips)));
    }

    @Test
    public void theEtaFollowsTheSelectedChildAndTheRunOnScreen() throws Exception {
        MainActivity app = parent("eta@example.com", true, "Ana Santos", "Leo Santos");
        connect(app, false);
        startRun("pickup");
        fix(14.58, 121.01);
        push(app, "trip_started");
        await(app, ParentRideView.class);
        // Choosing the unconnected second child must remove the ride view entirely.
        choose(app, "Choose child", 1);
        await(app, ParentIdleHomeView.class);
        assertNull(Host.first(Host.screen(app), ParentRideView.class));
        choose(app, "Choose child", 0);
        ParentRideView before = await(app, ParentRideView.class);
        // Finishing and starting a new run must replace the ride view, and the new view must again
        // show an ETA.
        drive("POST", "/api/live-trip", new JSONObject().put("action", "finish"));
        startRun("pickup");
        fix(14.57, 121.01);
        push(app, "trip_started");
        Host.waitFor("the new run's ETA", () -> {
            View ride = Host.first(Host.screen(app), ParentRideView.class);
            return ride != null && ride != before && Host.find(ride, "Estimated arrival in") != null;
        });
    }
}
