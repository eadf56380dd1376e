/*
 * Builds a scrollable-content column for a parent before a school trip starts, entirely from JSON:
 * a service card for one chosen driver connection, a card listing each child with a ride status,
 * and a fixed information card. The constructor picks the children array, chooses the primary
 * connection, then stacks the cards with top margins. Every taps, child-profile request and photo
 * load is handed to the caller through the `Actions` callbacks, so the view holds no data source
 * of its own. The `compact` flag is set once from the screen height and read by every builder to
 * shrink sizes and fonts.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A vertical LinearLayout whose children are built once in the constructor; the fields context,
 * actions and compact are shared by all builder methods.
 */
final class ParentPreTripView extends LinearLayout {
    /**
     * INK is used for primary text and GRAY for secondary text and inactive icons.
     */
    private static final int INK = Color.rgb(5, 24, 78);
    private static final int GRAY = Color.rgb(113, 127, 153);

    /**
     * Callbacks for user actions and image loading; the view passes only data and a target view
     * and does no loading itself.
     */
    interface Actions {
        void message(JSONObject connection);
        void child(String childId);
        /**
         * The default does nothing, so the Call button can be enabled by a phone number yet have
         * no effect unless the implementation overrides this.
         */
        default void call(JSONObject connection) {}
        /**
         * Receives an ImageView already placed inside an avatar frame; until it gets a drawable
         * the placeholder icon beneath stays visible.
         */
        void photo(String url, ImageView target);
    }

    private final Context context;
    private final Actions actions;
    /**
     * Fixed for the life of this instance, since it is read only in the constructor.
     */
    private final boolean compact;

    /**
     * Schedule and children may both be null; every JSON read goes through null-tolerant helpers,
     * so the cards still build with empty or placeholder text.
     */
    ParentPreTripView(Context context, View ignoredMap, JSONObject schedule, JSONObject children,
                      Actions actions) {
        super(context);
        this.context = context;
        this.actions = actions;
        int heightDp = context.getResources().getConfiguration().screenHeightDp;
        // Screens under 840dp tall use the smaller sizes, e.g. 800dp gives compact true while
        // 840dp gives false.
        compact = heightDp < 840;
        setOrientation(VERTICAL);
        setPadding(dp(14), dp(compact ? 4 : 8), dp(14), dp(10));
        // Clipping is turned off so the cards' elevation shadows are not cut off at the padding
        // edge or the card bounds.
        setClipToPadding(false);
        setClipChildren(false);
        // The children object's own array wins; the schedule's array is used only when that is
        // absent.
        JSONArray childList = children == null ? null : children.optJSONArray("children");
        if (childList == null && schedule != null) childList = schedule.optJSONArray("children");
        // May be null when no child has a connection id and the schedule has no connection object.
        JSONObject primary = chooseAssignment(childList, schedule);

        addBlock(mainCard(primary), compact ? 12 : 16);
        // A missing key counts as loaded, while a null children object counts as not loaded.
        boolean loaded = children != null && children.optBoolean("attendanceLoaded", true);
        addBlock(childrenCard(childList, loaded), compact ? 10 : 12);
        addBlock(information(), compact ? 10 : 12);
    }

    private int dp(float value) {
        return SyraniaViews.dp(context, value);
    }

    /**
     * Returns "" for a null object, a missing key or a JSON null; the isNull check stops a JSON
     * null from reading back as the text "null".
     */
    private static String clean(JSONObject object, String name) {
        return object == null || object.isNull(name) ? "" : object.optString(name, "").trim();
    }

