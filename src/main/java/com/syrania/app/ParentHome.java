/*
 * Drives the parent's home: home() reads the subscription, then shows the locked upgrade screen or
 * calls refresh(), which reloads the account and then the live trips. trips() maps the plan, the
 * live reply and the selected child to a Screen through screenFor, rebuilding the view only when a
 * key of screen, child, run, status and full-map flag changes. On RIDE and ACTIVE, gps() fetches
 * the driver's fix and posts the same poll Runnable again after POLL_MS; other screens wait only
 * for an arrival window to close. One map view is reused across screens, and shown() makes replies
 * that arrive after the home left activity.root do nothing.
 */
package com.syrania.app;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** The parent home: plan check, then the screen for the ride's state, polling while live. */
final class ParentHome {
    /** The home screens, one for each state of the plan and the ride. */
    enum Screen { UPGRADE, PRE_TRIP, RIDE, ACTIVE, ARRIVAL, DASHBOARD, IDLE }

    /**
     * Poll period of the live screens, and how long after a buzz push the buzz badge stays
     * visible.
     */
    private static final long POLL_MS = 5_000L, BUZZ_MS = 60_000L;
    private final MainActivity activity;
    final ParentPages pages;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks(poll) can cancel whatever refresh is queued before
     * another is started.
     */
    private final Runnable poll = this::refresh;
    /**
     * Ids of notification events already seen; Set.add returning false marks a repeat.
     */
    private final Set<String> heard = new HashSet<>();
    private boolean listening;           // false: the next notifications read only marks its events as heard
    /**
     * plan is the subscription reply, live the last /api/live-trip body, trip the selected child's
     * entry in live's trips or null.
     */
    private JSONObject plan = new JSONObject(), live = new JSONObject(), trip;
    /**
     * childId is the chosen child ('' falls back to the first), shownKey the state key of the
     * built screen, liveStatus the trip status last seen on a polled screen, run the runId gps()
     * asks for.
     */
    private String childId = "", shownKey = "", liveStatus = "", run = "";
    private Screen shown;
    private View screen;                 // what this home last put in root
    private Runnable back;               // Back from the full map, a map point or trip details
    /**
     * True while the ride screen shows its map full size; part of the rebuild key and cleared once
     * the screen is no longer RIDE.
     */
    private boolean fullMap;
    /**
     * buzzAt is when the last buzz push arrived; arrivedAt is when a polled screen turned into
     * ARRIVAL, which starts the arrival window.
     */
    private long buzzAt, arrivedAt;
    /**
     * Created lazily by map() and released only in close().
     */
    private ParentGoogleMapView map;
    private TextView distance;
    private String routeFigures = "Checking the road route…";   // the last road-route reply, for a rebuilt ride screen
    private ParentRideView ride;
    private ParentActiveTripView active;
    private View buzz;
    /**
     * Lets the current screen refresh its notification indicator; build resets it to a no-op so an
     * old view is not updated.
     */
    private Consumer<Boolean> notificationsShown = on -> {};

    ParentHome(MainActivity activity) {
        this.activity = activity;
        pages = new ParentPages(activity, this);
    }

    void home() {
        // Clearing shownKey forces the next trips() to rebuild even if the state is unchanged; the
        // loading view becomes screen so shown() holds for the reply.
        handler.removeCallbacks(poll);
        shownKey = "";
        show(new ParentLoadingView(activity, false, null), null);
        activity.api.get("/api/subscription?view=home", (status, body, bytes, type) -> {
            // The home was replaced while the request was out, so the reply is dropped.
            if (!shown()) return;
            if (!ok(status, body)) { failed(); return; }
            plan = body;
            // Plus users go on through refresh to the live screens; others get the upgrade screen
            // with no polling.
            if (plan.optBoolean("hasPlus")) refresh();
            else build(Screen.UPGRADE, child());
        });
    }

    void resume() {
        pages.resume();
        // Refreshes only on the home proper or its full map, not over a map point or trip details.
        if (onHome()) refresh();
    }

    void pause() {
        pages.pause();
        handler.removeCallbacks(poll);
        // The first hear() after resuming only records events, so those that piled up while paused
        // make no sound.
        listening = false;
    }

    void close() {
        pages.close();
        handler.removeCallbacks(poll);
        if (map != null) map.release();
        map = null;
        // With screen null, shown() is false and replies still in flight are ignored.
        screen = null;
    }

