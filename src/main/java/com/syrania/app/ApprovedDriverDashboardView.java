/*
 * Shows a prerendered driver dashboard image as an interactive screen. A fixed crop of the bitmap
 * is stretched to fill the view. Taps are mapped back into the bitmap's pixel coordinates and
 * matched against hard-coded regions, each of which yields one action constant. In drop-off mode
 * the view paints new pickup and drop-off tabs over the artwork, with the drop-off tab
 * highlighted. Drawing and touch share the source rectangle as their one coordinate system, so
 * mapped and onTouchEvent invert each other.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

final class ApprovedDriverDashboardView extends View {
    static final String HEADER_PROFILE = "header_profile";
    static final String MESSAGES = "messages";
    static final String NOTIFICATIONS = "notifications";
    static final String PICKUP = "pickup";
    static final String DROPOFF = "dropoff";
    static final String DETAILS = "details";
    static final String START = "start";
    static final String MENU = "menu";
    static final String DASHBOARD = "dashboard";
    static final String STUDENTS = "students";
    static final String TRIPS = "trips";
    static final String PROFILE = "profile";

    /**
     * Receives the action constant for a tap, called from onTouchEvent on the UI thread.
     */
    interface ActionListener {
        void onAction(String action);
    }

    private final Bitmap approvedScreen;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint overlay = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The crop drawn, in the bitmap's own pixels; every hit and overlay rectangle uses these same
     * coordinates.
     */
    private final Rect source = new Rect(84, 96, 857, 1558);
    private final Rect destination = new Rect();
    private final boolean dropOffMode;
    private final ActionListener listener;
    private float downX;
    private float downY;

    ApprovedDriverDashboardView(Context context, boolean dropOffMode, ActionListener listener) {
        super(context);
        this.dropOffMode = dropOffMode;
        this.listener = listener;
        setClickable(true);
        setContentDescription("Syrania driver dashboard");
        setBackgroundColor(Color.rgb(239, 247, 255));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the bitmap at its file's pixel size so the fixed
        // coordinates match on every screen density.
        options.inScaled = false;
        approvedScreen = BitmapFactory.decodeResource(getResources(),
                R.drawable.approved_driver_dashboard, options);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing when the image failed to decode or before the view has a size.
        if (approvedScreen == null || getWidth() <= 0 || getHeight() <= 0) return;
        // The crop is stretched to the view's exact bounds, so its aspect ratio changes on screens
        // of other shapes.
        destination.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(approvedScreen, source, destination, paint);
        if (dropOffMode) drawDropOffSelection(canvas);
    }

    private void drawDropOffSelection(Canvas canvas) {
        RectF pickup = mapped(new Rect(94, 526, 470, 607));
        RectF dropOff = mapped(new Rect(470, 526, 848, 607));
        // Corner radius and text size follow the view width so the tabs keep their proportions at
        // any size.
        float radius = getWidth() * 0.036f;
        overlay.setStyle(Paint.Style.FILL);
        overlay.setColor(Color.WHITE);
        canvas.drawRoundRect(pickup, radius, radius, overlay);
        overlay.setColor(Color.rgb(21, 94, 239));
        canvas.drawRoundRect(dropOff, radius, radius, overlay);

        overlay.setTextAlign(Paint.Align.CENTER);
        overlay.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        overlay.setTextSize(getWidth() * 0.033f);
        overlay.setColor(Color.rgb(19, 43, 92));
        // Lowering the baseline by 0.36 of the text size roughly centres the glyphs vertically in
        // each tab.
        canvas.drawText("♙  Pick Up", pickup.centerX(), pickup.centerY() + overlay.getTextSize() * 0.36f, overlay);
        overlay.setColor(Color.WHITE);
        canvas.drawText("♙  Drop Off", dropOff.centerX(), dropOff.centerY() + overlay.getTextSize() * 0.36f, overlay);
    }

    /**
     * Converts artwork pixels to view pixels. In a 773 × 1462 view the scale is 1, so the pickup
     * tab's left edge at 94 maps to 94 − 84 = 10.
     */
    private RectF mapped(Rect artwork) {
        float scaleX = getWidth() / (float) source.width();
        float scaleY = getHeight() / (float) source.height();
        return new RectF((artwork.left - source.left) * scaleX,
                (artwork.top - source.top) * scaleY,
                (artwork.right - source.left) * scaleX,
                (artwork.bottom - source.top) * scaleY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return true;
        }
        // Every other event, moves and cancels included, is consumed without any action; only a
        // release can trigger one.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        // A release more than 32 px from the press on either axis counts as a drag and does
        // nothing.
        if (Math.abs(event.getX() - downX) > 32 || Math.abs(event.getY() - downY) > 32) return true;
        performClick();

        // Inverse of mapped, and Math.max guards against a zero size. In a 773 × 1462 view a tap
        // at (500, 460) becomes artwork (584, 556), which hit resolves to DROPOFF.
        float artworkX = source.left + (event.getX() / Math.max(1f, getWidth())) * source.width();
        float artworkY = source.top + (event.getY() / Math.max(1f, getHeight())) * source.height();
        String action = hit(artworkX, artworkY);
        if (action != null && listener != null) listener.onAction(action);
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Tests regions in order and returns the first match, or null. Rect.contains includes the left
     * and top edges but not the right and bottom, so x = 470 in the tab row is DROPOFF. START is
     * tested first, so it wins where it overlaps the bottom bar for y from 1435 to 1441.
     */
    private String hit(float x, float y) {
        int artworkX = (int) x;
        int artworkY = (int) y;
        if (new Rect(78, 108, 158, 220).contains(artworkX, artworkY)) return MENU;
        if (new Rect(600, 105, 700, 220).contains(artworkX, artworkY)) return MESSAGES;
        if (new Rect(700, 105, 790, 220).contains(artworkX, artworkY)) return NOTIFICATIONS;
        if (new Rect(790, 105, 865, 220).contains(artworkX, artworkY)) return HEADER_PROFILE;
        if (new Rect(88, 510, 470, 620).contains(artworkX, artworkY)) return PICKUP;
        if (new Rect(470, 510, 860, 620).contains(artworkX, artworkY)) return DROPOFF;
        if (new Rect(610, 620, 860, 740).contains(artworkX, artworkY)) return DETAILS;
        if (new Rect(92, 1295, 850, 1442).contains(artworkX, artworkY)) return START;
        if (new Rect(70, 1435, 275, 1570).contains(artworkX, artworkY)) return DASHBOARD;
        if (new Rect(275, 1435, 470, 1570).contains(artworkX, artworkY)) return STUDENTS;
        if (new Rect(470, 1435, 665, 1570).contains(artworkX, artworkY)) return TRIPS;
        if (new Rect(665, 1435, 870, 1570).contains(artworkX, artworkY)) return PROFILE;
        return null;
    }
}
