/*
 * Builds the parent's Trips, Children and More pages, and hosts a SubscriptionFlow and a
 * ConnectionInviteFlow created on first use. Each page build records its name in page and its view
 * in shown. showing() checks these against the activity root's first child, so async replies, back
 * handling and refreshes only act on what is really on screen. Trips come from the notifications
 * endpoint through ParentTripHistory and are filtered locally by chips. New children and guardians
 * are posted from form dialogs. Every page reads the account's children array through children(),
 * which returns that live array.
 */
package com.syrania.app;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** The parent's section pages (Trips, Children, More), SubscriptionFlow's host and the invites. */
final class ParentPages {
    /**
     * These labels are also the filter values passed to ParentTripHistory.matches; "All" is the
     * starting directionFilter.
     */
    private static final String[] DIRECTIONS = {"All", "Pick up", "Drop off"};
    /**
     * As with DIRECTIONS, label and value are the same string; "All dates" is the starting
     * dateFilter.
     */
    private static final String[] DATES = {"Today", "Yesterday", "Last 7 days", "All dates"};
    private final MainActivity activity;
    private final ParentHome home;
    /**
     * Created by invites() on first use and then kept, so resume() and pause() reach it only after
     * that.
     */
    private ConnectionInviteFlow invites;
    /**
     * Non-null only while a subscription flow is open; closeFlow nulls it, and back() uses that to
     * send back presses to the flow.
     */
    private SubscriptionFlow flow;
    /** The last subscription snapshot SubscriptionFlow loaded. */
    JSONObject plan;
    /**
     * The view this class last put on screen; the trips callback compares against it to drop
     * replies for a page that has since been replaced.
     */
    private View shown;
    /**
     * page is "" after open("Home") and "Subscription" while the flow's view is shown.
     */
    private String page = "", opener = "";   // opener: the page the subscription was opened from, "" for Home
    /**
     * Kept after a load so a chip tap can re-filter without fetching again.
     */
    private JSONArray trips = new JSONArray();
    /**
     * Fields rather than locals, so filters survive leaving and reopening Trips; childFilter "" is
     * the "All children" chip's value.
     */
    private String childFilter = "", directionFilter = "All", dateFilter = "All dates";

    private final SubscriptionFlow.Host host = new SubscriptionFlow.Host() {
        // Recording "Subscription" lets back() and showing() treat the flow's view as the current
        // page.
        @Override public void show(View view) { page = "Subscription"; shown = view; activity.show(view); }
        // opener "" matches none of the page names in open(), so it falls through to the parent
        // home.
        @Override public void back() { open(opener); }
        @Override public void updated(JSONObject subscription) { plan = subscription; }
        @Override public void addStudent() { open("Children"); addChild(); }
        // Calls flow.open() first, then raises the guardian form over it; a successful save calls
        // reloadSubscription, which calls flow.open() again.
        @Override public void addGuardian() { flow.open(); ParentPages.this.addGuardian(); }
        @Override public void home() { open("Home"); }
        @Override public void trips() { open("Trips"); }
        @Override public void children() { open("Children"); }
        @Override public void manageMember(JSONObject member) {
            // Confirms before posting a cancel for this add-on's addonId; on success the
            // subscription is reloaded so the list reflects the change.
            new AlertDialog.Builder(activity).setTitle(member.optString("name", "Family add-on"))
                    .setMessage("Removing this add-on ends it after its paid period. The profile and its trip history are kept.")
                    .setNegativeButton("Keep add-on", null)
                    .setPositiveButton("Remove add-on", (dialog, which) -> post("/api/subscription/addons",
                            json("addonId", member.optString("addonId"), "action", "cancel"), "The add-on ends after its paid period.",
                            response -> reloadSubscription())).show();
        }
    };

    ParentPages(MainActivity activity, ParentHome home) {
        this.activity = activity;
        this.home = home;
    }

    /** "Trips", "Children" or "More"; "Home" goes back to the parent home. */
    void open(String item) {
        // Closing first means a subscription flow left open is dropped and flow becomes null;
        // otherwise back() would still route presses to it.
        closeFlow();
        if (item.equals("Trips")) tripsPage();
        else if (item.equals("Children")) childrenPage();
        else if (item.equals("More")) morePage();
        else {
            // Any other name, including "Home" and an empty opener, clears page so back() returns
            // false on the home.
            page = "";
            home.home();
        }
    }

