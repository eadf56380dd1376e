/*
 * Runs the driver's screens inside MainActivity: the dashboard, a route page built from the
 * server's readiness reply, the live run page and a form for adding a roster student. Each screen
 * replaces the activity's root content, and each server reply first checks that activity.driver is
 * still this object (and, where it matters, that the page it answers is still shown), so a late
 * reply never repaints a page the driver has left. The afternoon flag picks the direction sent to
 * the server and is captured before each request. Starting a run gets a location fix, posts the
 * start, then starts LocationTrackingService; finishing posts and stops it.
 */
package com.syrania.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** The driver side: dashboard, today's route, the live run and GPS tracking. */
final class DriverHome {
    /**
     * The owning activity, whose api, root, account and driver fields every screen and reply check
     * here uses.
     */
    private final MainActivity activity;
    // The run direction the dashboard and today's route show: false pick up, true drop off.
    private boolean afternoon;
    // The last readiness model shown, whose rider count backs the run's stop count.
    private DriverHomeView.Model model = new DriverHomeView.Model();
    /**
     * Built on first use by invites(), so it stays null until a driver action needs it; the
     * lifecycle calls below check for that.
     */
    private ConnectionInviteFlow invites;

    DriverHome(MainActivity activity) { this.activity = activity; }

    // ---- dashboard ----

    void dashboard() { activity.show(new ApprovedDriverDashboardView(activity, afternoon, this::action)); }

    /**
     * The lifecycle calls are forwarded only when the invite flow was created.
     */
    void close() { if (invites != null) invites.close(); }
    void pause() { if (invites != null) invites.pause(); }
    void resume() { if (invites != null) invites.resume(); }

    /** Back from any driver page returns to the dashboard; on the dashboard it leaves the app. */
    boolean back() {
        // show() keeps one screen as root's only child, so the first child is the current page.
        // Returning false lets MainActivity continue with its own back handling.
        if (activity.root.getChildAt(0) instanceof ApprovedDriverDashboardView) return false;
        dashboard();
        return true;
    }

    /**
     * Routes a dashboard tap by its action key; an unknown key does nothing.
     */
    private void action(String action) {
        switch (action) {
            case ApprovedDriverDashboardView.PICKUP:
            case ApprovedDriverDashboardView.DROPOFF:
                // Both direction toggles land here; only DROPOFF sets afternoon to true, and the
                // dashboard is redrawn for the new direction.
                afternoon = ApprovedDriverDashboardView.DROPOFF.equals(action);
                dashboard();
                break;
            case ApprovedDriverDashboardView.START:
            case ApprovedDriverDashboardView.DETAILS:
            // Start, details and the dashboard tile all open today's route page; the run itself
            // starts only from that page's start action.
            case ApprovedDriverDashboardView.DASHBOARD: today(); break;
            case ApprovedDriverDashboardView.STUDENTS: invites().chooseStudent(); break;
            case ApprovedDriverDashboardView.TRIPS: invites().history(); break;
            case ApprovedDriverDashboardView.PROFILE:
            // showDriverForm treats an object without a termsAccepted key as a profile to edit, so
            // the stored profile opens the edit form.
            case ApprovedDriverDashboardView.HEADER_PROFILE: activity.showDriverForm(profile()); break;
            case ApprovedDriverDashboardView.NOTIFICATIONS:
                NotificationSettings.show(activity, () -> activity.toast("Notification settings saved."));
                break;
            case ApprovedDriverDashboardView.MESSAGES: messages(); break;
            case ApprovedDriverDashboardView.MENU: menu(); break;
            default: break;
        }
    }

