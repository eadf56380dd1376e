/*
 * Shows a full-screen branded placeholder while the parent's plan is being checked, or after that
 * check fails. The error flag chooses the title, the message, and either an indeterminate progress
 * bar or a Try Again button that runs retry. The view has no methods to change state after
 * construction, so it shows the state it was built with.
 */
package com.syrania.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import static com.syrania.app.SyraniaViews.dp;

final class ParentLoadingView extends FrameLayout {
    ParentLoadingView(Context context, boolean error, Runnable retry) {
        super(context);
        setBackgroundColor(0xFFF4F9FF);

        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches the content to the screen height so the centred group sits
        // mid-screen, and scrolling happens only when the content is taller than the screen.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // The 100dp bottom padding is larger than the 24dp top padding, which shifts the
        // vertically centred group upward.
        content.setPadding(dp(context, 24), dp(context, 24), dp(context, 24), dp(context, 100));

        ImageView brand = SyraniaViews.image(context, R.drawable.syrania_brand, 0);
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand.setContentDescription("Syrania");

        content.addView(brand, new LinearLayout.LayoutParams(dp(context, 170), dp(context, 56)));
        content.addView(SyraniaViews.gap(context, 18));

        ImageView illustration = SyraniaViews.image(context, R.drawable.syrania_preparing_bus, 0);
        illustration.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The illustration is decorative, so it is hidden from accessibility services; the brand
        // image above carries a description.
        illustration.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        content.addView(illustration, new LinearLayout.LayoutParams(-1, dp(context, 210)));
        content.addView(SyraniaViews.gap(context, 16));

        TextView title = SyraniaViews.text(context,
                error ? "Let\u2019s try that again" : "Preparing your Syrania\u2026",
                21, SyraniaViews.NAVY, true);
        title.setGravity(Gravity.CENTER);
        content.addView(title);
        content.addView(SyraniaViews.gap(context, 10));

        TextView message = SyraniaViews.text(context,
                error ? "We couldn\u2019t check your plan. Check your connection and retry."
                        : "Checking the current plan before loading private trip data.",
                13, SyraniaViews.MUTED, false);
        message.setGravity(Gravity.CENTER);
        message.setMaxWidth(dp(context, 260));
        // A polite live region makes screen readers announce this text when the view appears,
        // without interrupting other speech.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(message);
        content.addView(SyraniaViews.gap(context, 20));

        if (error) {
            Button retryButton = SyraniaViews.button(context, "Try Again", SyraniaViews.BLUE,
                    Color.WHITE);
            // retry is invoked only from this button, which exists only in the error state, so a
            // caller passing error=false never reaches it.
            retryButton.setOnClickListener(view -> retry.run());
            content.addView(retryButton, new LinearLayout.LayoutParams(
                    dp(context, 220), dp(context, 48)));
        } else {
            // The horizontal style with indeterminate mode shows a sliding bar, sized 220×8dp
            // below, in place of a circular spinner.
            ProgressBar progress = new ProgressBar(context, null,
                    android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            progress.setIndeterminateTintList(ColorStateList.valueOf(SyraniaViews.BLUE));
            progress.setContentDescription("Checking your plan");
            content.addView(progress, new LinearLayout.LayoutParams(
                    dp(context, 220), dp(context, 8)));
        }

        scrollView.addView(content, new FrameLayout.LayoutParams(-1, -1));
        addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
    }
}