    void subscription() {
        // Taken before closeFlow, so host.back() returns to the page the subscription was opened
        // from, or to the home when page is "".
        opener = page;
        closeFlow();
        // A new flow every time; any earlier one was closed by closeFlow just above.
        flow = new SubscriptionFlow(activity, activity.api, host);
        flow.open();
    }

    void connectSchool() { invites().chooseStudent(); }

    void childDialog(JSONObject child) {
        LinearLayout box = column(activity);
        box.addView(ParentSectionView.text(activity, child.optString("grade") + " · " + child.optString("school"), 15, ParentSectionView.INK, false));
        box.addView(ParentSectionView.text(activity, status(child), 14, ParentSectionView.MUTED, false));
        Button riding = SyraniaViews.button(activity, "Riding today", SyraniaViews.GREEN, 0xFFFFFFFF);
        Button notRiding = SyraniaViews.button(activity, "Not riding today", 0xFFEFF4FB, SyraniaViews.ORANGE);
        // Any rideStatus other than "not_riding", including a missing one, counts as riding;
        // notRiding is set to the opposite, so exactly one button starts selected.
        riding.setSelected(!"not_riding".equals(child.optString("rideStatus")));
        notRiding.setSelected(!riding.isSelected());
        box.addView(SyraniaViews.gap(activity, 14));
        box.addView(riding, new LinearLayout.LayoutParams(-1, SyraniaViews.dp(activity, 48)));
        box.addView(SyraniaViews.gap(activity, 8));
        box.addView(notRiding, new LinearLayout.LayoutParams(-1, SyraniaViews.dp(activity, 48)));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(child.optString("fullName")).setView(box)
                .setNegativeButton("Close", null).create();
        // One listener serves both buttons and receives the dialog and child, so the status change
        // can be handled for whichever button is tapped.
        ActivityDialogClickListener click = new ActivityDialogClickListener(activity, dialog, child, riding, notRiding);
        riding.setOnClickListener(click);
        notRiding.setOnClickListener(click);
        dialog.show();
    }

