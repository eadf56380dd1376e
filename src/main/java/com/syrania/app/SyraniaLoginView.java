/*
 * Draws a login screen from one fixed 850×1658 image and puts invisible, focusable views over the
 * buttons and links painted on it, so taps and accessibility focus land on the right spots. Every
 * overlay position is kept in the image's own pixel space. onMeasure scales the sizes to the
 * view's width, and onLayout scales the offsets the same way. Callers attach behaviour through the
 * listener setters. setSignInEnabled turns the two sign-in targets on or off.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class SyraniaLoginView extends FrameLayout {

    /**
     * Reference size of the artwork; the Rect constants below use this pixel space, and every
     * scale factor divides by these values.
     */
    static final int ARTWORK_WIDTH = 850;
    static final int ARTWORK_HEIGHT = 1658;

    /**
     * Each rectangle marks where a control is painted in the artwork, in unscaled artwork pixels.
     */
    private static final Rect GOOGLE_BUTTON = new Rect(50, 1300, 800, 1422);
    private static final Rect DRIVER_BUTTON = new Rect(286, 1480, 565, 1552);
    private static final Rect TERMS_LINK = new Rect(399, 1560, 585, 1630);
    private static final Rect PRIVACY_LINK = new Rect(592, 1560, 758, 1630);
    private static final Rect REVIEWER_TARGET = new Rect(60, 95, 445, 255);

    private final ImageView artwork;
    private final View googleButton;
    private final View driverButton;
    private final View termsLink;
    private final View privacyLink;
    private final View reviewerTarget;

    SyraniaLoginView(final Context context) {
        super(context);

        setBackgroundColor(Color.rgb(0xef, 0xf8, 0xff));
        // Children may then draw outside this view's bounds.
        setClipChildren(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setAccessibilityPaneTitle("Syrania welcome and login");
        }

        artwork = new ImageView(context);
        artwork.setImageResource(R.drawable.syrania_login_approved);
        artwork.setScaleType(ImageView.ScaleType.FIT_XY);
        // Hidden from accessibility because the overlay targets carry the spoken descriptions, and
        // the image itself has no usable text.
        artwork.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(artwork);

        googleButton = actionTarget(
                "Continue with Google. Parent or guardian login.",
                "Continue with Google"
        );
        driverButton = actionTarget(
                "I'm a Driver. Continue with Google as a driver.",
                "I'm a Driver"
        );
        termsLink = actionTarget(
                "Open Syrania Terms of Service",
                "Terms of Service"
        );
        privacyLink = actionTarget(
                "Open Syrania Privacy Policy",
                "Privacy Policy"
        );
        reviewerTarget = actionTarget(
                "Syrania logo. Press and hold for Google Play reviewer access.",
                "Google Play reviewer access"
        );
        // actionTarget already makes each target clickable; this also lets the logo target take a
        // long press, whose handler comes from setOnReviewerAccessLongClickListener.
        reviewerTarget.setLongClickable(true);

        addView(googleButton);
        addView(driverButton);
        addView(termsLink);
        addView(privacyLink);
        addView(reviewerTarget);
    }

    void setOnParentSignInClickListener(final OnClickListener listener) {
        googleButton.setOnClickListener(listener);
    }

    void setOnDriverSignInClickListener(final OnClickListener listener) {
        driverButton.setOnClickListener(listener);
    }

    void setOnTermsClickListener(final OnClickListener listener) {
        termsLink.setOnClickListener(listener);
    }

    void setOnPrivacyClickListener(final OnClickListener listener) {
        privacyLink.setOnClickListener(listener);
    }

    void setOnReviewerAccessLongClickListener(
            final OnLongClickListener listener
    ) {
        reviewerTarget.setOnLongClickListener(listener);
    }

    /**
     * Only the two sign-in targets change; the terms, privacy and logo targets stay enabled.
     */
    void setSignInEnabled(final boolean enabled) {
        googleButton.setEnabled(enabled);
        driverButton.setEnabled(enabled);
    }

    /**
     * Builds one transparent overlay that takes taps and focus. The description is what screen
     * readers announce. The tooltip is set only on API 26 and later, where View supports it.
     */
    private View actionTarget(
            final String description,
            final String tooltip
    ) {
        final View target = new View(getContext());
        target.setBackgroundColor(Color.TRANSPARENT);
        target.setClickable(true);
        target.setFocusable(true);
        target.setContentDescription(description);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            target.setTooltipText(tooltip);
        }
        return target;
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        // Uses the width the parent offers, but falls back to the full display width when the spec
        // is UNSPECIFIED or zero, so the artwork never measures to nothing.
        final int specWidth = MeasureSpec.getSize(widthSpec);
        final int width = MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED
                && specWidth > 0
                ? specWidth
                : getResources().getDisplayMetrics().widthPixels;
        // Height follows the artwork's aspect ratio and ignores heightSpec. For example, a 1080 px
        // width gives round(1080 × 1658 / 850) = 2107 px.
        final int height = Math.round(
                width * (ARTWORK_HEIGHT / (float) ARTWORK_WIDTH)
        );
        setMeasuredDimension(resolveSize(width, widthSpec), height);

        // Children are measured against the final measured size, not the raw spec, so overlays
        // scale with the same numbers the artwork fills.
        final int contentWidth = getMeasuredWidth();
        final int contentHeight = getMeasuredHeight();
        artwork.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
        );
        measureTarget(googleButton, GOOGLE_BUTTON, contentWidth, contentHeight);
        measureTarget(driverButton, DRIVER_BUTTON, contentWidth, contentHeight);
        measureTarget(termsLink, TERMS_LINK, contentWidth, contentHeight);
        measureTarget(privacyLink, PRIVACY_LINK, contentWidth, contentHeight);
        measureTarget(
                reviewerTarget,
                REVIEWER_TARGET,
                contentWidth,
                contentHeight
        );
    }

    /**
     * Fixes a target's size by scaling its artwork width and height with EXACTLY specs. For
     * example, at 1080×2107 the Google button's 750×122 becomes 953×155.
     */
    private void measureTarget(
            final View target,
            final Rect bounds,
            final int contentWidth,
            final int contentHeight
    ) {
        final int width = scaleX(bounds.right - bounds.left, contentWidth);
        final int height = scaleY(bounds.bottom - bounds.top, contentHeight);
        target.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(
            final boolean changed,
            final int left,
            final int top,
            final int right,
            final int bottom
    ) {
        // Only offsets are scaled here. Sizes come from the preceding measure pass, so both passes
        // must see the same content size to line up.
        final int contentWidth = right - left;
        final int contentHeight = bottom - top;
        artwork.layout(0, 0, contentWidth, contentHeight);
        layoutTarget(googleButton, GOOGLE_BUTTON, contentWidth, contentHeight);
        layoutTarget(driverButton, DRIVER_BUTTON, contentWidth, contentHeight);
        layoutTarget(termsLink, TERMS_LINK, contentWidth, contentHeight);
        layoutTarget(privacyLink, PRIVACY_LINK, contentWidth, contentHeight);
        layoutTarget(reviewerTarget, REVIEWER_TARGET, contentWidth, contentHeight);
    }

    /**
     * Places a target's top-left corner at its scaled artwork position. For example, at 1080×2107
     * the Google button's (50, 1300) becomes (64, 1652).
     */
    private void layoutTarget(
            final View target,
            final Rect bounds,
            final int contentWidth,
            final int contentHeight
    ) {
        final int left = scaleX(bounds.left, contentWidth);
        final int top = scaleY(bounds.top, contentHeight);
        target.layout(
                left,
                top,
                left + target.getMeasuredWidth(),
                top + target.getMeasuredHeight()
        );
    }

    /**
     * Maps an artwork x value or width to view pixels, rounding to the nearest pixel; scaleY does
     * the same vertically against ARTWORK_HEIGHT.
     */
    private int scaleX(final int value, final int contentWidth) {
        return Math.round(value * (contentWidth / (float) ARTWORK_WIDTH));
    }

    private int scaleY(final int value, final int contentHeight) {
        return Math.round(value * (contentHeight / (float) ARTWORK_HEIGHT));
    }

    /**
     * Small immutable edge holder, so no mutable android.graphics.Rect is shared through the
     * static constants.
     */
    private static final class Rect {
        final int left;
        final int top;
        final int right;
        final int bottom;

        Rect(final int left, final int top, final int right, final int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
