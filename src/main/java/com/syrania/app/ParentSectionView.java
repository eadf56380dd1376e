/*
 * Builds a parent-facing screen frame with a fixed-height header on top, a scrolling vertical page
 * in the middle and a four-tab bottom bar that reports taps to a Navigation callback. Callers fill
 * the page field with content after construction. The static helpers build the rows, cards, chips,
 * icons, dividers and action rows such pages are made of, all sized in density-independent units
 * through dp. The shared color constants make selected and idle states look alike in the bar and
 * in page content.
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

final class ParentSectionView extends FrameLayout {
  static final int YELLOW = 0xFFFFF0AF;
  static final int INK = 0xFF081731;
  static final int MUTED = 0xFF5C6881;
  static final int LINE = 0xFFDFE5EE;
  static final int BLUE = 0xFF005BFF;
  /**
   * Scrolling content column, which the constructor leaves empty for callers to fill.
   */
  final LinearLayout page;

  /**
   * Receives the label of the tapped bottom-bar tab, which is Home, Trips, Children or More.
   */
  interface Navigation { void open(String item); }

  /**
   * Any padding the header had is overwritten, and the header is forced to 70dp tall. The bar
   * below is 76dp, and the scroll area takes whatever height remains between them.
   */
  ParentSectionView(Context context, View header, String selected, Navigation navigation) {
    super(context);
    setBackgroundColor(Color.WHITE);
    LinearLayout shell = column(context);
    header.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
    shell.addView(header, new LinearLayout.LayoutParams(-1, dp(context, 70)));
    ScrollView scroll = new ScrollView(context);
    // Fill viewport stretches the page to at least the visible height even when its content is
    // short.
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(false);
    page = column(context);
    page.setPadding(dp(context, 16), dp(context, 6), dp(context, 16), dp(context, 18));
    scroll.addView(page, new FrameLayout.LayoutParams(-1, -1));
    // Zero height with weight 1 makes the scroll area absorb the leftover vertical space between
    // header and bar.
    shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    shell.addView(navigation(context, selected, navigation), new LinearLayout.LayoutParams(-1, dp(context, 76)));
    addView(shell, new FrameLayout.LayoutParams(-1, -1));
  }

  static LinearLayout column(Context context) { LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
  static LinearLayout row(Context context) { LinearLayout layout = new LinearLayout(context); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
  static TextView text(Context context, String value, int sp, int color, boolean bold) { return SyraniaViews.text(context, value, sp, color, bold); }
  /**
   * Appends an empty view that is height dp tall and one pixel wide, used as a vertical gap in a
   * column.
   */
  static void space(LinearLayout parent, int height) { View view = new View(parent.getContext()); parent.addView(view, new LinearLayout.LayoutParams(1, dp(parent.getContext(), height))); }
  /**
   * Appends a full-width (-1 is MATCH_PARENT) 1dp divider in the LINE color.
   */
  static void rule(LinearLayout parent) { View view = new View(parent.getContext()); view.setBackgroundColor(LINE); parent.addView(view, new LinearLayout.LayoutParams(-1, dp(parent.getContext(), 1))); }

  static LinearLayout card(Context context) {
    LinearLayout layout = column(context);
    layout.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
    layout.setBackground(SyraniaViews.bg(Color.WHITE, dp(context, 14), LINE, dp(context, 1)));
    return layout;
  }

  /**
   * An active chip gets INK text and a YELLOW fill, with zero passed for border color and width.
   * An idle chip gets MUTED text on white, with LINE and 1dp passed as the border. The 42dp
   * minimum height keeps short labels tappable.
   */
  static TextView chip(Context context, String value, boolean active) {
    TextView view = text(context, value, 14, active ? INK : MUTED, false);
    view.setGravity(Gravity.CENTER);
    view.setMinHeight(dp(context, 42));
    view.setBackground(SyraniaViews.bg(active ? YELLOW : Color.WHITE, dp(context, 18), active ? 0 : LINE, active ? 0 : dp(context, 1)));
    return view;
  }

  /**
   * The icon is kept as a centered size-by-size dp square, while the wrapping box takes the size
   * its parent assigns. For example, action places a 26dp icon inside a 36 by 40dp box.
   */
  static FrameLayout icon(Context context, SyraniaIconView.Icon icon, int color, int size) {
    FrameLayout box = new FrameLayout(context);
    SyraniaIconView view = new SyraniaIconView(context, icon, color);
    box.addView(view, new FrameLayout.LayoutParams(dp(context, size), dp(context, size), Gravity.CENTER));
    return box;
  }

  /**
   * Tapping anywhere on the row calls run, and the title doubles as its accessibility description.
   * The label column has zero width and weight 1, so it fills the space between the fixed 36dp
   * icon box and the 26dp chevron box.
   */
  static LinearLayout action(Context context, SyraniaIconView.Icon icon, String title, String detail, int color, Runnable run) {
    LinearLayout row = row(context);
    row.setMinimumHeight(dp(context, 58));
    row.setPadding(dp(context, 4), dp(context, 7), 0, dp(context, 7));
    row.addView(icon(context, icon, color, 26), new LinearLayout.LayoutParams(dp(context, 36), dp(context, 40)));
    LinearLayout labels = column(context);
    labels.setPadding(dp(context, 10), 0, dp(context, 4), 0);
    // Titles are black unless the action uses the warning red
    labels.addView(text(context, title, 16, color != 0xFFC00000 ? Color.BLACK : color, true));
    // A null or empty detail adds no second line, so the row shows the title alone.
    if (detail != null && !detail.isEmpty()) {
      TextView view = text(context, detail, 12, MUTED, false);
      view.setMaxLines(2);
      labels.addView(view);
    }
    row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    row.addView(icon(context, SyraniaIconView.Icon.CHEVRON, MUTED, 20), new LinearLayout.LayoutParams(dp(context, 26), dp(context, 38)));
    row.setContentDescription(title);
    row.setOnClickListener(item -> run.run());
    return row;
  }

  /**
   * The bar is a divider above four equal-weight tabs. A tab is selected only when its label
   * equals active exactly, so a null or differently cased value leaves no tab highlighted. Labels
   * and icons are paired by index, so both arrays must keep the same length and order.
   */
  static View navigation(Context context, String active, Navigation navigation) {
    LinearLayout shell = column(context);
    shell.setBackgroundColor(Color.WHITE);
    rule(shell);
    LinearLayout row = row(context);
    row.setPadding(dp(context, 8), dp(context, 5), dp(context, 8), dp(context, 4));
    String[] labels = {"Home", "Trips", "Children", "More"};
    SyraniaIconView.Icon[] icons = {SyraniaIconView.Icon.HOME, SyraniaIconView.Icon.TRIPS, SyraniaIconView.Icon.PASSENGERS, SyraniaIconView.Icon.MENU};
    for (int index = 0; index < labels.length; index++) {
      String label = labels[index];
      boolean selected = label.equals(active);
      LinearLayout outer = column(context);
      outer.setGravity(Gravity.CENTER);
      outer.setContentDescription(label);
      // The lambda captures this iteration's label, so each tab reports its own name.
      outer.setOnClickListener(item -> navigation.open(label));
      LinearLayout pill = column(context);
      pill.setGravity(Gravity.CENTER);
      // Only the selected tab gets a YELLOW pill, and the other tabs pass color 0.
      pill.setBackground(SyraniaViews.bg(selected ? YELLOW : 0, dp(context, 18), 0, 0));
      pill.addView(icon(context, icons[index], selected ? INK : MUTED, 26), new LinearLayout.LayoutParams(dp(context, 36), dp(context, 31)));
      pill.addView(text(context, label, 11, selected ? INK : MUTED, selected));
      outer.addView(pill, new LinearLayout.LayoutParams(dp(context, 72), dp(context, 60)));
      row.addView(outer, new LinearLayout.LayoutParams(0, -1, 1));
    }
    shell.addView(row, new LinearLayout.LayoutParams(-1, 0, 1));
    return shell;
  }

  /**
   * Converts dp to pixels with rounding. For example, 16dp at density 2.75 gives 44 pixels.
   */
  static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
}
