/*
 * Builds a parent home screen for when no trip is in progress. It shows a header, a live date and
 * time, the selected child, a status card with a notification toggle, the connected driver with
 * call and message buttons, a last-trip card, and a bottom tab bar. buildPage rebuilds the whole
 * tree from the constructor inputs, and onMeasure calls it again whenever the viewport size
 * changes, shrinking fitScale until the content fits above the tab bar. Every size and font passes
 * through s() or label(), so a single fitScale value drives the whole layout. Taps are forwarded
 * to the Actions callbacks, while updateClock and updateNotifications change the current labels in
 * place.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The JSON objects, flags and caller views are fixed inputs; the non-final view fields point into
 * the most recent build and are replaced every time buildPage runs.
 */
final class ParentIdleDashboardView extends FrameLayout {
  /**
   * Tap callbacks; the view performs no navigation itself. history is reached both from the Trips
   * tab and from the last-trip link when there is no valid trip.
   */
  interface Actions {
    void call();
    void message();
    void child();
    void home();
    void history();
    void children();
    void more();
    void details();
    void notifications();
  }

  static final int INK = 0xFF050505;
  static final int GRAY = 0xFF535B72;
  static final int YELLOW = 0xFFFFDF43;
  static final int BLUE = SyraniaViews.BLUE;

  /**
   * These caller-owned views are reused across rebuilds, so buildPage must detach them before
   * re-adding them, because a View can have only one parent.
   */
  private final View header;
  private final View childAvatar;
  private final View driverAvatar;
  private final JSONObject child;
  private final JSONObject connection;
  private final JSONObject lastTrip;
  private final boolean checked;
  private final Actions actions;
  private LinearLayout page;
  private LinearLayout dock;
  private TextView date;
  private TextView time;
  private TextView notificationCheck;
  private TextView notificationLabel;
  /**
   * Multiplier applied by s() and label(). It stays 1 until onMeasure computes a value, and the
   * fitting loop never lowers it below .35.
   */
  private float fitScale = 1f;
  /**
   * Zero until the first non-empty measure; until then buildPage falls back to configuration and
   * display metrics.
   */
  private int viewportWidth;
  private int viewportHeight;
  private boolean notifications;
  /**
   * Set by buildPage when the logical height is under 560dp; it switches many sizes to fixed small
   * dp values instead of scaled ones.
   */
  private boolean tight;
  /**
   * Reapplied by each rebuild so the new date and time labels show the last time set, without
   * waiting for the next tick.
   */
  private long clockNow = System.currentTimeMillis();
  /**
   * Reschedules itself on the next whole minute: at 45,300 ms past a minute the delay is 60,000 −
   * 45,300 = 14,700 ms. It stops reposting once detached.
   */
  private final Runnable clock = new Runnable() {
    @Override public void run() {
      updateClock(System.currentTimeMillis());
      if (isAttachedToWindow()) postDelayed(this, 60_000L - System.currentTimeMillis() % 60_000L);
    }
  };

  /**
   * Builds once right away using fallback sizes and fitScale 1; the fitted layout comes from the
   * first onMeasure with a real size.
   */
  ParentIdleDashboardView(Context context, View header, View childAvatar, View driverAvatar,
                          JSONObject child, JSONObject connection, JSONObject lastTrip,
                          boolean checked, boolean notifications, Actions actions) {
    super(context);
    setBackgroundColor(Color.WHITE);
    this.header = header;
    this.childAvatar = childAvatar;
    this.driverAvatar = driverAvatar;
    this.child = child;
    this.connection = connection;
    this.lastTrip = lastTrip;
    this.checked = checked;
    this.notifications = notifications;
    this.actions = actions;
    buildPage();
  }

