/*
 * Builds a full-screen frame that stacks a map, a top overlay holding the metadata and distance
 * views, and a white bottom sheet that can be dragged or tapped between three snap positions. The
 * sheet's position is its translationY, which topFor computes from the frame's current height.
 * snapTo also resizes the sheet so its lower edge sits on a 78dp bottom strip, and when the map is
 * a ParentGoogleMapView it tells the map how much of it is covered. onSizeChanged re-applies the
 * current snap after each size change, because every offset depends on getHeight().
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import static com.syrania.app.SyraniaViews.dp;

final class ParentHomeSheetView extends FrameLayout {
    private final LinearLayout sheet;
    private final View handle;
    private final ParentGoogleMapView nativeMap;
    /**
     * Snap index where 0 is the lowest, most collapsed position, 1 the middle and 2 the highest;
     * the sheet starts in the middle.
     */
    private int snap = 1;
    /**
     * Raw screen Y and sheet translation captured at ACTION_DOWN, so later moves become a drag
     * relative to where the finger and sheet started.
     */
    private float startY;
    private float startTop;

    ParentHomeSheetView(Context context, View map, View metadata, View distance,
                        View contentView) {
        super(context);
        setBackgroundColor(Color.rgb(245, 249, 253));
        // Overlay insets are pushed only when the map is a ParentGoogleMapView; any other map
        // view is shown but never told how much of it is covered.
        nativeMap = map instanceof ParentGoogleMapView ? (ParentGoogleMapView) map : null;
        if (map != null) {
            // A view can have only one parent, so the map is detached from any earlier container
            // before it is added here.
            if (map.getParent() instanceof ViewGroup) {
                ((ViewGroup) map.getParent()).removeView(map);
            }
            addView(map, new LayoutParams(-1, -1));
        }

        LinearLayout topOverlay = new LinearLayout(context);
        topOverlay.setOrientation(LinearLayout.VERTICAL);
        topOverlay.setPadding(dp(context, 18), dp(context, 6), dp(context, 18), 0);
        topOverlay.addView(metadata);
        LinearLayout.LayoutParams distanceParams = new LinearLayout.LayoutParams(-1, -2);
        distanceParams.topMargin = dp(context, 16);
        topOverlay.addView(distance, distanceParams);
        addView(topOverlay, new LayoutParams(-1, -2, Gravity.TOP));

        sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(SyraniaViews.bg(Color.WHITE, dp(context, 26), 0, 0));
        sheet.setElevation(dp(context, 7));
        FrameLayout handleRow = new FrameLayout(context);
        handle = new View(context);
        handle.setBackground(SyraniaViews.bg(Color.rgb(204, 213, 226), dp(context, 4), 0, 0));
        handleRow.addView(handle, new FrameLayout.LayoutParams(dp(context, 54), dp(context, 4),
                Gravity.CENTER));
        handleRow.setContentDescription("Expand or collapse school ride details");
        handleRow.setFocusable(true);
        // A tap cycles through the snaps: 1 goes to 2, 2 goes to 0, and 0 goes to 1.
        handleRow.setOnClickListener(view -> snapTo((snap + 1) % 3, true));
        handleRow.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startY = event.getRawY();
                startTop = sheet.getTranslationY();
                // Stopping any running snap animation lets the drag continue from the sheet's
                // actual current position.
                sheet.animate().cancel();
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float next = startTop + event.getRawY() - startY;
                // Clamps between the expanded offset (topFor(2)) and the collapsed offset
                // (topFor(0)), which is never smaller, so the sheet cannot be dragged past either
                // end.
                sheet.setTranslationY(Math.max(topFor(2), Math.min(topFor(0), next)));
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float movement = Math.abs(event.getRawY() - startY);
                // A release within 8dp of the start counts as a tap and goes through the click
                // listener, which is the same path keyboard and accessibility clicks take.
                if (movement < dp(context, 8)) {
                    view.performClick();
                } else {
                    // Otherwise the sheet settles on the snap whose offset is nearest the release
                    // point; with strict less-than, a tie goes to the lower index.
                    int best = 0;
                    float bestDistance = Float.MAX_VALUE;
                    for (int index = 0; index < 3; index++) {
                        float distanceToSnap = Math.abs(sheet.getTranslationY() - topFor(index));
                        if (distanceToSnap < bestDistance) {
                            bestDistance = distanceToSnap;
                            best = index;
                        }
                    }
                    snapTo(best, true);
                }
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture returns the sheet to the snap that was in force before the
                // drag.
                snapTo(snap, true);
                return true;
            }
            return false;
        });
        sheet.addView(handleRow, new LinearLayout.LayoutParams(-1, dp(context, 28)));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(contentView, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 gives the scroll view all the sheet height left below the 28dp
        // handle row.
        sheet.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));

        LayoutParams sheetParams = new LayoutParams(-1, -1);
        // The 78dp bottom margin reserves the same strip that topFor and snapTo subtract.
        sheetParams.bottomMargin = dp(context, 78);
        addView(sheet, sheetParams);
    }

    int currentSnap() {
        return snap;
    }

    void snapTo(int nextSnap, boolean animated) {
        snap = Math.max(0, Math.min(2, nextSnap));
        float target = topFor(snap);
        LayoutParams params = (LayoutParams) sheet.getLayoutParams();
        // The height runs from the snap offset down to the 78dp strip, with a floor of 120dp. For
        // example, with a 1600px frame at 2px per dp and snap 1, the offset is about 606px and the
        // height is 1600 − 156 − 606 = 838px.
        params.height = Math.max(dp(getContext(), 120),
                getHeight() - dp(getContext(), 78) - (int) target);
        sheet.setLayoutParams(params);
        if (nativeMap != null) {
            // The top inset is a fixed 175dp for the overlay, and the bottom inset is everything
            // below the sheet's top edge, including the 78dp strip.
            nativeMap.setOverlayInsets(dp(getContext(), 175),
                    Math.max(0, getHeight() - (int) target));
        }
        if (animated) {
            sheet.animate().translationY(target).setDuration(220).start();
        } else {
            sheet.setTranslationY(target);
        }
    }

    /**
     * Returns an offset in pixels from the frame top. For a 1600px frame at 2px per dp, usable is
     * 1444; snap 0 gives max(136, 1444 − 360) = 1084, snap 1 gives max(480, 606.48) = 606.48, and
     * snap 2 gives 136.
     */
    float topFor(int targetSnap) {
        int bottomInset = dp(getContext(), 78);
        int usable = Math.max(0, getHeight() - bottomInset);
        if (targetSnap == 2) return dp(getContext(), 68);
        if (targetSnap == 0) return Math.max(dp(getContext(), 68),
                usable - dp(getContext(), 180));
        return Math.max(dp(getContext(), 240), usable * 0.42f);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The re-snap is posted and runs without animation, so the sheet jumps straight to the
        // position recomputed from the new height.
        post(() -> snapTo(snap, false));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling any pending snap animation keeps it from running on a detached view.
        sheet.animate().cancel();
        super.onDetachedFromWindow();
    }
}
