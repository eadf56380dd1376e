/*
 * Exercises the parent's secondary pages through MainActivity under Robolectric: subscription
 * checkout, invitations, trips, children, and the More page, plus a pure check of
 * ParentTripHistory filtering. signIn launches the activity, creates the Firebase user, opens a
 * device session and posts the parent account, then waits out the loading view; every other helper
 * reads the controller and activity fields it sets. Driver users are created over HTTP under a
 * fresh uid, and each of their requests must answer below status 400. The text, tap, described and
 * all helpers walk the view tree of the screen or of a dialog's decor view, and tap idles the main
 * looper after each click.
 */
package com.syrania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParentPagesTest {
    /**
     * Both fields are set by signIn, which each test calls first.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void subscriptionChecksOutStaysPendingUntilPaidThenRemovesAnAddOn() throws Exception {
        signIn("plan@example.com", child("Lia Cruz", null), child("Migo Cruz", null));
        pages().open("More");
        tap("Subscription");
        Host.waitFor("plans", () -> onScreen("Choose Your Plan") != null);
        // Leaving the plans page and reopening it checks that it can be entered again.
        activity.onBackPressed();
        Host.waitFor("More", () -> onScreen("Sign out") != null);
        tap("Subscription");
        Host.waitFor("plans", () -> onScreen("Choose Your Plan") != null);
        // The add-on is found by its content description, not by its shown text.
        described(Host.screen(activity), "Add one additional student").performClick();
        tap("Continue");
        Host.waitFor("review", () -> onScreen("Review Subscription") != null);
        assertNotNull(onScreen("₱228"));
        tap("Continue Payment");
        Host.waitFor("payment page", () -> onScreen("Payment Verification") != null);
        // Continue Payment opens the checkout as an ACTION_VIEW intent to an external host.
        Intent checkout = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        assertEquals("checkout.paymongo.com", checkout.getData().getHost());

        // Pausing and resuming, as when the user returns from checkout, triggers a status check;
        // with the order unpaid the page stays on the pending message.
        controller.pause().resume();
        Host.waitFor("pending check", () -> onScreen("Confirming your subscription") != null);
        assertNull(onScreen("You’re all set!"));
        // Reads the subscription through the app's own API to get the pending order id.
        JSONObject[] snapshot = new JSONObject[1];
        activity.api.get("/api/subscription", (status, body, bytes, type) -> snapshot[0] = body);
        Host.waitFor("snapshot", () -> snapshot[0] != null);
        assertEquals("pending", snapshot[0].getString("paymentStatus"));
        // Once the order is marked paid, the next resume must reach the success page.
        Host.backend.markOrderPaid(snapshot[0].getString("pendingOrderId"));
        controller.pause().resume();
        Host.waitFor("success", () -> onScreen("You’re all set!") != null);

        tap("View Subscription");
        Host.waitFor("members", () -> onScreen("Family members") != null);
        assertTrue(pages().plan.getBoolean("hasPlus"));
        // In the member's dialog the neutral button opens a confirmation whose positive button
        // cancels the add-on; Migo Cruz is the second child, so index 1 is checked.
        tap("Migo Cruz");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("add-on cancelled", () -> "cancel_at_period_end".equals(pages().plan.optJSONObject("familyAddons")
                .optJSONArray("students").optJSONObject(1).optString("status")));

        // Back must leave the members page.
        activity.onBackPressed();
        idle();
        assertNull(onScreen("Family members"));
    }

    @Test
    public void inviteIsCreatedSharedAsQrCopiedCancelledAndListed() throws Exception {
        signIn("owner@example.com", child("Lia Cruz", null));
        pages().open("More");
        tap("Connect school service");
        Dialog sheet = ShadowDialog.getLatestDialog();
        tap(sheet, "Create invite");
        Host.waitFor("invite", () -> text(sheet, "Share Invite Link") != null);
        // The QR share goes out as a chooser; its inner intent carries a content uri under the
        // app's invites authority.
        tap(sheet, "Show QR Code");
        assertNotNull(described(sheet.getWindow().getDecorView(), "Secure Syrania invitation QR code"));
        tap(sheet, "Share QR Code");
        Intent shared = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri qr = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.syrania.app.invites", qr.getAuthority());
        // Copy Link puts the invite link on the clipboard; the test checks the link's prefix.
        tap(sheet, "Copy Link");
        String link = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith("https://links.example/invite?token=c_"));
        tap(sheet, "Back to invitation");
        // Cancelling asks for confirmation first, and the sheet then reports the invite as
        // unavailable.
        tap(sheet, "Cancel Invite");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("cancelled", () -> text(sheet, "no longer available") != null);
        tap(sheet, "Close");

        // The invitations list must show the cancelled invite.
        tap("Invitations");
        Dialog list = ShadowDialog.getLatestDialog();
        Host.waitFor("list", () -> text(list, "Cancelled") != null);
    }

    @Test
    public void driversInviteOpensByLinkAndByCodeAndConnectsTheChild() throws Exception {
        signIn("guest@example.com", child("Lia Cruz", null));
        String driver = driver();
        // The driver creates a roster student and an invite for it, so the parent can accept by
        // link and by code.
        JSONObject student = call(driver, "POST", "/api/children", new JSONObject().put("fullName", "Lia Cruz").put("grade", "Grade 3").put("school", "Rizal Elementary"));
        JSONObject invite = call(driver, "POST", "/api/connection-invites", new JSONObject().put("action", "create").put("serviceStudentId", student.getString("id")));

        pages().open("More");
        tap("Invitations");
        Dialog list = ShadowDialog.getLatestDialog();
        Host.waitFor("list", () -> text(list, "Open an invite link") != null);
        // The link arrives while the list is open: the replaced sheet's dismissal must not drop the new one's reply.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(invite.getString("link"))));
        Dialog byLink = ShadowDialog.getLatestDialog();
        Host.waitFor("invitation by link", () -> text(byLink, "Connect to School Service?") != null);
        // Closes the invitation opened by link without connecting, so the code path below connects
        // instead.
        tap(byLink, "×");

        tap("Invitations");
        Dialog sheet = ShadowDialog.getLatestDialog();
        Host.waitFor("list", () -> text(sheet, "Open an invite link") != null);
        tap(sheet, "Open an invite link");
        // Enter Invite Code opens an alert whose first EditText takes the raw token.
        tap(sheet, "Enter Invite Code");
        AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();
        all(code.getWindow().getDecorView(), EditText.class).get(0).setText(invite.getString("token"));
        code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog byCode = ShadowDialog.getLatestDialog();
        Host.waitFor("invitation by code", () -> text(byCode, "Connect to School Service?") != null);
        tap(byCode, "Connect");
        Host.waitFor("connected", () -> text(byCode, "School Service Connected!") != null);
        // Connecting reloads the account, which then holds one connection.
        Host.waitFor("account reloaded", () -> activity.account.optJSONArray("connections").length() == 1);
    }

    @Test
    public void tripsShowTheChildsRunAndFilterByDirectionAndDate() throws Exception {
        signIn("trips@example.com", child("Lia Cruz", new double[]{14.62, 121.02}));
        String driver = driver();
        // Here the parent creates the invite for its own child and the driver accepts it, the
        // reverse of the other invite test.
        String token = post("/api/connection-invites", new JSONObject().put("action", "create")
                .put("childId", activity.account.getJSONArray("children").getJSONObject(0).getString("id"))).getString("token");
        call(driver, "POST", "/api/connection-invites", new JSONObject().put("action", "accept").put("token", token));
        // A pickup run with two positions, the second at the child's school coordinates, gives the
        // trips page a school drop to list.
        call(driver, "POST", "/api/live-trip", new JSONObject().put("action", "start").put("direction", "pickup"));
        call(driver, "POST", "/api/gps", new JSONObject().put("lat", 14.60).put("lng", 121.00));
        call(driver, "POST", "/api/gps", new JSONObject().put("lat", 14.62).put("lng", 121.02));

        pages().open("Trips");
        Host.waitFor("trip card", () -> onScreen("Dropped off at school") != null);
        // Matches by substring through text's fallback, since the card's line continues after the
        // separator.
        assertNotNull(onScreen("Pick up · "));
        // Drop off and Yesterday each leave no match, while Pick up brings the card back.
        tap("Drop off");
        assertNotNull(onScreen("No trips match"));
        tap("Pick up");
        assertNotNull(onScreen("Dropped off at school"));
        tap("Yesterday");
        assertNotNull(onScreen("No trips match"));
    }

    @Test
    public void childrenMarkAttendanceAddAChildAndAGuardian() throws Exception {
        signIn("kids@example.com", child("Lia Cruz", null));
        pages().open("Children");
        tap("Lia Cruz");
        // The first button in the child's dialog is taken as the riding option; its background
        // depends on state, so deselecting it must change the current drawable.
        View riding = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).get(0);
        Drawable chosen = riding.getBackground().getCurrent();
        riding.setSelected(false);
        assertNotSame(chosen, riding.getBackground().getCurrent());
        tap(ShadowDialog.getLatestDialog(), "Not riding today");
        Host.waitFor("attendance", () -> onScreen("Not riding today") != null);

        tap("Add child");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        all(form.getWindow().getDecorView(), EditText.class).get(0).setText("Migo Cruz");
        // The test expects spinner position 2 to show as Grade 2 on the new child.
        all(form.getWindow().getDecorView(), Spinner.class).get(0).setSelection(2);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("new child", () -> onScreen("Migo Cruz") != null);
        assertNotNull(onScreen("Grade 2"));

        tap("Add guardian");
        AlertDialog guardian = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = all(guardian.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("Tess Cruz");
        fields.get(1).setText("tess@example.com");
        fields.get(2).setText("Aunt");
        guardian.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Adding a guardian is confirmed only by a toast, so the test waits on the latest toast
        // text.
        Host.waitFor("guardian", () -> "Guardian added".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void moreSavesNotificationSettingsOpensHelpAndSignsOut() throws Exception {
        signIn("more@example.com", child("Lia Cruz", null));
        pages().open("More");
        tap("Notification settings");
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) text(settings, "Sounds")).setChecked(false);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.getSharedPreferences("syrania_parent_preferences", Context.MODE_PRIVATE).getBoolean("sounds_enabled", true));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        tap("Help");
        // Help opens the support url from resources.
        assertEquals(activity.getString(R.string.syrania_support_url), Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        tap("Sign out");
        // Signing out clears activity.parent.
        assertNull(activity.parent);
    }

    @Test
    public void historyFiltersByChildDirectionAndDate() throws Exception {
        // day is one day in milliseconds.
        long now = System.currentTimeMillis(), day = 86_400_000L;
        JSONArray children = new JSONArray().put(new JSONObject().put("id", "c1").put("fullName", "Lia Cruz"))
                .put(new JSONObject().put("id", "c2").put("fullName", "Migo Cruz"));
        // Four events: run1 today, run2 yesterday, run3 three days ago and run4 ten days ago; c2
        // owns only run2.
        JSONArray events = new JSONArray().put(event("school_arrived", "run1", "c1", now))
                .put(event("home_arrival_confirmed", "run2", "c2", now - day))
                .put(event("student_picked_up", "run3", "c1", now - 3 * day))
                .put(event("home_arrival_confirmed", "run4", "c1", now - 10 * day));
        JSONArray trips = ParentTripHistory.build(events, children);
        // The asserted counts follow from those dates: Last 7 days keeps runs 1 to 3, c1 owns runs
        // 1, 3 and 4, Pick up matches two events, and c2 has nothing that is both a pickup and
        // yesterday.
        assertEquals(4, count(trips, "", "All", "All dates", now));
        assertEquals(1, count(trips, "", "All", "Today", now));
        assertEquals(1, count(trips, "", "All", "Yesterday", now));
        assertEquals(3, count(trips, "", "All", "Last 7 days", now));
        assertEquals(3, count(trips, "c1", "All", "All dates", now));
        assertEquals(2, count(trips, "", "Pick up", "All dates", now));
        assertEquals(1, count(trips, "c1", "Drop off", "All dates", now));
        assertEquals(0, count(trips, "c2", "Pick up", "Yesterday", now));
    }

    // A parent signed in by reviewer access, the account posted as MainActivity's setup does.
    private void signIn(String email, JSONObject... children) throws Exception {
        // Starts on the login view, so the sign-in below runs against a fresh activity.
        controller = Host.launch(null);
        activity = controller.get();
        Host.waitForScreen(activity, SyraniaLoginView.class);
        // Creating the Firebase user also signs it in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "reviewer-pass");
        JSONObject account = new JSONObject().put("role", "parent").put("parentName", "Ana Cruz").put("parentRelationship", "Mother")
                .put("children", new JSONArray(java.util.Arrays.asList(children))).put("pickupAddress", "12 Mabini St")
                .put("pickupLat", 14.60).put("pickupLng", 121.00).put("acceptance", new JSONObject().put("termsAccepted", true));
        // Opens a device session, then posts the account, then reloads it so MainActivity builds
        // the parent home.
        activity.api.ensureDeviceSession(true, (ok, message) -> activity.api.post("/api/account", account, (status, body, bytes, type) -> activity.loadAccount()));
        Host.waitFor("parent home", () -> activity.parent != null);
        // Idles for at most 1.5 seconds while the loading view shows, so tests start on the loaded
        // page.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end && Host.screen(activity) instanceof ParentLoadingView) idle();
    }

    private ParentPages pages() { return activity.parent.pages; }

    private static JSONObject child(String name, double[] school) throws Exception {
        JSONObject child = new JSONObject().put("fullName", name).put("grade", "Grade 3").put("school", "Rizal Elementary");
        // School coordinates are added only when given; null leaves the child without them.
        return school == null ? child : child.put("schoolLat", school[0]).put("schoolLng", school[1]);
    }

    private JSONObject post(String path, JSONObject body) { return Host.call(activity.api, "POST", path, body); }

    /** A driver on the other side, set up through the stand-in's HTTP API. */
    private static String driver() throws Exception {
        // nanoTime gives each call a fresh uid, so two drivers in one run do not collide.
        String uid = "driver-" + System.nanoTime();
        call(uid, "POST", "/api/account", new JSONObject().put("role", "driver").put("serviceName", "Bayan Shuttle")
                .put("driverName", "Ramon Reyes").put("honorific", "Kuya").put("driverMobile", "09171234567").put("vehicleType", "Van")
                .put("plateNumber", "NAB 1234").put("pickupTime", "06:30").put("acceptance", new JSONObject().put("termsAccepted", true)));
        return uid;
    }

    private static JSONObject call(String uid, String method, String path, JSONObject body) throws Exception {
        JSONObject reply = Host.http(method, path, Host.token(uid), null, body);
        // Fails with the whole reply as the message when the status is 400 or above.
        assertTrue(reply.toString(), reply.getInt("status") < 400);
        return reply;
    }

    private static JSONObject event(String type, String run, String childId, long at) throws Exception {
        // The id joins run and type, tripId joins run and child, and only student_picked_up gets
        // the home_to_school direction.
        return new JSONObject().put("id", run + type).put("type", type).put("tripId", run + ":" + childId).put("createdAt", at)
                .put("payload", new JSONObject().put("childId", childId).put("direction", type.equals("student_picked_up") ? "home_to_school" : ""));
    }

    /**
     * Counts the built trips that ParentTripHistory.matches accepts for the given child, direction
     * and date filters.
     */
    private static int count(JSONArray trips, String child, String direction, String date, long now) {
        int count = 0;
        for (int i = 0; i < trips.length(); i++) if (ParentTripHistory.matches(trips.optJSONObject(i), child, direction, date, now)) count++;
        return count;
    }

    /** The view showing exactly these words, else the first holding them. */
    private static TextView text(View root, String words) {
        // An exact match returns at once; otherwise the first view containing the words is kept,
        // and null means no view matched.
        TextView found = null;
        for (TextView view : all(root, TextView.class)) {
            String shown = view.getText().toString();
            if (shown.equals(words)) return view;
            if (found == null && shown.contains(words)) found = view;
        }
        return found;
    }

    private static TextView text(Dialog dialog, String words) { return text(dialog.getWindow().getDecorView(), words); }

    private TextView onScreen(String words) { return text(Host.screen(activity), words); }

    /** Clicks the words' view or its nearest clickable parent. */
    private static void tap(View root, String words) {
        View view = text(root, words);
        assertNotNull(words, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private void tap(String words) { tap(Host.screen(activity), words); }

    private static void tap(Dialog dialog, String words) { tap(dialog.getWindow().getDecorView(), words); }

    private static View described(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Searches content descriptions, not shown text, and returns the first match or null.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        // Depth-first, with the root itself first, so index 0 is the topmost match in tree order.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    private static void idle() {
        // Runs the queued main-looper tasks, then sleeps 15 ms so work on other threads can post
        // its results.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