  private void buildPage() {
    Context context = getContext();
    // Based on the configured screen width in dp, not on the measured viewport.
    boolean small = getResources().getConfiguration().screenWidthDp < 360;
    // Measured pixels divided by density give dp: 1,200 px at density 2.5 is 480dp, which is under
    // 560, so tight becomes true.
    int logicalHeight = viewportHeight > 0
      ? (int) (viewportHeight / getResources().getDisplayMetrics().density)
      : getResources().getConfiguration().screenHeightDp;
    tight = logicalHeight < 560;
    // These views sit inside rows of the previous page, not directly in this FrameLayout, so
    // removeAllViews alone would leave them attached to the old tree and addView would fail.
    detach(header); detach(childAvatar); detach(driverAvatar);
    removeAllViews();

    page = column();
    page.setPadding(s(17), s(4), s(17), tight ? SyraniaViews.dp(context, 6) : s(16));
    // The bottom margin reserves room for the dock, which is overlaid at the bottom of this
    // FrameLayout with the same height.
    LayoutParams contentParams = new LayoutParams(-1, -1);
    contentParams.bottomMargin = navigationHeight();
    addView(page, contentParams);

    page.addView(header, new LinearLayout.LayoutParams(-1, tight
      ? SyraniaViews.dp(context, 44) : Math.max(SyraniaViews.dp(context, 44), s(63))));
    rule(page);

    LinearLayout dateBar = SyraniaViews.row(context);
    dateBar.setGravity(Gravity.CENTER_VERTICAL);
    date = label("", 13, GRAY, false); time = label("", 13, GRAY, false);
    time.setGravity(Gravity.RIGHT);
    dateBar.addView(date, new LinearLayout.LayoutParams(0, -2, 1));
    dateBar.addView(time, new LinearLayout.LayoutParams(-2, -2));
    page.addView(dateBar, new LinearLayout.LayoutParams(-1, tight
      ? SyraniaViews.dp(context, 24) : s(43)));
    // The new labels start empty; this fills them from the stored time.
    updateClock(clockNow);

    LinearLayout childRow = SyraniaViews.row(context);
    childRow.setGravity(Gravity.CENTER_VERTICAL);
    childRow.addView(childAvatar, new LinearLayout.LayoutParams(s(55), s(55)));
    LinearLayout childText = column(); childText.setPadding(s(15), 0, s(6), 0);
    // value falls back to the placeholder when child is null or the key is missing, JSON null or
    // blank.
    TextView childName = label(value(child, "fullName", "No child added"), 20, INK, true);
    childName.setSingleLine(true); childName.setEllipsize(TextUtils.TruncateAt.END);
    childText.addView(childName);
    childText.addView(label(value(child, "grade", ""), 14, GRAY, false));
    childRow.addView(childText, new LinearLayout.LayoutParams(0, -2, 1));
    SyraniaIconView chevron = new SyraniaIconView(context, SyraniaIconView.Icon.CHEVRON, GRAY);
    chevron.setRotation(90f);
    childRow.addView(chevron, new LinearLayout.LayoutParams(s(25), s(25)));
    childRow.setContentDescription("Choose child or open child profile");
    childRow.setOnClickListener(v -> actions.child());
    page.addView(childRow, new LinearLayout.LayoutParams(-1, tight
      ? SyraniaViews.dp(context, 42) : s(81)));
    space(page, tight ? 4 : 8);

    LinearLayout hero = column();
    hero.setPadding(s(19), tight ? SyraniaViews.dp(context, 9) : s(21), s(17),
                    tight ? SyraniaViews.dp(context, 9) : s(17));
    hero.setBackground(SyraniaViews.bg(0xFFFFF4B8, s(20), 0, 0));
    FrameLayout heroContent = new FrameLayout(context);
    LinearLayout heroText = column();
    // Tight mode uses one-line wording at 18sp; otherwise the title breaks onto two lines.
    heroText.addView(label(checked
      ? (tight ? "No trips right now" : "No trips\nright now")
      : (tight ? "Checking trip status\u2026" : "Checking\ntrip status\u2026"),
      tight ? 18 : (small ? 27 : 31), INK, true));
    space(heroText, tight ? 4 : 9);
    TextView heroDetail = label(checked
      ? "We’ll notify you when your service starts."
      : "Checking your service’s latest trip status.",
      small ? 14 : 15, GRAY, false);
    heroDetail.setLineSpacing(s(2), 1f);
    heroText.addView(heroDetail);
    int heroWidth = viewportWidth > 0
      ? viewportWidth : getResources().getDisplayMetrics().widthPixels;
    // Splits the hero width after a s(70) allowance for padding: with 1,080 px and s(70) = 180,
    // 900 px remain, the illustration gets round(423) = 423, and the text gets 900 − 423 − s(8),
    // but never less than s(125).
    int availableHeroWidth = heroWidth - s(70);
    int illustrationWidth = Math.round(availableHeroWidth * 0.47f);
    int textWidth = Math.max(s(125), availableHeroWidth - illustrationWidth - s(8));
    heroContent.addView(heroText, new FrameLayout.LayoutParams(textWidth, -2, Gravity.LEFT | Gravity.TOP));
    // Measured now so its height can set the hero content height further down, keeping long or
    // wrapped text from being clipped by the fixed illustration height.
    heroText.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    FrameLayout illustration = new FrameLayout(context);
    // Every shape is placed as a fraction of the view's current width and height, so the drawing
    // scales with whatever size the illustration is given.
    illustration.addView(new View(context) {
      @Override protected void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float width = getWidth(), height = getHeight();
        paint.setColor(0xFFFFDEA0);
        canvas.drawCircle(width * .45f, height * .55f, width * .31f, paint);
        Path field = new Path(); field.moveTo(width * .34f, height * .75f);
        field.cubicTo(width * .50f, height * .16f, width * .68f, height * .61f,
                      width * .89f, height * .39f);
        field.lineTo(width * .98f, height * .85f); field.close();
        canvas.drawPath(field, paint);
        canvas.drawRoundRect(width * .69f, height * .11f, width * .96f, height * .23f,
                             height * .06f, height * .06f, paint);
        canvas.drawCircle(width * .84f, height * .13f, height * .10f, paint);
        paint.setColor(0xFF5B5B37);
        paint.setStrokeWidth(SyraniaViews.dp(context, 1));
        canvas.drawLine(width * .04f, height * .88f, width * .98f, height * .88f, paint);
      }
    }, new FrameLayout.LayoutParams(-1, -1));
    ImageView busImage = SyraniaViews.image(context, R.drawable.syrania_live_bus, 0);
    busImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    busImage.setContentDescription("Schoolhop school-service bus");
    FrameLayout.LayoutParams busParams = new FrameLayout.LayoutParams(-1, tight
      ? SyraniaViews.dp(context, 40) : s(small ? 86 : 100), Gravity.BOTTOM);
    busParams.bottomMargin = tight ? SyraniaViews.dp(context, 3) : s(12);
    illustration.addView(busImage, busParams);
    heroContent.addView(illustration, new FrameLayout.LayoutParams(illustrationWidth,
      tight ? SyraniaViews.dp(context, 55) : s(132), Gravity.RIGHT | Gravity.BOTTOM));
    // The content takes the larger of this fixed height and the measured text height.
    int heroContentHeight = tight
      ? SyraniaViews.dp(context, 55) : s(small ? 136 : 156);
    hero.addView(heroContent, new LinearLayout.LayoutParams(-1, Math.max(heroContentHeight, heroText.getMeasuredHeight())));
    space(hero, tight ? 4 : 12);

