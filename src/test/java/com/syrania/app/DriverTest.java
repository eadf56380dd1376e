/*
 * Drives MainActivity's driver screens under Robolectric against the local backend Host starts,
 * with the parent or a second device played through raw HTTP. Most tests reach the dashboard
 * through driver(), which signs in, posts a driver account and waits for the dashboard to lay out.
 * tap() then presses points on the dashboard's artwork, scaled to the view's size. startRun builds
 * on driver() with a connected child and location permission, starts the pick-up run and returns
 * the tracking service, so fixes can be simulated and the resulting stop states and notifications
 * checked. Waits go through Host, which idles the main looper until a condition holds or 15
 * seconds pass.
 */
package com.syrania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import com.google.firebase.auth.FirebaseAuth;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    // Points on ApprovedDriverDashboardView's artwork, inside the areas its hit test names.
    private static final int[] MENU = {118, 160}, MESSAGES = {650, 160}, NOTIFICATIONS = {745, 160}, DROPOFF = {660, 565},
            START = {470, 1370}, STUDENTS = {370, 1500}, TRIPS = {565, 1500}, PROFILE = {765, 1500};
    /**
     * Home matches the parent's pickup point and school the child's school in parentChild, so
     * drive() to each reaches one stop after the other.
     */
    private static final double HOME_LAT = 14.5547, HOME_LNG = 121.0244, SCHOOL_LAT = 14.5650, SCHOOL_LNG = 121.0300;
    /**
     * Set at the start of each test by driver() or Host.launch; the controller is kept so a test
     * can pause and resume the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void dashboardOpensWhatEachActionNames() throws Exception {
        driver("driver.dashboard@example.com");
        // DROPOFF switches the mode before START opens the route, so the route screen shows the
        // drop-off start button.
        tap(DROPOFF);
        tap(START);
        Host.waitFor("the drop-off route", () -> text("Start drop off") != null);
        activity.onBackPressed();
        Host.waitForScreen(activity, ApprovedDriverDashboardView.class);
        tap(MESSAGES);
        // The messages action starts an intent whose selector carries the app-messaging category.
        assertTrue(shadowOf(activity).getNextStartedActivity().getSelector().hasCategory(Intent.CATEGORY_APP_MESSAGING));
        tap(NOTIFICATIONS);
        // Notifications opens a settings dialog; turning Sounds off and confirming stores
        // sounds_enabled as false in the app's preferences.
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) Host.find(settings, "Sounds")).setChecked(false);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("sounds off", () -> !activity.getSharedPreferences("syrania_parent_preferences", 0).getBoolean("sounds_enabled", true));
        tap(MENU);
        // Item 1 of the menu opens the support URL from the app's string resources.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // A condition that is already true makes waitFor idle the looper once, enough for the
        // click to start its activity.
        Host.waitFor("help", () -> true);
        assertEquals(activity.getString(R.string.syrania_support_url), shadowOf(activity).getNextStartedActivity().getDataString());
        tap(TRIPS);
        Host.waitFor("the invitations", () -> dialogText("Your connections start here") != null);
        closeSheet();
        tap(STUDENTS);
        Host.waitFor("the students to invite for", () -> dialogText("Connect a Parent") != null);
        closeSheet();
        tap(PROFILE);
        // tap() already idles the looper, so the profile screen can be checked without a further
        // wait.
        assertNotNull(text("Edit your profile"));
    }

    /**
     * A child added by the driver with no connected parent leaves both directions needing setup
     * with start disabled; choosing manual arrangement on drop-off is saved and shows as the
     * readiness reply's manual flag.
     */
    @Test
    public void routeFollowsReadinessModeAndArrangement() throws Exception {
        driver("driver.route@example.com");
        // Added by the driver itself, so no parent is connected, which is what leaves one student
        // needing setup.
        call("POST", "/api/children", new JSONObject().put("fullName", "Paolo Reyes").put("grade", "Grade 2").put("school", "Pasig Elementary"));
        tap(START);
        Host.waitFor("the setup card", () -> text("1 student needs setup") != null);
        assertFalse(text("Start pick up").isEnabled());
        // Fix setup opens the invite sheet listing the student that needs a parent.
        text("Fix setup").performClick();
        Host.waitFor("the students to invite for", () -> dialogText("Paolo Reyes") != null);
        closeSheet();
        text("Drop off").performClick();
        Host.waitFor("the drop-off readiness", () -> text("Start drop off") != null && text("1 student needs setup") != null);
        text("Manual Arrange").performClick();
        Host.waitFor("manual arrangement shown", () -> text("Manual Arrange").isSelected());
        assertTrue(call("GET", "/api/driver/readiness?direction=dropoff", null).getBoolean("manual"));
    }

    @Test
    public void startTracksEachFixUntilFinish() throws Exception {
        ServiceController<LocationTrackingService> service = startRun("driver.run@example.com", "driver-run-parent");
        assertNotNull(text("1 passenger stop"));
        // The service runs in the foreground, and its last notification is titled for the trip.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Trip in progress", notification.extras.getString(Notification.EXTRA_TITLE));
        LocationManager locations = activity.getSystemService(LocationManager.class);
        // The service registers exactly one GPS request, which the end of the test checks is
        // removed.
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        drive(locations, HOME_LAT, HOME_LNG);
        Host.waitFor("arrived at the home stop", () -> "arrived".equals(run().optJSONArray("stops").optJSONObject(0).optString("state")));
        drive(locations, SCHOOL_LAT, SCHOOL_LNG);
        Host.waitFor("the run completed", () -> "completed".equals(run().optString("status")));
        // The notifications list comes newest first, so the loop reads it backwards to compare in
        // the order the events happened.
        JSONArray events = parent("driver-run-parent", "GET", "/api/notifications", null).getJSONArray("items");
        List<String> types = new ArrayList<>();
        for (int i = events.length() - 1; i >= 0; i--) types.add(events.getJSONObject(i).getString("type"));
        assertEquals(List.of("trip_started", "driver_arrived", "student_picked_up", "school_arrived", "trip_completed"), types);
        // Finishing stops the tracking service; only after Robolectric destroys it is the GPS
        // request expected to be gone.
        text("Finish pick up").performClick();
        Host.waitForScreen(activity, ApprovedDriverDashboardView.class);
        assertEquals(LocationTrackingService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void replacedSessionStopsTracking() throws Exception {
        startRun("driver.replaced@example.com", "driver-replaced-parent");
        // A new session opened under the driver's own uid, as from another device, replaces the
        // app's session.
        parent(FirebaseAuth.getInstance().getCurrentUser().getUid(), "POST", "/api/auth/session", new JSONObject());
        // The next fix makes the app call the backend with the replaced session, which returns it
        // to login, stops tracking and signs the user out.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix(HOME_LAT, HOME_LNG));
        Host.waitForScreen(activity, SyraniaLoginView.class);
        assertEquals(LocationTrackingService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void connectParentAddsStudentThenReviewsSetup() throws Exception {
        driver("driver.connect@example.com");
        tap(STUDENTS);
        Host.waitFor("the students to invite for", () -> dialogText("Add a student") != null);
        dialogText("Add a student").performClick();
        Host.waitFor("the add-student form", () -> text("Add student") != null);
        Host.field(Host.screen(activity), "full name").setText("Mia Santos");
        text("Choose grade").performClick();
        // Index 3 of the grade list; the new student later shows as Grade 3.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        Host.field(Host.screen(activity), "School").setText("Makati Elementary");
        text("Add student").performClick();
        Host.waitFor("the new student", () -> dialogText("Grade 3") != null);
        ((View) dialogText("Create invite").getParent().getParent()).performClick();
        Host.waitFor("the invite", () -> dialogText("Share Invite Link") != null);
        // The token is read through the API rather than the share sheet.
        String token = call("GET", "/api/connection-invites", null).getJSONArray("items").getJSONObject(0).getString("token");
        // With the activity paused, the parent's accept must not raise the review prompt, even
        // after 5 seconds of looper time; it appears only once the activity resumes.
        controller.pause();
        Host.settle();
        parent("driver-connect-parent", "POST", "/api/connection-invites", new JSONObject().put("action", "accept").put("token", token)
                .put("childId", parentChild("driver-connect-parent")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.settle();
        assertNull(dialogText("Review Trip Setup"));
        controller.resume();
        Host.waitFor("the connection", () -> dialogText("Review Trip Setup") != null);
        dialogText("Review Trip Setup").performClick();
        // Reviewing the setup leaves the route ready, and start enabled.
        Host.waitFor("the route ready to start", () -> text("Your route is ready to start.") != null);
        assertTrue(text("Start pick up").isEnabled());
    }

    @Test
    public void driverSetUpInTheAppThenEditsItsProfile() throws Exception {
        // A Google account is put on the device before launch; choosing the driver role opens the
        // agreement, whose two checkboxes are found by their tags.
        activity = Host.launch("driver.profile@gmail.com").get();
        Host.find(Host.waitForScreen(activity, SyraniaLoginView.class), "I'm a Driver").performClick();
        Host.waitFor("the agreement", () -> dialogText("Before you create your account") != null);
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        for (String tag : new String[]{"terms-accepted", "authority-confirmed"}) ((CheckBox) agreement.getWindow().getDecorView().findViewWithTag(tag)).setChecked(true);
        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the driver setup form", () -> text("Set up your school service") != null);
        // Each pair is a hint to match and the text to type, found by Host.field on the setup
        // form.
        String[][] values = {{"Service name", "Sunrise Shuttle"}, {"Driver name", "Ramon Cruz"}, {"Mobile number", "09171234567"},
                {"Vehicle name", "Blue Van"}, {"Plate number", "NAB 1234"}, {"pick-up time", "06:30"}};
        for (String[] value : values) Host.field(Host.screen(activity), value[0]).setText(value[1]);
        text("Create").performClick();
        Host.waitForScreen(activity, ApprovedDriverDashboardView.class);
        // tap() scales by the screen's size, so a zero width would send every tap to the left
        // edge.
        Host.waitFor("the dashboard's layout", () -> Host.screen(activity).getWidth() > 0);
        tap(PROFILE);
        EditText service = Host.field(Host.screen(activity), "Service name");
        assertEquals("Sunrise Shuttle", service.getText().toString());
        service.setText("Sunset Shuttle");
        text("Save").performClick();
        Host.waitFor("the dashboard again", () -> Host.screen(activity) instanceof ApprovedDriverDashboardView);
        // The saved edit is read back from the backend, not from the screen.
        assertEquals("Sunset Shuttle", call("GET", "/api/account", null).getJSONObject("profile").getString("serviceName"));
    }

    @Test
    public void startIsLiveOnlyWhenReadinessAllows() throws Exception {
        // No Google account is added; the views below are built directly and never become the
        // activity's screen.
        activity = Host.launch(null).get();
        int[] starts = {0};
        DriverHomeView.Actions actions = new DriverHomeView.Actions() {
            @Override public void route() {}
            @Override public void mode(boolean afternoon) {}
            @Override public void setup() {}
            @Override public void auto() {}
            @Override public void manual() {}
            @Override public void start() { starts[0]++; }
        };
        // Unchecked, an error, setup needed, no riders: disabled; only the last reply is ready.
        String[] replies = {"{checked:false, canStart:true, riding:2}", "{checked:true, canStart:true, riding:2, error:'Roster is unavailable.'}",
                "{checked:true, canStart:false, riding:1, needsSetup:1, issue:'Mia: connect a parent'}",
                "{checked:true, canStart:true, riding:0, notRiding:2}", "{checked:true, canStart:true, riding:2}"};
        for (int i = 0; i < replies.length; i++) {
            // Each reply is a readiness body as the API returns it; the view is rebuilt per reply
            // and its start button clicked whether enabled or not.
            DriverHomeView.Model model = DriverHome.model(false, 200, new JSONObject(replies[i]));
            View start = Host.find(new DriverHomeView(activity, new View(activity), model, new View(activity), actions), "Start pick up");
            start.performClick();
            // The reply is the failure message; only the last index expects the button enabled, so
            // only that click reaches start() and the count ends at 1.
            assertEquals(replies[i], i == replies.length - 1, start.isEnabled());
        }
        assertEquals(1, starts[0]);
    }

    // ---- the app's own start, and the other party on the stand-in ----

    /** Signs in through the Firebase stand-in, posts the driver's setup through the app's API, then the app's session and account load. */
    private void driver(String email) throws Exception {
        controller = Host.launch(null);
        activity = controller.get();
        Host.waitForScreen(activity, SyraniaLoginView.class);
        // Creating the user also signs it in, so the API call below carries its token.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-" + email);
        call("POST", "/api/account", new JSONObject().put("role", "driver").put("serviceName", "Sunrise Shuttle").put("driverName", "Ramon Cruz")
                .put("honorific", "Kuya").put("driverMobile", "09171234567").put("vehicleType", "Van").put("vehicleName", "Blue Van")
                .put("plateNumber", "NAB 1234").put("pickupTime", "06:30").put("acceptance", new JSONObject().put("termsAccepted", true)));
        // Once the device session exists, the activity reloads the account, which moves it from
        // login to the dashboard.
        activity.api.ensureDeviceSession(true, (ok, message) -> activity.loadAccount());
        Host.waitForScreen(activity, ApprovedDriverDashboardView.class);
        Host.waitFor("the dashboard's layout", () -> Host.screen(activity).getWidth() > 0);
    }

    /** A driver with one connected, riding child starts the pick-up run from the dashboard; returns the GPS service it started. */
    private ServiceController<LocationTrackingService> startRun(String email, String parentUid) throws Exception {
        driver(email);
        // Here the parent creates the invite for its child and the driver accepts it, which
        // connects the child to this driver.
        String token = parent(parentUid, "POST", "/api/connection-invites", new JSONObject().put("action", "create")
                .put("childId", parentChild(parentUid))).getString("token");
        call("POST", "/api/connection-invites", new JSONObject().put("action", "accept").put("token", token));
        // Permissions and a first fix are in place before start, so the run can begin and the
        // service has a location from the outset.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix(14.5480, 121.0180));
        tap(START);
        Host.waitFor("a route ready to start", () -> text("Start pick up") != null && text("Start pick up").isEnabled());
        text("Start pick up").performClick();
        Host.waitFor("the run", () -> text("Finish pick up") != null);
        // Robolectric records the started service without running it, so the test builds the
        // service from that intent and runs create and one start command itself.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(LocationTrackingService.class, started).create().startCommand(0, 1);
    }

    /** A parent account with one child whose home and school are set, straight on the stand-in's HTTP API. */
    private static String parentChild(String uid) throws Exception {
        JSONObject account = parent(uid, "POST", "/api/account", new JSONObject().put("role", "parent").put("name", "Liza Santos")
                .put("relationship", "Mother").put("pickupLat", HOME_LAT).put("pickupLng", HOME_LNG).put("pickupAddress", "12 Mabini St")
                .put("children", new JSONArray().put(new JSONObject().put("fullName", "Mia Santos").put("grade", "Grade 2")
                        .put("school", "Makati Elementary").put("schoolLat", SCHOOL_LAT).put("schoolLng", SCHOOL_LNG)))
                .put("acceptance", new JSONObject().put("termsAccepted", true)));
        return account.getJSONArray("children").getJSONObject(0).getString("id");
    }

    /** Another user (the parent, or the driver on another device) straight on the stand-in's HTTP API. */
    private static JSONObject parent(String uid, String method, String path, JSONObject body) throws Exception {
        // Any status other than 200 fails, with the whole reply as the message.
        JSONObject reply = Host.http(method, path, Host.token(uid), null, body);
        assertEquals(reply.toString(), 200, reply.getInt("status"));
        return reply;
    }

    private JSONObject call(String method, String path, JSONObject body) {
        JSONObject reply = Host.call(activity.api, method, path, body);
        // optInt covers a reply with no status, which then fails as 0.
        assertEquals(reply.toString(), 200, reply.optInt("status"));
        return reply;
    }

    /**
     * Null until a run exists.
     */
    private JSONObject run() { return call("GET", "/api/live-trip", null).optJSONObject("run"); }

    // ---- the screen ----

    private void tap(int[] at) {
        View view = Host.screen(activity);
        // The artwork's origin is at (84, 96) with a 773 by 1462 area; MENU at (118, 160) on a 773
        // by 1462 view lands at (34, 64).
        float x = (at[0] - 84) * view.getWidth() / 773f, y = (at[1] - 96) * view.getHeight() / 1462f;
        // A down and an up at the same point reach the dashboard's own touch handling as one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Host.waitFor("the tap", () -> true);
    }

    private View text(String words) { return Host.find(Host.screen(activity), words); }

    private static View dialogText(String words) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing keeps a closed sheet from
        // matching.
        return dialog == null || !dialog.isShowing() ? null : Host.find(dialog, words);
    }

    /** The sheet's own dismiss listener runs from the looper, as on a device, before anything else opens. */
    private static void closeSheet() {
        ShadowDialog.getLatestDialog().dismiss();
        // A true condition idles the looper once, so the dismiss listener runs before the next
        // step.
        Host.waitFor("the sheet closed", () -> true);
    }

    /** A fix a few seconds after the last, as the service's request takes one every 3 s at most. */
    private static void drive(LocationManager locations, double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        shadowOf(locations).simulateLocation(fix(lat, lng));
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Both clocks are set from now, so the fix is current by wall time and by elapsed
        // realtime.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static Application app() { return (Application) org.robolectric.RuntimeEnvironment.getApplication(); }
}
