/*
 * Builds every subscription screen in code and moves the user through plan choice, family add-ons,
 * review, hosted payment and verification. Data comes from GET /api/subscription, which accept()
 * copies into shared fields, and from POSTs to /api/subscription/checkout whose action is REVIEW,
 * CHECKOUT, VERIFY or ACKNOWLEDGE. Each screen is rebuilt from scratch by basePage and handed to
 * the host, and the page field records which one is showing so back(), resume() and late callbacks
 * can tell whether they still apply. The usual order is open, render, review, showReview,
 * checkout, paymentPage with verify polling, success, finishSuccess; close() stops timers and
 * makes later responses be dropped.
 */
package com.syrania.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syrania+ subscription screens: plan choice, family add-ons, review,
 * payment and verification. Quotes and payment status come from the server.
 */
final class SubscriptionFlow {
    /**
     * Callbacks the flow relies on to put its views on screen and to leave it. show receives each
     * freshly built page root, and updated receives every snapshot that accept() takes in. The add
     * and navigation calls other than manageMember are made right after close(). The three default
     * methods do nothing unless the host overrides them.
     */
    interface Host {
        void show(View view);
        void back();
        void updated(JSONObject subscription);
        void addStudent();
        void addGuardian();
        void home();
        default void trips() {}
        default void children() {}
        default void manageMember(JSONObject member) {}
    }

    /**
     * One-shot burst of 32 pieces that falls and fades over 1.8 seconds after start(). It redraws
     * itself every frame until then and is hidden from accessibility services.
     */
    private static final class Confetti extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        long began;

        Confetti(Activity activity) {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void start() {
            began = SystemClock.uptimeMillis();
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // began stays 0 until start(), so a freshly attached view draws nothing.
            if (began == 0L) return;
            // Fraction of the 1,800 ms run that has passed. For example, 900 ms after start gives
            // 0.5. At 1 or more the burst is over, and returning here also ends the frame loop
            // below.
            float progress = (SystemClock.uptimeMillis() - began) / 1_800f;
            if (progress >= 1f) return;
            int[] colors = {SyraniaViews.BLUE, SyraniaViews.ORANGE, 0xFF6BCEAD};
            for (int index = 0; index < 32; index++) {
                paint.setColor(colors[index % colors.length]);
                // Fades with time: at progress 0.5 every piece is drawn at alpha 127.
                paint.setAlpha((int) ((1f - progress) * 255));
                // Spreads the pieces across the width without randomness. Index 2 gives 146 % 101
                // = 45, so that piece sits at 45/101 of the width on every frame.
                float x = (index * 73 % 101) / 101f * getWidth();
                // Quadratic fall, so pieces speed up: at progress 0.5 they are a quarter of the
                // way down. A fixed per-piece offset of 0 to 34 pixels is added, e.g. index 3
                // gives 51 % 35 = 16.
                float y = progress * progress * getHeight() + (index * 17 % 35);
                canvas.save();
                // Each piece spins around its own position. save/restore keeps this rotation from
                // piling onto the next piece.
                canvas.rotate(progress * 200 + index * 31, x, y);
                // Every fifth piece (index 0, 5, 10, …) is a dot; the rest are small 4×9 strips.
                if (index % 5 == 0) canvas.drawCircle(x, y, 4, paint);
                else canvas.drawRect(x, y, x + 4, y + 9, paint);
                canvas.restore();
            }
            // Asks for another frame. The early returns above skip this call, so the loop ends by
            // itself once progress reaches 1.
            postInvalidateOnAnimation();
        }
    }

    /**
     * Draws the pin-shaped face in the hero card from paths laid out on a 90 by 125 grid.
     */
    private static final class Mascot extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Mascot(Activity activity) { super(activity); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Maps the 90×125 design grid onto whatever size the view is given, so the same
            // coordinates fit the 75×105 dp slot that hero() uses.
            canvas.scale(getWidth() / 90f, getHeight() / 125f);
            paint.setColor(SyraniaViews.BLUE);
            Path pin = new Path();
            pin.moveTo(46, 112);
            pin.cubicTo(25, 94, 7, 73, 7, 53);
            pin.cubicTo(7, 2, 85, 2, 85, 53);
            pin.cubicTo(85, 73, 67, 95, 46, 112);
            canvas.drawPath(pin, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(46, 51, 28, paint);
            paint.setColor(SyraniaViews.BLUE);
            canvas.drawCircle(36, 46, 4, paint);
            canvas.drawCircle(56, 46, 4, paint);
            // The mouth and the two accent strokes are drawn as round-capped 4-unit lines instead
            // of filled shapes.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawArc(33, 48, 59, 68, 20, 140, false, paint);
            paint.setColor(SyraniaViews.ORANGE);
            canvas.drawLine(68, 5, 72, 0, paint);
            canvas.drawLine(83, 17, 89, 12, paint);
            // Puts the style back to fill because the same Paint is reused. Without this, the next
            // onDraw would draw the pin and eyes as outlines.
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }
    }

    private static final int SUCCESS = 0xFF008E63;
    private static final int PALE = 0xFFE8F4FF;
    private static final int BORDER = 0xFFE3EDF8;

    private final Activity activity;
    private final SyraniaApi api;
    private final Host host;
    /**
     * Main-thread handler that carries both the 60-second refresh timer and the 8-second payment
     * poll. removeCallbacksAndMessages(null) on it cancels both at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ScrollView scroller;
    private LinearLayout content;
    private AlertDialog progressDialog;
    private FrameLayout pageRoot;
    private FrameLayout memberSheet;
    private Button primaryAction;
    /**
     * Last subscription body taken by accept(). Price, member and renewal reads go through it, so
     * it must be set before any render call.
     */
    private JSONObject snapshot;
    /**
     * Latest checkout response from REVIEW, CHECKOUT or VERIFY. showReview, paymentPage and
     * success read its quote and checkout link.
     */
    private JSONObject order;
    /**
     * Name of the screen currently built: "plan", "review", "payment", "failed", "success" or
     * "error". back(), resume(), refreshRenewal() and verify() check it to decide whether they
     * still apply.
     */
    private String page = "plan";
    /**
     * Billing cycle picked for the next review, "monthly" or "annual". It can differ from the
     * snapshot's billingInterval until a review is confirmed.
     */
    private String cycle = "monthly";
    /**
     * students and guardians are the requested additional counts sent in every checkout request,
     * kept within 0..20 by the counters. The current pair holds what the server's add-on summary
     * says is already paid.
     */
    private int students;
    private int guardians;
    private int currentStudents;
    private int currentGuardians;
    private boolean active;
    private boolean expired;
    /**
     * Set only by preview(). While it is true, review, checkout, verify and the refresh timer all
     * stay off, so the screens can be shown without any checkout calls.
     */
    private boolean preview;
    /**
     * Sent as intent "renew" when true and "update" otherwise. Renewal buttons set it; the other
     * review paths clear it.
     */
    private boolean renewIntent;
    private boolean choosingPlan;
    private boolean guardianTab;
    /**
     * True while a review or checkout request is out, set through setBusy. It blocks back(), the
     * primary button and the member sheet.
     */
    private boolean busy;
    /**
     * Keeps at most one VERIFY request in flight at a time.
     */
    private boolean checking;
    /**
     * Set by close(). Network callbacks check it so a response arriving after the user has left
     * does not rebuild the screen.
     */
    private boolean closed;
    private boolean refreshing;
    private LinearLayout totals;
    private TextView studentCount;
    private TextView guardianCount;
    /**
     * Order id from the last REVIEW response. While it is non-empty it is sent with every request
     * and lets resume() and verify() poll. Retry paths clear it to force a fresh quote.
     */
    private String orderId = "";
    /**
     * Counts chosen in the add-members sheet. They are added on top of the paid counts when its
     * review button is pressed.
     */
    private int addedStudents;
    private int addedGuardians;
    private TextView sheetStudentCount;
    private TextView sheetGuardianCount;
    private TextView sheetCost;
    private Button sheetReview;

    SubscriptionFlow(Activity activity, SyraniaApi api, Host host) {
        this.activity = activity;
        this.api = api;
        this.host = host;
    }

    /**
     * Clears closed so callbacks work again after an earlier close(). It then shows the loading
     * page and fetches the subscription. A non-2xx or empty response shows an error page whose
     * retry calls open() again.
     */
    void open() {
        closed = false;
        loading();
        api.get("/api/subscription", (code, body, bytes, form) -> {
            if (closed) return;
            if (code >= 200 && code < 300 && body != null) {
                accept(body);
                render();
                // A confirmed payment with a pending order goes straight to the verification page,
                // so the user sees it finish instead of the plan screen. The isNull check is
                // needed because org.json's optString turns a JSON null into the text "null",
                // which the isEmpty check alone would let through.
                if ("confirmed".equals(body.optString("paymentStatus"))
                        && !body.isNull("pendingOrderId")
                        && !body.optString("pendingOrderId").isEmpty()) {
                    // Setting orderId before verify() matters, since verify returns at once while
                    // it is empty.
                    orderId = body.optString("pendingOrderId");
                    paymentPage("Confirming your subscription…");
                    verify();
                }
            } else {
                errorPage("We couldn’t load your subscription. Please try again.",
                        this::open);
            }
        });
    }

    /**
     * Shows the screens from a body supplied by the caller, without a fetch. preview stays true
     * for the rest of this instance, as nothing else here resets it.
     */
    void preview(JSONObject body) {
        preview = true;
        accept(body);
        render();
    }

    /**
     * Copies one subscription response into the shared fields and tells the host. The requested
     * counts are reset to the paid counts, so any unsaved selection is lost; refreshRenewal saves
     * the selection and puts it back around this call.
     */
    private void accept(JSONObject body) {
        snapshot = body;
        host.updated(body);
        active = body.optBoolean("hasPlus");
        // Expired means no plus access while the status is something other than FREE. A missing
        // status counts as FREE, so a body without hasPlus or status is neither active nor expired
        // and leads to plan selection.
        expired = !active && !"FREE".equals(body.optString("status", "FREE"));
        cycle = body.optString("billingInterval", "monthly");
        JSONObject addons = body.optJSONObject("familyAddons");
        JSONObject summary = addons == null ? null : addons.optJSONObject("summary");
        // A missing familyAddons or summary means no paid add-ons, i.e. 0 of each.
        currentStudents = summary == null ? 0 : summary.optInt("additionalStudents");
        currentGuardians = summary == null ? 0 : summary.optInt("additionalGuardians");
        students = currentStudents;
        guardians = currentGuardians;
    }