    private void messages() {
        try {
            // Opens the device's default messaging app through a selector intent; with no such
            // app, startActivity throws and the toast explains.
            activity.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING));
        } catch (ActivityNotFoundException e) {
            activity.toast("No messaging app is available.");
        }
    }

    private void menu() {
        // The title falls back to "Syrania" when the profile has no serviceName.
        new AlertDialog.Builder(activity).setTitle(profile().optString("serviceName", "Syrania"))
                .setItems(new String[]{"Invitations", "Help", "Sign out"}, (dialog, which) -> {
                    // which is the tapped item's index: 0 Invitations, 1 Help, and any other value
                    // Sign out.
                    if (which == 0) invites().history();
                    else if (which == 1) activity.openUrl(activity.getString(R.string.syrania_support_url));
                    else activity.signOut();
                }).show();
    }

    private JSONObject profile() {
        // An account without a profile yields an empty object, so callers can rely on optString
        // defaults without a null check.
        JSONObject profile = activity.account.optJSONObject("profile");
        return profile == null ? new JSONObject() : profile;
    }

    // ---- today's route ----

    /** Shows the route unchecked at once, then the readiness the server reports for the direction. */
    private void today() {
        // The direction is captured now, so the reply is modelled for the direction that was
        // requested even if afternoon changes before it arrives.
        boolean forAfternoon = afternoon;
        DriverHomeView.Model checking = new DriverHomeView.Model();
        checking.afternoon = forAfternoon;
        // The unchecked model shows at once, and shown keeps the exact view so the reply can tell
        // whether that page is still on screen.
        View shown = showRoute(checking);
        activity.api.get("/api/driver/readiness?direction=" + direction(), (status, body, bytes, type) -> {
            // A reply for a page that was left or replaced meanwhile is dropped.
            if (activity.driver == this && activity.root.getChildAt(0) == shown) showRoute(model(forAfternoon, status, body));
        });
    }

    /** A readiness reply as DriverHomeView's model; a failed one carries its error and stays unchecked. */
    static DriverHomeView.Model model(boolean afternoon, int status, JSONObject body) {
        // Starts from a fresh model, so a failed reply keeps every field at its default and only
        // error is set.
        DriverHomeView.Model m = new DriverHomeView.Model();
        m.afternoon = afternoon;
        // Any status outside 200–299 or a missing body counts as a failure.
        if (status < 200 || status >= 300 || body == null) {
            // For example, status 500 with {"error":"No route"} gives "No route", while a missing
            // body or a JSON null error gives "Unable to check trip setup."
            m.error = body == null || body.isNull("error") ? "Unable to check trip setup." : body.optString("error", "Unable to check trip setup.");
            return m;
        }
        // Absent boolean keys read as false and absent numbers as 0, so a partial reply gives an
        // unchecked model that cannot start.
        m.checked = body.optBoolean("checked");
        m.canStart = body.optBoolean("canStart");
        m.manual = body.optBoolean("manual");
        m.riding = body.optInt("riding");
        m.notRiding = body.optInt("notRiding");
        m.needsSetup = body.optInt("needsSetup");
        m.minutes = body.optInt("minutes");
        // isNull is true for an absent key or a JSON null, so either case becomes an empty string.
        m.issue = body.isNull("issue") ? "" : body.optString("issue");
        m.error = body.isNull("error") ? "" : body.optString("error");
        return m;
    }

    /**
     * The direction key the server expects for the current flag.
     */
    private String direction() { return afternoon ? "dropoff" : "pickup"; }

    private DriverHomeView showRoute(DriverHomeView.Model m) {
        // Kept so startRun takes its rider count from the model the driver is looking at.
        model = m;
        // The page adds the map at wrap-content height, so a box gives the drawing its height.
        FrameLayout map = new FrameLayout(activity);
        // -1 is MATCH_PARENT for the width; the drawing gets a fixed 170dp height inside the box.
        map.addView(new RouteMapView(activity), new FrameLayout.LayoutParams(-1, SyraniaViews.dp(activity, 170)));
        DriverHomeView view = new DriverHomeView(activity, header(), m, map, new DriverHomeView.Actions() {
            @Override public void route() { dashboard(); }
            // A direction switch on this page sets the shared flag and reloads; the new view makes
            // any pending reply for the old page fail its view check.
            @Override public void mode(boolean afternoon) { DriverHome.this.afternoon = afternoon; today(); }
            @Override public void setup() { invites().chooseStudent(); }
            @Override public void auto() { arrange(false); }
            @Override public void manual() { arrange(true); }
            @Override public void start() { startRun(); }
        });
        // Replaces whatever screen was shown before.
        activity.show(view);
        return view;
    }

    /** The back arrow to the dashboard and the service's name. */
    private View header() {
        LinearLayout bar = SyraniaViews.row(activity);
        TextView back = SyraniaViews.text(activity, "←", 26, SyraniaViews.NAVY, true);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Back to dashboard");
        back.setOnClickListener(v -> dashboard());
        // A 44dp square touch target for the arrow.
        bar.addView(back, new LinearLayout.LayoutParams(SyraniaViews.dp(activity, 44), SyraniaViews.dp(activity, 44)));
        // Width 0 with weight 1 gives the service name all the width the arrow leaves.
        bar.addView(SyraniaViews.text(activity, profile().optString("serviceName", "Syrania"), 17, SyraniaViews.NAVY, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        return bar;
    }

    /** Auto or manual arrangement; the reply is the route's readiness with the new choice. */
    private void arrange(boolean manual) {
        boolean forAfternoon = afternoon;
        // The request carries the direction at the time of the tap.
        activity.api.post("/api/driver/readiness", json("manual", manual, "direction", direction()), (status, body, bytes, type) -> {
            // The reply is dropped when the home was replaced, no route page is shown, or the
            // direction changed meanwhile, so a model is never shown for the other direction.
            if (activity.driver != this || !(activity.root.getChildAt(0) instanceof DriverHomeView) || forAfternoon != afternoon) return;
            // Success redraws with a new view; failure keeps the current page and only shows a
            // toast.
            if (ok(status, body)) showRoute(model(forAfternoon, status, body));
            else activity.toast(error(body, "Unable to change the route arrangement."));
        });
    }

    // ---- the run ----

    /** Location first (asking for the permission), then the run on the server, then GPS tracking. */
    private void startRun() {
        // Direction and rider count are captured before the location and server waits, matching
        // the page on which Start was tapped.
        boolean forAfternoon = afternoon;
        int riders = model.riding;
        // withLocation may first ask for the permission; the fix only gates the start and is not
        // sent.
        activity.withLocation(location -> activity.api.post("/api/live-trip", json("action", "start", "direction", direction()),
                (status, run, bytes, type) -> {
                    // A home replaced meanwhile ignores the reply, so no tracking starts for it.
                    if (activity.driver != this) return;
                    if (!ok(status, run)) {
                        activity.toast(error(run, "Unable to start the run."));
                        // A refused start reloads the route page so the readiness shown is
                        // current.
                        today();
                        return;
                    }
                    // Tracking starts only after the server accepted the run; finishRun and
                    // MainActivity.signOut stop it.
                    activity.startForegroundService(new Intent(activity, LocationTrackingService.class));
                    showRun(run, forAfternoon, riders);
                }));
    }

    private void showRun(JSONObject run, boolean dropOff, int riders) {
        LinearLayout page = DriverHomeView.column(activity);
        int pad = SyraniaViews.dp(activity, 16);
        page.setPadding(pad, SyraniaViews.dp(activity, 4), pad, pad);
        page.addView(header(), new LinearLayout.LayoutParams(-1, SyraniaViews.dp(activity, 58)));
        DriverHomeView.rule(page);
        page.addView(SyraniaViews.gap(activity, 12));
        page.addView(SyraniaViews.text(activity, dropOff ? "Drop-off run" : "Pick-up run", 27, SyraniaViews.NAVY, true));
        // The stop count comes from TripRuntimePolicy, given the run reply and the rider count
        // captured before the start.
        int count = TripRuntimePolicy.passengerStopCount(run, riders);
        // One stop reads "1 passenger stop"; any other count, 0 included, takes "stops".
        page.addView(SyraniaViews.text(activity, count + " passenger stop" + (count == 1 ? "" : "s") + " · sharing your location",
                14, SyraniaViews.MUTED, false));
        page.addView(SyraniaViews.gap(activity, 14));
        JSONArray stops = run.optJSONArray("stops");
        // A missing stops array shows no cards; a null entry is skipped but still uses its number,
        // so numbering follows the array position.
        for (int i = 0; stops != null && i < stops.length(); i++) {
            JSONObject stop = stops.optJSONObject(i);
            if (stop == null) continue;
            LinearLayout card = DriverHomeView.column(activity);
            card.setPadding(pad, SyraniaViews.dp(activity, 12), pad, SyraniaViews.dp(activity, 12));
            card.setBackground(SyraniaViews.bg(0xFFF5F8FD, SyraniaViews.dp(activity, 14), 0, 0));
            // A stop whose kind is "school" gets blue text and the default name "School".
            boolean school = "school".equals(stop.optString("kind"));
            card.addView(SyraniaViews.text(activity, (i + 1) + ". " + stop.optString("name", school ? "School" : "Stop"), 16,
                    school ? SyraniaViews.BLUE : SyraniaViews.NAVY, true));
            // An absent or JSON null address shows no address line.
            String address = stop.isNull("address") ? "" : stop.optString("address");
            if (!address.isEmpty()) card.addView(SyraniaViews.text(activity, address, 13, SyraniaViews.MUTED, false));
            page.addView(card);
            page.addView(SyraniaViews.gap(activity, 8));
        }
        page.addView(SyraniaViews.gap(activity, 10));
        Button finish = SyraniaViews.button(activity, dropOff ? "Finish drop off" : "Finish pick up", DriverHomeView.INK, 0xFFFFFFFF);
        // The button is passed along so finishRun can disable it while its request runs.
        finish.setOnClickListener(v -> finishRun(finish));
        page.addView(finish, new LinearLayout.LayoutParams(-1, SyraniaViews.dp(activity, 50)));
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(0xFFFFFFFF);
        scroll.addView(page);
        // Back from this page returns to the dashboard without finishing the run or stopping
        // tracking.
        activity.show(scroll);
    }

    /** Ends the run and the GPS service; a run the server no longer has (409) ends here too. */
    private void finishRun(Button button) {
        // Disabling blocks a second finish while the first request is in flight.
        button.setEnabled(false);
        activity.api.post("/api/live-trip", json("action", "finish"), (status, body, bytes, type) -> {
            if (activity.driver != this) return;
            // A 409 is handled like success, so the client ends tracking; any other failure
            // re-enables the button for another try.
            if (!ok(status, body) && status != 409) {
                button.setEnabled(true);
                activity.toast(error(body, "Unable to finish the run."));
                return;
            }
            activity.stopService(new Intent(activity, LocationTrackingService.class));
            activity.toast("Run finished.");
            dashboard();
        });
    }

    // ---- connect a parent ----

    private ConnectionInviteFlow invites() {
        // Created once, with the account's children array as it was at that moment.
        if (invites == null) {
            // legacy (the invite-code entry) is offered to parents only, so the driver passes none.
            invites = new ConnectionInviteFlow(activity, activity.api, activity.account.optJSONArray("children"), true,
                    this::refreshAccount, this::addStudent, null, this::refreshRoute);
            // The flow's driver setup action opens today's route page.
            invites.setDriverSetupAction(this::today);
        }
        return invites;
    }

    private void refreshAccount() {
        // The shared account is replaced only on success and only while this home is current; a
        // failure keeps the old account.
        activity.api.get("/api/account", (status, body, bytes, type) -> {
            if (activity.driver == this && ok(status, body)) activity.account = body;
        });
    }

    /** A used invite changes the route's setup, so a route page under the sheet is reloaded. */
    private void refreshRoute() {
        // Only a route page on screen is reloaded; any other screen stays as it is.
        if (activity.root.getChildAt(0) instanceof DriverHomeView) today();
    }

    /** A roster student: name, grade and school, then back to choosing whom to invite. */
    private void addStudent() {
        LinearLayout page = DriverHomeView.column(activity);
        int pad = SyraniaViews.dp(activity, 20);
        page.setPadding(pad, pad, pad, pad);
        page.addView(SyraniaViews.text(activity, "Add a student", 24, SyraniaViews.NAVY, true));
        page.addView(SyraniaViews.gap(activity, 14));
        EditText name = SyraniaViews.field(activity, "Student’s full name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        page.addView(name);
        page.addView(SyraniaViews.gap(activity, 10));
        TextView grade = SyraniaViews.text(activity, "Choose grade", 16, SyraniaViews.NAVY, false);
        // The padding is half the page padding plus 2 pixels, so the grade box lines up with the
        // text fields.
        grade.setPadding(pad / 2 + 2, pad / 2 + 2, pad / 2 + 2, pad / 2 + 2);
        grade.setBackground(SyraniaViews.bg(0xFFFFFFFF, SyraniaViews.dp(activity, 12), 0xFFCEDCF3, SyraniaViews.dp(activity, 1)));
        grade.setOnClickListener(v -> new AlertDialog.Builder(activity).setTitle("Grade")
                .setItems(MainActivity.SCHOOL_LEVELS, (dialog, which) -> grade.setText(MainActivity.SCHOOL_LEVELS[which])).show());
        page.addView(grade);
        page.addView(SyraniaViews.gap(activity, 10));
        EditText school = SyraniaViews.field(activity, "School", InputType.TYPE_CLASS_TEXT);
        page.addView(school);
        page.addView(SyraniaViews.gap(activity, 16));
        Button add = SyraniaViews.button(activity, "Add student", SyraniaViews.BLUE, 0xFFFFFFFF);
        add.setOnClickListener(v -> {
            String fullName = name.getText().toString().trim();
            // Names shorter than two characters after trimming are refused before any request.
            if (fullName.length() < 2) { activity.toast("Enter the student’s full name."); return; }
            String level = grade.getText().toString();
            add.setEnabled(false);
            // The label still reading "Choose grade" means none was picked, sent as an empty
            // grade.
            activity.api.post("/api/children", json("fullName", fullName, "grade", level.equals("Choose grade") ? "" : level,
                    "school", school.getText().toString().trim()), (status, body, bytes, type) -> {
                if (activity.driver != this) return;
                if (!ok(status, body)) {
                    add.setEnabled(true);
                    activity.toast(error(body, "Unable to add the student."));
                    return;
                }
                // On success the dashboard is shown first and the invite chooser opens on top of
                // it.
                dashboard();
                invites().chooseStudent();
            });
        });
        page.addView(add, new LinearLayout.LayoutParams(-1, SyraniaViews.dp(activity, 50)));
        Button back = SyraniaViews.button(activity, "Back", 0xFFEFF4FB, SyraniaViews.BLUE);
        back.setOnClickListener(v -> dashboard());
        page.addView(SyraniaViews.gap(activity, 8));
        page.addView(back, new LinearLayout.LayoutParams(-1, SyraniaViews.dp(activity, 46)));
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(0xFFFFFFFF);
        scroll.addView(page);
        activity.show(scroll);
    }

    // ---- small helpers ----

    private static boolean ok(int status, JSONObject body) { return status >= 200 && status < 300 && body != null; }

    private static String error(JSONObject body, String fallback) {
        // An absent or JSON null error field gives the fallback.
        return body == null || body.isNull("error") ? fallback : body.optString("error", fallback);
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        // Pairs alternate key then value; an odd count or a non-String key throws inside the try,
        // which ends the loop and returns the pairs put so far.
        try { for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]); } catch (Exception ignored) {}
        return json;
    }
}