    void lowMemory() { if (map != null) map.onLowMemory(); }

    boolean back() {
        // The home's own back (full map, map point, details) is used before the pages' back stack.
        if (shown() && back != null) { back.run(); return true; }
        return pages.back();
    }

    /** A trip push: notes its sound (played by the messaging service) and refreshes the home at once. */
    void tripUpdate(Intent intent) {
        String event = intent.getStringExtra("eventType");
        if (MainActivity.foreground) SyraniaSound.noteNotification(event);
        // Starts the BUZZ_MS window in which the active screen shows the buzz badge.
        if (SyraniaSound.BUZZ_PARENT.equals(event)) buzzAt = System.currentTimeMillis();
        if (onHome()) refresh();
    }

    void attendanceChanged(JSONObject child) { pages.attendanceChanged(child); }
    ConnectionInviteFlow invites() { return pages.invites(); }

    /** Which home screen the plan, the live trips and the selected child call for. */
    static Screen screenFor(JSONObject plan, JSONObject live, JSONObject child, long now) {
        if (!plan.optBoolean("hasPlus")) return Screen.UPGRADE;
        String id = child.optString("id");
        JSONObject trip = trip(live, "trips", id), last = lastTrip(live, id);
        // A live trip decides first: completed gives ARRIVAL, on board gives ACTIVE, otherwise
        // RIDE.
        if (trip != null) return trip.optBoolean("completed") ? Screen.ARRIVAL : trip.optBoolean("onBoard") ? Screen.ACTIVE : Screen.RIDE;
        long next = child.optLong("nextRideAt");
        // Compares calendar days as yyyyMMdd strings, so a next ride later the same date gives
        // PRE_TRIP while one tomorrow falls through; a missing or zero nextRideAt never matches.
        if (next > 0 && ParentIdleDashboardView.format(next, "yyyyMMdd").equals(ParentIdleDashboardView.format(now, "yyyyMMdd"))) return Screen.PRE_TRIP;
        // With no ride today, a valid last trip shows the dashboard, else the plain idle home.
        return ParentIdleDashboardView.validTrip(last) ? Screen.DASHBOARD : Screen.IDLE;
    }

    /** The child's own last trip, else the family's latest when it is this child's. */
    private static JSONObject lastTrip(JSONObject live, String childId) {
        JSONObject own = trip(live, "lastTrips", childId), last = live.optJSONObject("lastTrip");
        if (own != null) return own;
        // A family lastTrip without childId counts as this child's, because optString then falls
        // back to childId itself.
        return last != null && childId.equals(last.optString("childId", childId)) ? last : null;
    }

    private static JSONObject trip(JSONObject live, String list, String childId) {
        JSONArray trips = live.optJSONArray(list);
        // A missing list returns null; the first entry with a matching childId wins.
        for (int i = 0; trips != null && i < trips.length(); i++) {
            if (childId.equals(trips.optJSONObject(i).optString("childId"))) return trips.optJSONObject(i);
        }
        return null;
    }

    /**
     * Success needs a 2xx status and a parsed body; anything else is handled as a failure.
     */
    private static boolean ok(int status, JSONObject body) { return status >= 200 && status < 300 && body != null; }

    /**
     * True only while the view this home last showed is attached to activity.root; once another
     * view replaces it, async replies stop here.
     */
    private boolean shown() { return screen != null && screen.getParent() == activity.root; }
    /**
     * The home proper: no back handler, or the full map, whose back only shrinks the map.
     */
    private boolean onHome() { return shown() && (back == null || fullMap); }
    private boolean polled() { return shown == Screen.RIDE || shown == Screen.ACTIVE; }

    private void show(View view, Runnable back) {
        screen = view;
        this.back = back;
        activity.show(view);
    }

    private void failed() { show(new ParentLoadingView(activity, true, this::home), null); }

    private void later(long delay) {
        // A zero delay means no further poll; nothing is posted in the background or off the home,
        // so resume() has to start polling again.
        if (delay > 0 && shown() && MainActivity.foreground) handler.postDelayed(poll, delay);
    }

    /** Reads the account (each child's next ride) again, then the live trips. */
    private void refresh() {
        // Cancels any queued poll before this run starts.
        handler.removeCallbacks(poll);
        if (!plan.optBoolean("hasPlus")) return;
        activity.api.get("/api/account", (status, body, bytes, type) -> {
            // A failed account read keeps the old account and still goes on to the trips.
            if (ok(status, body)) activity.account = body;
            trips();
        });
    }

