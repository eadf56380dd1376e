/*
 * Shows a scrolling parent home screen used when no trip is being tracked. It holds a header, a
 * live date and time row, the selected child, a status card with the notification state, and the
 * school-service section with driver contact buttons and pickup, school and history rows. The
 * constructor builds every section once from the child and driver JSON objects, reading each field
 * through value() so missing, null or blank entries show placeholder text. Each tap is forwarded
 * to the matching Actions callback. The clock runnable keeps the time row current while the view
 * is attached, and updateNotifications can change the notification line later without a rebuild.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class ParentIdleHomeView extends ScrollView {
    private static final int INK = 0xFF050505;
    private static final int GRAY = 0xFF555B6A;
    private static final int YELLOW = 0xFFFFDF43;

    /**
     * Callbacks supplied by the host; each one is wired to exactly one control in this view, which
     * performs no action of its own on a tap.
     */
    interface Actions {
        void notifications();
        void child();
        void pickup();
        void school();
        void call();
        void message();
        void history();
    }

    /**
     * True on screens shorter than 720dp; it shrinks the child avatar, the child row height, the
     * status icon and the status headline.
     */
    private final boolean compact;
    private final LinearLayout page;
    private final TextView date;
    private final TextView time;
    private final TextView notificationLabel;
    private final TextView notificationCheck;
    /**
     * Refreshes the clock and, while attached, reschedules itself for the next minute boundary.
     * For example, at 42.3 s past the minute, now % 60000 is 42300, so the delay is 17700 ms and
     * the next run lands on the minute.
     */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            updateClock(System.currentTimeMillis());
            if (isAttachedToWindow()) {
                postDelayed(this, 60000 - System.currentTimeMillis() % 60000);
            }
        }
    };

    ParentIdleHomeView(Context context, View header, View childCircle, View serviceCircle,
                       JSONObject child, JSONObject driver, boolean noActiveTrip,
                       boolean notificationsEnabled, Actions actions) {
        super(context);
        compact = context.getResources().getConfiguration().screenHeightDp < 720;
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setBackgroundColor(Color.WHITE);

        // page must exist before the first rule() call, because rule() always appends to page.
        page = column();
        page.setPadding(dp(17), dp(4), dp(17), dp(14));
        addView(page, new LayoutParams(-1, -2));

        page.addView(header, new LinearLayout.LayoutParams(-1, dp(54)));
        rule();

        LinearLayout dateRow = SyraniaViews.row(context);
        dateRow.setGravity(Gravity.CENTER_VERTICAL);
        date = label("", 12, false);
        time = label("", 12, false);
        time.setGravity(Gravity.RIGHT);
        dateRow.addView(date, new LinearLayout.LayoutParams(0, -2, 1));
        dateRow.addView(time);
        page.addView(dateRow, new LinearLayout.LayoutParams(-1, dp(36)));
        rule();
        // Fills the date and time at once, so the row is not blank before attachment posts the
        // clock runnable.
        updateClock(System.currentTimeMillis());

        LinearLayout childRow = SyraniaViews.row(context);
        childRow.setGravity(Gravity.CENTER_VERTICAL);
        childRow.addView(childCircle, new LinearLayout.LayoutParams(dp(compact ? 50 : 59), dp(compact ? 50 : 59)));
        LinearLayout childText = column();
        childText.setPadding(dp(14), 0, dp(6), 0);
        childText.addView(label(value(child, "fullName", "No child added"), 18, true));
        String grade = value(child, "grade", "");
        String school = value(child, "school", "");
        // The " · " separator appears only when both grade and school are non-empty; a grade of
        // "3" with no school shows just "3".
        childText.addView(label(grade + (grade.isEmpty() || school.isEmpty() ? "" : " · ") + school, 13, false));
        childRow.addView(childText, new LinearLayout.LayoutParams(0, -2, 1));
        SyraniaIconView childChevron = new SyraniaIconView(context, SyraniaIconView.Icon.CHEVRON, GRAY);
        childChevron.setRotation(90);
        childRow.addView(childChevron, new LinearLayout.LayoutParams(dp(24), dp(24)));
        childRow.setContentDescription("Choose child or open child profile");
        childRow.setOnClickListener(view -> actions.child());
        page.addView(childRow, new LinearLayout.LayoutParams(-1, dp(compact ? 69 : 77)));
        rule();

        LinearLayout empty = column();
        empty.setPadding(dp(20), dp(18), dp(20), dp(18));
        empty.setBackground(SyraniaViews.bg(0xFFF3F4F6, dp(12), 0, 0));
        FrameLayout icon = new FrameLayout(context);
        icon.setBackground(SyraniaViews.bg(0xFFFFEDAA, dp(34), 0, 0));
        // Draws a bus outline in a 28×24 unit space, scaled to the view's actual size so it fills
        // the 39dp box.
        icon.addView(new View(context) {
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.save();
                canvas.scale(getWidth() / 28f, getHeight() / 24f);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(INK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.8f);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                Path busOutline = new Path();
                busOutline.moveTo(5, 18); busOutline.lineTo(3, 18); busOutline.quadTo(2, 18, 2, 16);
                busOutline.lineTo(2, 7); busOutline.quadTo(2, 4, 5, 4); busOutline.lineTo(17, 4);
                busOutline.quadTo(18, 4, 19, 6); busOutline.lineTo(25, 12); busOutline.lineTo(25, 17);
                busOutline.quadTo(25, 18, 23, 18);
                canvas.drawPath(busOutline, paint);
                canvas.drawLine(9, 18, 17, 18, paint); canvas.drawLine(2, 10, 23, 10, paint);
                canvas.drawLine(11, 4, 11, 10, paint); canvas.drawLine(17, 4, 17, 10, paint);
                canvas.drawCircle(7, 18, 2.5f, paint); canvas.drawCircle(20, 18, 2.5f, paint);
                canvas.restore();
            }
        }, new FrameLayout.LayoutParams(dp(39), dp(39), Gravity.CENTER));
        empty.addView(icon, new LinearLayout.LayoutParams(dp(compact ? 54 : 64), dp(compact ? 54 : 64)));
        space(empty, 12);
        // noActiveTrip switches the headline and body between the settled "no trip" text and the
        // pending "checking" text.
        empty.addView(label(noActiveTrip ? "No active trip" : "Checking trip status…",
                compact ? 27 : 31, true));
        space(empty, 6);
        empty.addView(label(noActiveTrip ? "We’ll notify you when your school service starts."
                        : "Your school-service details are ready while we check the latest trip status.",
                compact ? 15 : 16, false));
        space(empty, 17);
        LinearLayout notify = SyraniaViews.row(context);
        notify.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout bell = new FrameLayout(context);
        bell.addView(new SyraniaIconView(context, SyraniaIconView.Icon.BELL, INK),
                new FrameLayout.LayoutParams(dp(27), dp(31), Gravity.CENTER_VERTICAL | Gravity.LEFT));
        // Starts as a check mark, but updateNotifications below overwrites it according to
        // notificationsEnabled.
        notificationCheck = label("✓", 12, true);
        notificationCheck.setGravity(Gravity.CENTER);
        notificationCheck.setBackground(SyraniaViews.bg(YELLOW, dp(10), 0, 0));
        bell.addView(notificationCheck, new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.BOTTOM | Gravity.RIGHT));
        notify.addView(bell, new LinearLayout.LayoutParams(dp(33), dp(33)));
        notificationLabel = label("", 14, false);
        notificationLabel.setPadding(dp(11), 0, 0, 0);
        notify.addView(notificationLabel, new LinearLayout.LayoutParams(0, -2, 1));
        notify.setContentDescription("Notification settings");
        notify.setOnClickListener(view -> actions.notifications());
        empty.addView(notify);
        // Must run after notificationLabel and notificationCheck are assigned, since it writes to
        // both.
        updateNotifications(notificationsEnabled);
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(-1, -2);
        emptyParams.topMargin = dp(15);
        emptyParams.bottomMargin = dp(17);
        page.addView(empty, emptyParams);

        TextView serviceHeading = label("YOUR SCHOOL SERVICE", 14, true);
        serviceHeading.setTextColor(GRAY);
        serviceHeading.setLetterSpacing(0.025f);
        page.addView(serviceHeading, new LinearLayout.LayoutParams(-1, dp(32)));
        rule();

        LinearLayout driverRow = SyraniaViews.row(context);
        driverRow.setGravity(Gravity.CENTER_VERTICAL);
        driverRow.addView(serviceCircle, new LinearLayout.LayoutParams(dp(59), dp(59)));
        LinearLayout driverText = column();
        driverText.setPadding(dp(13), 0, dp(6), 0);
        driverText.addView(label(value(driver, "driverName", "No school service connected"), 16, true));
        // Prefers vehicleName, falls back to vehicleType, and then to an empty string, in which
        // case the plate stands alone with no leading space.
        String vehicle = value(driver, "vehicleName", value(driver, "vehicleType", ""));
        String plate = value(driver, "plateNumber", "");
        driverText.addView(label(vehicle + (vehicle.isEmpty() || plate.isEmpty() ? "" : " ") + plate, 13, false));
        driverRow.addView(driverText, new LinearLayout.LayoutParams(0, -2, 1));
        // Call is enabled only when driverMobile is non-blank; message is enabled when
        // connectionId, or failing that id, is non-blank.
        driverRow.addView(contact(SyraniaIconView.Icon.PHONE, "Call driver",
                !value(driver, "driverMobile", "").isEmpty(), actions::call), new LinearLayout.LayoutParams(dp(48), dp(48)));
        View message = contact(SyraniaIconView.Icon.MESSAGES, "Message driver",
                !value(driver, "connectionId", value(driver, "id", "")).isEmpty(), actions::message);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        messageParams.leftMargin = dp(11);
        driverRow.addView(message, messageParams);
        page.addView(driverRow, new LinearLayout.LayoutParams(-1, dp(82)));
        rule();

        page.addView(detail(SyraniaIconView.Icon.HOME, "Pick up point",
                        value(child, "pickupAddress", "Pickup point not set"), "Open pickup point", actions::pickup),
                new LinearLayout.LayoutParams(-1, -2));
        rule();
        page.addView(detail(SyraniaIconView.Icon.SCHOOL, "School",
                        value(child, "school", "School not assigned"), "Open assigned school", actions::school),
                new LinearLayout.LayoutParams(-1, -2));
        rule();
        space(page, 12);
        rule();
        // An empty kicker makes detail() skip the small label line, so this row shows only its
        // main text.
        page.addView(detail(SyraniaIconView.Icon.CLOCK, "", "View trip history", "View trip history", actions::history),
                new LinearLayout.LayoutParams(-1, -2));
        rule();
    }

    private int dp(float value) { return SyraniaViews.dp(getContext(), value); }
    private LinearLayout column() {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }
    private TextView label(String value, float size, boolean bold) {
        return SyraniaViews.text(getContext(), value, size, bold ? INK : GRAY, bold);
    }
    /**
     * Returns the fallback when the object is null, the key is absent or JSON null, or the value
     * trims to empty; otherwise it returns the trimmed value. optString turns non-string values
     * such as numbers into their text form.
     */
    private static String value(JSONObject object, String key, String fallback) {
        if (object == null || object.isNull(key)) return fallback;
        String value = object.optString(key, "").trim();
        return value.isEmpty() ? fallback : value;
    }
    private void space(LinearLayout parent, int height) {
        parent.addView(SyraniaViews.gap(getContext(), height));
    }
    /**
     * Rules are always appended to page, so they are placed between sections of the page rather
     * than inside nested containers.
     */
    private void rule() {
        View line = new View(getContext());
        line.setBackgroundColor(0xFFDDE1E8);
        page.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
    }
    /**
     * A disabled contact is dimmed to 35% alpha, and its click listener also checks the flag, so
     * the action never runs while the contact is disabled.
     */
    private View contact(SyraniaIconView.Icon icon, String description, boolean enabled, Runnable action) {
        FrameLayout circle = new FrameLayout(getContext());
        circle.setBackground(SyraniaViews.bg(Color.WHITE, dp(8), 0xFFDCE0E7, dp(1)));
        circle.addView(new SyraniaIconView(getContext(), icon, INK),
                new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
        circle.setContentDescription(description);
        circle.setEnabled(enabled);
        circle.setAlpha(enabled ? 1 : 0.35f);
        circle.setOnClickListener(view -> { if (enabled) action.run(); });
        return circle;
    }
    /**
     * access becomes the content description for the whole row, so screen readers announce an
     * action rather than the separate text pieces.
     */
    private View detail(SyraniaIconView.Icon icon, String kicker, String main, String access, Runnable action) {
        LinearLayout row = SyraniaViews.row(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(69));
        row.setPadding(dp(5), dp(12), 0, dp(12));
        row.addView(new SyraniaIconView(getContext(), icon, INK), new LinearLayout.LayoutParams(dp(34), dp(34)));
        LinearLayout text = column();
        text.setPadding(dp(20), 0, dp(8), 0);
        if (!kicker.isEmpty()) text.addView(label(kicker, 12, false));
        TextView mainText = label(main, 16, true);
        // Limiting the main text to three lines keeps long addresses from stretching the row
        // without bound.
        mainText.setMaxLines(3);
        text.addView(mainText);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(new SyraniaIconView(getContext(), SyraniaIconView.Icon.CHEVRON, INK),
                new LinearLayout.LayoutParams(dp(21), dp(23)));
        row.setContentDescription(access);
        row.setOnClickListener(view -> action.run());
        return row;
    }
    void updateNotifications(boolean enabled) {
        notificationLabel.setText(enabled ? "Notifications enabled" : "Enable notifications");
        notificationCheck.setText(enabled ? "✓" : "!");
    }
    /**
     * Always formats in the Asia/Manila zone with English names, whatever the device settings, for
     * example "Monday, 3 March" and "4:07 PM". New formatters are created on each call.
     */
    void updateClock(long milliseconds) {
        Date now = new Date(milliseconds);
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        TimeZone manila = TimeZone.getTimeZone("Asia/Manila");
        dateFormat.setTimeZone(manila); timeFormat.setTimeZone(manila);
        date.setText(dateFormat.format(now));
        time.setText(timeFormat.format(now));
    }
    /**
     * Removing the callback before posting ensures that attaching the view again never starts a
     * second clock loop.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); removeCallbacks(clock); post(clock); }
    /**
     * Stops the minute loop; the runnable also checks attachment before it reschedules itself.
     */
    @Override protected void onDetachedFromWindow() { removeCallbacks(clock); super.onDetachedFromWindow(); }
}
