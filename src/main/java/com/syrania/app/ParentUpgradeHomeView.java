/*
 * Builds a locked home screen for a parent that promotes an upgrade. A full-size map view sits
 * behind a scroll view. The scroll view's content stacks the caller's control and mode-tab views,
 * then a flexible area with a lock card and two map buttons, then a bottom sheet with benefits and
 * a call-to-action. Scrolling shifts the map by the same amount, and each layout pass gives the
 * map the vertical window between the top controls and the sheet. The lock card, its link and both
 * map buttons run the upgrade callback, while only the call-to-action runs the action callback.
 * The nested classes draw icons and a phone illustration on a Canvas, in fixed design units scaled
 * to each view's size.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ParentUpgradeHomeView extends FrameLayout {
    /**
     * Kept as a field because both the scroll listener and onLayout keep updating it after
     * construction.
     */
    private final ParentLockedMapView map;
    /**
     * Read in onLayout, where its top edge marks the lower end of the map window.
     */
    private final LinearLayout sheet;
    /**
     * Read in onLayout, where its bottom edge marks the upper end of the map window.
     */
    private final LinearLayout top;

    /**
     * Passes schoolAttached as false, so the card shows the upgrade wording and the light-blue
     * link style.
     */
    ParentUpgradeHomeView(Context context, View control, View modeTabs, String primary, Runnable upgrade, Runnable action) {
        this(context, control, modeTabs, primary, upgrade, action, false);
    }

    /**
     * control and modeTabs are added as children of the top column, so they must not already have
     * a parent, or Android throws IllegalStateException.
     */
    ParentUpgradeHomeView(Context context, View control, View modeTabs, String primary, Runnable upgrade, Runnable action, boolean schoolAttached) {
        super(context);
        setBackgroundColor(0xfff4f8fb);
        // Added before the scroller, so the FrameLayout draws the map beneath the scrolling
        // content.
        map = new ParentLockedMapView(context);
        addView(map, new LayoutParams(-1, -1));

        ScrollView scroller = new ScrollView(context) {
            @Override
            protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
                // The map is a sibling of the scroller, not its child, so it would not move with
                // the content. Translating it by the negative scroll offset keeps it in step:
                // scrolling down 120 pixels moves the map up 120 pixels.
                map.setTranslationY(-scrollY);
            }
        };
        // Stretches the content to at least the viewport height, so the weighted flexible area can
        // take up any leftover space when the content is short.
        scroller.setFillViewport(true);
        scroller.setVerticalScrollBarEnabled(false);
        LayoutParams scrollerParams = new LayoutParams(-1, -1);
        scrollerParams.bottomMargin = dp(76);
        addView(scroller, scrollerParams);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // LayoutParams here resolves to FrameLayout.LayoutParams, which the ScrollView accepts as
        // a FrameLayout subclass.
        scroller.addView(content, new LayoutParams(-1, -1));

        top = new LinearLayout(context);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(dp(20), dp(8), dp(20), 0);
        // Each caller-supplied view is stretched to full width at a fixed 60dp height.
        top.addView(control, new LinearLayout.LayoutParams(-1, dp(60)));
        LinearLayout.LayoutParams modeTabsParams = new LinearLayout.LayoutParams(-1, dp(60));
        modeTabsParams.topMargin = dp(12);
        top.addView(modeTabs, modeTabsParams);
        content.addView(top);

        FrameLayout lockedCenter = new FrameLayout(context);
        lockedCenter.setMinimumHeight(dp(260));
        // Zero height with weight 1 gives this area whatever height the top column and sheet leave
        // over, but never less than the 260dp minimum. When space is tighter than that, the
        // content grows taller than the viewport and scrolls.
        content.addView(lockedCenter, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout lockedCard = new LinearLayout(context);
        lockedCard.setOrientation(LinearLayout.VERTICAL);
        lockedCard.setPadding(dp(10), dp(10), dp(10), dp(8));
        lockedCard.setBackground(SyraniaViews.bg(0xf9ffffff, dp(16), 0, 0));
        lockedCard.setElevation(dp(5));
        LinearLayout cardRow = SyraniaViews.row(context);
        FrameLayout lockBadge = new FrameLayout(context);
        lockBadge.setBackground(SyraniaViews.bg(0xffe5f0ff, dp(13), 0, 0));
        lockBadge.addView(new LockIcon(context), new FrameLayout.LayoutParams(dp(19), dp(23), Gravity.CENTER));
        cardRow.addView(lockBadge, new LinearLayout.LayoutParams(dp(39), dp(39)));
        LinearLayout cardText = new LinearLayout(context);
        cardText.setOrientation(LinearLayout.VERTICAL);
        cardText.setPadding(dp(9), 0, 0, 0);
        cardText.addView(SyraniaViews.text(context, "Live location hidden", 11, SyraniaViews.NAVY, true));
        // The explicit line breaks set where the subtitle wraps inside the fixed-width card.
        TextView cardSubtitle = SyraniaViews.text(context, schoolAttached ? "Connect your school service\nto see real-time location" : "Upgrade to see your child\u2019s\nreal-time location", 9, SyraniaViews.MUTED, false);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
        subtitleParams.topMargin = dp(3);
        cardText.addView(cardSubtitle, subtitleParams);
        cardRow.addView(cardText, new LinearLayout.LayoutParams(0, -2, 1f));
        lockedCard.addView(cardRow);
        View divider = new View(context);
        divider.setBackgroundColor(0xffd5dce7);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dp(64), dp(1));
        dividerParams.gravity = Gravity.CENTER;
        dividerParams.topMargin = dp(7);
        dividerParams.bottomMargin = dp(3);
        lockedCard.addView(divider, dividerParams);
        // With schoolAttached the link has white text on a blue fill. Otherwise it has blue text
        // on a light fill.
        TextView unlockLink = SyraniaViews.text(context, schoolAttached ? "Connect School Service  \u2192" : "Unlock Live Tracking  \u2192", 11, schoolAttached ? 0xffffffff : SyraniaViews.BLUE, true);
        unlockLink.setGravity(Gravity.CENTER);
        unlockLink.setBackground(SyraniaViews.bg(schoolAttached ? SyraniaViews.BLUE : 0xffe1efff, dp(11), 0, 0));
        unlockLink.setMinimumHeight(dp(44));
        lockedCard.addView(unlockLink, new LinearLayout.LayoutParams(-1, -2));
        // The card is 220dp wide and centred in the flexible area, over the map.
        lockedCenter.addView(lockedCard, new FrameLayout.LayoutParams(dp(220), -2, Gravity.CENTER));
        lockedCard.setTag("locked-tracking-card");
        lockedCard.setFocusable(true);
        // The listener makes the card clickable, and its content description gives screen readers
        // one label for the whole card.
        lockedCard.setOnClickListener(v -> upgrade.run());
        lockedCard.setContentDescription(schoolAttached ? "Connect School Service" : "Live location hidden. Unlock Live Tracking");
        unlockLink.setOnClickListener(v -> upgrade.run());

        LinearLayout mapButtons = new LinearLayout(context);
        mapButtons.setOrientation(LinearLayout.VERTICAL);
        // Both map buttons run upgrade rather than any map action. The first button shows the
        // target icon and the second shows the direction icon.
        mapButtons.addView(mapControl(context, true, upgrade), new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout.LayoutParams directionParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        directionParams.topMargin = dp(7);
        mapButtons.addView(mapControl(context, false, upgrade), directionParams);
        // Anchored to the bottom-end corner of the flexible area, which places the buttons just
        // above the sheet.
        FrameLayout.LayoutParams mapButtonsParams = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        mapButtonsParams.setMargins(0, 0, dp(14), dp(7));
        lockedCenter.addView(mapButtons, mapButtonsParams);

        sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(18), dp(8), dp(18), dp(9));
        sheet.setBackground(SyraniaViews.bg(0xffffffff, dp(29), 0xffe8edf4, dp(1)));
        sheet.setElevation(dp(10));
        sheet.setTag("parent-upgrade-sheet");
        View grabber = new View(context);
        grabber.setBackground(SyraniaViews.bg(0xffb4bccd, dp(3), 0, 0));
        LinearLayout.LayoutParams grabberParams = new LinearLayout.LayoutParams(dp(48), dp(5));
        grabberParams.gravity = Gravity.CENTER_HORIZONTAL;
        grabberParams.bottomMargin = dp(9);
        sheet.addView(grabber, grabberParams);

        LinearLayout sheetRow = SyraniaViews.row(context);
        sheetRow.setGravity(Gravity.TOP);
        LinearLayout sheetText = new LinearLayout(context);
        sheetText.setOrientation(LinearLayout.VERTICAL);
        TextView brand = SyraniaViews.text(context, "SYRANIA+", 10, 0xff87b2ff, true);
        brand.setLetterSpacing(.17f);
        sheetText.addView(brand);
        TextView heading = SyraniaViews.text(context, "Peace of mind\nfor every trip.", 23, SyraniaViews.NAVY, true);
        heading.setLineSpacing(0, .96f);
        sheetText.addView(heading);
        TextView body = SyraniaViews.text(context, "Know where your child is, get notified when they arrive, and feel confident every step of the way.", 10.5f, SyraniaViews.MUTED, false);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
        bodyParams.topMargin = dp(5);
        sheetText.addView(body, bodyParams);
        // With zero widths, the weights split the row 1.2 to 1. For example, a 330-pixel row gives
        // 180 pixels to the text and 150 to the phone art.
        sheetRow.addView(sheetText, new LinearLayout.LayoutParams(0, -2, 1.2f));
        PhoneArtwork phone = new PhoneArtwork(context);
        phone.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The art has a fixed 126dp height. PhoneArtwork scales itself to fit whatever width the
        // weight gives it.
        sheetRow.addView(phone, new LinearLayout.LayoutParams(0, dp(126), 1f));
        sheet.addView(sheetRow, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout benefits = SyraniaViews.row(context);
        benefits.setGravity(Gravity.TOP);
        // Each benefit has zero width and weight 1, so the three columns share the row equally.
        benefits.addView(benefit(SyraniaIconView.Icon.LOCATION, "See live location", "Track in real time", 0xff0069ff, 0xffe7f2ff), new LinearLayout.LayoutParams(0, -2, 1f));
        benefits.addView(benefit(SyraniaIconView.Icon.CLOCK, "Know when they\u2019ll arrive", "Get accurate ETA", 0xfffa800c, 0xfffff0e1), new LinearLayout.LayoutParams(0, -2, 1f));
        benefits.addView(benefit(SyraniaIconView.Icon.BELL, "Get pickup & drop-off alerts", "Be notified instantly", 0xff03b57d, 0xffe3f8ee), new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams benefitsParams = new LinearLayout.LayoutParams(-1, -2);
        benefitsParams.topMargin = dp(8);
        sheet.addView(benefits, benefitsParams);

        TextView ctaButton = SyraniaViews.text(context, primary + "  \u2192", 15, 0xffffffff, true);
        // Only the first "Syrania+" in primary is coloured. The span ends at plus + 8 because that
        // token has eight characters. The offsets come from primary but are applied to the text
        // with the arrow suffix added, which is valid because that suffix is only appended at the
        // end. If primary is "Try Syrania+ free", plus is 4 and the span covers characters 4 to
        // 12.
        int plus = primary.indexOf("Syrania+");
        if (plus >= 0) {
            SpannableString styled = new SpannableString(ctaButton.getText());
            styled.setSpan(new ForegroundColorSpan(0xffffdc44), plus, plus + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ctaButton.setText(styled);
        }
        ctaButton.setGravity(Gravity.CENTER);
        ctaButton.setPadding(dp(5), dp(10), dp(5), dp(10));
        ctaButton.setMinimumHeight(dp(44));
        SyraniaViews.ripple(ctaButton, SyraniaViews.gradient(0xff0088ff, 0xff006fff, dp(18)), 0x22ffffff);
        // The description is primary alone, so screen readers don't read the arrow suffix.
        ctaButton.setContentDescription(primary);
        ctaButton.setOnClickListener(v -> action.run());
        ctaButton.setTag("parent-upgrade-cta");
        LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(-1, -2);
        ctaParams.topMargin = dp(10);
        sheet.addView(ctaButton, ctaParams);

        // The check is case-sensitive and needs the trailing space. "Try Syrania+ free" gives the
        // no-payment line, while "Upgrade now" gives the other line.
        TextView tagline = SyraniaViews.text(context, primary.startsWith("Try ") ? "No payment required to start." : "Unlock peace of mind, every trip.", 10, SyraniaViews.MUTED, false);
        tagline.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams taglineParams = new LinearLayout.LayoutParams(-1, -2);
        taglineParams.topMargin = dp(4);
        sheet.addView(tagline, taglineParams);
        // Added last, after the weighted area, so the sheet rests at the bottom of the viewport
        // when the content is shorter than the screen.
        content.addView(sheet, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * target picks both the icon and the accessibility label. The button always runs the given
     * callback and nothing else.
     */
    private View mapControl(Context context, boolean target, Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setBackground(SyraniaViews.bg(0xffffffff, dp(24), 0, 0));
        button.setElevation(dp(4));
        button.addView(target ? new TargetIcon(context) : new DirectionIcon(context), new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
        button.setContentDescription(target ? "Upgrade to unlock map centering" : "Upgrade to unlock live map");
        button.setFocusable(true);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Converts density-independent units to pixels through the shared helper, using this view's
     * context. The constructor can call it because super(context) has already run.
     */
    private int dp(float value) { return SyraniaViews.dp(getContext(), value); }

    /**
     * Builds one column with a tinted disc holding the icon, then a centred title and caption.
     * accent colours the icon and background colours the disc.
     */
    private View benefit(SyraniaIconView.Icon kind, String title, String caption, int accent, int background) {
        Context context = getContext();
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout iconBackground = new FrameLayout(context);
        iconBackground.setBackground(SyraniaViews.bg(background, dp(20), 0, 0));
        iconBackground.addView(new SyraniaIconView(context, kind, accent), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        item.addView(iconBackground, new LinearLayout.LayoutParams(dp(37), dp(37)));
        TextView heading = SyraniaViews.text(context, title, 9, SyraniaViews.NAVY, false);
        heading.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, -2);
        headingParams.topMargin = dp(4);
        item.addView(heading, headingParams);
        TextView detail = SyraniaViews.text(context, caption, 8.5f, SyraniaViews.MUTED, false);
        detail.setGravity(Gravity.CENTER);
        item.addView(detail);
        return item;
    }

    /**
     * Runs after the children have their positions, so the bounds read here are current. The
     * values are in content coordinates, and they match the map's own coordinates because the
     * content and the map both start at the top of this frame and the map's translation cancels
     * the scroll. Scrolling doesn't re-run this method.
     */
    @Override
    protected void onLayout(boolean changed, int left, int layoutTop, int right, int bottom) {
        super.onLayout(changed, left, layoutTop, right, bottom);
        map.setMapWindow(top.getBottom(), sheet.getTop());
    }

    /**
     * Draws a padlock on a 24 by 28 unit grid scaled to the view size. A 19 by 23dp view scales by
     * 19/24 horizontally and 23/28 vertically.
     */
    static final class LockIcon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LockIcon(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

        @Override
        protected void onDraw(Canvas canvas) {
            // save and restore keep the scale from affecting later drawing on the same canvas.
            canvas.save();
            canvas.scale(getWidth() / 24f, getHeight() / 28f);
            paint.setColor(SyraniaViews.NAVY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            // Starting at 180 degrees and sweeping 180 draws the upper half of the circle, which
            // forms the shackle.
            canvas.drawArc(new RectF(7, 3, 17, 17), 180, 180, false, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(new RectF(3, 12, 21, 26), 2, 2, paint);
            // Drawn after the filled body, so the white keyhole circle and bar show on top of it.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(12, 17, 2, paint);
            canvas.drawRoundRect(new RectF(11, 17, 13, 22), 1, 1, paint);
            canvas.restore();
        }
    }

    /**
     * Draws a crosshair on a 28-unit grid: a ring of radius 8, four ticks and a filled centre dot.
     */
    static final class TargetIcon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TargetIcon(Context context) { super(context); }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(getWidth() / 28f, getHeight() / 28f);
            paint.setColor(SyraniaViews.NAVY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            canvas.drawCircle(14, 14, 8, paint);
            // The ticks span 1 to 6 and 22 to 27, outside the ring's 6 to 22 extent, which leaves
            // a gap between each tick and the ring.
            canvas.drawLine(14, 1, 14, 6, paint);
            canvas.drawLine(14, 22, 14, 27, paint);
            canvas.drawLine(1, 14, 6, 14, paint);
            canvas.drawLine(22, 14, 27, 14, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(14, 14, 4, paint);
            canvas.restore();
        }
    }

    /**
     * Draws a closed, outlined arrow pointer on a 28-unit grid. Round joins soften its four
     * corners.
     */
    static final class DirectionIcon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DirectionIcon(Context context) { super(context); }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(getWidth() / 28f, getHeight() / 28f);
            paint.setColor(SyraniaViews.NAVY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            path.moveTo(24, 3);
            path.lineTo(16, 25);
            path.lineTo(12, 15);
            path.lineTo(3, 12);
            path.close();
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }

    /**
     * Draws a tilted phone with a map, a route, two buses and three floating badges, all on a 170
     * by 145 unit design grid.
     */
    static final class PhoneArtwork extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PhoneArtwork(Context context) { super(context); }

        /**
         * The paint is shared across every drawing step, so each step sets its own style. This
         * helper sets the colour and switches to FILL.
         */
        void fill(int color) { paint.setColor(color); paint.setStyle(Paint.Style.FILL); }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Uses one uniform scale so the art keeps its proportions and fits both dimensions,
            // then centres it horizontally. A 300 by 126 pixel view gives min(1.765, 0.869) =
            // 0.869, a drawn width of 147.7, and an offset of 76.1.
            float scale = Math.min(getWidth() / 170f, getHeight() / 145f);
            canvas.translate((getWidth() - 170f * scale) / 2f, 0);
            canvas.scale(scale, scale);
            // This inner save limits the rotation to the phone, so the badges drawn after its
            // restore stay upright.
            canvas.save();
            canvas.rotate(-5, 90, 80);
            fill(0xff203450);
            canvas.drawRoundRect(new RectF(50, 6, 127, 149), 14, 14, paint);
            fill(0xffe5f2ff);
            canvas.drawRoundRect(new RectF(54, 11, 123, 145), 10, 10, paint);
            canvas.save();
            // The clip keeps the grid lines and route inside the screen area. The lines
            // deliberately run past it.
            canvas.clipRect(55, 16, 122, 143);
            // The style is still FILL from the previous step, but drawLine always strokes, so the
            // width set next still applies.
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(2);
            for (int index = 0; index < 7; index++) {
                canvas.drawLine(48, 20 + index * 20, 133, 33 + index * 20, paint);
                canvas.drawLine(52 + index * 17, 7, 66 + index * 17, 148, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(SyraniaViews.BLUE);
            paint.setStrokeWidth(3);
            Path route = new Path();
            route.moveTo(70, 53); route.lineTo(90, 53); route.lineTo(90, 91); route.lineTo(108, 100); route.lineTo(108, 136);
            canvas.drawPath(route, paint);
            canvas.restore();
            fill(0xff203450);
            // The notch is drawn after the clip is restored, so it isn't cut off, but it is still
            // rotated with the phone.
            canvas.drawRoundRect(new RectF(71, 8, 108, 16), 4, 4, paint);
            // The buses sit near the route's start and near its middle bend.
            bus(canvas, 63, 45);
            bus(canvas, 98, 91);
            canvas.restore();

            badge(canvas, 115, 1, 54, 37, 0xffe3f8ee, 0xff00b783, "Pick up", "alerts", true);
            badge(canvas, 12, 74, 69, 38, 0xffffefe1, 0xfffa6932, "Live", "location", false);
            badge(canvas, 112, 83, 57, 37, 0xffe6efff, SyraniaViews.BLUE, "Drop off", "alerts", true);
            canvas.restore();
        }

        /**
         * Draws a 23 by 13 unit bus body, then three 4-unit windows at a 6-unit pitch, then two
         * wheels centred on the bottom edge.
         */
        void bus(Canvas canvas, float x, float y) {
            fill(0xffffc334);
            canvas.drawRoundRect(new RectF(x, y, x + 23, y + 13), 3, 3, paint);
            fill(0xff599ec8);
            for (int window = 0; window < 3; window++) canvas.drawRoundRect(new RectF(x + 3 + window * 6f, y + 2, x + 7 + window * 6f, y + 8), 1, 1, paint);
            fill(SyraniaViews.NAVY);
            canvas.drawCircle(x + 5, y + 13, 3, paint);
            canvas.drawCircle(x + 19, y + 13, 3, paint);
        }

        /**
         * The icon is drawn in a local frame moved to (x + 6, y + 11), and the text starts at x +
         * 24 so it clears the icon.
         */
        void badge(Canvas canvas, float x, float y, float width, float height, int background, int iconColor, String title, String caption, boolean bell) {
            fill(background);
            canvas.drawRoundRect(new RectF(x, y, x + width, y + height), 11, 11, paint);
            canvas.save();
            canvas.translate(x + 6, y + 11);
            paint.setColor(iconColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            // bell picks a bell outline. Otherwise a location pin is drawn, as a ring with two
            // lines meeting at a point and a small centre ring.
            if (bell) {
                canvas.drawArc(new RectF(3, 0, 12, 12), 180, 180, false, paint);
                canvas.drawLine(3, 6, 2, 12, paint); canvas.drawLine(12, 6, 13, 12, paint); canvas.drawLine(2, 12, 13, 12, paint);
                canvas.drawArc(new RectF(5, 12, 10, 16), 0, 180, false, paint);
            } else {
                canvas.drawCircle(7, 5, 5, paint);
                canvas.drawLine(2, 7, 7, 16, paint); canvas.drawLine(12, 7, 7, 16, paint); canvas.drawCircle(7, 5, 1.5f, paint);
            }
            canvas.restore();
            // fill switches the style back to FILL after the stroked icon, so the text is drawn
            // solid rather than outlined.
            fill(SyraniaViews.NAVY);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextSize(7);
            // The title and caption baselines sit 16 and 25 units below the badge top, inside
            // badges about 37 units tall.
            canvas.drawText(title, x + 24, y + 16, paint);
            canvas.drawText(caption, x + 24, y + 25, paint);
        }
    }
}