    LinearLayout notificationRow = SyraniaViews.row(context);
    notificationRow.setGravity(Gravity.CENTER_VERTICAL);
    notificationRow.setMinimumHeight(SyraniaViews.dp(context, tight ? 26 : 44));
    FrameLayout bell = new FrameLayout(context);
    bell.addView(new SyraniaIconView(context, SyraniaIconView.Icon.BELL, INK),
                 new FrameLayout.LayoutParams(s(25), s(28), Gravity.LEFT | Gravity.CENTER_VERTICAL));
    notificationCheck = label("✓", 12, INK, true);
    notificationCheck.setGravity(Gravity.CENTER);
    notificationCheck.setBackground(SyraniaViews.bg(YELLOW, s(11), 0, 0));
    bell.addView(notificationCheck, new FrameLayout.LayoutParams(s(21), s(21),
                 Gravity.RIGHT | Gravity.BOTTOM));
    notificationRow.addView(bell, new LinearLayout.LayoutParams(s(35), s(33)));
    notificationLabel = label("", 14, GRAY, false);
    notificationLabel.setPadding(s(9), 0, 0, 0);
    notificationRow.addView(notificationLabel, new LinearLayout.LayoutParams(0, -2, 1));
    notificationRow.setContentDescription("Notification settings");
    notificationRow.setOnClickListener(v -> actions.notifications());
    hero.addView(notificationRow);
    // In tight mode the notification row can shrink to 26dp, so the whole hero card also opens
    // notification settings.
    if (tight) {
      hero.setContentDescription("Notification settings");
      hero.setOnClickListener(v -> actions.notifications());
    }
    // Applies the stored flag to the new label and badge, so a rebuild keeps the latest state set
    // through updateNotifications.
    updateNotifications(notifications);
    page.addView(hero);
    space(page, tight ? 8 : 20);