    /** Shows the selected child's screen for the live trips, rebuilt only when its state changed. */
    private void trips() {
        activity.api.get("/api/live-trip", (status, body, bytes, type) -> {
            if (!shown()) return;
            if (!ok(status, body)) {
                // A failure on the first load shows the retry screen; later failures keep the
                // current screen and retry after POLL_MS only on polled screens.
                if (screen instanceof ParentLoadingView) failed(); else later(polled() ? POLL_MS : 0);
                return;
            }
            live = body;
            // Starts the notification fetch alongside the screen update; its reply is handled on
            // its own.
            hear();
            JSONObject child = child();
            long now = System.currentTimeMillis();
            Screen next = screenFor(plan, live, child, now);
            trip = trip(live, "trips", child.optString("id"));
            // Leaving RIDE drops the full map, so a later ride starts with the card.
            if (next != Screen.RIDE) fullMap = false;
            String state = trip == null ? "" : trip.optString("status");
            // polled() still reflects the previous screen here, so arrivedAt is set only when a
            // ride seen live turns into ARRIVAL, not when the home opens on a finished trip.
            if (next == Screen.ARRIVAL && polled()) arrivedAt = now;
            // Example: RIDE, child c1, run r9, status s and no full map give "RIDEc1r9sfalse";
            // ETA-only changes keep the same key, so the screen is not rebuilt.
            String key = next + child.optString("id") + (trip == null ? "" : trip.optString("runId")) + state + fullMap;
            if (!key.equals(shownKey)) {
                shownKey = key;
                build(next, child);
            }
            // polled() now reads the screen just built.
            if (polled()) {
                // Kept so the arrival window can start from the last live status once the trip
                // completes.
                liveStatus = state;
                gps();
            } else {
                // Once a run completes in view, the home looks again when the arrival window closes.
                later(ParentArrivalWindow.remaining(liveStatus, next == Screen.ARRIVAL ? state : "", arrivedAt, now));
            }
        });
    }

    /** The driver's latest fix: moves the map marker, then the ETA and GPS freshness of the live screen. */
    private void gps() {
        JSONObject current = trip;
        activity.api.get("/api/gps?runId=" + Uri.encode(run), (status, fix, bytes, type) -> {
            // Drops the fix if the home left or a newer live reply replaced trip while it was in
            // flight; the objects are compared by identity.
            if (!shown() || current != trip) return;
            // at 0 means no usable fix: the marker stays put and the ETA views get at = 0.
            long at = ok(status, fix) ? fix.optLong("at") : 0, now = System.currentTimeMillis();
            if (at > 0) map.updateDriver(fix.optDouble("lat"), fix.optDouble("lng"), 0, at, fix.optDouble("heading", Double.NaN));
            String selected = child().optString("id");
            if (ride != null) ride.updateEta(current.optJSONObject("eta"), selected, run, false, at, now);
            if (active != null) {
                active.updateEta(current.optJSONObject("eta"), selected, run, false, at, now);
                // Example: a buzz push 40 s ago shows the badge, one 70 s ago hides it.
                buzz.setVisibility(now - buzzAt < BUZZ_MS ? View.VISIBLE : View.GONE);
            }
            // The next poll is posted only once the fix reply arrives, so one chain never overlaps
            // itself.
            later(POLL_MS);
        });
    }

    /** New trip events play their sound once, unless a notification with that sound just played. */
    private void hear() {
        activity.api.get("/api/notifications", (status, body, bytes, type) -> {
            JSONArray events = body == null ? null : body.optJSONArray("items");
            // A failed or itemless reply also leaves listening unchanged.
            if (events == null) return;
            for (int i = 0; i < events.length(); i++) {
                String id = events.optJSONObject(i).optString("id"), event = events.optJSONObject(i).optString("type");
                // heard.add runs first, so each id is recorded even while not listening or in the
                // background; only new ids seen while listening in the foreground reach a sound.
                if (!heard.add(id) || !listening || !MainActivity.foreground) continue;
                // When a push already played this event's sound, the event is only marked as
                // played.
                if (SyraniaSound.notificationPlayedRecently(event)) SyraniaSound.notePlayed(activity, event, id);
                else SyraniaSound.playOnce(activity, event, id);
            }
            // After the first reply in the foreground, later new events make sound.
            listening = MainActivity.foreground;
        });
    }