    /**
     * Uses the hour in the Asia/Manila zone whatever the device zone: 11 gives morning, 12 to 17
     * afternoon, 18 and later evening.
     */
    private String greeting() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Manila"));
        int hour = now.get(Calendar.HOUR_OF_DAY);
        return hour < 12 ? "Good morning" : hour < 18 ? "Good afternoon" : "Good evening";
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(context);
        value.setOrientation(VERTICAL);
        return value;
    }

    private TextView label(String value, float sp, int color, boolean bold) {
        return SyraniaViews.text(context, value, sp, color, bold);
    }

    /**
     * Adds the view full width (-1) and wrap-content height (-2) with the given top margin in dp.
     */
    private void addBlock(View view, int topDp) {
        LayoutParams params = new LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        addView(view, params);
    }

    /**
     * A padded vertical column with a rounded background and 2dp elevation, used as the base of
     * every card.
     */
    private LinearLayout surface(int color, int radiusDp) {
        LinearLayout value = column();
        value.setPadding(dp(10), dp(10), dp(10), dp(10));
        // A white 1dp-wide outline on the card.
        value.setBackground(SyraniaViews.bg(color, dp(radiusDp), Color.WHITE, dp(1)));
        value.setElevation(dp(2));
        return value;
    }

    /**
     * Inserts a fixed-height spacer of dpHeight dp into parent.
     */
    private void space(LinearLayout parent, int dpHeight) {
        parent.addView(SyraniaViews.gap(context, dpHeight));
    }

    /**
     * Overlaps three children in one frame: the greeting text top-left, the date row bottom-left
     * and the artwork bottom-right.
     */
    View greetingIllustration(JSONObject parent) {
        FrameLayout root = new FrameLayout(context) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Children are added in order: text column (0), date row (1), then the image (2).
                // The height fix below runs only once all three exist.
                if (getChildCount() < 3) return;
                // The text column is ignored here; e.g. non-compact gives 30dp date row + 148dp
                // art + 12dp = 190dp, so a frame measured at 166dp is raised to 190dp.
                int textBottom = getChildAt(1).getMeasuredHeight()
                        + getChildAt(2).getMeasuredHeight() + dp(12);
                if (textBottom > getMeasuredHeight()) setMeasuredDimension(getMeasuredWidth(), textBottom);
            }
        };
        // Screen width minus 28dp, matching the 14dp left and right padding set in the
        // constructor.
        int widthDp = context.getResources().getConfiguration().screenWidthDp - 28;

        ImageView art = new ImageView(context);
        art.setImageResource(R.drawable.syrania_normal_home_school);
        art.setScaleType(ImageView.ScaleType.FIT_END);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The width is truncated to whole dp before conversion, e.g. a 390dp screen gives 362dp
        // and (int)(188.24) = 188dp.
        FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(dp((int) (widthDp * .52f)),
                dp(compact ? 126 : 148), Gravity.RIGHT | Gravity.BOTTOM);

        LinearLayout textColumn = column();
        textColumn.addView(label(greeting() + ",", compact ? 15 : 17, GRAY, false));
        String name = clean(parent, "name");
        // Shows only the first whitespace-separated word of the name, e.g. "First Last" becomes
        // "First", or "Parent" when blank; clean has trimmed it, so the first token is never
        // empty.
        TextView nameView = label((name.isEmpty() ? "Parent" : name.split("\\s+")[0]) + "  \uD83D\uDC9B",
                compact ? 31 : 34, INK, true);
        nameView.setMaxLines(2);
        textColumn.addView(nameView);
        space(textColumn, 3);
        textColumn.addView(label("Here's today's school ride.", compact ? 12 : 14, GRAY, false));
        root.addView(textColumn, new FrameLayout.LayoutParams(-1, -2, Gravity.LEFT | Gravity.TOP));

        LinearLayout dateRow = SyraniaViews.row(context);
        dateRow.setGravity(Gravity.CENTER_VERTICAL);
        dateRow.addView(new SyraniaIconView(context, SyraniaIconView.Icon.CALENDAR, GRAY),
                new LayoutParams(dp(19), dp(19)));
        // Locale.ENGLISH keeps weekday and month names in English regardless of device language;
        // the pattern is abbreviated weekday, abbreviated month, day and four-digit year, taken in
        // Manila time.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Manila"));
        TextView dateText = label(formatter.format(new Date()), compact ? 14 : 15, INK, false);
        dateText.setPadding(dp(7), 0, 0, 0);
        dateRow.addView(dateText);
        // The row has a fixed 30dp height, which is the date-row term in the onMeasure height fix.
        FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(-2, dp(30),
                Gravity.LEFT | Gravity.BOTTOM);
        dateParams.bottomMargin = dp(3);
        root.addView(dateRow, dateParams);
        // Added last, so it draws above the text and date where they overlap and sits at index 2
        // for onMeasure.
        root.addView(art, artParams);
        root.setMinimumHeight(dp(compact ? 142 : 166));
        return root;
    }

    /**
     * Returns the first child entry with a non-blank connectionId, skipping null entries, e.g.
     * [{connectionId:""},{connectionId:"c1"}] yields the second; otherwise the schedule's
     * connection, or null.
     */
    private JSONObject chooseAssignment(JSONArray children, JSONObject schedule) {
        if (children != null) {
            for (int index = 0; index < children.length(); index++) {
                JSONObject child = children.optJSONObject(index);
                if (!clean(child, "connectionId").isEmpty()) return child;
            }
        }
        return schedule == null ? null : schedule.optJSONObject("connection");
    }

    /**
     * With a null connection every field reads as "", so the card shows "No assigned driver",
     * "Connect school service" and both contact buttons disabled.
     */
    private View mainCard(JSONObject connection) {
        LinearLayout card = surface(Color.WHITE, 17);
        LinearLayout header = SyraniaViews.row(context);
        header.setGravity(Gravity.TOP);
        FrameLayout badge = new FrameLayout(context);
        badge.setBackground(SyraniaViews.bg(Color.rgb(235, 239, 246), dp(24), 0, 0));
        badge.addView(new SyraniaIconView(context, SyraniaIconView.Icon.CLOCK, GRAY),
                new FrameLayout.LayoutParams(dp(27), dp(27), Gravity.CENTER));
        header.addView(badge, new LayoutParams(dp(48), dp(48)));
        LinearLayout titleBlock = column();
        titleBlock.setPadding(dp(14), 0, 0, 0);
        LinearLayout titleRow = SyraniaViews.row(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(label("Today's School Service", 13, INK, true),
                new LayoutParams(0, -2, 1f));
        // The status pill is fixed text and is not derived from the connection.
        TextView status = label("UPCOMING", 10, GRAY, true);
        status.setPadding(dp(10), dp(6), dp(10), dp(6));
        status.setBackground(SyraniaViews.bg(Color.rgb(235, 239, 246), dp(18), 0, 0));
        titleRow.addView(status);
        titleBlock.addView(titleRow);
        space(titleBlock, 11);
        // The current time is read once here and passed to the title helper.
        long now = System.currentTimeMillis();
        titleBlock.addView(label(ParentHomeSchedule.title(connection, now), 19, INK, true));
        space(titleBlock, 7);
        titleBlock.addView(label("We'll notify you once the driver starts the trip.", 13, GRAY, false));
        header.addView(titleBlock, new LayoutParams(0, -2, 1f));
        card.addView(header);

        space(card, 14);
        View divider = new View(context);
        divider.setBackgroundColor(Color.rgb(234, 239, 247));
        card.addView(divider, new LayoutParams(-1, dp(1)));
        space(card, 14);

        LinearLayout details = SyraniaViews.row(context);
        details.setGravity(Gravity.CENTER_VERTICAL);
        details.addView(avatar(connection, "driverPhotoUrl", true), new LayoutParams(dp(52), dp(52)));
        String name = clean(connection, "driverName");
        String honorific = clean(connection, "honorific");
        boolean hasDriver = !name.isEmpty();
        // The honorific is prefixed only if the name does not already start with Kuya or Ate (any
        // case) and a space, e.g. honorific "Kuya" with "Sam Reyes" gives "Kuya Sam Reyes", while
        // "ate Sam" is left unchanged.
        if (hasDriver && !honorific.isEmpty() && !name.matches("(?i)^(Kuya|Ate)\\s+.*")) {
            name = honorific + " " + name;
        }
        LinearLayout driver = column();
        driver.setPadding(dp(10), 0, dp(7), 0);
        driver.addView(label(hasDriver ? name : "No assigned driver", 14, INK, true));
        String vehicle = clean(connection, "vehicleName");
        String plate = clean(connection, "plateNumber");
        // With a driver: both values give "vehicle · plate", one missing gives the other alone,
        // and both missing gives an empty line.
        String service = hasDriver
                ? (vehicle.isEmpty() ? plate : plate.isEmpty() ? vehicle : vehicle + " · " + plate)
                : "Connect school service";
        driver.addView(label(service, 11, GRAY, false));
        details.addView(driver, new LayoutParams(0, -2, 1f));
        // Message is enabled only when a driver name is present.
        details.addView(contactButton("Message", SyraniaIconView.Icon.MESSAGES, hasDriver,
                () -> actions.message(connection)), new LayoutParams(dp(62), dp(52)));
        String driverPhone = clean(connection, "driverMobile");
        LayoutParams callParams = new LayoutParams(dp(51), dp(52));
        callParams.leftMargin = dp(6);
        // Call is enabled by the driver's phone number alone, independent of whether a driver name
        // exists.
        details.addView(contactButton("Call", SyraniaIconView.Icon.PHONE, !driverPhone.isEmpty(),
                () -> actions.call(connection)), callParams);
        card.addView(details);
        return card;
    }

    /**
     * Builds an icon-over-label tile; a disabled tile is dimmed to 45% opacity, and its spoken
     * description is the label plus " driver", e.g. "Call driver".
     */
    private View contactButton(String text, SyraniaIconView.Icon icon, boolean enabled, Runnable action) {
        LinearLayout button = column();
        button.setGravity(Gravity.CENTER);
        button.setBackground(SyraniaViews.bg(Color.rgb(232, 244, 255), dp(13), 0, 0));
        button.addView(new SyraniaIconView(context, icon, SyraniaViews.BLUE),
                new LayoutParams(dp(22), dp(22)));
        button.addView(label(text, 11, SyraniaViews.BLUE, false));
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : .45f);
        button.setContentDescription(text + " driver");
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Lays the card out horizontally: a text column weighted 1.8 on the left, a 1dp vertical
     * divider, and a driver column weighted 1 on the right.
     */
    private View legacyMainCard(JSONObject connection) {
        LinearLayout card = surface(Color.WHITE, 17);
        card.setOrientation(HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout timeline = SyraniaViews.row(context);
        timeline.setGravity(Gravity.TOP);
        timeline.setPadding(dp(3), dp(7), dp(7), dp(7));
        FrameLayout iconBadge = new FrameLayout(context);
        iconBadge.setBackground(SyraniaViews.bg(Color.rgb(239, 191, 71), dp(24), 0, 0));
        iconBadge.addView(new SyraniaIconView(context, SyraniaIconView.Icon.CLOCK, Color.WHITE),
                new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
        timeline.addView(iconBadge, new LayoutParams(dp(compact ? 38 : 44), dp(compact ? 38 : 44)));
        LinearLayout textColumn = column();
        textColumn.setPadding(dp(9), 0, 0, 0);
        textColumn.addView(label("SCHOOL SERVICE", compact ? 9 : 10, GRAY, true));
        space(textColumn, 8);
        TextView nextRide = label("Your next school ride", compact ? 17 : 19, INK, true);
        nextRide.setLineSpacing(dp(1), 1f);
        textColumn.addView(nextRide);
        space(textColumn, 7);
        textColumn.addView(label("We'll notify you once the driver starts the trip.", compact ? 11 : 12, GRAY, false));
        timeline.addView(textColumn, new LayoutParams(0, -2, 1f));
        card.addView(timeline, new LayoutParams(0, -2, 1.8f));

        View divider = new View(context);
        divider.setBackgroundColor(Color.rgb(236, 241, 248));
        card.addView(divider, new LayoutParams(dp(1), dp(compact ? 124 : 145)));

        LinearLayout driver = column();
        driver.setGravity(Gravity.CENTER);
        driver.setPadding(dp(5), dp(3), 0, dp(3));
        String name = clean(connection, "driverName");
        // A driver counts only if a name is present together with either a connectionId or an id.
        boolean hasDriver = !name.isEmpty()
                && (!clean(connection, "connectionId").isEmpty() || !clean(connection, "id").isEmpty());
        driver.addView(avatar(connection, "driverPhotoUrl", true), new LayoutParams(dp(compact ? 51 : 58), dp(compact ? 51 : 58)));
        space(driver, 5);
        String honorific = clean(connection, "honorific");
        // Without a given honorific, a leading Kuya or Ate in the name becomes the honorific in
        // its original case; it is then stripped and only the first word kept, e.g. "Kuya Sam
        // Reyes" gives "Kuya Sam", and honorific "Mang" with "Kuya Sam" gives "Mang Sam".
        if (honorific.isEmpty() && name.matches("(?i)^(Kuya|Ate)\\s+.*")) {
            honorific = name.split("\\s+")[0];
        }
        String baseName = name.replaceFirst("(?i)^(Kuya|Ate)\\s+", "");
        String first = baseName.split("\\s+")[0];
        String driverLine = hasDriver ? (honorific.isEmpty() ? first : honorific + " " + first) : "No assigned driver";
        TextView driverName = label(driverLine, compact ? 13 : 14, INK, true);
        driverName.setGravity(Gravity.CENTER);
        driverName.setMaxLines(2);
        driver.addView(driverName);

        String vehicle = clean(connection, "vehicleName");
        String plate = clean(connection, "plateNumber");
        // The bullet separator joins both parts; the two overrides below replace this text when
        // there is no driver or when it is empty.
        String details = vehicle.isEmpty() ? plate : plate.isEmpty() ? vehicle : vehicle + " • " + plate;
        if (!hasDriver) details = "Connect a school service";
        else if (details.isEmpty()) details = "Vehicle details not provided";
        TextView vehicleText = label(details, compact ? 10 : 12, GRAY, false);
        vehicleText.setGravity(Gravity.CENTER);
        driver.addView(vehicleText);
        space(driver, compact ? 8 : 12);

        LinearLayout messageButton = SyraniaViews.row(context);
        messageButton.setGravity(Gravity.CENTER);
        messageButton.setBackground(SyraniaViews.bg(Color.rgb(224, 239, 255), dp(10), 0, 0));
        messageButton.addView(new SyraniaIconView(context, SyraniaIconView.Icon.MESSAGES, hasDriver ? SyraniaViews.BLUE : GRAY),
                new LayoutParams(dp(19), dp(19)));
        TextView messageText = label("Message", compact ? 13 : 14, hasDriver ? SyraniaViews.BLUE : GRAY, true);
        messageText.setPadding(dp(5), 0, 0, 0);
        messageButton.addView(messageText);
        // The spoken description uses the full raw name, not the shortened display line.
        messageButton.setContentDescription(hasDriver
                ? "Message " + name : "No assigned driver to message");
        messageButton.setEnabled(hasDriver);
        messageButton.setAlpha(hasDriver ? 1f : .55f);
        // The listener and focus are set only with a driver, so the disabled button is never
        // clickable here.
        if (hasDriver) {
            messageButton.setOnClickListener(view -> actions.message(connection));
            messageButton.setFocusable(true);
        }
        driver.addView(messageButton, new LayoutParams(-1, dp(40)));
        LayoutParams driverParams = new LayoutParams(0, -2, 1f);
        driverParams.leftMargin = dp(3);
        card.addView(driver, driverParams);
        return card;
    }

    /**
     * The header count treats an entry as assigned unless its rideStatus is "not_riding" or it has
     * neither a connectionId nor connected == 1; null entries count toward total but never toward
     * riding. E.g. {connectionId:"a"}, {connected:1, rideStatus:"not_riding"} and {} give "1 of 3
     * assigned".
     */
    private View childrenCard(JSONArray children, boolean attendanceLoaded) {
        LinearLayout card = surface(Color.WHITE, 16);
        LinearLayout header = SyraniaViews.row(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(new SyraniaIconView(context, SyraniaIconView.Icon.PASSENGERS, SyraniaViews.BLUE),
                new LayoutParams(dp(22), dp(22)));
        TextView title = label("Children Riding Today", compact ? 13 : 15, INK, true);
        title.setPadding(dp(7), 0, dp(4), 0);
        header.addView(title, new LayoutParams(0, -2, 1f));
        int total = children == null ? 0 : children.length();
        int riding = 0;
        for (int index = 0; index < total; index++) {
            JSONObject item = children.optJSONObject(index);
            if ("not_riding".equals(clean(item, "rideStatus")) || (
                    clean(item, "connectionId").isEmpty()
                            && !(item != null && item.optInt("connected", 0) == 1))) continue;
            riding += 1;
        }
        header.addView(label(riding + " of " + total + " assigned", compact ? 11 : 12, SyraniaViews.BLUE, false));
        card.addView(header, new LayoutParams(-1, dp(compact ? 26 : 30)));

        // Covers both a null array and an empty one.
        if (total == 0) {
            TextView empty = label("No children added yet", 13, GRAY, false);
            empty.setGravity(Gravity.CENTER);
            card.addView(empty, new LayoutParams(-1, dp(50)));
        }
        for (int index = 0; index < total; index++) {
            JSONObject child = children.optJSONObject(index);
            // Null entries produce no row but are still included in the header's total.
            if (child == null) continue;
            LinearLayout row = SyraniaViews.row(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(5), dp(5), dp(5), dp(5));
            row.setBackground(SyraniaViews.bg(Color.WHITE, dp(13), Color.rgb(239, 244, 251), dp(1)));
            row.addView(avatar(child, "photoUrl", false), new LayoutParams(dp(compact ? 42 : 49), dp(compact ? 42 : 49)));
            LinearLayout identity = column();
            identity.setPadding(dp(9), 0, dp(4), 0);
            TextView name = label(clean(child, "fullName"), compact ? 14 : 16, INK, true);
            name.setMaxLines(2);
            identity.addView(name);
            identity.addView(label(clean(child, "grade"), compact ? 11 : 12, GRAY, false));
            String school = clean(child, "school");
            if (!school.isEmpty()) {
                TextView schoolText = label(school, compact ? 10 : 11, GRAY, false);
                schoolText.setMaxLines(2);
                schoolText.setEllipsize(TextUtils.TruncateAt.END);
                identity.addView(schoolText);
            }
            JSONObject homeArrival = child.optJSONObject("homeArrival");
            JSONObject schoolArrival = child.optJSONObject("schoolArrival");
            // A home arrival takes precedence over a school arrival; it counts only if its childId
            // matches this child's id and completedAt is positive.
            JSONObject latest = homeArrival == null ? schoolArrival : homeArrival;
            boolean arrived = latest != null && clean(child, "id").equals(clean(latest, "childId"))
                    && latest.optLong("completedAt") > 0;
            boolean atHome = arrived && "arrived_at_home".equals(clean(latest, "status"));
            if (arrived) {
                // Unlike the Manila-based greeting and date, this time uses the device's default
                // locale and time zone.
                identity.addView(label("Arrived " + DateFormat.getTimeInstance(
                        DateFormat.SHORT, Locale.getDefault()).format(new Date(latest.optLong("completedAt"))),
                        compact ? 11 : 12, SyraniaViews.GREEN, false));
            }
            row.addView(identity, new LayoutParams(0, -2, 1f));
            String rideStatus = clean(child, "rideStatus");
            // Here a rideStatus of "riding" alone is enough, alongside a connectionId or connected
            // == 1.
            boolean assigned = rideStatus.equals("riding") || !clean(child, "connectionId").isEmpty()
                    || child != null && child.optInt("connected", 0) == 1;
            // Precedence runs arrived, then "not_riding", then "unassigned" or not assigned, then
            // "Assigned"; e.g. rideStatus "unassigned" with a connectionId still shows
            // "Unassigned".
            String status = arrived
                    ? (atHome ? "✓  At home" : "✓  At school")
                    : rideStatus.equals("not_riding") ? "Not Riding"
                    : rideStatus.equals("unassigned") || !assigned ? "Unassigned" : "Assigned";
            // Arrived statuses are green and bold on a pale green pill; all others are gray on a
            // gray pill.
            TextView statusText = label(status, compact ? 11 : 12, arrived ? SyraniaViews.GREEN : GRAY, arrived);
            statusText.setGravity(Gravity.CENTER);
            statusText.setPadding(dp(8), dp(8), dp(8), dp(8));
            statusText.setBackground(SyraniaViews.bg(arrived
                    ? Color.rgb(227, 250, 237) : Color.rgb(235, 239, 246), dp(18), 0, 0));
            row.addView(statusText);
            TextView chevron = label("›", 26, GRAY, false);
            chevron.setGravity(Gravity.CENTER);
            row.addView(chevron, new LayoutParams(dp(22), dp(40)));
            // Passes the child's id, or "" when the entry has none.
            row.setOnClickListener(view -> actions.child(clean(child, "id")));
            row.setFocusable(true);
            // Read as one phrase so screen readers announce name, grade and status together with
            // the action.
            row.setContentDescription(clean(child, "fullName") + ", " + clean(child, "grade")
                    + ", " + status + ". Open child profile");
            LayoutParams rowParams = new LayoutParams(-1, -2);
            rowParams.topMargin = dp(5);
            card.addView(row, rowParams);
        }
        return card;
    }

    /**
     * A tinted card with a round "i" badge and fixed text; it reads no data.
     */
    private View information() {
        LinearLayout card = surface(Color.rgb(236, 246, 255), 15);
        card.setOrientation(HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = label("i", 20, Color.WHITE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(SyraniaViews.bg(Color.rgb(78, 148, 255), dp(18), 0, 0));
        card.addView(badge, new LayoutParams(dp(30), dp(30)));
        LinearLayout textColumn = column();
        textColumn.setPadding(dp(10), 0, 0, 0);
        textColumn.addView(label("We'll notify you when the driver starts the trip.", compact ? 12 : 13, INK, true));
        space(textColumn, 4);
        textColumn.addView(label("You'll see the live map and real-time updates here.", compact ? 11 : 12, GRAY, false));
        card.addView(textColumn, new LayoutParams(0, -2, 1f));
        return card;
    }

    /**
     * A white card with the shield image and fixed text; it reads no data.
     */
    private View safety() {
        LinearLayout card = surface(Color.WHITE, 15);
        card.setOrientation(HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        ImageView shield = new ImageView(context);
        shield.setImageResource(R.drawable.syrania_safety_shield);
        shield.setPadding(dp(9), dp(9), dp(9), dp(9));
        shield.setBackground(SyraniaViews.bg(Color.rgb(231, 242, 255), dp(12), 0, 0));
        shield.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(shield, new LayoutParams(dp(42), dp(42)));
        LinearLayout textColumn = column();
        textColumn.setPadding(dp(10), 0, 0, 0);
        textColumn.addView(label("A safer school journey", compact ? 13 : 14, INK, true));
        space(textColumn, 4);
        textColumn.addView(label("Syrania keeps your child's ride safe and sound.", compact ? 11 : 12, GRAY, false));
        card.addView(textColumn, new LayoutParams(0, -2, 1f));
        return card;
    }

    /**
     * The placeholder icon is always added; a photo view covering the whole frame is added over it
     * only when the URL is non-blank. Drivers get a 50dp-radius background with an oval clip,
     * children a 14dp rounded rectangle, so the photo's clip matches the frame's shape.
     */
    private View avatar(JSONObject record, String key, boolean driver) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackground(SyraniaViews.bg(Color.rgb(229, 240, 253), dp(driver ? 50 : 14), 0, 0));
        frame.addView(new SyraniaIconView(context, driver ? SyraniaIconView.Icon.DRIVER : SyraniaIconView.Icon.ACCOUNT,
                Color.rgb(126, 148, 179)), new FrameLayout.LayoutParams(dp(driver ? 34 : 25),
                dp(driver ? 34 : 25), Gravity.CENTER));
        String url = clean(record, key);
        if (!url.isEmpty()) {
            ImageView photo = new ImageView(context);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setClipToOutline(true);
            photo.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    if (driver) outline.setOval(0, 0, view.getWidth(), view.getHeight());
                    else outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(14));
                }
            });
            frame.addView(photo, new FrameLayout.LayoutParams(-1, -1));
            // Called after the photo is added to the frame, so the target already has its parent
            // and layout params.
            actions.photo(url, photo);
        }
        return frame;
    }
}