    page.addView(label("Your school service", 17, GRAY, true));
    space(page, tight ? 5 : 12);
    LinearLayout serviceRow = SyraniaViews.row(context);
    serviceRow.setGravity(Gravity.CENTER_VERTICAL);
    serviceRow.setPadding(s(12), tight ? SyraniaViews.dp(context, 6) : s(15), s(12),
                          tight ? SyraniaViews.dp(context, 6) : s(15));
    serviceRow.setBackground(SyraniaViews.bg(Color.WHITE, s(12), 0xFFDCE1EB, SyraniaViews.dp(context, 1)));
    serviceRow.addView(driverAvatar, new LinearLayout.LayoutParams(s(53), s(53)));
    LinearLayout driverText = column(); driverText.setPadding(s(13), 0, s(7), 0);
    TextView driverName = label(value(connection, "driverName", "No service connected"),
                                small ? 14 : 16, INK, true);
    driverName.setMaxLines(2); driverText.addView(driverName);
    // Uses vehicleName, then vehicleType, then empty. A space is added only when both parts are
    // non-empty: "Van" and "ABC 123" give "Van ABC 123", while an empty description gives just
    // "ABC 123".
    String vehicleDescription = value(connection, "vehicleName",
                                      value(connection, "vehicleType", ""));
    String plate = value(connection, "plateNumber", "");
    driverText.addView(label(vehicleDescription
      + (vehicleDescription.isEmpty() || plate.isEmpty() ? "" : " ") + plate,
      13, GRAY, false));
    serviceRow.addView(driverText, new LinearLayout.LayoutParams(0, -2, 1));
    // Call is enabled only when driverMobile is non-blank; message needs a non-blank connectionId,
    // or id as the fallback.
    serviceRow.addView(contact(SyraniaIconView.Icon.PHONE, "Call driver",
                               !value(connection, "driverMobile", "").isEmpty(), actions::call),
                       new LinearLayout.LayoutParams(contactSize(), contactSize()));
    View messageButton = contact(SyraniaIconView.Icon.MESSAGES, "Message driver",
                                 !value(connection, "connectionId",
                                        value(connection, "id", "")).isEmpty(), actions::message);
    LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(contactSize(), contactSize());
    messageParams.leftMargin = s(8); serviceRow.addView(messageButton, messageParams);
    page.addView(serviceRow);
    space(page, tight ? 8 : 20);

    // Decided once per build; the link text, its description, its target and the card layout all
    // follow this value.
    boolean validTrip = validTrip(lastTrip);
    LinearLayout sectionHeader = SyraniaViews.row(context);
    sectionHeader.setGravity(Gravity.CENTER_VERTICAL);
    sectionHeader.addView(label("Last trip", 18, 0xFF080F31, true),
                          new LinearLayout.LayoutParams(0, -2, 1));
    TextView tripLink = label(validTrip ? "View details  ›" : "View history  ›",
                              13, BLUE, false);
    tripLink.setContentDescription(validTrip ? "View last trip details" : "View trip history");
    tripLink.setOnClickListener(v -> {
      if (validTrip) actions.details(); else actions.history();
    });
    sectionHeader.addView(tripLink, new LinearLayout.LayoutParams(-2, -2));
    page.addView(sectionHeader);
    space(page, tight ? 5 : 11);

