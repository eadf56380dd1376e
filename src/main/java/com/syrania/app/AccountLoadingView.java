/*
 * Builds a full-screen white loading screen. A logo, three animated dots and a status message are
 * stacked and centred slightly below the middle, and a fixed tagline is pinned near the bottom.
 * The constructor builds the whole hierarchy once. After that, onMeasure resizes only the logo to
 * fit the available width before each measure pass. The nested dot view owns an infinite animator
 * and starts or stops it as the view is attached, detached, shown or hidden, so the dots animate
 * only while they can be seen.
 */
package com.syrania.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AccountLoadingView extends FrameLayout {
    /**
     * Kept as a field because onMeasure rewrites its layout params; no other child is touched
     * after construction.
     */
    private final ImageView logo;

    AccountLoadingView(Context context, String message) {
        super(context);
        setBackgroundColor(Color.WHITE);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        logo = SyraniaViews.image(context, R.drawable.syrania_brand, 0);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Syrania");
        // The 260 × 86 dp size is only a starting value, and onMeasure replaces it before the
        // first layout unless the computed width happens to match.
        content.addView(logo, new LinearLayout.LayoutParams(SyraniaViews.dp(context, 260), SyraniaViews.dp(context, 86)));

        LoadingDots dots = new LoadingDots(context);
        LinearLayout.LayoutParams dotParams =
                new LinearLayout.LayoutParams(SyraniaViews.dp(context, 66), SyraniaViews.dp(context, 20));
        dotParams.topMargin = SyraniaViews.dp(context, 32);
        content.addView(dots, dotParams);

        // A null, empty or whitespace-only message falls back to the default text; any other
        // message is shown as given, surrounding spaces included.
        TextView text = SyraniaViews.text(context, message == null || message.trim().isEmpty()
                ? "Loading your account…"
                : message, 17, Color.rgb(30, 43, 63), false);
        text.setGravity(Gravity.CENTER);
        text.setPadding(SyraniaViews.dp(context, 16), 0, SyraniaViews.dp(context, 16), 0);
        // A polite live region lets accessibility services announce this text without interrupting
        // speech already in progress.
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = SyraniaViews.dp(context, 20);
        content.addView(text, textParams);

        LayoutParams contentParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        contentParams.leftMargin = SyraniaViews.dp(context, 18);
        contentParams.rightMargin = SyraniaViews.dp(context, 18);
        addView(content, contentParams);
        // Moves the centred block 16 dp down after layout, which shifts it visually without
        // changing how the frame measures or places it.
        content.setTranslationY(SyraniaViews.dp(context, 16));

        TextView footer = SyraniaViews.text(context, "Your school ride, in one place.", 13, Color.rgb(105, 117, 137), false);
        footer.setGravity(Gravity.CENTER);
        LayoutParams footerParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        footerParams.setMargins(SyraniaViews.dp(context, 16), 0, SyraniaViews.dp(context, 16), SyraniaViews.dp(context, 56));
        addView(footer, footerParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size part of the spec is read, so an AT_MOST or an EXACTLY width are both
        // treated as the full width.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The logo width is the smaller of 320 dp and 66% of the width. At density 2 and 400 px,
        // 640 against round(264.0) = 264 gives a width of 264 px, and the height becomes
        // round(87.12) = 87 px.
        int maxLogoWidth = Math.min(SyraniaViews.dp(getContext(), 320), Math.round(measuredWidth * 0.66f));
        LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) logo.getLayoutParams();
        // Setting params requests another layout, so it happens only when the width changes, which
        // avoids a layout loop. It runs before super.onMeasure so this pass already uses the new
        // size.
        if (logoParams.width != maxLogoWidth) {
            logoParams.width = maxLogoWidth;
            logoParams.height = Math.round(maxLogoWidth * 0.33f);
            logo.setLayoutParams(logoParams);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Draws three amber dots whose brightest point sweeps across them as phase runs linearly from
     * 0 to 3 every 1.1 s, repeating without end.
     */
    static final class LoadingDots extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 3f);
        private float phase;

        LoadingDots(Context context) {
            super(context);
            // Hidden from accessibility because the dots carry no information; the message text
            // says what is happening.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            animator.setDuration(1_100);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            // Each animation frame stores the new phase and redraws; this listener is the only
            // writer of phase.
            animator.addUpdateListener(value -> {
                phase = (float) value.getAnimatedValue();
                invalidate();
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float radius = SyraniaViews.dp(getContext(), 6);
            float spacing = SyraniaViews.dp(getContext(), 21);
            for (int index = 0; index < 3; index++) {
                // Distance runs from 0 up to just below 3, and the dot with distance 0 is
                // brightest. At phase 0.5, dot 1 has distance 0.5 and alpha round(0.81 × 255) =
                // 207, dot 2 has 1.5 and 110, and dot 0 has 2.5, whose 0.05 is clamped to 0.20,
                // giving 51.
                float distance = (index - phase + 3f) % 3f;
                // setColor makes the paint opaque again, so it must come before setAlpha for every
                // dot.
                paint.setColor(Color.rgb(255, 195, 0));
                paint.setAlpha(Math.round(Math.max(0.20f, 1f - distance * 0.38f) * 255));
                // The middle dot sits at the horizontal centre and the others 21 dp to either
                // side. Their outer edges reach 27 dp from the centre, which fits inside the 66 ×
                // 20 dp box the parent gives this view.
                canvas.drawCircle(getWidth() / 2f + (index - 1) * spacing, getHeight() / 2f, radius, paint);
            }
        }

        private void sync() {
            // Runs only while attached, with the window visible and this view and all its
            // ancestors visible; any other state cancels the animator so hidden dots request no
            // frames.
            if (isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown()) {
                // Not restarting an already started animator keeps the sweep from jumping back to
                // phase 0 on repeated visibility callbacks.
                if (!animator.isStarted()) {
                    animator.start();
                }
            } else {
                animator.cancel();
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            sync();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // animator is null only if this callback arrives before the field initializers have
            // run, and sync would fail on it then.
            if (animator != null) {
                sync();
            }
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            sync();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancelled before detaching so the update listener stops invalidating a view that has
            // left its window.
            animator.cancel();
            super.onDetachedFromWindow();
        }

        /**
         * True from start until cancel, including through every repeat of the infinite animation.
         */
        boolean running() {
            return animator.isStarted();
        }
    }
}