    /**
     * Marks the flow closed so pending callbacks bail out, drops the sheet reference, dismisses
     * any progress dialog and cancels every queued timer. open() clears the closed flag again.
     */
    void close() {
        closed = true;
        memberSheet = null;
        setBusy(false, "");
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs when the screen is resumed, for example after returning from the hosted checkout. On
     * the payment page it checks payment status at once; on the plan page it restarts the quiet
     * refresh loop.
     */
    void resume() {
        if (!closed && page.equals("payment") && !orderId.isEmpty()) verify();
        else if (!closed && page.equals("plan")) refreshRenewal();
    }

    /**
     * Quietly reloads the subscription every 60 s while the plan screen is shown. During a request
     * or with the member sheet open it waits for the next tick, and off the plan page it stops, so
     * the page never redraws under the user.
     */
    private void refreshRenewal() {
        // refreshing stops a second fetch from starting while one is still pending.
        if (closed || preview || refreshing || !page.equals("plan")) return;
        if (busy || memberSheet != null) {
            handler.removeCallbacks(renewalRefresh);
            handler.postDelayed(renewalRefresh, 60_000);
            return;
        }
        refreshing = true;
        api.get("/api/subscription", (code, body, bytes, form) -> {
            refreshing = false;
            if (closed || !page.equals("plan")) return;
            if (!busy && memberSheet == null && code >= 200 && code < 300 && body != null) {
                // accept() resets the counts and cycle to the server values. Saving and restoring
                // them stops a background refresh from undoing choices made on the plan page.
                int previousStudents = students;
                int previousGuardians = guardians;
                String previousCycle = cycle;
                accept(body);
                students = previousStudents;
                guardians = previousGuardians;
                cycle = previousCycle;
                // Rebuilds while keeping the scroll position, so the refreshed page does not jump
                // to the top.
                rerenderAtPosition();
            }
            // Rescheduled even after a failed request, so a network error only skips one tick.
            handler.removeCallbacks(renewalRefresh);
            handler.postDelayed(renewalRefresh, 60_000);
        });
    }

    /**
     * Kept as one Runnable instance, because removeCallbacks only cancels the same instance that
     * postDelayed queued.
     */
    private final Runnable renewalRefresh = this::refreshRenewal;

    /**
     * Back works in layers, innermost first. It is ignored while a request is busy. Otherwise it
     * closes the member sheet, or leaves plan-change mode and restores the snapshot's cycle, or
     * leaves success through acknowledgement, or drops review and payment back to the main screen.
     * Only when none of these apply does it close the flow and tell the host.
     */
    void back() {
        if (busy) return;
        if (memberSheet != null) {
            dismissMembers();
            return;
        }
        if (choosingPlan) {
            choosingPlan = false;
            cycle = snapshot.optString("billingInterval", "monthly");
            render();
            return;
        }
        if (page.equals("success")) finishSuccess(false);
        else if (page.equals("review") || page.equals("payment")) {
            // Stops the pending payment poll before the main screen is rebuilt. render restarts
            // the refresh timer itself.
            handler.removeCallbacksAndMessages(null);
            render();
        } else if (!restoring) {
            close();
            host.back();
        } else {
            restoring = false;
            render();
        }
    }

    /**
     * When set, back() clears it and re-renders instead of leaving the flow.
     */
    private boolean restoring;

    private int dp(float value) { return SyraniaViews.dp(activity, value); }

    /**
     * Converts centavos to a peso string with US digit grouping and no forced decimals: 178800 →
     * "₱1,788", 17900 → "₱179", 4950 → "₱49.5".
     */
    private String money(int centavos) {
        return "₱" + NumberFormat.getNumberInstance(Locale.US).format(centavos / 100d);
    }

    /**
     * Turns an ISO-8601 timestamp from the server into a short date in Philippine time. Empty or
     * missing values, the text "null" (org.json's form of JSON null) and anything unparsable all
     * show "Not scheduled".
     */
    private String date(String value) {
        if (value == null || value.isEmpty() || value.equals("null")) return "Not scheduled";
        // SimpleDateFormat's Z pattern reads offsets like +0800 but not Z or +08:00. So a trailing
        // Z becomes +0000 and the colon in an offset is dropped, turning "+08:00" into "+0800".
        String raw = value.replace("Z", "+0000")
                .replaceAll("([+-]\\d{2}):(\\d{2})$", "$1$2");
        // Tries the form with milliseconds first, then the form without. Strict parsing makes a
        // mismatched pattern throw, so the next one gets its turn.
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
                parser.setLenient(false);
                SimpleDateFormat out = new SimpleDateFormat("MMM d, yyyy", Locale.US);
                // Output is pinned to Asia/Manila rather than the device zone, so the same instant
                // prints as the same day on every device.
                out.setTimeZone(TimeZone.getTimeZone("Asia/Manila"));
                return out.format(parser.parse(raw));
            } catch (Exception ignored) {}
        }
        return "Not scheduled";
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    /**
     * Standard white card with rounded corners, a thin border and slight elevation. Several
     * callers then reset its elevation or padding.
     */
    private LinearLayout panel() {
        LinearLayout result = column();
        result.setPadding(dp(16), dp(14), dp(16), dp(14));
        result.setBackground(SyraniaViews.bg(
                0xFFFFFFFF, dp(20), BORDER, dp(1)));
        result.setElevation(dp(1));
        return result;
    }

    private void space(LinearLayout parent, int value) {
        parent.addView(SyraniaViews.gap(activity, value));
    }

    private TextView label(String value, int size, int color, boolean bold) {
        return SyraniaViews.text(activity, value, size, color, bold);
    }

    /**
     * Adds a heading with fixed spacing to the main column. A null subtitle skips the second line
     * and its gap.
     */
    private void section(String title, String subtitle) {
        space(content, 18);
        content.addView(label(title, 19, SyraniaViews.NAVY, true));
        if (subtitle != null) {
            space(content, 5);
            content.addView(label(subtitle, 12, SyraniaViews.MUTED, false));
        }
        space(content, 10);
    }