    LinearLayout tripCard = column(); tripCard.setPadding(s(14), tight ? SyraniaViews.dp(context, 6) : s(12), s(14),
                                       tight ? SyraniaViews.dp(context, 6) : s(12));
    tripCard.setBackground(SyraniaViews.bg(Color.WHITE, s(12), 0xFFDCE1EB, SyraniaViews.dp(context, 1)));
    if (validTrip) {
      // validTrip admits only the two arrival statuses, so any valid trip that is not a home
      // arrival is shown as a school arrival.
      boolean home = "arrived_at_home".equals(lastTrip.optString("status"));
      long completedAt = lastTrip.optLong("completedAt");
      LinearLayout completedRow = SyraniaViews.row(context); completedRow.setGravity(Gravity.CENTER_VERTICAL);
      FrameLayout icon = new FrameLayout(context); icon.setBackground(SyraniaViews.bg(0xFFE8F3FF, s(27), 0, 0));
      icon.addView(new SyraniaIconView(context, home ? SyraniaIconView.Icon.HOME_CHECK : SyraniaIconView.Icon.SCHOOL, 0xFF061747),
                   new FrameLayout.LayoutParams(s(29), s(29), Gravity.CENTER));
      completedRow.addView(icon, new LinearLayout.LayoutParams(s(51), s(51)));
      LinearLayout completedText = column(); completedText.setPadding(s(12), 0, s(7), 0);
      completedText.addView(label(home ? "Drop off completed" : "Pick up completed",
                                  small ? 15 : 16, INK, true));
      // Today is judged against the time of the build; clock ticks do not refresh this line, only
      // a rebuild does.
      completedText.addView(label(tripDate(completedAt, System.currentTimeMillis()), 12, GRAY, false));
      completedRow.addView(completedText, new LinearLayout.LayoutParams(0, -2, 1));
      TextView badge = label("Completed", 11, 0xFF134D0A, false); badge.setPadding(s(12), s(7), s(12), s(7));
      badge.setBackground(SyraniaViews.bg(0xFFE7FBE8, s(18), 0, 0));
      completedRow.addView(badge, new LinearLayout.LayoutParams(-2, -2)); tripCard.addView(completedRow);
      space(tripCard, tight ? 4 : 10); rule(tripCard); space(tripCard, tight ? 4 : 10);
      LinearLayout footer = SyraniaViews.row(context);
      footer.addView(label(home ? "Arrived home" : "Arrived at school", 13, GRAY, false),
                     new LinearLayout.LayoutParams(0, -2, 1));
      footer.addView(label(format(completedAt, "h:mm a"), 14, INK, true),
                     new LinearLayout.LayoutParams(-2, -2));
      tripCard.addView(footer);
    } else {
      tripCard.setBackground(SyraniaViews.bg(0xFFF5F6F8, s(12), 0xFFDCE1EB, SyraniaViews.dp(context, 1)));
      LinearLayout empty = SyraniaViews.row(context); empty.setGravity(Gravity.CENTER_VERTICAL);
      FrameLayout icon = new FrameLayout(context); icon.setBackground(SyraniaViews.bg(0xFFE9EBF0, s(27), 0, 0));
      icon.addView(new SyraniaIconView(context, SyraniaIconView.Icon.HISTORY, GRAY),
                   new FrameLayout.LayoutParams(s(30), s(30), Gravity.CENTER));
      empty.addView(icon, new LinearLayout.LayoutParams(s(51), s(51)));
      LinearLayout text = column(); text.setPadding(s(12), 0, 0, 0);
      text.addView(label("No completed trips yet", 16, INK, true));
      space(text, 5);
      TextView emptyMessage = label("Your latest completed ride will appear here.", 13, GRAY, false);
      emptyMessage.setMaxLines(2); text.addView(emptyMessage);
      empty.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); tripCard.addView(empty);
    }
    page.addView(tripCard);
    // The weighted spacer takes up leftover height in normal layout. Under the UNSPECIFIED height
    // used by the fitting loop it gets nothing, so that check measures only the real content.
    page.addView(new View(context), new LinearLayout.LayoutParams(-1, 0, 1));

    dock = column(); dock.setBackgroundColor(Color.WHITE); rule(dock);
    LinearLayout navigation = SyraniaViews.row(context); navigation.setPadding(s(10), s(7), s(10), s(5));
    navigation.addView(tab("Home", SyraniaIconView.Icon.HOME, true, actions::home),
                       new LinearLayout.LayoutParams(0, -1, 1));
    navigation.addView(tab("Trips", SyraniaIconView.Icon.HISTORY, false, actions::history),
                       new LinearLayout.LayoutParams(0, -1, 1));
    navigation.addView(tab("Children", SyraniaIconView.Icon.PASSENGERS, false, actions::children),
                       new LinearLayout.LayoutParams(0, -1, 1));
    navigation.addView(tab("More", SyraniaIconView.Icon.MENU, false, actions::more),
                       new LinearLayout.LayoutParams(0, -1, 1));
    dock.addView(navigation, new LinearLayout.LayoutParams(-1, -1));
    // The dock's fixed height matches the bottom margin given to the page.
    addView(dock, new FrameLayout.LayoutParams(-1, navigationHeight(), Gravity.BOTTOM));
  }

  /**
   * Scales the dp value by fitScale before converting to pixels. navigationHeight and contactSize
   * keep unscaled floors of 60dp and 44dp, so the tab bar and contact buttons never shrink below
   * those sizes.
   */
  private int s(float dp) { return SyraniaViews.dp(getContext(), dp * fitScale); }
  private int navigationHeight() { return Math.max(SyraniaViews.dp(getContext(), 60), s(76)); }
  private int contactSize() { return Math.max(SyraniaViews.dp(getContext(), 44), s(47)); }

  /**
   * Only removes the view when its parent is a ViewGroup; a view with no parent is left as it is.
   */
  private static void detach(View view) {
    if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
  }

  /**
   * Rebuilds only when both dimensions are non-zero and differ from the last viewport. This stops
   * the relayout that buildPage triggers from rebuilding again at the same size.
   */
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
    if (width > 0 && height > 0 && (width != viewportWidth || height != viewportHeight)) {
      viewportWidth = width; viewportHeight = height;
      // Below 560dp the scale is capped at .75 and only width is compared with the 393dp
      // reference. Otherwise height is compared with 852dp: at density 1, 360×640 gives min(1,
      // .916, .751) = .751.
      float shortScale = height < SyraniaViews.dp(getContext(), 560)
        ? .75f : 1f;
      fitScale = Math.min(shortScale, Math.min((float) width / SyraniaViews.dp(getContext(), 393),
                                       height < SyraniaViews.dp(getContext(), 560)
                                         ? (float) width / SyraniaViews.dp(getContext(), 393)
                                         : (float) height / SyraniaViews.dp(getContext(), 852)));
      buildPage();
      // Up to five refits. Each one shrinks by height/requested times a .97 margin: with 800 px
      // requested and 640 available, .751 × .8 × .97 ≈ .583. The loop stops early when the page
      // fits or the floor of .35 is reached.
      for (int attempt = 0; attempt < 5; attempt++) {
        page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int requestedHeight = page.getMeasuredHeight() + navigationHeight();
        if (requestedHeight <= height || fitScale <= .35f) break;
        fitScale = Math.max(.35f, fitScale * ((float) height / requestedHeight) * .97f);
        buildPage();
      }
    }
    // Measures the final rebuilt tree against the real specs.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  private LinearLayout column() { LinearLayout column = new LinearLayout(getContext()); column.setOrientation(LinearLayout.VERTICAL); return column; }
  private TextView label(String text, float sp, int color, boolean bold) {
    // Font floors depend on the requested size: 27sp or more keeps at least 20, 20sp or more keeps
    // at least 14, and smaller text keeps at least 11. For example, 31sp at fitScale .5 would be
    // 15.5, so it is raised to 20.
    float minimum = sp >= 27 ? 20f : sp >= 20 ? 14f : 11f;
    return SyraniaViews.text(getContext(), text,
                             Math.max(minimum, sp * fitScale), color, bold);
  }
  /**
   * org.json's isNull is true both for a missing key and for JSON null. A value that is blank
   * after trimming also leaves the fallback in place.
   */
  private static String value(JSONObject source, String key, String fallback) {
    if (source != null && !source.isNull(key)) {
      String value = source.optString(key, "").trim(); if (!value.isEmpty()) fallback = value;
    } return fallback;
  }
  private void space(LinearLayout parent, int height) { parent.addView(SyraniaViews.gap(getContext(), height)); }
  private void rule(LinearLayout parent) { View line = new View(getContext()); line.setBackgroundColor(0xFFDDE1E8); parent.addView(line, new LinearLayout.LayoutParams(-1, s(1))); }

  /**
   * A disabled button is dimmed to 35% alpha, and its listener checks the captured flag as well,
   * so the action runs only when enabled.
   */
  private View contact(SyraniaIconView.Icon icon, String description, boolean enabled, Runnable action) {
    FrameLayout button = new FrameLayout(getContext()); button.setBackground(SyraniaViews.bg(0xFFE9F3FF, s(26), 0, 0));
    button.addView(new SyraniaIconView(getContext(), icon, BLUE), new FrameLayout.LayoutParams(s(25), s(25), Gravity.CENTER));
    button.setContentDescription(description); button.setEnabled(enabled); button.setAlpha(enabled ? 1f : .35f);
    button.setOnClickListener(v -> { if (enabled) action.run(); }); return button;
  }

  /**
   * Only the selected tab gets the tinted pill and dark icon; a background color of 0 leaves the
   * pill of the others without a fill.
   */
  private View tab(String text, SyraniaIconView.Icon icon, boolean selected, Runnable action) {
    LinearLayout tab = column(); tab.setGravity(Gravity.CENTER);
    FrameLayout pill = new FrameLayout(getContext()); pill.setBackground(SyraniaViews.bg(selected ? 0xFFFFF3B5 : 0, s(24), 0, 0));
    pill.addView(new SyraniaIconView(getContext(), icon, selected ? INK : GRAY), new FrameLayout.LayoutParams(s(27), s(27), Gravity.CENTER));
    tab.addView(pill, new LinearLayout.LayoutParams(s(60), s(37)));
    TextView label = label(text, 12, selected ? 0xFF070F34 : GRAY, false); label.setGravity(Gravity.CENTER); tab.addView(label);
    tab.setContentDescription(text); tab.setSelected(selected); tab.setOnClickListener(v -> action.run()); return tab;
  }

  /**
   * A trip counts only when it has a positive completedAt and a status of arrived_at_home or
   * arrived_at_school; a null trip is never valid.
   */
  static boolean validTrip(JSONObject trip) {
    return trip != null && trip.optLong("completedAt", 0) > 0
      && ("arrived_at_home".equals(trip.optString("status")) || "arrived_at_school".equals(trip.optString("status")));
  }
  /**
   * A new formatter is made on each call, with English names and a fixed Asia/Manila zone, so the
   * output does not follow the device's locale or time zone.
   */
  static String format(long time, String pattern) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
    format.setTimeZone(TimeZone.getTimeZone("Asia/Manila")); return format.format(new Date(time));
  }
  /**
   * Compares calendar days as yyyyMMdd strings in that zone. A trip on the same day reads "Today ·
   * " followed by the day and month name; any other day shows the date alone.
   */
  static String tripDate(long completedAt, long now) {
    return (format(completedAt, "yyyyMMdd").equals(format(now, "yyyyMMdd")) ? "Today · " : "")
      + format(completedAt, "d MMMM");
  }
  /**
   * Relies on buildPage having created the labels, which the constructor guarantees. The stored
   * flag is reapplied after each rebuild.
   */
  void updateNotifications(boolean enabled) {
    notifications = enabled; notificationLabel.setText(enabled ? "Notifications on" : "Enable notifications");
    notificationCheck.setText(enabled ? "✓" : "!");
  }
  /**
   * Stores the time first, so a later rebuild shows the same value.
   */
  void updateClock(long now) { clockNow = now; date.setText(format(now, "EEE, d MMMM")); time.setText(format(now, "h:mm a")); }
  /**
   * Removing callbacks before posting keeps repeated attaches from running two tick chains. The
   * first tick runs right away and then aligns to the next minute.
   */
  @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); removeCallbacks(clock); post(clock); }
  @Override protected void onDetachedFromWindow() { removeCallbacks(clock); super.onDetachedFromWindow(); }
}