    /**
     * Per-screen references are reset first so gps() and the settings callback never touch views
     * of a previous screen.
     */
    private void build(Screen next, JSONObject child) {
        shown = next;
        // run is taken at build time; gps() keeps asking for it until a key change rebuilds.
        run = trip == null ? "" : trip.optString("runId");
        ride = null;
        active = null;
        distance = null;
        notificationsShown = on -> {};
        switch (next) {
            case UPGRADE: {
                JSONArray connections = activity.account.optJSONArray("connections");
                // With no school connection the upgrade action first leads to connecting one,
                // otherwise to the subscription.
                boolean noSchool = connections == null || connections.length() == 0;
                Runnable upgrade = noSchool ? pages::connectSchool : pages::subscription;
                framed(new ParentUpgradeHomeView(activity, header(null), modes(upgrade),
                        plan.optBoolean("trialEligible") ? "Try Syrania+ free" : "Get Syrania+", upgrade, pages::subscription, noSchool), false);
                break;
            }
            case PRE_TRIP: preTrip(child); break;
            case RIDE: ride(); break;
            case ACTIVE: active(); break;
            case ARRIVAL:
                // Passes a copy of trip whose status is set to an arrival value by direction; trip
                // itself keeps its status.
                framed(new ParentArrivalSuccessView(activity, header(null), with(trip, "status", trip.optBoolean("dropOff") ? "arrived_at_home" : "arrived_at_school"),
                        System.currentTimeMillis(), () -> pages.open("Trips")), true);
                break;
            case DASHBOARD: dashboard(child); break;
            default: idle(child);
        }
    }