    void addChild() {
        EditText name = SyraniaViews.field(activity, "Child’s full name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        Spinner grade = new Spinner(activity);
        grade.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, MainActivity.SCHOOL_LEVELS));
        EditText school = SyraniaViews.field(activity, "School", InputType.TYPE_CLASS_TEXT);
        // form keeps the dialog open until the post succeeds. The returned child is then appended
        // to the account's children array and the Children page is rebuilt. A failed post leaves
        // the dialog open with the server's error toasted.
        form("Add child", dialog -> post("/api/children", json("fullName", text(name), "grade", grade.getSelectedItem(), "school", text(school)),
                "Child added", child -> {
                    dialog.dismiss();
                    // children() returns the array stored in the account, so this put changes the
                    // account itself.
                    children().put(child);
                    open("Children");
                }), name, grade, school);
    }

    void addGuardian() {
        EditText name = SyraniaViews.field(activity, "Guardian’s full name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        EditText email = SyraniaViews.field(activity, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText relationship = SyraniaViews.field(activity, "Relationship to the child", InputType.TYPE_CLASS_TEXT);
        form("Add guardian", dialog -> post("/api/guardians", json("name", text(name), "email", text(email), "relationship", text(relationship)),
                "Guardian added", guardian -> {
                    dialog.dismiss();
                    // Does nothing unless a subscription flow is open.
                    reloadSubscription();
                }), name, email, relationship);
    }

    /** The child's record after an attendance change replaces the one in the account. */
    void attendanceChanged(JSONObject child) {
        JSONArray children = children();
        for (int i = 0; i < children.length(); i++) {
            // Replaces each stored child whose id equals the new record's id; if none matches, the
            // array is unchanged.
            if (child.optString("id").equals(children.optJSONObject(i).optString("id"))) {
                // put(i, …) overwrites in place; a JSONException is swallowed and that entry stays
                // as it was.
                try { children.put(i, child); } catch (Exception ignored) {}
            }
        }
        // Rebuilds only when the Children page is actually on screen, so other pages are not
        // replaced.
        if (showing("Children")) open("Children");
    }

    void resume() {
        if (flow != null) flow.resume();
        if (invites != null) invites.resume();
    }

    /**
     * Only the invite flow is paused; the subscription flow is just resumed in resume().
     */
    void pause() { if (invites != null) invites.pause(); }

    /** Leaves the subscription; an invitation on screen stays until its own close. */
    void close() {
        closeFlow();
        pause();
    }

    boolean back() {
        // Returns false when no page is recorded or the recorded view is no longer displayed,
        // leaving the back press to the caller.
        if (page.isEmpty() || !showing(page)) return false;
        // While a subscription flow exists it handles back itself; otherwise back leads to the
        // parent home.
        if (flow != null) flow.back();
        else open("Home");
        return true;
    }

    ConnectionInviteFlow invites() {
        // The flow gets the live children array, a reload of the account for two of its callbacks,
        // and this class's add-child and enter-code dialogs.
        if (invites == null) invites = new ConnectionInviteFlow(activity, activity.api, children(), false,
                activity::loadAccount, this::addChild, this::enterCode, activity::loadAccount);
        return invites;
    }

    // The pages.
    private void tripsPage() {
        ParentSectionView view = page("Trips");
        view.page.addView(ParentSectionView.text(activity, "Loading trips…", 15, ParentSectionView.MUTED, false));
        activity.api.get("/api/notifications", (status, body, bytes, type) -> {
            // A later page() or host.show replaces shown, so a reply arriving after the user moved
            // on is ignored.
            if (shown != view) return;
            // A non-2xx status or a missing body shows the server's "error" text if there is one,
            // else a fixed message.
            if (status < 200 || status >= 300 || body == null) {
                view.page.removeAllViews();
                view.page.addView(ParentSectionView.text(activity, body == null ? "Unable to load your trips." : body.optString("error", "Unable to load your trips."), 15, ParentSectionView.MUTED, false));
                return;
            }
            trips = ParentTripHistory.build(body.optJSONArray("items"), children());
            showTrips(view);
        });
    }

    private void showTrips(ParentSectionView view) {
        view.page.removeAllViews();
        JSONArray children = children();
        // One extra slot for "All children" with id "", the value that means no child filter. With
        // two children A and B, names is ["All children", A, B] and ids is ["", idA, idB].
        String[] names = new String[children.length() + 1], ids = new String[children.length() + 1];
        names[0] = "All children";
        ids[0] = "";
        for (int i = 0; i < children.length(); i++) {
            names[i + 1] = children.optJSONObject(i).optString("fullName");
            ids[i + 1] = children.optJSONObject(i).optString("id");
        }
        chips(view, names, ids, childFilter, value -> childFilter = value);
        chips(view, DIRECTIONS, DIRECTIONS, directionFilter, value -> directionFilter = value);
        chips(view, DATES, DATES, dateFilter, value -> dateFilter = value);
        // Taken once, so every trip in this pass is judged against the same moment.
        long now = System.currentTimeMillis();
        int count = 0;
        for (int i = 0; i < trips.length(); i++) {
            JSONObject trip = trips.optJSONObject(i);
            if (!ParentTripHistory.matches(trip, childFilter, directionFilter, dateFilter, now)) continue;
            String direction = trip.optString("direction");
            LinearLayout card = ParentSectionView.card(activity);
            card.addView(ParentSectionView.text(activity, trip.optString("childName"), 16, ParentSectionView.INK, true));
            // "home_to_school" shows as "Pick up", "school_to_home" as "Drop off", and any other
            // value as "Trip".
            card.addView(ParentSectionView.text(activity, (direction.equals("home_to_school") ? "Pick up" : direction.equals("school_to_home") ? "Drop off" : "Trip")
                    + " · " + ParentIdleDashboardView.format(trip.optLong("latestAt"), "MMM d, h:mm a"), 13, ParentSectionView.MUTED, false));
            if (trip.has("completionLabel")) card.addView(ParentSectionView.text(activity, trip.optString("completionLabel"), 13, SyraniaViews.GREEN, true));
            add(view.page, card);
            count++;
        }
        // Covers both an empty history and filters that exclude every trip.
        if (count == 0) view.page.addView(ParentSectionView.text(activity, "No trips match these filters.", 15, ParentSectionView.MUTED, false));
    }

    private void chips(ParentSectionView view, String[] labels, String[] values, String current, Consumer<String> pick) {
        LinearLayout row = ParentSectionView.row(activity);
        for (int i = 0; i < labels.length; i++) {
            String value = values[i];
            // The chip whose value equals the current filter is drawn as selected.
            TextView chip = ParentSectionView.chip(activity, labels[i], value.equals(current));
            chip.setPadding(SyraniaViews.dp(activity, 14), 0, SyraniaViews.dp(activity, 14), 0);
            // A tap stores the value and rebuilds the whole page, chips included, so the selected
            // chip moves along with the filtered list.
            chip.setOnClickListener(v -> {
                pick.accept(value);
                showTrips(view);
            });
            // -2 is wrap content for both width and height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.rightMargin = SyraniaViews.dp(activity, 8);
            row.addView(chip, params);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        add(view.page, scroll);
    }

    private void childrenPage() {
        ParentSectionView view = page("Children");
        JSONArray children = children();
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            LinearLayout card = ParentSectionView.card(activity);
            card.addView(ParentSectionView.text(activity, child.optString("fullName"), 17, ParentSectionView.INK, true));
            card.addView(ParentSectionView.text(activity, child.optString("grade") + " · " + child.optString("school"), 13, ParentSectionView.MUTED, false));
            // Status text is orange for "not_riding" and green otherwise, matching status().
            card.addView(ParentSectionView.text(activity, status(child), 13, "not_riding".equals(child.optString("rideStatus")) ? SyraniaViews.ORANGE : SyraniaViews.GREEN, true));
            card.setContentDescription(child.optString("fullName"));
            card.setOnClickListener(v -> childDialog(child));
            add(view.page, card);
        }
        LinearLayout actions = ParentSectionView.card(activity);
        actions.addView(ParentSectionView.action(activity, SyraniaIconView.Icon.GRADUATION, "Add child", "Another child who rides a school service", ParentSectionView.BLUE, this::addChild));
        actions.addView(ParentSectionView.action(activity, SyraniaIconView.Icon.ACCOUNT, "Add guardian", "Someone else who follows your children’s rides", ParentSectionView.BLUE, this::addGuardian));
        add(view.page, actions);
    }

    private void morePage() {
        ParentSectionView view = page("More");
        // Push counts as enabled when the preference has never been written.
        boolean push = activity.getSharedPreferences(NotificationSettings.PREFERENCES, Context.MODE_PRIVATE).getBoolean("push_enabled", true);
        LinearLayout card = ParentSectionView.card(activity);
        // plan is null until a SubscriptionFlow reports a snapshot through the host's updated();
        // after that the subtitle follows hasPlus.
        card.addView(ParentSectionView.action(activity, SyraniaIconView.Icon.CROWN, "Subscription", plan == null ? "Syrania+ plan and family add-ons"
                : plan.optBoolean("hasPlus") ? "Syrania+ is active" : "Free plan", ParentSectionView.BLUE, this::subscription));
        card.addView(ParentSectionView.action(activity, SyraniaIconView.Icon.LINK, "Invitations", "Share, reopen or cancel your invitations", ParentSectionView.BLUE, () -> invites().history()));
        card.addView(ParentSectionView.action(activity, SyraniaIconView.Icon.BUS, "Connect school service", "Invite your child’s school-service driver", ParentSectionView.BLUE, this::connectSchool));
        card.addView(ParentSectionView.action(activity, SyraniaIconView.Icon.BELL, "Notification settings", push ? "Notifications are on" : "Notifications are off", ParentSectionView.BLUE,
                () -> NotificationSettings.show(activity, () -> { if (showing("More")) morePage(); })));
        card.addView(ParentSectionView.action(activity, SyraniaIconView.Icon.SUPPORT, "Help", "Questions, guides and support", ParentSectionView.BLUE,
                () -> activity.openUrl(activity.getString(R.string.syrania_support_url))));
        card.addView(ParentSectionView.action(activity, SyraniaIconView.Icon.SIGNOUT, "Sign out", null, 0xFFC00000, activity::signOut));
        add(view.page, card);
    }

    // Shared pieces.
    private ParentSectionView page(String item) {
        LinearLayout header = ParentSectionView.row(activity);
        header.addView(ParentSectionView.text(activity, item, 24, ParentSectionView.INK, true));
        // Passes open as the navigation callback, so the section view's tabs land back in open().
        ParentSectionView view = new ParentSectionView(activity, header, item, this::open);
        // Every page build sets page and shown together with activity.show, which keeps showing()
        // and back() consistent.
        page = item;
        shown = view;
        activity.show(view);
        return view;
    }

    /**
     * All three must hold: the same page name, a recorded view, and that view being the root's
     * first child.
     */
    private boolean showing(String item) { return item.equals(page) && shown != null && activity.root.getChildAt(0) == shown; }

    private void reloadSubscription() { if (flow != null) flow.open(); }

    private void closeFlow() {
        if (flow != null) flow.close();
        flow = null;
    }

    private void enterCode() {
        EditText code = SyraniaViews.field(activity, "Invite code", InputType.TYPE_CLASS_TEXT);
        form("Enter Invite Code", dialog -> {
            // A code that normalizes to "" sets an error on the field and leaves the dialog open.
            String token = ServiceInviteToken.normalize(text(code));
            if (token.isEmpty()) {
                code.setError("Enter the code from your invitation");
                return;
            }
            dialog.dismiss();
            invites().receive(token);
        }, code);
    }

    /** A dialog of fields whose Save keeps it open until save dismisses it. */
    private void form(String title, Consumer<AlertDialog> save, View... fields) {
        LinearLayout box = column(activity);
        for (View field : fields) {
            box.addView(field, new LinearLayout.LayoutParams(-1, -2));
            box.addView(SyraniaViews.gap(activity, 10));
        }
        // Save is added with a null listener and overridden after show(), because the builder's
        // button would dismiss the dialog on every tap; getButton needs the dialog to be shown
        // first.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(box)
                .setNegativeButton("Cancel", null).setPositiveButton("Save", null).show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> save.accept(dialog));
    }

    private void post(String path, JSONObject body, String success, Consumer<JSONObject> done) {
        activity.api.post(path, body, (status, response, bytes, type) -> {
            // Success needs both a 2xx status and a parsed body; a 2xx with no body takes the
            // failure branch and toasts "Unable to save.".
            if (status >= 200 && status < 300 && response != null) {
                activity.toast(success);
                done.accept(response);
            } else {
                activity.toast(response == null ? "Unable to save." : response.optString("error", "Unable to save."));
            }
        });
    }

    private JSONArray children() {
        JSONArray children = activity.account.optJSONArray("children");
        // Stores a new empty array in the account when none exists, so later puts through this
        // array are kept in the account.
        if (children == null) {
            children = new JSONArray();
            try { activity.account.put("children", children); } catch (Exception ignored) {}
        }
        return children;
    }

    private static String status(JSONObject child) {
        return "not_riding".equals(child.optString("rideStatus")) ? "Not riding today" : "Riding today";
    }

    private static String text(EditText field) { return field.getText().toString().trim(); }

    private void add(LinearLayout parent, View view) {
        // Each added view gets a 10-unit gap above it and full width.
        ParentSectionView.space(parent, 10);
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    private static LinearLayout column(Context context) {
        LinearLayout box = ParentSectionView.column(context);
        int pad = SyraniaViews.dp(context, 22);
        // 22 dp at the sides, 8 dp at the top and none at the bottom.
        box.setPadding(pad, SyraniaViews.dp(context, 8), pad, 0);
        return box;
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        // Arguments alternate key and value; json("a", 1, "b", 2) gives {"a":1,"b":2}. An odd
        // count throws on the last key, which is caught, so the earlier pairs remain.
        try { for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]); } catch (Exception ignored) {}
        return json;
    }
}
