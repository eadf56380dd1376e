/*
 * Builds a parent's ride status screen from a JSON ride model, in one of two layouts chosen at
 * construction. In full-map mode the map fills the view, controls float above it, and a bottom
 * sheet holds the ETA and the driver. Otherwise a scrolling column stacks controls, ETA or arrival
 * details, a map panel, the driver row and the destination. The map and control views come from
 * the caller and are moved into this view. onMeasure sizes the map panel, onLayout reports map
 * insets, and later updateEta calls refresh the minutes, live chip and school arrival time.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class ParentRideView extends FrameLayout {
    /**
     * Receives the top and bottom pixel insets the map should keep clear; onLayout calls it on
     * every layout pass whenever one is supplied.
     */
    interface MapInsets { void changed(int topInset, int bottomInset); }

    private static final int INK = 0xff080808;
    private static final int GRAY = 0xff535760;
    private static final int YELLOW = 0xffffdf40;
    /**
     * Read only through opt* calls, so a missing key falls back to the default given at each use
     * instead of throwing; updateEta reads dropOff and routeToFinalDestination from it again.
     */
    private final JSONObject model;
    /**
     * Fixed at construction; in the card layout it switches between the live tracking layout and
     * the arrival layout with timeline, and onMeasure uses it to pick the map height.
     */
    private final boolean arrived;
    private final boolean fullMap;
    private final FrameLayout mapArea;
    private final LinearLayout top;
    private final LinearLayout bottom;
    private final MapInsets insets;
    /**
     * A single TextView shared with etaNumber; each constructor branch calls etaNumber exactly
     * once, since a view can only have one parent.
     */
    private final TextView minutes;
    private final TextView schoolEta;

    private final TextView freshness;
    private final TextView live;

    ParentRideView(Context c, View map, View mapControls, View serviceControls, View skeletonLayer, JSONObject model, boolean fullMap, Runnable fullscreen, Runnable message, Runnable call, MapInsets insets) {
        super(c); this.model = model; this.fullMap = fullMap; this.insets = insets; this.arrived = model.optBoolean("arrived");
        setBackgroundColor(Color.WHITE);
        minutes = label("—", fullMap ? 56 : 78, true); minutes.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL)); minutes.setIncludeFontPadding(false);
        live = label("Connecting…", 11, false); live.setTextColor(GRAY);
        freshness = label("Waiting for GPS", 11, false);
        schoolEta = label("—", 12, false);
        mapArea = new FrameLayout(c); mapArea.setBackgroundColor(0xffedf0f2);
        // addView throws if the child already has a parent, so the map is detached first; this
        // lets one map view move between screens built in turn.
        if (map.getParent() instanceof ViewGroup) ((ViewGroup) map.getParent()).removeView(map);
        mapArea.addView(map, new LayoutParams(-1, -1));
        top = column(); bottom = column();
        // Children are added map first, then top controls, bottom sheet and signal chip, so each
        // later one draws over the map; the early return skips the scrolling layout.
        if (fullMap) {
            addView(mapArea, new LayoutParams(-1, -1));
            top.setPadding(dp(12), dp(5), dp(12), 0);
            top.addView(mapControls, new LinearLayout.LayoutParams(-1, dp(54)));
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(205), dp(62)); pp.gravity = Gravity.CENTER_HORIZONTAL; pp.topMargin = dp(6);
            serviceControls.setBackground(SyraniaViews.bg(0xfaffffff, dp(21), 0xffeeeeee, dp(1))); serviceControls.setElevation(dp(6)); top.addView(serviceControls, pp);
            addView(top, new LayoutParams(-1, -2, Gravity.TOP));
            bottom.setPadding(dp(18), 0, dp(18), dp(10)); bottom.setBackground(SyraniaViews.bg(0xffffffff, dp(22), 0, 0)); bottom.setElevation(dp(8));
            View handle = new View(c); handle.setBackground(SyraniaViews.bg(0xffb7b7b7, dp(3), 0, 0));
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(dp(38), dp(4)); hp.gravity = Gravity.CENTER_HORIZONTAL; hp.topMargin = dp(13); hp.bottomMargin = dp(22); bottom.addView(handle, hp);
            LinearLayout eta = SyraniaViews.row(c); eta.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout left = column(); left.addView(kicker(arrived ? "AT YOUR STOP" : "ARRIVING IN")); left.addView(etaNumber(), new LinearLayout.LayoutParams(-1, -2));
            eta.addView(left, new LinearLayout.LayoutParams(0, -2, 1)); View v = new View(c); v.setBackgroundColor(0xffe7e7e7); eta.addView(v, new LinearLayout.LayoutParams(dp(1), dp(70)));
            LinearLayout dc = column(); dc.setPadding(dp(16), 0, 0, 0); dc.addView(kicker(model.optString("destinationKind", "PICK UP AT"))); space(dc, 12); dc.addView(label(model.optString("address", "Location not available"), 14, true)); dc.addView(label(model.optString("destinationLabel", "Home"), 12, false)); eta.addView(dc, new LinearLayout.LayoutParams(0, -2, 1.25f)); bottom.addView(eta); space(bottom, 14); line(bottom);
            bottom.addView(driver(skeletonLayer, message, call), new LinearLayout.LayoutParams(-1, dp(78)));
            addView(bottom, new LayoutParams(-1, -2, Gravity.BOTTOM));
            // The tag lets onLayout find the chip and move it just above the bottom sheet, which
            // replaces the bottom-left gravity placement.
            FrameLayout chip = new FrameLayout(c); chip.setBackground(SyraniaViews.bg(0xfaffffff, dp(16), 0, 0)); chip.setPadding(dp(12), dp(7), dp(12), dp(7)); chip.addView(live, new LayoutParams(-2, -2)); chip.setTag("ride-signal"); addView(chip, new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT));
            return;
        }
        LinearLayout content = column(); content.setPadding(dp(14), dp(3), dp(14), dp(10));

        content.addView(mapControls, new LinearLayout.LayoutParams(-1, dp(54)));
        // Service controls are left out once the ride has arrived.
        if (!arrived) content.addView(serviceControls, new LinearLayout.LayoutParams(-1, dp(65)));
        line(content);

        if (arrived) {
            LinearLayout ok = SyraniaViews.row(c); ok.setGravity(Gravity.CENTER_VERTICAL); ok.setPadding(dp(14), dp(12), dp(10), dp(12)); ok.setBackground(SyraniaViews.bg(YELLOW, dp(10), 0, 0));
            ok.addView(new SyraniaIconView(c, SyraniaIconView.Icon.BUS, INK), new LinearLayout.LayoutParams(dp(27), dp(27)));
            // A completed ride shows a closing message; otherwise it names the driver and says
            // whether they wait at the drop-off or the pickup point.
            LinearLayout okText = column(); okText.setPadding(dp(14), 0, 0, 0); okText.addView(label(model.optBoolean("completed") ? "Arrived safely." : "Your service has arrived.", 14, true)); okText.addView(label(model.optBoolean("completed") ? "Your child's ride is complete." : model.optString("driver", "Your driver") + " is waiting at your " + (model.optBoolean("dropOff") ? "drop-off" : "pickup") + " point.", 12, false));
            ok.addView(okText, new LinearLayout.LayoutParams(0, -2, 1)); LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(-1, -2); okParams.topMargin = dp(9); content.addView(ok, okParams);
            space(content, 47);
            content.addView(label(model.optBoolean("atSchool") ? "At school." : "At your door.", 40, true));
            space(content, 9); content.addView(kicker(model.optBoolean("atSchool") ? "ARRIVED AT SCHOOL" : "ARRIVED AT HOME"));
            content.addView(label(time(model.optLong("arrivalAt")), 18, true)); space(content, 14);
        } else {
            LinearLayout top = SyraniaViews.row(c); top.setGravity(Gravity.CENTER_VERTICAL);
            TextView service = label(model.optBoolean("dropOff") ? "DROP OFF" : "PICK UP", 11, true);
            service.setLetterSpacing(.07f); service.setPadding(dp(16), dp(8), dp(16), dp(8));
            service.setBackground(SyraniaViews.bg(YELLOW, dp(20), 0, 0)); top.addView(service);
            TextView state = kicker(model.optString("statusLabel", "ON THE WAY")); state.setGravity(Gravity.RIGHT);
            top.addView(state, new LinearLayout.LayoutParams(0, -2, 1)); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2); tp.topMargin = dp(10);
            content.addView(top, tp);
            content.addView(etaNumber(), new LinearLayout.LayoutParams(-1, dp(99))); space(content, 6);
        }

        // The 240dp height is only a starting value; onMeasure replaces it with a height derived
        // from the available space.
        content.addView(mapArea, new LinearLayout.LayoutParams(-1, dp(240)));
        // Clipping to the rounded background's outline trims the map's corners to the 17dp radius.
        mapArea.setClipToOutline(true); mapArea.setBackground(SyraniaViews.bg(0xffedf0f2, dp(17), 0, 0));
        mapArea.setOnClickListener(v -> fullscreen.run());
        // Arrived rides get the three-step timeline under the map; live rides get a button that
        // opens the full map, just like tapping the map.
        if (arrived) { space(content, 13); content.addView(timeline()); space(content, 12); }
        else {
            TextView track = label("TRACK RIDE     →", 13, true); track.setTextColor(0xffffffff); track.setLetterSpacing(.06f); track.setGravity(Gravity.CENTER);
            track.setBackground(SyraniaViews.bg(INK, dp(9), 0, 0)); track.setContentDescription("Track ride on full Google map"); track.setOnClickListener(v -> fullscreen.run());
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, dp(48)); tp.topMargin = dp(10); tp.bottomMargin = dp(10); content.addView(track, tp);
        }
        line(content);
        content.addView(driver(skeletonLayer, message, call), new LinearLayout.LayoutParams(-1, dp(88)));
        if (!arrived) {
            line(content);
            LinearLayout school = SyraniaViews.row(c); school.setGravity(Gravity.CENTER_VERTICAL); school.setPadding(dp(7), dp(13), dp(2), dp(4));
            school.addView(new SyraniaIconView(c, SyraniaIconView.Icon.SCHOOL, INK), new LinearLayout.LayoutParams(dp(25), dp(25)));
            LinearLayout st = column(); st.setPadding(dp(14), 0, dp(4), 0);
            st.addView(kicker("DESTINATION")); st.addView(label(model.optString("school", "School not assigned"), 12, false));
            school.addView(st, new LinearLayout.LayoutParams(0, -2, 1));
            // schoolEta sits here only in the live card layout; updateEta still sets it in other
            // layouts even though it is not shown.
            LinearLayout se = column(); se.addView(label(model.optBoolean("dropOff") ? "Arriving home" : "Arriving at school", 11, false)); se.addView(schoolEta); school.addView(se);
            content.addView(school);
        }
        // fillViewport makes short content stretch to the screen height, and the scroll bar is
        // hidden.
        ScrollView scroll = new ScrollView(c); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); scroll.addView(content, new LayoutParams(-1, -2)); addView(scroll, new LayoutParams(-1, -1));
    }

    private int dp(float v) { return SyraniaViews.dp(getContext(), v); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(getContext()); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Bold labels keep the ink colour and regular labels turn gray, so weight and colour always
     * change together.
     */
    private TextView label(String text, float sp, boolean bold) { TextView t = SyraniaViews.text(getContext(), text, sp, INK, bold); if (!bold) t.setTextColor(GRAY); return t; }
    private TextView kicker(String text) { TextView t = label(text, 10, true); t.setLetterSpacing(.12f); return t; }
    private void space(LinearLayout p, int h) { p.addView(SyraniaViews.gap(getContext(), h)); }
    private void line(LinearLayout p) { View v = new View(getContext()); v.setBackgroundColor(0xffe8e8e8); p.addView(v, new LinearLayout.LayoutParams(-1, dp(1))); }
    /**
     * In full-map mode the unit is smaller and has no "Estimated arrival" caption, keeping the
     * bottom sheet compact.
     */
    private View etaNumber() { LinearLayout row = SyraniaViews.row(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); row.addView(minutes); LinearLayout unit = column(); unit.setPadding(dp(8), 0, 0, 0); unit.addView(label("MIN", fullMap ? 16 : 23, true)); if (!fullMap) unit.addView(label("Estimated arrival", 13, false)); row.addView(unit); return row; }
    private View contact(SyraniaIconView.Icon icon, String description, Runnable listener) {FrameLayout b=new FrameLayout(getContext());b.setBackground(SyraniaViews.bg(0xffffffff,dp(9),0xffe4e4e4,dp(1)));b.addView(new SyraniaIconView(getContext(),icon,INK),new LayoutParams(dp(23),dp(23),Gravity.CENTER));b.setContentDescription(description);b.setOnClickListener(v->listener.run());return b;}
    /**
     * Call and message buttons are disabled and faded to 35% opacity when canCall or canMessage is
     * false or missing, so a tap does not reach the listener.
     */
    private View driver(View skeleton, Runnable message, Runnable call) { LinearLayout row = SyraniaViews.row(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); row.addView(skeleton, new LinearLayout.LayoutParams(dp(57), dp(57))); LinearLayout d = column(); d.setPadding(dp(12), 0, dp(6), 0); d.addView(label(model.optString("driver", "Your driver"), 14, true)); d.addView(label(model.optString("vehicle", "Vehicle details unavailable"), 12, false)); if (!fullMap && !arrived) d.addView(label("School Transport", 11, false)); row.addView(d, new LinearLayout.LayoutParams(0, -2, 1)); View c=contact(SyraniaIconView.Icon.PHONE,"Call driver",call);c.setEnabled(model.optBoolean("canCall"));c.setAlpha(model.optBoolean("canCall")?1f:.35f);row.addView(c,new LinearLayout.LayoutParams(dp(48),dp(48))); View m=contact(SyraniaIconView.Icon.MESSAGES,"Message driver",message); m.setEnabled(model.optBoolean("canMessage")); m.setAlpha(model.optBoolean("canMessage")?1f:.35f); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(48),dp(48)); p.leftMargin=dp(12); row.addView(m,p); return row; }
    /**
     * The dashed line runs at 17dp, the centre of each 34dp marker, from one sixth to five sixths
     * of the width, which are the centres of the first and last of three equal-weight columns. A
     * step is filled ink with a yellow centre when its timestamp is above zero, and gray with a
     * white centre otherwise.
     */
    private View timeline() { FrameLayout root = new FrameLayout(getContext()) { @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(0xffd4d4d4); p.setStrokeWidth(dp(1)); p.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(3)}, 0)); canvas.drawLine(getWidth() / 6f, dp(17), getWidth() * 5 / 6f, dp(17), p); } }; root.setWillNotDraw(false); LinearLayout row = SyraniaViews.row(getContext()); String[] labels = {"Arrived", "Picked up", model.optBoolean("dropOff") ? "At home" : "At school"}; long[] values = {model.optLong("arrivalAt"), model.optLong("pickedUpAt"), model.optLong("completedAt")}; for (int i = 0; i < labels.length; i++) { LinearLayout col = column(); col.setGravity(Gravity.CENTER); boolean done = values[i] > 0; col.addView(new View(getContext()) { @Override protected void onDraw(Canvas c) { Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(done ? INK : 0xffd9d9d9); c.drawCircle(getWidth() / 2f, getHeight() / 2f, dp(11), p); p.setColor(done ? YELLOW : Color.WHITE); c.drawCircle(getWidth() / 2f, getHeight() / 2f, dp(7), p); } }, new LinearLayout.LayoutParams(dp(34), dp(34))); col.addView(label(labels[i], 12, i == 0)); col.addView(label(time(values[i]), 12, false)); row.addView(col, new LinearLayout.LayoutParams(0, -2, 1)); } root.addView(row, new LayoutParams(-1, -2)); return root; }

    /**
     * Zero or negative times give a dash; other times are formatted in the Asia/Manila zone as
     * English 12-hour clock text such as "3:05 PM".
     */
    private static String time(long at) { if (at <= 0) return "—"; SimpleDateFormat f = new SimpleDateFormat("h:mm a", Locale.ENGLISH); f.setTimeZone(TimeZone.getTimeZone("Asia/Manila")); return f.format(new Date(at)); }

    /**
     * In the card layout the map takes what is left after roughly 475dp of other content (480dp
     * when arrived), but never less than 175dp. For example, an 800dp height gives 325dp and a
     * 600dp height gives the 175dp floor. Layout params are set only when the value changes, so
     * measuring does not keep requesting new layouts.
     */
    @Override protected void onMeasure(int width, int height) {
        if (!fullMap) {
            int screen = MeasureSpec.getSize(height); ViewGroup.LayoutParams params = mapArea.getLayoutParams();
            int preferred = Math.max(dp(175), screen - dp(arrived ? 480 : 475));
            if (params.height != preferred) { params.height = preferred; mapArea.setLayoutParams(params); }
        }
        super.onMeasure(width, height);
    }
    /**
     * In full-map mode the chip goes 16dp from the left and 14dp above the sheet's top. The map is
     * told to keep clear of the top controls plus 8dp and of the sheet height plus 64dp. The card
     * layout reports a flat 8dp for both.
     */
    @Override protected void onLayout(boolean changed,int left,int top,int right,int bottom){super.onLayout(changed,left,top,right,bottom);if(fullMap){View signal=findViewWithTag("ride-signal");int sHeight=signal.getMeasuredHeight();int y=this.bottom.getTop()-dp(14)-sHeight;signal.layout(dp(16),y,dp(16)+signal.getMeasuredWidth(),y+sHeight);if(insets!=null)insets.changed(this.top.getBottom()+dp(8),this.bottom.getHeight()+dp(64));}else if(insets!=null)insets.changed(dp(8),dp(8));}


    // The ETA is shown only for a fresh GPS fix and an estimate matching the current child, run and destination.
    void updateEta(JSONObject eta, String selected, String run, boolean missed, long fix, long heard) {long age=fix>0?Math.max(0,heard-fix):Long.MAX_VALUE;boolean fresh=fix>0&&fix<=heard+15_000&&age<=30_000;String state=fix<=0?"Waiting for GPS":fresh?"Updated now":"GPS delayed";freshness.setText(state);live.setText((fresh?"● Live · ":"○ ")+state);live.setTextColor(fresh?SyraniaViews.BLUE:GRAY);
        // Maps the ride to the destination type the estimate must carry: dropOff gives "home",
        // otherwise routeToFinalDestination gives "school", else "pickup".
        String type=model.optBoolean("dropOff")?"home":model.optBoolean("routeToFinalDestination")?"school":"pickup";
        // A fix counts as fresh when it exists, is no more than 15s ahead of heard and is at most
        // 30s older than it. For example, with heard at 100000, a fix at 75000 is fresh, but one
        // at 60000 reads "GPS delayed". The minutes and school time go to a dash when the ride is
        // missed, the fix is stale, the estimate is absent, unavailable or for another
        // destination, child or run, or computedAt is over 15s ahead of heard or over 120s behind
        // it.
        if(missed||!fresh||eta==null||!eta.optBoolean("available")||!type.equals(eta.optString("destinationType"))||!selected.equals(eta.optString("childId"))||!run.equals(eta.optString("runId"))||eta.optLong("computedAt")>heard+15_000||heard-eta.optLong("computedAt")>120_000){minutes.setText("—");minutes.setContentDescription(missed?"Waiting for driver's return":"Estimated arrival unavailable");schoolEta.setText("—");return;}
        // Counts down from the estimate by removing the whole seconds since computedAt and
        // rounding up to minutes. For example, etaSeconds 400 computed 70s ago leaves 330s, which
        // becomes ceil(5.5)=6 and shows "06". The remainder is clamped at zero, so an overdue
        // estimate shows "00". The school clock time is heard plus the remaining seconds, and it
        // is shown only when routing to the final destination.
        long elapsed=Math.max(0,heard-eta.optLong("computedAt"));long seconds=Math.max(0,eta.optLong("etaSeconds")-elapsed/1_000);int wholeMinutes=(int)Math.ceil(seconds/60.0);minutes.setText(String.format(Locale.US,"%02d",wholeMinutes));minutes.setContentDescription("Estimated arrival in "+wholeMinutes+" minutes, including earlier stops");schoolEta.setText(model.optBoolean("routeToFinalDestination")?"~ "+time(heard+seconds*1_000):"—");
}
}