    private void preTrip(JSONObject child) {
        ParentGoogleMapView map = map();
        map.showSchoolPreview(child.optDouble("schoolLat"), child.optDouble("schoolLng"), child.optString("school"));
        ParentPreTripView content = new ParentPreTripView(activity, map, live, with(new JSONObject(), "children", children()), new ParentPreTripView.Actions() {
            @Override public void message(JSONObject connection) { ParentHome.this.message(connection); }
            @Override public void call(JSONObject connection) { ParentHome.this.call(connection); }
            @Override public void child(String id) { pages.childDialog(find(id)); }
            @Override public void photo(String url, ImageView target) { ParentHome.this.photo(url, target); }
        });
        // distanceBetween writes into meters[0]; it stays NaN when either point is missing, and
        // the chip then omits the distance. Example: 2500 m gives " · 2.5 km from home".
        float[] meters = {Float.NaN};
        if (child.has("pickupLat") && child.has("schoolLat")) {
            Location.distanceBetween(child.optDouble("pickupLat"), child.optDouble("pickupLng"), child.optDouble("schoolLat"), child.optDouble("schoolLng"), meters);
        }
        TextView chip = SyraniaViews.text(activity, child.optString("school", "School not assigned")
                + (Float.isNaN(meters[0]) ? "" : String.format(Locale.US, " · %.1f km from home", meters[0] / 1000)), 13, SyraniaViews.NAVY, true);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(14), dp(9), dp(14), dp(9));
        chip.setBackground(SyraniaViews.bg(0xF5FFFFFF, dp(18), 0, 0));
        // The map's route listener writes into distance whenever it is non-null, which now
        // includes this chip.
        distance = chip;
        View greeting = content.greetingIllustration(activity.account.optJSONObject("profile"));
        if (children().length() > 1) {
            // Several children: the header's chooser above the greeting, as on the other home screens.
            LinearLayout top = new LinearLayout(activity);
            top.setOrientation(LinearLayout.VERTICAL);
            top.addView(header(null));
            top.addView(greeting);
            greeting = top;
        }
        framed(new ParentHomeSheetView(activity, map, greeting, chip, content), false);
    }

    private void ride() {
        // Back from the full map: shrink to the card and rebuild from fresh data.
        Runnable card = () -> { fullMap = false; reshow(); };
        LinearLayout service = new LinearLayout(activity);
        service.setOrientation(LinearLayout.VERTICAL);
        service.setGravity(Gravity.CENTER);
        service.addView(SyraniaViews.text(activity, trip.optString("serviceName", "School service"), 14, SyraniaViews.NAVY, true));
        // Starts from the last route reply so a rebuild keeps the figures; the map listener
        // replaces them later.
        distance = SyraniaViews.text(activity, routeFigures, 12, SyraniaViews.MUTED, false);
        service.addView(distance);
        ParentGoogleMapView map = route();
        ride = new ParentRideView(activity, map, header(fullMap ? card : null), service, avatar(SyraniaIconView.Icon.DRIVER, trip.optString("driverPhotoUrl")),
                trip, fullMap, () -> { fullMap = true; reshow(); }, () -> message(trip), () -> call(trip), map::setOverlayInsets);
        // The full map fills the screen with card as its back action; otherwise the card sits
        // above the bottom navigation.
        if (fullMap) show(ride, card); else framed(ride, true);
    }

    private void active() {
        FrameLayout slot = new FrameLayout(activity);
        slot.addView(avatar(SyraniaIconView.Icon.DRIVER, trip.optString("driverPhotoUrl")), new FrameLayout.LayoutParams(-1, -1));
        buzz = new BuzzSignalView(activity);
        // Shows a buzz that came before this screen was built; gps() updates the badge on each
        // poll.
        buzz.setVisibility(System.currentTimeMillis() - buzzAt < BUZZ_MS ? View.VISIBLE : View.GONE);
        slot.addView(buzz, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.TOP | Gravity.END));
        ParentGoogleMapView map = route();
        active = new ParentActiveTripView(activity, map, header(null), slot, trip.optString("childName"),
                trip.optBoolean("dropOff") ? "On the way home" : "On the way to school", "Arriving at " + trip.optString("destinationLabel"),
                trip.optString("driver", "Your driver"), trip.optString("vehicle"), () -> message(trip), () -> call(trip), map::setOverlayInsets);
        framed(active, false);
    }

    private void dashboard(JSONObject child) {
        JSONObject last = lastTrip(live, child.optString("id"));
        ParentIdleDashboardView view = new ParentIdleDashboardView(activity, header(null), avatar(SyraniaIconView.Icon.ACCOUNT, child.optString("photoUrl")),
                avatar(SyraniaIconView.Icon.DRIVER, child.optString("driverPhotoUrl")), child, child, last, true, notificationsOn(), new ParentIdleDashboardView.Actions() {
            @Override public void call() { ParentHome.this.call(child); }
            @Override public void message() { ParentHome.this.message(child); }
            @Override public void child() { chooseChild(); }
            @Override public void home() { ParentHome.this.home(); }
            @Override public void history() { pages.open("Trips"); }
            @Override public void children() { pages.open("Children"); }
            @Override public void more() { pages.open("More"); }
            @Override public void notifications() { ParentHome.this.notifications(); }
            @Override public void details() {
                show(new ParentArrivalSuccessView(activity, header(ParentHome.this::reshow), last, System.currentTimeMillis(), () -> pages.open("Trips")), ParentHome.this::reshow);
            }
        });
        // Lets the Save callback of the settings dialog update this view's notification state.
        notificationsShown = view::updateNotifications;
        show(view, null);
    }

    private void idle(JSONObject child) {
        ParentIdleHomeView view = new ParentIdleHomeView(activity, header(null), avatar(SyraniaIconView.Icon.ACCOUNT, child.optString("photoUrl")),
                avatar(SyraniaIconView.Icon.DRIVER, child.optString("driverPhotoUrl")), child, child, true, notificationsOn(), new ParentIdleHomeView.Actions() {
            @Override public void notifications() { ParentHome.this.notifications(); }
            @Override public void child() { chooseChild(); }
            // optDouble gives NaN for missing coordinates, which point() reports as not set.
            @Override public void pickup() { point(child.optDouble("pickupLat"), child.optDouble("pickupLng"), "Pickup point"); }
            @Override public void school() { point(child.optDouble("schoolLat"), child.optDouble("schoolLng"), child.optString("school", "School")); }
            @Override public void call() { ParentHome.this.call(child); }
            @Override public void message() { ParentHome.this.message(child); }
            @Override public void history() { pages.open("Trips"); }
        });
        notificationsShown = view::updateNotifications;
        framed(view, true);
    }

    /** A home screen with the section navigation along its bottom; padded content ends above it. */
    private void framed(View content, boolean padded) {
        int bar = dp(76);
        // The bar height is added to the existing bottom padding so the last content ends above
        // the navigation.
        if (padded) content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom() + bar);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(content, new FrameLayout.LayoutParams(-1, -1));
        frame.addView(ParentSectionView.navigation(activity, "Home", pages::open), new FrameLayout.LayoutParams(-1, bar, Gravity.BOTTOM));
        show(frame, null);
    }

    /** Back from a map, a map point or trip details: the home's current state again. */
    private void reshow() {
        // Cleared so trips() rebuilds even when the state key is unchanged.
        shownKey = "";
        back = null;
        if (plan.optBoolean("hasPlus")) refresh(); else build(Screen.UPGRADE, child());
    }

    /** The pickup point or school alone on the map, with a way back home. */
    private void point(double lat, double lng, String label) {
        if (Double.isNaN(lat) || Double.isNaN(lng)) { activity.toast(label + " is not set yet."); return; }
        ParentGoogleMapView map = map();
        map.showSchoolPreview(lat, lng, label);
        FrameLayout page = new FrameLayout(activity);
        page.addView(map, new FrameLayout.LayoutParams(-1, -1));
        View top = header(this::reshow);
        top.setBackgroundColor(0xF5FFFFFF);
        page.addView(top, new FrameLayout.LayoutParams(-1, dp(60), Gravity.TOP));
        // With reshow as back, Back returns home, and onHome() is false meanwhile so resume() does
        // not refresh over this page.
        show(page, this::reshow);
    }

    /** The one map of the home, taken off the screen that showed it last. */
    private ParentGoogleMapView map() {
        if (map == null) {
            map = new ParentGoogleMapView(activity);
            map.setParentRideStyle(true);
            // Example: 12400 m and 601 s give "12.4 km · 11 min by road", since seconds are
            // rounded up to whole minutes; a negative time shows the route as unavailable.
            map.setRouteInfoListener((meters, seconds) -> {
                routeFigures = seconds < 0 ? "Road route unavailable"
                        : String.format(Locale.US, "%.1f km · %d min by road", meters / 1000, (seconds + 59) / 60);
                if (distance != null) distance.setText(routeFigures);
            });
        }
        // A View can have only one parent, so the shared map is detached from its old screen
        // before a new one adds it.
        if (map.getParent() instanceof ViewGroup) ((ViewGroup) map.getParent()).removeView(map);
        return map;
    }

    /** The map set on the trip's destination and the driver's last fix. */
    private ParentGoogleMapView route() {
        ParentGoogleMapView map = map();
        JSONObject fix = trip.optJSONObject("lastFix");
        map.setDestinationLabel(trip.optString("destinationLabel", "Trip destination"));
        // Without lastFix the driver position is passed as NaN.
        map.showRoute(trip.optDouble("destinationLat"), trip.optDouble("destinationLng"), fix == null ? Double.NaN : fix.optDouble("lat"),
                fix == null ? Double.NaN : fix.optDouble("lng"), trip.optBoolean("dropOff"));
        return map;
    }

    /** Brand, the child chooser when there are several children, notification settings; a back arrow when asked. */
    private View header(Runnable back) {
        LinearLayout row = SyraniaViews.row(activity);
        if (back != null) {
            View arrow = SyraniaViews.driverIconButton(activity, SyraniaIconView.Icon.CHEVRON, SyraniaViews.NAVY, 0, view -> back.run(), "Back");
            arrow.setRotation(180f);
            row.addView(arrow, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        ImageView brand = SyraniaViews.image(activity, R.drawable.syrania_brand, 0);
        brand.setScaleType(ImageView.ScaleType.FIT_START);
        brand.setContentDescription("Syrania");
        row.addView(brand, new LinearLayout.LayoutParams(0, dp(34), 1));
        if (children().length() > 1) {
            // Shows only the first word of the chosen child's full name.
            TextView chooser = SyraniaViews.text(activity, child().optString("fullName").split("\\s+")[0] + "  ▾", 14, SyraniaViews.NAVY, true);
            chooser.setPadding(dp(12), dp(8), dp(12), dp(8));
            chooser.setBackground(SyraniaViews.bg(0xFFEFF4FB, dp(18), 0, 0));
            chooser.setContentDescription("Choose child");
            chooser.setOnClickListener(view -> chooseChild());
            row.addView(chooser);
        }
        row.addView(SyraniaViews.driverIconButton(activity, SyraniaIconView.Icon.BELL, SyraniaViews.NAVY, 0xFFEFF4FB, view -> notifications(), "Notification settings"),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        return row;
    }

    /** The locked home's Pick up / Drop off tabs: like its map buttons, they lead to the upgrade. */
    private View modes(Runnable upgrade) {
        LinearLayout tabs = SyraniaViews.row(activity);
        for (String mode : new String[]{"Pick up", "Drop off"}) {
            TextView tab = ParentSectionView.chip(activity, mode, mode.equals("Pick up"));
            tab.setOnClickListener(view -> upgrade.run());
            tabs.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
        }
        return tabs;
    }

    private View avatar(SyraniaIconView.Icon icon, String url) {
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackground(SyraniaViews.bg(0xFFE5F0FD, dp(30), 0, 0));
        frame.setClipToOutline(true);
        frame.addView(new SyraniaIconView(activity, icon, 0xFF7E94B3), new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
        // The icon stays behind the photo as a placeholder and remains visible if the image never
        // loads.
        if (!url.isEmpty()) {
            ImageView photo = new ImageView(activity);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(photo, new FrameLayout.LayoutParams(-1, -1));
            photo(url, photo);
        }
        return frame;
    }

    private void photo(String url, ImageView target) {
        activity.api.image(url, (status, body, bytes, type) -> {
            // Only a 200 reply is decoded; bytes that do not decode give a null bitmap and leave
            // the target unchanged.
            Bitmap bitmap = status == 200 ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
            if (bitmap != null) target.setImageBitmap(bitmap);
        });
    }

    private void call(JSONObject source) { contact(Intent.ACTION_DIAL, "tel:", source); }
    private void message(JSONObject source) { contact(Intent.ACTION_SENDTO, "smsto:", source); }

    private void contact(String action, String scheme, JSONObject source) {
        // Whatever the source (trip, child or connection), only its driverMobile is used.
        String mobile = source == null ? "" : source.optString("driverMobile").trim();
        if (mobile.isEmpty()) {
            Toast.makeText(activity, "No driver mobile number yet.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            activity.startActivity(new Intent(action, Uri.parse(scheme + mobile)));
        } catch (ActivityNotFoundException e) {
            activity.toast("No app on this phone can do that.");
        }
    }

    /**
     * After Save, the current screen's indicator is updated with the combined setting.
     */
    private void notifications() { NotificationSettings.show(activity, () -> notificationsShown.accept(notificationsOn())); }

    private boolean notificationsOn() {
        // On only if the app's push switch is on and notifications are enabled for the app at
        // system level.
        return activity.getSharedPreferences(NotificationSettings.PREFERENCES, Context.MODE_PRIVATE).getBoolean("push_enabled", true)
                && activity.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /** Several children: pick the one the home follows; one: its dialog. */
    private void chooseChild() {
        JSONArray kids = children();
        if (kids.length() < 2) {
            pages.childDialog(child());
            return;
        }
        String[] names = new String[kids.length()];
        for (int i = 0; i < names.length; i++) names[i] = kids.optJSONObject(i).optString("fullName");
        new AlertDialog.Builder(activity).setTitle("Choose a child").setItems(names, (dialog, which) -> {
            // Stored by id; if that child leaves the account, child() falls back to the first.
            childId = kids.optJSONObject(which).optString("id");
            reshow();
        }).show();
    }

    private JSONArray children() {
        JSONArray kids = activity.account.optJSONArray("children");
        // An account without a children list yields an empty array rather than null.
        return kids == null ? new JSONArray() : kids;
    }

    private JSONObject find(String id) {
        JSONArray kids = children();
        for (int i = 0; i < kids.length(); i++) if (id.equals(kids.optJSONObject(i).optString("id"))) return kids.optJSONObject(i);
        return null;
    }

    /** The chosen child, else the first. */
    private JSONObject child() {
        JSONObject chosen = find(childId);
        // With no children at all an empty object is returned, so callers read '' ids and default
        // values.
        return chosen != null ? chosen : children().length() > 0 ? children().optJSONObject(0) : new JSONObject();
    }

    private static JSONObject with(JSONObject source, String key, Object value) {
        try {
            // Copies through the JSON text so the source is not modified; on failure the source
            // comes back without the key.
            return new JSONObject(source.toString()).put(key, value);
        } catch (Exception e) {
            return source;
        }
    }

    private int dp(float value) { return SyraniaViews.dp(activity, value); }
}