    /**
     * Throws away the current screen and builds a new one: a header with back chevron, title and
     * logo, then a scrolling content column. Only the title "Subscription" also gets the bottom
     * navigation bar. content, scroller and pageRoot are replaced, so any views held from before
     * this call belong to the old screen.
     */
    private void basePage(String title) {
        // Cleared because the old button goes with the old page. cta() sets it again if this page
        // has one.
        primaryAction = null;
        LinearLayout page = column();
        page.setBackgroundColor(0xFFFFFFFF);

        LinearLayout header = SyraniaViews.row(activity);
        header.setPadding(dp(8), dp(5), dp(12), dp(5));
        FrameLayout back = new FrameLayout(activity);
        SyraniaIconView chevron = new SyraniaIconView(
                activity, SyraniaIconView.Icon.CHEVRON, SyraniaViews.NAVY);
        chevron.setRotation(180);
        back.addView(chevron, new FrameLayout.LayoutParams(
                dp(22), dp(22), Gravity.CENTER));
        // Routes through back(), so the busy, sheet and plan-change checks apply to the header
        // chevron too.
        back.setOnClickListener(v -> back());
        back.setContentDescription("Back");
        back.setFocusable(true);
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(label(title, 20, SyraniaViews.NAVY, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView brand = SyraniaViews.image(activity, R.drawable.syrania_brand, 0);
        brand.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        header.addView(brand, new LinearLayout.LayoutParams(dp(84), dp(38)));
        page.addView(header);

        scroller = new ScrollView(activity);
        scroller.setFillViewport(true);
        scroller.setVerticalScrollBarEnabled(false);
        content = column();
        content.setPadding(dp(16), dp(6), dp(16), dp(20));
        scroller.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(scroller, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (title.equals("Subscription")) {
            page.addView(ParentSectionView.navigation(activity, "More", choice -> {
                // Every bottom-bar choice closes the flow first. Any choice other than Home, Trips
                // or Children goes to host.back().
                close();
                if (choice.equals("Home")) host.home();
                else if (choice.equals("Trips")) host.trips();
                else if (choice.equals("Children")) host.children();
                else host.back();
            }), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));
        }
        // An open member sheet lived in the previous root, so the reference is dropped along with
        // it.
        memberSheet = null;
        pageRoot = new FrameLayout(activity);
        pageRoot.setBackgroundColor(0xFFFFFFFF);
        pageRoot.addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host.show(pageRoot);
        activity.getWindow().setStatusBarColor(0xFFFFFFFF);
    }

    /**
     * Top banner card holding three benefit rows, with the drawn mascot pinned to its top-right
     * corner.
     */
    private void hero() {
        FrameLayout hero = new FrameLayout(activity);
        hero.setBackground(SyraniaViews.gradient(
                0xFFE5F5FF, 0xFFDCEEFF, dp(22)));
        LinearLayout copy = column();
        copy.setPadding(dp(18), dp(17), dp(12), dp(17));
        copy.addView(label("SYRANIA+", 17, SyraniaViews.BLUE, true));
        space(copy, 6);
        copy.addView(label("Peace of mind\nfor every ride", 25, SyraniaViews.NAVY, true));
        space(copy, 12);
        benefit(copy, "Live updates & alerts");
        benefit(copy, "Follow the trip in real-time");
        benefit(copy, "Includes 1 Student + 1 Guardian");
        hero.addView(copy, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Mascot mascot = new Mascot(activity);
        FrameLayout.LayoutParams mascotParams =
                new FrameLayout.LayoutParams(dp(75), dp(105), Gravity.TOP | Gravity.RIGHT);
        mascotParams.rightMargin = dp(10);
        mascotParams.topMargin = dp(10);
        hero.addView(mascot, mascotParams);
        mascot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        content.addView(hero, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * One benefit line: a small blue check-mark circle and its text, 6 dp below the previous row.
     */
    private void benefit(LinearLayout parent, String value) {
        LinearLayout row = SyraniaViews.row(activity);
        TextView check = label("✓", 11, 0xFFFFFFFF, true);
        check.setGravity(Gravity.CENTER);
        check.setBackground(SyraniaViews.bg(SyraniaViews.BLUE, dp(10), 0, 0));
        row.addView(check, new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView text = label(value, 12, SyraniaViews.NAVY, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = dp(7);
        row.addView(text, params);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(6);
        parent.addView(row, rowParams);
    }

    /**
     * Chooses the main screen. Members with current or lapsed access see their subscription page
     * unless they tapped "Change plan"; everyone else sees plan selection.
     */
    private void render() {
        if ((active || expired) && !choosingPlan) renderSubscription();
        else renderSelection();
    }

    private void renderSelection() {
        // Plan-change mode shows only the cycle choice and a review button. choosingPlan is
        // cleared as the review starts, so a later render returns to the subscription page.
        if (choosingPlan) {
            page = "plan";
            basePage("Change plan");
            planSelection();
            space(content, 20);
            cta("Review plan change", () -> {
                renewIntent = false;
                choosingPlan = false;
                review();
            });
            return;
        }
        page = "plan";
        basePage(active || expired ? "Manage Subscription" : "Choose Your Plan");
        hero();
        if (active || expired) {
            renewalBanner();
            section("Your Plan", null);
            currentPlan();
            members();
        } else planSelection();

        // Family add-on counters. The totals panel is filled by updateTotals and refilled on every
        // counter tap.
        section("Family Add-ons",
                "Need to add more family members? You can always add them later.");
        quantityRow(true);
        space(content, 7);
        quantityRow(false);
        space(content, 10);
        totals = panel();
        content.addView(totals);
        updateTotals();
        space(content, 8);
        content.addView(label("New add-ons are prorated to your current monthly "
                        + "billing boundary. Existing paid add-ons keep their expiry "
                        + "dates. Review shows your exact charge and coverage.",
                11, SyraniaViews.MUTED, false));
        space(content, 18);
        // Each wording of this button starts a plain update review, not a renewal.
        cta(active ? "Update Subscription" : expired ? "Review plan & add-ons"
                : "Continue", () -> {
            renewIntent = false;
            review();
        });
        if (!active) {
            space(content, 10);
            TextView privacy = label("🔒  Secure and encrypted payment", 11,
                    SyraniaViews.MUTED, false);
            privacy.setGravity(Gravity.CENTER);
            content.addView(privacy);
        }
        // Restarts the 60-second quiet refresh. Removing it first keeps only one timer queued.
        handler.removeCallbacks(renewalRefresh);
        if (!preview && !closed) handler.postDelayed(renewalRefresh, 60_000);
    }

    /**
     * Returns an empty object when the snapshot has no familyAddons, so callers can read from it
     * without null checks.
     */
    private JSONObject family() {
        JSONObject result = snapshot.optJSONObject("familyAddons");
        return result == null ? new JSONObject() : result;
    }

    /**
     * Monthly add-on price in centavos from the server. It falls back to 4,900 per student and
     * 5,900 per guardian when the prices object or its key is missing.
     */
    private int unitPrice(boolean student) {
        JSONObject prices = family().optJSONObject("prices");
        if (prices == null) return student ? 4900 : 5900;
        return prices.optInt(student
                ? "studentMonthlyCentavos"
                : "guardianMonthlyCentavos", student ? 4900 : 5900);
    }

    /**
     * Plan price in centavos from the snapshot's config. It falls back to 178,800 a year or 17,900
     * a month.
     */
    private int basePrice(boolean annual) {
        JSONObject config = snapshot.optJSONObject("config");
        if (config == null) return annual ? 178_800 : 17_900;
        return config.optInt(annual ? "annualPriceCentavos" : "monthlyPriceCentavos",
                annual ? 178_800 : 17_900);
    }

    /**
     * Screen for members with current or lapsed access: plan card, optional renewal banner, family
     * member tabs, paid slots and billing summary. It first resets the cycle and requested counts
     * from the snapshot, so a selection left from an abandoned review is discarded.
     */
    private void renderSubscription() {
        page = "plan";
        cycle = snapshot.optString("billingInterval", "monthly");
        students = currentStudents;
        guardians = currentGuardians;
        basePage("Subscription");
        // The yearly look follows the snapshot's billingInterval, not any cycle picked for review.
        boolean annual = snapshot.optString("billingInterval").equals("annual");
        boolean trial = snapshot.optString("status").equals("PLUS_TRIAL");
        LinearLayout plan = column();
        plan.setPadding(dp(18), dp(16), dp(18), dp(14));
        plan.setBackground(SyraniaViews.gradient(0xFFEAF4FF, 0xFFE6F2FF, dp(20)));
        plan.addView(label("CURRENT PLAN", 11, SyraniaViews.NAVY, false));
        space(plan, 5);
        LinearLayout planTitle = SyraniaViews.row(activity);
        planTitle.addView(label("Syrania+", 25, SyraniaViews.BLUE, true));
        TextView status = label(trial ? "Trial" : expired ? "Expired"
                : "Active", 12, expired ? 0xFFB32642 : SyraniaViews.BLUE,
                false);
        status.setPadding(dp(15), dp(4), dp(15), dp(4));
        status.setBackground(SyraniaViews.bg(expired ? 0xFFFFE3E9 : 0xFFC7E5FF,
                dp(16), 0, 0));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.leftMargin = dp(10);
        planTitle.addView(status, statusParams);
        plan.addView(planTitle);
        LinearLayout price = SyraniaViews.row(activity);
        price.setGravity(Gravity.BOTTOM);
        price.addView(label(money(basePrice(annual)), 40, 0xFF050E26, true));
        TextView period = label(annual ? "/year" : "/month", 18,
                0xFF050E26, true);
        period.setPadding(dp(2), 0, 0, dp(5));
        price.addView(period);
        plan.addView(price);
        plan.addView(label(annual ? "Yearly plan" : "Monthly plan", 14,
                SyraniaViews.NAVY, false));
        space(plan, 7);
        plan.addView(label("1 student + 1 guardian included", 13,
                SyraniaViews.NAVY, false));
        space(plan, 12);
        ParentSectionView.rule(plan);
        space(plan, 5);
        // Trials show when the trial ends; other plans show the end of the current paid period.
        String accessEnd = snapshot.optString(trial
                ? "trialEndsAt" : "currentPeriodEndsAt");
        LinearLayout access = SyraniaViews.row(activity);
        access.addView(label((trial ? "Trial ends "
                : expired ? "Access ended " : "Access until ")
                + date(accessEnd), 12, SyraniaViews.NAVY, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView change = label("Change plan  ›", 13, SyraniaViews.BLUE, true);
        change.setGravity(Gravity.CENTER);
        change.setMinHeight(dp(36));
        change.setOnClickListener(v -> {
            choosingPlan = true;
            render();
        });
        access.addView(change);
        plan.addView(access);
        content.addView(plan);

        // The banner shows when access has lapsed. It also shows when a renewal notice exists, is
        // not a success notice, and the plan is not a trial.
        JSONObject renewal = snapshot.optJSONObject("renewal");
        if (expired
                || renewal != null
                && !"success".equals(renewal.optString("tone"))
                && !trial) {
            renewalBanner();
        }
        space(content, 18);
        LinearLayout memberHeader = SyraniaViews.row(activity);
        memberHeader.addView(label("Family members", 21, SyraniaViews.NAVY, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.
                        WRAP_CONTENT, 1));
        TextView add = label("＋  Add member", 13, SyraniaViews.BLUE, true);
        add.setGravity(Gravity.CENTER);
        add.setPadding(dp(10), 0, dp(10), 0);
        add.setMinHeight(dp(38));
        add.setBackground(SyraniaViews.bg(0xFFFFFFFF, dp(17), SyraniaViews.BLUE, dp(1)));
        add.setOnClickListener(v -> showAddMembers());
        memberHeader.addView(add);
        content.addView(memberHeader);
        space(content, 12);
        JSONArray studentsArray = family().optJSONArray("students");
        JSONArray guardiansArray = family().optJSONArray("guardians");
        LinearLayout segments = SyraniaViews.row(activity);
        // Two tabs, students then guardians. The selected one is bold and blue, and tapping swaps
        // guardianTab and rebuilds at the same scroll position.
        for (boolean g : new boolean[]{false, true}) {
            TextView tab = label(g ? "Guardians ("
                    + (guardiansArray == null ? 0 : guardiansArray.length()) + ")"
                    : "Students (" + (studentsArray == null ? 0
                    : studentsArray.length()) + ")", 13,
                    g == guardianTab ? SyraniaViews.BLUE
                            : SyraniaViews.NAVY, g == guardianTab);
            tab.setGravity(Gravity.CENTER);
            tab.setBackground(SyraniaViews.bg(
                    g == guardianTab ? 0xFFD5EBFF : 0xFFF3F4F8,
                    dp(19), 0, 0));
            tab.setOnClickListener(v -> {
                guardianTab = g;
                rerenderAtPosition();
            });
            segments.addView(tab, new LinearLayout.LayoutParams(
                    0, dp(40), 1));
        }
        content.addView(segments);
        space(content, 8);
        // Only the members of the selected tab are listed, and each row opens its details.
        JSONArray members = guardianTab ? guardiansArray : studentsArray;
        LinearLayout memberList = column();
        if (members == null || members.length() == 0) {
            LinearLayout empty = panel();
            empty.addView(label("No " + (guardianTab
                    ? "guardians" : "students") + " added yet", 13,
                    SyraniaViews.MUTED, false));
            memberList.addView(empty);
        } else {
            for (int index = 0; index < members.length(); index++) {
                JSONObject member = members.optJSONObject(index);
                if (member == null) continue;
                LinearLayout row = panel();
                row.setElevation(0);
                row.setPadding(dp(12), dp(10), dp(10), dp(10));
                memberRow(row, member, !guardianTab);
                row.setOnClickListener(v ->
                        showMemberDetails(member, !guardianTab));
                memberList.addView(row);
                // Adds a gap between rows but not after the last one.
                if (index < members.length() - 1) space(memberList, 7);
            }
        }
        content.addView(memberList);
        space(content, 7);
        // Coverage counts come from both lists, whichever tab is selected.
        int includedStudents = covered(studentsArray);
        int includedGuardians = covered(guardiansArray);
        content.addView(label(includedStudents + " student"
                        + (includedStudents == 1 ? "" : "s") + " · "
                        + includedGuardians + " guardian"
                        + (includedGuardians == 1 ? "" : "s") + " covered",
                12, SyraniaViews.MUTED, false));
        paidSlots();

        section("Billing summary", null);
        JSONObject summary = family().optJSONObject("summary");
        // Paid add-on total per month, taken from the server summary. If totalCentavos is missing
        // it is worked out from the paid counts: 2 students and 1 guardian at default rates give
        // 2×4,900 + 5,900 = 15,700 → "₱157". With no summary at all it is 0.
        int paidAddOns = summary == null
                ? 0
                : summary.optInt("totalCentavos", currentStudents * unitPrice(true)
                + currentGuardians * unitPrice(false));
        LinearLayout billing = panel();
        billing.setElevation(0);
        billing.setPadding(dp(16), dp(9), dp(16), dp(10));
        summaryLine(billing, "Plan price", money(basePrice(annual))
                + (annual ? "/year" : "/month"), false);
        summaryLine(billing, "Paid add-ons", money(paidAddOns) + "/month", false);
        space(billing, 5);
        LinearLayout total = column();
        total.setPadding(dp(8), dp(7), dp(8), dp(7));
        total.setBackground(SyraniaViews.bg(PALE, dp(8), 0, 0));
        String totalLabel = trial ? "Recurring total after trial" : "Recurring total";
        // Yearly plans show the yearly price and the monthly add-ons on two lines. Monthly plans
        // add the two together, e.g. 17,900 + 15,700 = 33,600 → "₱336/month".
        String totalAmount = (annual ? money(basePrice(true)) + "/year\n+ "
                + money(paidAddOns) : money(basePrice(false) + paidAddOns)) + "/month";
        summaryLine(total, totalLabel, totalAmount, true);
        billing.addView(total);
        content.addView(billing);
        space(content, 7);
        content.addView(label(trial ? "Trial active until " + date(accessEnd) + "."
                : "Access is subject to your current payment status.",
                12, SyraniaViews.MUTED, false));
        space(content, 8);
        ParentSectionView.rule(content);
        TextView details = label("View billing details  ›", 14, SyraniaViews.NAVY, false);
        details.setMinHeight(dp(44));
        details.setGravity(Gravity.CENTER_VERTICAL);
        details.setOnClickListener(v -> showBillingDetails());
        content.addView(details);
        handler.removeCallbacks(renewalRefresh);
        if (!preview && !closed) handler.postDelayed(renewalRefresh, 60_000);
    }

    /**
     * Counts members who have access now. The server's entitled flag wins when present; without
     * it, a member counts only when marked included and the plan is active.
     */
    private int covered(JSONArray members) {
        int result = 0;
        if (members == null) return 0;
        for (int index = 0; index < members.length(); index++) {
            JSONObject member = members.optJSONObject(index);
            if (member == null) continue;
            boolean entitled = member.optBoolean("entitled",
                    active && member.optBoolean("included"));
            if (entitled) result++;
        }
        return result;
    }

    /**
     * Counts open paid slots by type and offers one setup button per type with its count. Each
     * button closes the flow before the host opens the add screen.
     */
    private void paidSlots() {
        JSONArray slots = family().optJSONArray("availableSlots");
        int students = 0;
        int guardians = 0;
        if (slots != null) {
            for (int index = 0; index < slots.length(); index++) {
                JSONObject slot = slots.optJSONObject(index);
                if (slot == null) continue;
                if ("student".equals(slot.optString("type"))) students++;
                else if ("guardian".equals(slot.optString("type"))) guardians++;
            }
        }
        if (students > 0) {
            space(content, 7);
            Button button = SyraniaViews.button(activity,
                    "Set up paid student slot (" + students + ")",
                    PALE, SyraniaViews.BLUE);
            button.setTextSize(12);
            button.setOnClickListener(v -> {
                close();
                host.addStudent();
            });
            content.addView(button);
        }
        if (guardians > 0) {
            space(content, 7);
            Button button = SyraniaViews.button(activity,
                    "Set up paid guardian slot (" + guardians + ")",
                    PALE, SyraniaViews.BLUE);
            button.setTextSize(12);
            button.setOnClickListener(v -> {
                close();
                host.addGuardian();
            });
            content.addView(button);
        }
    }

    /**
     * Details dialog for one member. It shows the grade or relationship, then either that the
     * member is included or the add-on status with underscores as spaces, then the access end date
     * when one is set.
     */
    private void showMemberDetails(JSONObject member, boolean student) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(member.optString("name", "Family member"))
                .setMessage(member.optString(student ? "grade" : "relationship",
                        student ? "Student" : "Guardian") + "\n"
                        + (member.optBoolean("included")
                        ? "Included in your base plan."
                        : "Status: " + member.optString("status").replace('_', ' '))
                        + (member.isNull("currentPeriodEnd")
                        ? ""
                        : "\nAccess until " + date(member.optString("currentPeriodEnd"))))
                .setPositiveButton("Done", null);
        // Only non-included members with a non-empty add-on id get the manage button.
        if (!member.optBoolean("included") && !member.isNull("addonId")
                && !member.optString("addonId").isEmpty()) {
            dialog.setNeutralButton("Manage add-on",
                    (value, which) -> host.manageMember(member));
        }
        dialog.show();
    }

    /**
     * Explains the billing rules with the current unit prices. The renewal notice's message
     * replaces the default first sentence when a notice exists, and a renewal button is offered
     * only when that notice has a non-null action.
     */
    private void showBillingDetails() {
        JSONObject renewal = snapshot.optJSONObject("renewal");
        String message = (renewal == null ? "Renewals require a new payment; "
                + "you won’t be charged automatically." : renewal.optString("message"))
                + "\n\nAdd-ons: " + money(unitPrice(true)) + " per student and "
                + money(unitPrice(false)) + " per guardian each month."
                + "\nNew add-ons are prorated to your current monthly billing boundary. "
                + "Review shows the exact charge and coverage."
                + "\nExisting paid add-ons retain their expiry dates.";
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle("Billing details")
                .setMessage(message)
                .setNegativeButton("Close", null);
        if (renewal != null && !renewal.isNull("action")) {
            dialog.setPositiveButton(renewal.optString("cta", "Review renewal"),
                    (value, which) -> renewalAction());
        }
        dialog.show();
    }

    /**
     * Opens the add-members bottom sheet over the current page instead of building a new screen.
     * It will not open twice, during a request or after close, and it starts with both added
     * counts at 0.
     */
    private void showAddMembers() {
        if (memberSheet != null || busy || closed) return;
        addedStudents = 0;
        addedGuardians = 0;
        memberSheet = new FrameLayout(activity);
        View scrim = new View(activity);
        scrim.setBackgroundColor(0x77000000);
        // Tapping the dimmed area closes the sheet, the same as the × button.
        scrim.setOnClickListener(v -> dismissMembers());
        memberSheet.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout sheet = column();
        sheet.setPadding(dp(18), dp(10), dp(18), dp(20));
        sheet.setBackground(SyraniaViews.bg(0xFFFFFFFF, dp(24), 0, 0));
        View handle = new View(activity);
        handle.setBackground(SyraniaViews.bg(0xFFCCD0D7, dp(3), 0, 0));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(40), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        sheet.addView(handle, handleParams);
        LinearLayout top = SyraniaViews.row(activity);
        top.addView(label("Add members", 25, SyraniaViews.NAVY, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = label("×", 29, SyraniaViews.NAVY, false);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("Close add members");
        close.setOnClickListener(v -> dismissMembers());
        top.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        sheet.addView(top);
        sheet.addView(label("Choose additional family members.", 14, SyraniaViews.MUTED, false));
        space(sheet, 16);
        sheet.addView(memberQuantity(true));
        space(sheet, 4);
        sheet.addView(memberQuantity(false));
        space(sheet, 14);
        LinearLayout additionalCost = SyraniaViews.row(activity);
        additionalCost.setPadding(dp(12), dp(12), dp(12), dp(12));
        additionalCost.setBackground(SyraniaViews.bg(0xFFFFF3BE, dp(13), 0, 0));
        additionalCost.addView(label("Additional recurring cost", 14, 0xFF000000, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        sheetCost = label("₱0/month", 14, 0xFF000000, true);
        additionalCost.addView(sheetCost);
        sheet.addView(additionalCost);
        space(sheet, 12);
        sheet.addView(label("Review will show your exact charge and coverage.", 12, SyraniaViews.MUTED, false));
        space(sheet, 20);
        sheetReview = SyraniaViews.button(activity, "Review changes", 0xFFBFC1C6, 0xFFFFFFFF);
        sheetReview.setTextSize(16);
        // Starts disabled; updateMemberQuantities enables it once at least one member is added.
        sheetReview.setEnabled(false);
        sheetReview.setOnClickListener(v -> {
            // Turns the sheet's additions into absolute totals: 1 paid student plus 2 added
            // requests 3, and that total is what the checkout request carries.
            students = currentStudents + addedStudents;
            guardians = currentGuardians + addedGuardians;
            renewIntent = false;
            dismissMembers();
            review();
        });
        sheet.addView(sheetReview, new LinearLayout.LayoutParams(-1, dp(54)));
        ScrollView sheetScroller = new ScrollView(activity);
        sheetScroller.setFillViewport(false);
        sheetScroller.setVerticalScrollBarEnabled(false);
        sheetScroller.addView(sheet);
        // Wrap-content height pinned to the bottom, inside a scroller in case the sheet outgrows
        // the screen.
        FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        memberSheet.addView(sheetScroller, sheetParams);
        pageRoot.addView(memberSheet, new FrameLayout.LayoutParams(-1, -1));
        memberSheet.setContentDescription("Add members sheet");
        updateMemberQuantities();
    }

    /**
     * One counter row in the sheet. Its count label is stored in a field, so changes update the
     * text without rebuilding the sheet.
     */
    private LinearLayout memberQuantity(boolean student) {
        LinearLayout row = SyraniaViews.row(activity);
        row.setPadding(dp(8), dp(8), dp(4), dp(8));
        row.setBackground(SyraniaViews.bg(0xFFFFFFFF, dp(17), BORDER, dp(1)));
        row.addView(iconCircle(student), new LinearLayout.LayoutParams(dp(46), dp(46)));
        LinearLayout text = column();
        text.setPadding(dp(9), 0, dp(4), 0);
        text.addView(label(student ? "Student" : "Guardian", 15, SyraniaViews.NAVY, true));
        text.addView(label(money(unitPrice(student)) + "/month each", 12, SyraniaViews.MUTED, false));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView minus = quantityButton("−", false);
        TextView count = label("0", 17, SyraniaViews.NAVY, true);
        TextView plus = quantityButton("+", true);
        count.setGravity(Gravity.CENTER);
        String kind = student ? "student" : "guardian";
        minus.setContentDescription("Remove new " + kind);
        plus.setContentDescription("Add new " + kind);
        minus.setOnClickListener(v -> changeMemberQuantity(student, -1));
        plus.setOnClickListener(v -> changeMemberQuantity(student, 1));
        row.addView(minus, new LinearLayout.LayoutParams(dp(44), dp(48)));
        row.addView(count, new LinearLayout.LayoutParams(dp(28), dp(48)));
        row.addView(plus, new LinearLayout.LayoutParams(dp(44), dp(48)));
        if (student) sheetStudentCount = count;
        else sheetGuardianCount = count;
        return row;
    }

    private void changeMemberQuantity(boolean student, int delta) {
        // Keeps paid plus added at 20 or fewer. With 18 paid, the added count stops at 2; with
        // more than 20 already paid, the cap becomes 0 and the plus button changes nothing.
        if (student) addedStudents = Math.max(0, Math.min(Math.max(0, 20 - currentStudents), addedStudents + delta));
        else addedGuardians = Math.max(0, Math.min(Math.max(0, 20 - currentGuardians), addedGuardians + delta));
        updateMemberQuantities();
    }

    private void updateMemberQuantities() {
        sheetStudentCount.setText(String.valueOf(addedStudents));
        sheetGuardianCount.setText(String.valueOf(addedGuardians));
        // Extra monthly cost of the additions only: 1 student and 2 guardians at default prices
        // give 4,900 + 11,800 = 16,700 → "₱167/month".
        sheetCost.setText(money(addedStudents * unitPrice(true) + addedGuardians * unitPrice(false)) + "/month");
        boolean enabled = addedStudents + addedGuardians > 0;
        sheetReview.setEnabled(enabled);
        sheetReview.setBackground(SyraniaViews.bg(enabled ? SyraniaViews.BLUE : 0xFFBFC1C6, dp(18), 0, 0));
    }

    /**
     * When no sheet is open, only the field is cleared.
     */
    private void dismissMembers() {
        if (memberSheet != null && pageRoot != null) pageRoot.removeView(memberSheet);
        memberSheet = null;
    }

    /**
     * Notice card driven by the snapshot's renewal object. The tone picks the colors, with unknown
     * or missing tones using the success palette. A button appears only when action is not null.
     */
    private void renewalBanner() {
        JSONObject renewal = snapshot.optJSONObject("renewal");
        if (renewal == null) return;
        String tone = renewal.optString("tone");
        int foreground = tone.equals("danger") ? 0xFFD12E49
                : tone.equals("warning") ? 0xFF97600E
                : tone.equals("disabled") ? 0xFF7351B2
                : tone.equals("info") ? SyraniaViews.BLUE : SUCCESS;
        int background = tone.equals("danger") ? 0xFFFFE9EF
                : tone.equals("warning") ? 0xFFFFF3D9
                : tone.equals("disabled") ? 0xFFEFE8FF
                : tone.equals("info") ? PALE : 0xFFE0F8EF;
        space(content, 12);
        LinearLayout alert = column();
        alert.setPadding(dp(14), dp(12), dp(14), dp(12));
        alert.setBackground(SyraniaViews.bg(background, dp(15), 0, 0));
        LinearLayout title = SyraniaViews.row(activity);
        title.addView(label(renewal.optString("title"), 14, foreground, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        if ("MANUAL_ACTIVE".equals(renewal.optString("state"))) {
            TextView badge = label("Manual Renewal", 9, SyraniaViews.MUTED, false);
            badge.setPadding(dp(7), dp(4), dp(7), dp(4));
            badge.setBackground(SyraniaViews.bg(0xFFEEF1F5, dp(10), 0, 0));
            title.addView(badge);
        }
        alert.addView(title);
        space(alert, 5);
        alert.addView(label(renewal.optString("message"),
                12, SyraniaViews.MUTED, false));
        if (!renewal.isNull("action")) {
            space(alert, 10);
            Button button = SyraniaViews.button(activity,
                    renewal.optString("cta"), tone.equals("danger")
                            ? 0xFFE6324E : SyraniaViews.BLUE, 0xFFFFFFFF);
            button.setTextSize(13);
            button.setOnClickListener(v -> renewalAction());
            alert.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        }
        content.addView(alert);
    }

    /**
     * Every renewal button comes here. When the server marks the action unavailable
     * (actionAvailable false; a missing flag counts as available), its reason is shown in a
     * dialog. Otherwise a review starts with intent "renew".
     */
    private void renewalAction() {
        JSONObject renewal = snapshot.optJSONObject("renewal");
        if (renewal != null && !renewal.optBoolean("actionAvailable", true)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Automatic billing setup")
                    .setMessage(renewal.optString("unavailableReason"))
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        renewIntent = true;
        review();
    }

    /**
     * Cycle toggle plus both plan cards. Every choice changes only the local cycle and redraws;
     * nothing is sent until review.
     */
    private void planSelection() {
        section("Choose your plan", null);
        LinearLayout toggle = SyraniaViews.row(activity);
        toggle.setPadding(dp(3), dp(3), dp(3), dp(3));
        toggle.setBackground(SyraniaViews.bg(0xFFE8EFF8, dp(25), 0, 0));
        for (String option : new String[]{"monthly", "annual"}) {
            TextView segment = label(option.equals("annual") ? "Yearly"
                    : "Monthly", 14, option.equals(cycle) ? 0xFFFFFFFF : SyraniaViews.MUTED, true);
            segment.setGravity(Gravity.CENTER);
            segment.setBackground(SyraniaViews.bg(option.equals(cycle) ? SyraniaViews.BLUE : 0, dp(22), 0, 0));
            segment.setOnClickListener(v -> {
                cycle = option;
                rerenderAtPosition();
            });
            toggle.addView(segment, new LinearLayout.LayoutParams(0, dp(46), 1));
        }
        content.addView(toggle);
        space(content, 12);
        planCard(false);
        space(content, 9);
        planCard(true);
    }

    /**
     * Rebuilding the page creates a new scroller at the top. So the old offset is read first and
     * applied by a post, after the new views are laid out.
     */
    private void rerenderAtPosition() {
        int position = scroller.getScrollY();
        render();
        scroller.post(() -> scroller.scrollTo(0, position));
    }

    /**
     * Selectable card for one cycle, drawn with a thicker blue border when it matches cycle. Its
     * content description gives screen readers the price in words.
     */
    private void planCard(boolean annual) {
        boolean selected = cycle.equals(annual ? "annual" : "monthly");
        LinearLayout card = panel();
        card.setBackground(SyraniaViews.bg(selected ? 0xFFF0F7FF
                : 0xFFFFFFFF, dp(19), selected ? SyraniaViews.BLUE : BORDER, dp(selected ? 2 : 1)));
        LinearLayout header = SyraniaViews.row(activity);
        header.addView(label("Syrania+ " + (annual ? "Yearly" : "Monthly"), 19, SyraniaViews.NAVY, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(label(selected ? "◉" : "○", 27, selected ? SyraniaViews.BLUE : 0xFF8393AD, false));
        card.addView(header);
        if (annual) {
            space(card, 4);
            card.addView(label("BEST VALUE · SAVE 17%", 10, SUCCESS, true));
        }
        space(card, 4);
        card.addView(label(annual ? "₱149/month equivalent" : "₱179/month", 21, SyraniaViews.BLUE, true));
        if (annual) {
            space(card, 5);
            card.addView(label("₱1,788 billed yearly", 12, SyraniaViews.MUTED, false));
        }
        space(card, 5);
        card.addView(label("Includes 1 Student + 1 Guardian", 12, SyraniaViews.MUTED, false));
        card.setContentDescription("Syrania Plus " + (annual
                ? "Yearly, 1788 pesos per year" : "Monthly, 179 pesos per month")
                + (selected ? ", selected" : ""));
        card.setFocusable(true);
        card.setOnClickListener(v -> {
            cycle = annual ? "annual" : "monthly";
            rerenderAtPosition();
        });
        content.addView(card);
    }

    /**
     * Plan card for the selection screen when the member already has access. When the server sends
     * a renewal object, its dateLabel and dateText take over the date lines.
     */
    private void currentPlan() {
        JSONObject subscription = snapshot;
        JSONObject renewal = subscription.optJSONObject("renewal");
        boolean annual = subscription.optString("billingInterval").equals("annual");
        boolean trial = subscription.optString("status").equals("PLUS_TRIAL");
        LinearLayout card = panel();
        LinearLayout top = SyraniaViews.row(activity);
        top.addView(label("Syrania+ " + (annual ? "Yearly" : "Monthly"), 18, SyraniaViews.NAVY, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        if (trial || expired) {
            TextView badge = label(trial ? "TRIAL" : "Expired", 10, expired ? 0xFFD12E49 : SUCCESS, true);
            badge.setPadding(dp(10), dp(6), dp(10), dp(6));
            badge.setBackground(SyraniaViews.bg(expired ? 0xFFFFE9EF : 0xFFD5F9E9, dp(20), 0, 0));
            top.addView(badge);
        }
        card.addView(top);
        space(card, 6);
        card.addView(label(annual ? "₱1,788/year" : "₱179/month", 23, SyraniaViews.BLUE, true));
        if (annual) card.addView(label("₱149/month equivalent", 12, SyraniaViews.MUTED, false));
        space(card, 5);
        card.addView(label("Includes 1 Student + 1 Guardian", 12, SyraniaViews.MUTED, false));
        space(card, 12);
        card.addView(label(renewal == null
                ? (trial ? "Trial ends" : "Access until")
                : renewal.optString("dateLabel"),
                11, SyraniaViews.MUTED, false));
        space(card, 3);
        card.addView(label(renewal == null
                ? date(subscription.optString(trial
                ? "trialEndsAt" : "currentPeriodEndsAt"))
                : renewal.optString("dateText"),
                13, expired ? 0xFFD12E49 : SyraniaViews.NAVY, false));
        // The renew button appears only when the renewal action is RENEW.
        if (renewal != null && "RENEW".equals(renewal.optString("action"))) {
            space(card, 12);
            Button renew = SyraniaViews.button(activity, renewal.optString("cta"),
                    SyraniaViews.BLUE, 0xFFFFFFFF);
            renew.setTextSize(14);
            renew.setOnClickListener(v -> renewalAction());
            card.addView(renew, new LinearLayout.LayoutParams(-1, dp(48)));
        }
        // Monthly plans get a toggle that flips the chosen cycle between annual and monthly. Its
        // text follows the current choice.
        if (!annual) {
            space(card, 12);
            Button yearly = SyraniaViews.button(activity,
                    cycle.equals("annual") ? "Yearly selected for review  ✓"
                            : "Switch to Yearly  ›", PALE, SyraniaViews.BLUE);
            yearly.setTextSize(14);
            yearly.setOnClickListener(v -> {
                cycle = cycle.equals("annual") ? "monthly" : "annual";
                rerenderAtPosition();
            });
            card.addView(yearly, new LinearLayout.LayoutParams(-1, dp(48)));
            space(card, 4);
            card.addView(label("Save 17% with yearly billing", 11, SyraniaViews.MUTED, false));
        }
        content.addView(card);
    }

    /**
     * Lists students, then guardians, in one card with dividers. first stays true until a member
     * has been drawn, so it controls both the dividers and the empty message.
     */
    private void members() {
        JSONObject addons = snapshot.optJSONObject("familyAddons");
        if (addons == null) return;
        section("Your Family Members", null);
        LinearLayout card = panel();
        boolean first = true;
        for (String key : new String[]{"students", "guardians"}) {
            JSONArray values = addons.optJSONArray(key);
            if (values == null) continue;
            for (int index = 0; index < values.length(); index++) {
                JSONObject member = values.optJSONObject(index);
                if (member == null) continue;
                if (!first) {
                    space(card, 8);
                    View divider = new View(activity);
                    divider.setBackgroundColor(BORDER);
                    card.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
                    space(card, 8);
                }
                memberRow(card, member, key.equals("students"));
                first = false;
            }
        }
        if (first) card.addView(label("Your included family members will appear here.", 12, SyraniaViews.MUTED, false));
        content.addView(card);
        JSONArray slots = addons.optJSONArray("availableSlots");
        int availableStudents = 0;
        int availableGuardians = 0;
        // Slots typed "student" count as students; every other entry is counted on the guardian
        // side.
        if (slots != null) {
            for (int index = 0; index < slots.length(); index++) {
                JSONObject slot = slots.optJSONObject(index);
                if (slot != null && "student".equals(slot.optString("type"))) availableStudents++;
                else availableGuardians++;
            }
        }
        if (availableStudents > 0) {
            space(content, 7);
            Button student = SyraniaViews.button(activity, "Set up paid student slot (" + availableStudents + ")", PALE, SyraniaViews.BLUE);
            student.setTextSize(13);
            student.setOnClickListener(v -> {
                close();
                host.addStudent();
            });
            content.addView(student);
        }
        if (availableGuardians > 0) {
            space(content, 7);
            Button guardian = SyraniaViews.button(activity, "Set up paid guardian slot (" + availableGuardians + ")", PALE, SyraniaViews.BLUE);
            guardian.setTextSize(13);
            guardian.setOnClickListener(v -> {
                close();
                host.addGuardian();
            });
            content.addView(guardian);
        }
    }

    /**
     * Round icon badge: pale blue with an account icon for students, yellow with a passengers icon
     * for guardians.
     */
    private FrameLayout iconCircle(boolean student) {
        FrameLayout circle = new FrameLayout(activity);
        circle.setBackground(SyraniaViews.bg(student ? PALE : 0xFFFFEFAC, dp(25), 0, 0));
        circle.addView(new SyraniaIconView(activity,
                student ? SyraniaIconView.Icon.ACCOUNT
                        : SyraniaIconView.Icon.PASSENGERS,
                student ? SyraniaViews.BLUE : SyraniaViews.NAVY),
                new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
        return circle;
    }

    /**
     * One member line: an initial avatar, the name in at most two lines, grade or relationship, a
     * status badge and a chevron. Paid members with an end date get an access-until line below.
     */
    private void memberRow(LinearLayout card, JSONObject member, boolean student) {
        LinearLayout row = SyraniaViews.row(activity);
        String displayName = member.optString("name", "Family member");
        // First letter upper-cased by US rules; an empty name shows "?".
        TextView initial = label(displayName.isEmpty()
                        ? "?" : displayName.substring(0, 1).toUpperCase(Locale.US),
                20, SyraniaViews.BLUE, true);
        initial.setGravity(Gravity.CENTER);
        initial.setBackground(SyraniaViews.bg(PALE, dp(23), 0, 0));
        row.addView(initial, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout details = column();
        details.setPadding(dp(10), 0, dp(6), 0);
        TextView name = label(member.optString("name", "Family member"), 13, SyraniaViews.NAVY, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(name);
        space(details, 4);
        details.addView(label(member.optString(student ? "grade" : "relationship", student ? "Student" : "Guardian"), 11, SyraniaViews.MUTED, false));
        row.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
        String status = member.optString("status");
        // Status text in order of priority: included, then an active add-on with its monthly rate,
        // then cancelling at period end with its end date, then past due. Anything else reads as
        // payment required.
        String text = member.optBoolean("included") ? "Included"
                : status.equals("active") ? "Add-on · " + (student ? "₱49" : "₱59") + "/mo"
                : status.equals("cancel_at_period_end") ? "Ends " + date(member.optString("currentPeriodEnd"))
                : status.equals("past_due") ? "Past due" : "Payment required";
        // The badge is green when the member is entitled and grey otherwise, whatever its text
        // says.
        TextView badge = label(text, 10, member.optBoolean("entitled") ? SUCCESS : SyraniaViews.MUTED, true);
        badge.setMaxWidth(dp(112));
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(8), dp(6), dp(8), dp(6));
        badge.setBackground(SyraniaViews.bg(
                member.optBoolean("entitled") ? 0xFFE0FAEE : 0xFFEDF1F7,
                dp(14), 0, 0));
        row.addView(badge);
        row.addView(ParentSectionView.icon(activity,
                SyraniaIconView.Icon.CHEVRON, SyraniaViews.MUTED, 18),
                new LinearLayout.LayoutParams(dp(22), dp(34)));
        card.addView(row);
        if (!member.optBoolean("included") && !member.isNull("currentPeriodEnd")) {
            space(card, 4);
            card.addView(label("Access until " + date(member.optString("currentPeriodEnd")), 11, SyraniaViews.MUTED, false));
        }
    }

    /**
     * Counter row on the selection screen. It shows the current requested count and keeps its
     * label in a field so changeQuantity can update it in place.
     */
    private void quantityRow(boolean student) {
        LinearLayout row = SyraniaViews.row(activity);
        row.setPadding(dp(10), dp(10), dp(6), dp(10));
        row.setBackground(SyraniaViews.bg(0xFFFFFFFF, dp(18), 0, 0));
        row.addView(iconCircle(student), new LinearLayout.LayoutParams(dp(43), dp(43)));
        LinearLayout text = column();
        text.setPadding(dp(8), 0, dp(4), 0);
        text.addView(label(student ? "Additional Student" : "Additional Guardian", 12, SyraniaViews.NAVY, true));
        space(text, 5);
        text.addView(label(student ? "₱49/month per student" : "₱59/month per guardian", 10, SyraniaViews.MUTED, false));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView minus = quantityButton("−", false);
        TextView count = label(String.valueOf(student ? students : guardians), 15, SyraniaViews.NAVY, true);
        TextView plus = quantityButton("+", true);
        count.setGravity(Gravity.CENTER);
        row.addView(minus, new LinearLayout.LayoutParams(dp(44), dp(48)));
        row.addView(count, new LinearLayout.LayoutParams(dp(21), dp(48)));
        row.addView(plus, new LinearLayout.LayoutParams(dp(44), dp(48)));
        String kind = student ? "student" : "guardian";
        minus.setContentDescription("Remove one additional " + kind);
        plus.setContentDescription("Add one additional " + kind);
        minus.setOnClickListener(v -> changeQuantity(student, -1));
        plus.setOnClickListener(v -> changeQuantity(student, 1));
        if (student) studentCount = count;
        else guardianCount = count;
        content.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Draws a circular pill inset inside a larger touch area. The callers lay it out at 44×48 dp,
     * while the drawn shape is 10 dp narrower and 14 dp shorter.
     */
    private TextView quantityButton(String text, boolean plus) {
        TextView button = label(text, 24, plus ? 0xFFFFFFFF : SyraniaViews.MUTED, true);
        button.setGravity(Gravity.CENTER);
        InsetDrawable background = new InsetDrawable(
                SyraniaViews.bg(plus ? SyraniaViews.BLUE : 0xFFEAF0F8, dp(20), 0, 0),
                dp(5), dp(7), dp(5), dp(7));
        button.setBackground(background);
        button.setFocusable(true);
        return button;
    }

    /**
     * Clamps each count to 0..20, updates both labels and rebuilds the totals panel without
     * re-rendering the page.
     */
    private void changeQuantity(boolean student, int delta) {
        if (student) students = Math.max(0, Math.min(20, students + delta));
        else guardians = Math.max(0, Math.min(20, guardians + delta));
        studentCount.setText(String.valueOf(students));
        guardianCount.setText(String.valueOf(guardians));
        updateTotals();
    }

    private void summaryLine(LinearLayout parent, String label, String value, boolean bold) {
        LinearLayout row = SyraniaViews.row(activity);
        row.setPadding(0, dp(4), 0, dp(4));
        row.addView(label(label, 12, SyraniaViews.NAVY, bold),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView amount = label(value, 12, bold ? SyraniaViews.BLUE : SyraniaViews.MUTED, bold);
        amount.setGravity(Gravity.RIGHT);
        row.addView(amount);
        parent.addView(row);
    }

    /**
     * Refills the totals panel from the current selection at rates of ₱49 and ₱59. For a new
     * monthly plan with 1 student and 1 guardian, the total is 4,900 + 5,900 + 17,900 = 28,700 →
     * "₱287/month". For a yearly plan the total line lists only the monthly add-ons, with the
     * yearly base on its own line.
     */
    private void updateTotals() {
        if (totals == null) return;
        totals.removeAllViews();
        int monthlyAddons = students * 4_900 + guardians * 5_900;
        totals.addView(label(active ? "Monthly Add-ons Total" : "Order Summary", 14, SyraniaViews.NAVY, true));
        space(totals, 6);
        // Active members see what they pay now for add-ons; others see the plan they are buying.
        if (active) summaryLine(totals, "Current add-ons", money(currentStudents * 4_900 + currentGuardians * 5_900) + "/month", false);
        else summaryLine(totals, cycle.equals("annual") ? "Syrania+ Yearly" : "Syrania+ Monthly",
                cycle.equals("annual") ? "₱1,788/year" : "₱179/month", false);
        summaryLine(totals, "Additional Students (" + students + ")", money(students * 4_900), false);
        summaryLine(totals, "Additional Guardians (" + guardians + ")", money(guardians * 5_900), false);
        space(totals, 4);
        View divider = new View(activity);
        divider.setBackgroundColor(BORDER);
        totals.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        summaryLine(totals, active ? "New monthly add-on total"
                : cycle.equals("annual") ? "Family add-ons" : "Total",
                money(!active && cycle.equals("monthly")
                        ? monthlyAddons + 17_900 : monthlyAddons)
                        + "/month", true);
        // An active monthly member who has picked yearly also sees the yearly charge line.
        if (active && cycle.equals("annual")
                && !snapshot.optString("billingInterval").equals("annual")) {
            summaryLine(totals, "Switch to Yearly", "₱1,788/year", true);
        }
    }

    /**
     * Adds the main button. Clicks are ignored while busy, and the button is remembered so setBusy
     * can enable and disable it. Only the last one added to a page is tracked.
     */
    private void cta(String text, Runnable action) {
        Button button = SyraniaViews.button(activity, text, SyraniaViews.BLUE, 0xFFFFFFFF);
        button.setBackground(SyraniaViews.gradient(0xFF007AFF, 0xFF075CF3, dp(27)));
        button.setOnClickListener(v -> { if (!busy) action.run(); });
        button.setEnabled(!busy);
        primaryAction = button;
        content.addView(button, new LinearLayout.LayoutParams(-1, dp(54)));
    }

    /**
     * Toggles the busy state and its progress dialog. Any existing dialog is dismissed first, so
     * at most one is open. A new one is shown only when turning busy on while the flow is open,
     * and the user cannot cancel it.
     */
    private void setBusy(boolean value, String text) {
        busy = value;
        if (primaryAction != null) primaryAction.setEnabled(!value);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (value && !closed) {
            LinearLayout layout = SyraniaViews.row(activity);
            layout.setPadding(dp(24), dp(24), dp(24), dp(24));
            ProgressBar progress = new ProgressBar(activity);
            progress.setIndeterminateTintList(ColorStateList.valueOf(SyraniaViews.BLUE));
            layout.addView(progress, new LinearLayout.LayoutParams(dp(28), dp(28)));
            TextView label = label(text, 15, SyraniaViews.NAVY, true);
            label.setPadding(dp(16), 0, 0, 0);
            label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            layout.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            progressDialog = new AlertDialog.Builder(activity)
                    .setView(layout)
                    .setCancelable(false)
                    .create();
            progressDialog.show();
        }
    }

    /**
     * Body for every checkout call. intent, cycle and counts come from the current fields, and
     * orderId is added only once a review has produced one. A JSON error is swallowed, and
     * whatever was built so far is sent.
     */
    private JSONObject request(String action) {
        JSONObject value = new JSONObject();
        try {
            value.put("action", action)
                    .put("intent", renewIntent ? "renew" : "update")
                    .put("billingCycle", cycle)
                    .put("additionalStudents", students)
                    .put("additionalGuardians", guardians);
            if (!orderId.isEmpty()) value.put("orderId", orderId);
        } catch (Exception ignored) {}
        return value;
    }

    /**
     * Asks the server to price the current selection. A 2xx answer becomes the order, and
     * showReview draws it. Otherwise an error page offers a way back to the main screen.
     */
    private void review() {
        if (closed || busy || preview) return;
        setBusy(true, "Reviewing your selection…");
        api.post("/api/subscription/checkout", request("REVIEW"),
                (code, body, bytes, form) -> {
                    // Busy is cleared before the closed check, so the dialog is dismissed even
                    // when the flow has closed.
                    setBusy(false, "");
                    if (closed) return;
                    if (code >= 200 && code < 300 && body != null) {
                        order = body;
                        // The id is kept so the later CHECKOUT and VERIFY requests refer to this
                        // same order.
                        orderId = body.optString("id");
                        showReview();
                    } else {
                        errorPage(body == null ? "Unable to review subscription."
                                : body.optString("error"), this::render);
                    }
                });
    }

    /**
     * Review screen built from the server's quote rather than the local selection. Without a quote
     * it falls back to the main screen.
     */
    private void showReview() {
        page = "review";
        basePage("Review Subscription");
        JSONObject quote = order.optJSONObject("quote");
        if (quote == null) {
            render();
            return;
        }
        // The quote's cycle and counts replace the local ones, so later requests start from what
        // was priced.
        cycle = quote.optString("billingCycle", cycle);
        students = quote.optInt("additionalStudents", students);
        guardians = quote.optInt("additionalGuardians", guardians);
        section("Your subscription", null);
        LinearLayout card = panel();
        summaryLine(card, cycle.equals("annual")
                ? "Syrania+ Yearly" : "Syrania+ Monthly",
                quote.optBoolean("chargeBase")
                        ? money(quote.optInt("baseCentavos")) : "No charge today", true);
        // Each add-on line is the number due now times the quote's per-unit due-now price,
        // defaulting to 4,900 or 5,900. For example, 2 students at the default give 9,800 → "₱98".
        int dueStudents = quote.optInt("addedStudents");
        int dueGuardians = quote.optInt("addedGuardians");
        summaryLine(card, "New student add-ons (" + dueStudents + ")",
                money(quote.optInt("studentUnitDueNowCentavos", 4_900)
                        * dueStudents), false);
        summaryLine(card, "New guardian add-ons (" + dueGuardians + ")",
                money(quote.optInt("guardianUnitDueNowCentavos", 5_900)
                        * dueGuardians), false);
        space(card, 10);
        summaryLine(card, "Due now", money(quote.optInt("dueNowCentavos")), true);
        content.addView(card);
        space(content, 14);
        content.addView(label("Includes 1 Student + 1 Guardian. Standard monthly add-on rates: ₱49 per student and ₱59 per guardian.", 12, SyraniaViews.MUTED, false));
        // The coverage block shows only when add-ons are due now. Without a coverage end it says
        // one month from confirmation.
        if (dueStudents + dueGuardians > 0) {
            space(content, 12);
            LinearLayout coverage = panel();
            coverage.addView(label(quote.optString("addonBillingMode")
                            .equals("prorated")
                            ? "Prorated add-on coverage"
                            : "New add-on coverage",
                    14, SyraniaViews.NAVY, true));
            space(coverage, 6);
            coverage.addView(label(quote.isNull("addonCoverageEnd")
                    ? "One month from payment confirmation."
                    : date(quote.optString("addonCoverageStart")) + " – "
                    + date(quote.optString("addonCoverageEnd")),
                    12, SyraniaViews.BLUE, true));
            space(coverage, 6);
            coverage.addView(label(quote.optString("addonBillingMode")
                            .equals("prorated")
                            ? "Pay only for the time left in your current monthly "
                            + "billing period. Yearly plans also use monthly add-on "
                            + "periods."
                            : "Your add-ons start only after payment is confirmed.",
                    12, SyraniaViews.MUTED, false));
            content.addView(coverage);
        }
        space(content, 10);
        content.addView(label("Existing paid add-ons keep their current expiry dates. "
                + "PayMongo securely processes payment. Renewals require a new payment; you won’t be charged automatically.", 12, SyraniaViews.MUTED, false));
        // Shown only to active, non-trial members who are paying for the base plan again.
        if (active && quote.optBoolean("chargeBase")
                && !snapshot.optString("status").equals("PLUS_TRIAL")) {
            space(content, 10);
            content.addView(label("Your new paid period extends from the end of your current paid access.",
                    12, SyraniaViews.MUTED, false));
        }
        // Add-ons the quote will end are listed by member name. memberName supplies a placeholder
        // when the profile id is not found.
        JSONArray remove = quote.optJSONArray("remove");
        if (remove != null && remove.length() > 0) {
            section("Add-ons ending after their paid period", null);
            for (int index = 0; index < remove.length(); index++) {
                JSONObject item = remove.optJSONObject(index);
                content.addView(label(memberName(item.optString("profileId")) + " · ends " + date(item.optString("end")), 12, SyraniaViews.MUTED, false));
            }
            space(content, 8);
            content.addView(label("Profiles, school-service connections, and completed trip history will be kept.", 12, SyraniaViews.MUTED, false));
        }
        space(content, 24);
        // The label follows the amount due, but both labels lead to checkout().
        cta(quote.optInt("dueNowCentavos") == 0 ? "Confirm changes" : "Continue Payment", this::checkout);
        space(content, 10);
        Button edit = SyraniaViews.button(activity, "Edit selection", 0, SyraniaViews.BLUE);
        edit.setOnClickListener(v -> render());
        content.addView(edit);
    }

    /**
     * Finds a member's name by profile id across both lists. It returns "Unassigned family slot"
     * when nothing matches.
     */
    private String memberName(String profileId) {
        JSONObject addons = snapshot.optJSONObject("familyAddons");
        if (addons != null) {
            for (String key : new String[]{"students", "guardians"}) {
                JSONArray members = addons.optJSONArray(key);
                if (members == null) continue;
                for (int index = 0; index < members.length(); index++) {
                    JSONObject member = members.optJSONObject(index);
                    if (member != null && profileId.equals(member.optString("profileId"))) {
                        return member.optString("name");
                    }
                }
            }
        }
        return "Unassigned family slot";
    }

    /**
     * Commits the reviewed order. The outcomes are checked in order: "updated" means changes were
     * applied without payment, so the subscription is reloaded. An already confirmed and active
     * order goes to success. A checkout link opens hosted payment with the verification screen
     * behind it. Anything else starts verification directly.
     */
    private void checkout() {
        if (closed || busy || preview) return;
        setBusy(true, "Opening secure payment…");
        api.post("/api/subscription/checkout", request("CHECKOUT"),
                (code, body, bytes, form) -> {
                    setBusy(false, "");
                    if (closed) return;
                    if (code >= 200 && code < 300 && body != null) {
                        order = body;
                        // Checked before verified() so saved changes without a payment reload the
                        // subscription.
                        if (body.optString("status").equals("updated")) {
                            refreshAfterUpdate();
                            return;
                        }
                        if (verified(body)) {
                            success(body);
                            return;
                        }
                        String checkoutUrl = body.optString("checkoutUrl");
                        if (!checkoutUrl.isEmpty() && !checkoutUrl.equals("null")) {
                            paymentPage("Complete your payment securely with PayMongo.");
                            openCheckout(checkoutUrl);
                        } else {
                            paymentPage("Confirming your subscription…");
                            verify();
                        }
                    } else if (body != null && "review_required"
                            .equals(body.optString("code"))) {
                        orderId = "";
                        review();
                    } else {
                        errorPage(body == null ? "Payment couldn’t be opened."
                                : body.optString("error"), this::showReview);
                    }
                });
    }

    /**
     * Opens only an https link on the expected checkout host. Anything else, or a failure to start
     * an activity for the link, lands on an error page that returns to the review.
     */
    private void openCheckout(String value) {
        try {
            Uri uri = Uri.parse(value);
            if (!"https".equals(uri.getScheme())
                    || !"checkout.paymongo.com".equals(uri.getHost())) {
                throw new IllegalArgumentException();
            }
            // The user returns to this screen through the host's resume path, which calls resume()
            // and rechecks payment.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            errorPage("Unable to open secure payment. Please try again.", this::showReview);
        }
    }

    /**
     * Success needs both a confirmed payment and an active subscription. A confirmed payment alone
     * is handled separately in verify().
     */
    private boolean verified(JSONObject order) {
        return "confirmed".equals(order.optString("paymentStatus"))
                && "active".equals(order.optString("subscriptionStatus"));
    }

    /**
     * Waiting screen after checkout. It offers a status check, a continue link when the order has
     * a checkout URL, a resume button while the order status is "creating", and a way back to
     * edit.
     */
    private void paymentPage(String message) {
        page = "payment";
        basePage("Payment Verification");
        space(content, 40);
        content.addView(label(message, 25, SyraniaViews.NAVY, true));
        space(content, 12);
        content.addView(label("We’ll activate your access after your payment is confirmed. You can safely leave this screen and check again later.", 14, SyraniaViews.MUTED, false));
        space(content, 24);
        cta("Check payment status", this::verify);
        if (order != null && !order.isNull("checkoutUrl")) {
            space(content, 10);
            Button continueButton = SyraniaViews.button(activity, "Continue Payment", PALE, SyraniaViews.BLUE);
            continueButton.setTextSize(13);
            continueButton.setOnClickListener(v -> openCheckout(order.optString("checkoutUrl")));
            content.addView(continueButton);
        }
        if (order != null && "creating".equals(order.optString("status"))) {
            space(content, 10);
            cta("Resume secure checkout", this::checkout);
        }
        space(content, 10);
        Button edit = SyraniaViews.button(activity, "Edit plan & add-ons", 0, SyraniaViews.BLUE);
        // Cancels the poll so it stops before the main screen is shown.
        edit.setOnClickListener(v -> {
            handler.removeCallbacksAndMessages(null);
            render();
        });
        content.addView(edit);
        space(content, 8);
    }

    /**
     * Checks the order's payment state. It is skipped when a check is already running, the flow is
     * closed, there is no order, or in preview. A response is ignored if the user has left the
     * payment page in the meantime.
     */
    private void verify() {
        if (checking || closed || orderId.isEmpty() || preview) return;
        checking = true;
        api.post("/api/subscription/checkout", request("VERIFY"),
                (code, body, bytes, form) -> {
                    checking = false;
                    if (closed || !page.equals("payment")) return;
                    if (code >= 200 && code < 300 && body != null) {
                        order = body;
                        JSONObject quote = body.optJSONObject("quote");
                        // Keeps the local selection in line with what the server charged.
                        if (quote != null) {
                            cycle = quote.optString("billingCycle", cycle);
                            students = quote.optInt("additionalStudents", students);
                            guardians = quote.optInt("additionalGuardians", guardians);
                        }
                        // Payment went through but the subscription is not active, so the add-ons
                        // cannot be used yet. The retry acknowledges the payment and reloads.
                        if ("confirmed".equals(body.optString("paymentStatus"))
                                && !verified(body)) {
                            errorPage("Payment received. Restore your main Syrania+ plan to use these add-ons.",
                                    this::finishInactivePayment);
                            return;
                        }
                        if (verified(body)) {
                            success(body);
                        } else if (body.optString("status").equals("updated")) {
                            refreshAfterUpdate();
                        } else if ("failed".equals(body.optString("paymentStatus"))) {
                            // Failed-payment page. Both buttons clear the order and start a new
                            // review, so a fresh checkout gets created.
                            page = "failed";
                            basePage("Payment wasn’t completed.");
                            section("Payment wasn’t completed.",
                                    "Your subscription access has not changed.");
                            cta("Try Again", () -> {
                                orderId = "";
                                review();
                            });
                            space(content, 8);
                            cta("Change Payment Method", () -> {
                                orderId = "";
                                review();
                            });
                        } else {
                            paymentPage("Confirming your subscription…");
                            // Still pending, so the waiting screen is redrawn and one more check
                            // runs in 8 s. The check runs only while the window has focus and the
                            // payment page is still showing; resume() starts checking again
                            // otherwise. Clearing the handler also drops the refresh timer.
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(() -> {
                                if (activity.hasWindowFocus() && page.equals("payment")) {
                                    verify();
                                }
                            }, 8_000);
                        }
                    } else {
                        // A failed request keeps the user on the payment page with the server's
                        // error or a default text, and no automatic retry is scheduled.
                        paymentPage(body == null
                                ? "Couldn’t confirm payment. Check again shortly."
                                : body.optString("error"));
                    }
                });
    }

    /**
     * After changes are saved without payment, it reloads the subscription. On failure, the retry
     * reopens the flow from scratch.
     */
    private void refreshAfterUpdate() {
        api.get("/api/subscription", (code, body, bytes, form) -> {
            if (closed) return;
            if (code >= 200 && code < 300 && body != null) {
                accept(body);
                render();
                Toast.makeText(activity, "Subscription changes saved",
                        Toast.LENGTH_SHORT).show();
            } else {
                errorPage("Changes saved. Reload your subscription to see the latest state.",
                        this::open);
            }
        });
    }

    /**
     * Celebration screen. It does nothing unless the order is verified, and it cancels queued
     * timers so no poll or refresh redraws over it.
     */
    private void success(JSONObject order) {
        if (!verified(order)) return;
        handler.removeCallbacksAndMessages(null);
        page = "success";
        basePage("Syrania+");
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        space(content, 16);
        FrameLayout badge = new FrameLayout(activity);
        ImageView artwork = SyraniaViews.image(
                activity, R.drawable.syrania_live_bus, 0);
        badge.addView(artwork, new FrameLayout.LayoutParams(
                dp(250), dp(146), Gravity.CENTER));
        Confetti confetti = new Confetti(activity);
        badge.addView(confetti, new FrameLayout.LayoutParams(-1, -1));
        content.addView(badge, new LinearLayout.LayoutParams(-1, dp(200)));
        TextView kicker = label("SYRANIA+", 13, SyraniaViews.BLUE, true);
        content.addView(kicker);
        space(content, 12);
        content.addView(label("You’re all set!", 31, SyraniaViews.NAVY, true));
        space(content, 8);
        TextView subtitle = label("Your Syrania+ subscription is now active.", 14, SyraniaViews.MUTED, false);
        subtitle.setGravity(Gravity.CENTER);
        content.addView(subtitle);
        space(content, 20);
        LinearLayout card = panel();
        benefit(card, "Live trip updates");
        benefit(card, "Smart arrival alerts");
        benefit(card, "Real-time service location");
        space(card, 10);
        card.addView(label("1 Student + 1 Guardian included", 12, SyraniaViews.MUTED, false));
        JSONObject quote = order.optJSONObject("quote");
        if (quote != null) {
            space(card, 14);
            // Summary taken from the quote: a plan line for its cycle, plus add-on lines only for
            // counts above 0.
            summaryLine(card, quote.optString("billingCycle").equals("annual") ? "Syrania+ Yearly" : "Syrania+ Monthly",
                    quote.optString("billingCycle").equals("annual") ? "₱1,788/year" : "₱179/month", true);
            if (quote.optInt("additionalStudents") > 0) {
                summaryLine(card, "Additional Student ×" + quote.optInt("additionalStudents"), money(quote.optInt("studentMonthlyCentavos")) + "/month", false);
            }
            if (quote.optInt("additionalGuardians") > 0) {
                summaryLine(card, "Additional Guardian ×" + quote.optInt("additionalGuardians"), money(quote.optInt("guardianMonthlyCentavos")) + "/month", false);
            }
        }
        content.addView(card, new LinearLayout.LayoutParams(-1, -2));
        space(content, 24);
        cta("Start Using Syrania+", () -> finishSuccess(true));
        space(content, 8);
        Button view = SyraniaViews.button(activity, "View Subscription", 0, SyraniaViews.BLUE);
        view.setOnClickListener(v -> finishSuccess(false));
        content.addView(view);
        // The whole column fades in and grows from 96% to full size over 350 ms.
        content.setAlpha(0);
        content.setScaleX(0.96f);
        content.setScaleY(0.96f);
        content.animate().alpha(1).scaleX(1).scaleY(1).setDuration(350).start();
        // The artwork starts 360 dp to the right and slides in after 180 ms with a slight
        // overshoot. It then hops 6 dp up and settles back.
        artwork.setTranslationX(dp(360));
        artwork.animate().translationX(0).setStartDelay(180).setDuration(700)
                .setInterpolator(new OvershootInterpolator(0.8f))
                .withEndAction(() -> artwork.animate().translationY(-dp(6)).setDuration(140)
                        .withEndAction(() -> artwork.animate().translationY(0).setDuration(180).start()).start())
                .start();
        confetti.start();
    }

    /**
     * Acknowledges the success, then reloads the subscription whatever the acknowledgement
     * returned. start true leaves for home; otherwise the subscription page is shown.
     */
    private void finishSuccess(boolean start) {
        api.post("/api/subscription/checkout", request("ACKNOWLEDGE"),
                (code, body, bytes, form) -> api.get("/api/subscription",
                        (statusCode, status, statusBytes, statusForm) -> {
                            if (closed) return;
                            if (statusCode >= 200 && statusCode < 300 && status != null) {
                                accept(status);
                                if (start) {
                                    close();
                                    host.home();
                                } else {
                                    render();
                                }
                            } else {
                                errorPage("Your payment is confirmed. Reload to refresh your subscription.",
                                        this::open);
                            }
                        }));
    }

    /**
     * Acknowledges a payment that could not activate access, then reopens the flow to reload it.
     */
    private void finishInactivePayment() {
        api.post("/api/subscription/checkout", request("ACKNOWLEDGE"),
                (code, body, bytes, form) -> { if (!closed) open(); });
    }

    /**
     * Placeholder page while open() fetches the subscription.
     */
    private void loading() {
        basePage("Your Subscription");
        space(content, 40);
        content.addView(label("Loading your subscription…", 20, SyraniaViews.NAVY, true));
    }

    /**
     * Sets page to "error", so resume(), verify responses and the refresh loop leave this page
     * alone. Its single button runs the caller's retry.
     */
    private void errorPage(String message, Runnable retry) {
        page = "error";
        basePage("Your Subscription");
        space(content, 28);
        content.addView(label(message, 18, SyraniaViews.NAVY, true));
        space(content, 24);
        cta("Try Again", retry);
    }
}
