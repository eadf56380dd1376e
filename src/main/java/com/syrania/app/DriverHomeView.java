/*
 * Builds a scrollable driver home screen from a one-time Model snapshot and forwards every tap to
 * an Actions callback, never changing the model itself. The constructor reads the model once and
 * lays out the whole page: a setup banner, rider stats, arrange choices, the supplied map, a hint
 * and a start button. Nothing is rebuilt afterwards except the date label. The clock runnable
 * refreshes that label each minute, is posted on attach and is removed on detach.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Color;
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

final class DriverHomeView extends ScrollView {
  /**
   * ARGB colours shared by the instance layout and by the static helpers that other code can call.
   */
  static final int YELLOW = 0xFFFFDF43, INK = 0xFF050505, BLUE = 0xFF005AFF, MUTED = 0xFF6D7789;
  /**
   * Each method is invoked only from a click listener; mode receives true for the drop off tab and
   * false for pick up.
   */
  interface Actions { void route(); void mode(boolean afternoon); void setup(); void auto(); void manual(); void start(); }
  /**
   * The constructor reads these fields only once. issue and error must be non-null, because
   * error.isEmpty() is called directly; a non-empty error marks a failed setup check.
   */
  static final class Model { boolean afternoon, checked, manual, canStart; int riding, needsSetup, notRiding, minutes; String issue = "", error = ""; }
  /**
   * The single child of this ScrollView, since a ScrollView may hold only one; every section is
   * appended to it in order.
   */
  private final LinearLayout page;
  /**
   * Kept as a field so that updateDate can rewrite it after construction.
   */
  private final TextView date;
  // Refreshes the date label once a minute while attached.
  private final Runnable clock = new Runnable() { public void run() { updateDate(System.currentTimeMillis()); if (isAttachedToWindow()) postDelayed(this, 60_000); } };

  /**
   * The header and map views are inserted as given, at fixed positions in the column.
   */
  DriverHomeView(Context c, View header, Model m, View map, Actions actions) {
    super(c); setFillViewport(true); setVerticalScrollBarEnabled(false); setOverScrollMode(OVER_SCROLL_NEVER); setBackgroundColor(Color.WHITE);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the page fills the width and grows with its
    // content.
    page = column(c); page.setPadding(dp(15), dp(3), dp(15), dp(14)); addView(page, new FrameLayout.LayoutParams(-1, -2));
    page.addView(header, new LinearLayout.LayoutParams(-1, dp(58))); rule(page); space(page, 9);
    // The date is set immediately, so it shows before the view is attached and the clock first
    // runs.
    date = label("", 11, MUTED, true); date.setLetterSpacing(.07f); page.addView(date); updateDate(System.currentTimeMillis()); space(page, 5);
    page.addView(label("Today’s route", 29, INK, true)); space(page, 7);
    LinearLayout mode = SyraniaViews.row(c); mode.setBackground(SyraniaViews.bg(0xFFF1F2F4, dp(22), 0, 0));
    mode.addView(mode("Pick up", !m.afternoon, () -> actions.mode(false)), new LinearLayout.LayoutParams(0, dp(38), 1));
    mode.addView(mode("Drop off", m.afternoon, () -> actions.mode(true)), new LinearLayout.LayoutParams(0, dp(38), 1)); page.addView(mode); space(page, 13);
    // The first branch wins whenever it applies, even when error is also set. For example,
    // needsSetup 1 gives "1 student needs setup" and needsSetup 3 gives "3 students need setup".
    if (m.checked && !m.canStart && m.needsSetup > 0) {
      LinearLayout q = SyraniaViews.row(c); q.setGravity(Gravity.CENTER_VERTICAL); q.setPadding(dp(12), dp(12), dp(8), dp(12));
      q.setBackground(SyraniaViews.bg(0xFFFFF9E7, dp(13), 0xFFFFCE46, dp(1)));
      FrameLayout icon = new FrameLayout(c); icon.setBackground(SyraniaViews.bg(YELLOW, dp(23), 0, 0));
      TextView bang = label("⚠", 25, INK, true); bang.setGravity(Gravity.CENTER); icon.addView(bang, new FrameLayout.LayoutParams(-1, -1));
      q.addView(icon, new LinearLayout.LayoutParams(dp(43), dp(43))); LinearLayout t = column(c); t.setPadding(dp(10), 0, dp(7), 0);
      t.addView(label(m.needsSetup + " student" + (m.needsSetup == 1 ? " needs" : "s need") + " setup", 16, INK, true));
      TextView s = label(m.issue, 13, 0xFF8B600C, false); s.setMaxLines(3); t.addView(s); q.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
      TextView fix = SyraniaViews.text(c, "Fix setup", 14, Color.WHITE, true); fix.setGravity(Gravity.CENTER); fix.setBackground(SyraniaViews.bg(INK, SyraniaViews.dp(c, 9), 0, 0)); fix.setContentDescription("Fix setup"); fix.setOnClickListener(v -> actions.setup()); fix.setPadding(dp(14), dp(12), dp(14), dp(12)); q.addView(fix, new LinearLayout.LayoutParams(-2, -2)); page.addView(q); space(page, 13);
    } else if (m.checked && m.error.isEmpty()) {
      // This branch is reached only when the setup check is done with no error. It shows the
      // service setup button only if canStart is false; otherwise it adds nothing.
      if (!m.canStart) { page.addView(action(c, "Complete service setup", INK, Color.WHITE, actions::setup), new LinearLayout.LayoutParams(-1, dp(44))); space(page, 12); }
    } else { TextView wait = label(m.error.isEmpty() ? "Checking trip setup…" : m.error, 13, MUTED, false); wait.setPadding(dp(10), dp(9), dp(10), dp(9)); wait.setBackground(SyraniaViews.bg(0xFFF3F4F6, dp(10), 0, 0)); wait.setContentDescription("Review trip setup"); wait.setOnClickListener(v -> actions.setup()); page.addView(wait); space(page, 10); }
    // A minutes value of zero or less shows a dash instead of a duration, so an unknown estimate
    // never reads as "0 min".
    LinearLayout stats = SyraniaViews.row(c); stats.setGravity(Gravity.CENTER_VERTICAL); stats.addView(stat(String.valueOf(m.riding), "Riding", "Students", 0xFF17AF6D), new LinearLayout.LayoutParams(0, -2, 1)); divider(stats); stats.addView(stat(String.valueOf(m.notRiding), "Not riding", "Students", 0xFFFF681D), new LinearLayout.LayoutParams(0, -2, 1)); divider(stats); stats.addView(stat(m.minutes > 0 ? m.minutes + " min" : "—", "Est. duration", "This run", MUTED), new LinearLayout.LayoutParams(0, -2, 1)); page.addView(stats); space(page, 17);
    page.addView(label("Arrange route", 20, 0xFF090E1D, true)); space(page, 9); LinearLayout choices = SyraniaViews.row(c);
    // Auto is marked chosen whenever manual is false, so exactly one of the two cards always
    // appears selected.
    choices.addView(choice("Auto Arrange", "Recommended", true, !m.manual, actions::auto), new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, -2, 1); mp.leftMargin = dp(8); choices.addView(choice("Manual Arrange", "Drag to reorder", false, m.manual, actions::manual), mp); page.addView(choices); space(page, 12);
    // The zero-height pad has weight 1, and setFillViewport stretches the page on tall screens.
    // The pad absorbs the spare height, pushing the hint and start button to the bottom.
    page.addView(map, new LinearLayout.LayoutParams(-1, -2)); View pad = new View(c); page.addView(pad, new LinearLayout.LayoutParams(-1, 0, 1)); space(page, 8);
    LinearLayout hint = SyraniaViews.row(c); hint.setGravity(Gravity.CENTER_VERTICAL);
    // The hint checks conditions in priority order: error, then unchecked, then student setup, then
    // service setup, then no riders, then mode. Reordering changes which message wins when several
    // apply.
    TextView info = label("ⓘ", 18, MUTED, false); hint.addView(info, new LinearLayout.LayoutParams(dp(26), dp(26))); TextView hintText = label(!m.error.isEmpty() ? "Check trip setup to try again." : !m.checked ? "Checking setup before starting." : m.needsSetup > 0 ? "Complete student setup to start." : !m.canStart ? "Complete service setup to start." : m.riding == 0 ? "No students riding this run." : m.afternoon ? "Review roll call before starting." : "Your route is ready to start.", 12, MUTED, false);
    // All four conditions must hold. A checked, startable run with zero riders still leaves the
    // button grey and inert.
    hint.addView(hintText, new LinearLayout.LayoutParams(0, -2, 1)); page.addView(hint); space(page, 8); boolean ready = m.checked && m.canStart && m.riding > 0 && m.error.isEmpty();
    LinearLayout start = SyraniaViews.row(c); start.setGravity(Gravity.CENTER_VERTICAL); start.setPadding(dp(18), 0, dp(14), 0); start.setBackground(SyraniaViews.bg(ready ? INK : 0xFFD5D8DF, dp(13), 0, 0));
    // The listener checks ready again, so actions.start() cannot fire even if the row is somehow
    // clicked while disabled.
    TextView st = label(m.afternoon ? "Start drop off" : "Start pick up", 18, ready ? Color.WHITE : MUTED, true); st.setGravity(Gravity.CENTER); start.addView(st, new LinearLayout.LayoutParams(0, -1, 1)); TextView arrow = label("→", 27, ready ? Color.WHITE : MUTED, false); start.addView(arrow, new LinearLayout.LayoutParams(dp(27), -2)); start.setContentDescription(m.afternoon ? "Start drop off" : "Start pick up"); start.setEnabled(ready); start.setOnClickListener(v -> { if (ready) actions.start(); }); page.addView(start, new LinearLayout.LayoutParams(-1, dp(48)));
  }
  /**
   * Converts density-independent units to pixels using this view's context.
   */
  private int dp(float value) { return SyraniaViews.dp(getContext(), value); }
  /**
   * Static, so other screens can build vertical columns without an instance.
   */
  static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
  private TextView label(String s, float sp, int c, boolean b) { return SyraniaViews.text(getContext(), s, sp, c, b); }
  private void space(LinearLayout p, int h) { p.addView(SyraniaViews.gap(getContext(), h)); }
  /**
   * Draws a 1dp full-width grey line; it takes the context from the parent, so it needs no
   * instance.
   */
  static void rule(LinearLayout p) { View v = new View(p.getContext()); v.setBackgroundColor(0xFFE2E5EB); p.addView(v, new LinearLayout.LayoutParams(-1, SyraniaViews.dp(p.getContext(), 1))); }
  private void divider(LinearLayout p) { View v = new View(getContext()); v.setBackgroundColor(0xFFDCE0E8); p.addView(v, new LinearLayout.LayoutParams(dp(1), dp(56))); }
  /**
   * A tab in the mode switch; only the active one gets the yellow pill fill, and the inactive one
   * passes 0 as its fill.
   */
  private View mode(String s, boolean active, Runnable click) { TextView t = action(getContext(), s, active ? YELLOW : 0, INK, click); t.setTextSize(16); t.setBackground(SyraniaViews.bg(active ? YELLOW : 0, dp(22), 0, 0)); t.setSelected(active); return t; }
  /**
   * Centred bold 14sp button whose content description repeats its text, so screen readers
   * announce the label.
   */
  static TextView action(Context c, String s, int fill, int color, Runnable click) { TextView t = SyraniaViews.text(c, s, 14, color, true); t.setGravity(Gravity.CENTER); t.setBackground(SyraniaViews.bg(fill, SyraniaViews.dp(c, 9), 0, 0)); t.setContentDescription(s); t.setOnClickListener(v -> click.run()); return t; }
  /**
   * Values longer than four characters drop from 29sp to 22sp, so "45 min" (six characters)
   * renders smaller than "12" and fits beside its neighbours.
   */
  private LinearLayout stat(String value, String title, String caption, int color) { LinearLayout l = column(getContext()); l.setGravity(Gravity.CENTER); TextView v = label(value, value.length() > 4 ? 22 : 29, color, true), c = label(title, 14, 0xFF182036, false), d = label(caption, 12, MUTED, false); v.setGravity(Gravity.CENTER); c.setGravity(Gravity.CENTER); d.setGravity(Gravity.CENTER); l.addView(v); l.addView(c); l.addView(d); return l; }
  /**
   * Widths under 360dp count as a narrow phone, which tightens padding, icons and text across the
   * whole card. The selected card gets a blue border and a tinted fill.
   */
  private View choice(String title, String caption, boolean recommended, boolean chosen, Runnable click) { boolean phone = getResources().getConfiguration().screenWidthDp < 360; LinearLayout card = SyraniaViews.row(getContext()); card.setGravity(Gravity.CENTER_VERTICAL); card.setMinimumHeight(dp(67)); card.setPadding(dp(phone ? 6 : 10), dp(11), dp(phone ? 6 : 7), dp(11)); card.setBackground(SyraniaViews.bg(chosen ? 0xFFEDF6FF : 0xFFFFFFFF, dp(14), chosen ? BLUE : 0xFFDFE3E9, dp(1))); card.setContentDescription(title); card.setSelected(chosen); card.setOnClickListener(v -> click.run());
    FrameLayout icon = new FrameLayout(getContext()); icon.setBackground(SyraniaViews.bg(0xFFE4F0FF, dp(22), 0, 0)); TextView i = label(recommended ? "✦" : "☷", phone ? 20 : 24, BLUE, true); i.setGravity(Gravity.CENTER); icon.addView(i, new FrameLayout.LayoutParams(-1, -1)); card.addView(icon, new LinearLayout.LayoutParams(dp(phone ? 28 : 39), dp(phone ? 28 : 39))); LinearLayout t = column(getContext()); t.setPadding(dp(phone ? 6 : 9), 0, 0, 0); t.addView(label(title, phone ? 12 : 14, 0xFF090E1D, true)); t.addView(label(caption, phone ? 10 : 11, chosen ? 0xFF507FC4 : MUTED, false)); card.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
    // The check badge is added only to the chosen card, so the unchosen card has one fewer child.
    if (chosen) { TextView check = label("✓", phone ? 10 : 12, Color.WHITE, true); check.setGravity(Gravity.CENTER); check.setBackground(SyraniaViews.bg(BLUE, dp(10), 0, 0)); card.addView(check, new LinearLayout.LayoutParams(dp(phone ? 15 : 19), dp(phone ? 15 : 19))); }
    return card; }
  /**
   * Always formats in the Asia/Manila zone with English names, independent of device settings,
   * then uppercases the weekday, day and month. A new formatter is built on each call.
   */
  void updateDate(long now) { SimpleDateFormat format = new SimpleDateFormat("EEEE, d MMMM", Locale.ENGLISH); format.setTimeZone(TimeZone.getTimeZone("Asia/Manila")); date.setText(format.format(new Date(now)).toUpperCase(Locale.ENGLISH)); }
  /**
   * Removing any pending clock before posting it keeps a single tick chain when the view is
   * re-attached.
   */
  @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); removeCallbacks(clock); post(clock); }
  /**
   * Removing the callback stops further ticks; clock also checks attachment before rescheduling
   * itself.
   */
  @Override protected void onDetachedFromWindow() { removeCallbacks(clock); super.onDetachedFromWindow(); }
}
