package com.syrania.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared palette and small view builders used by the screens. Sizes passed as "px" are already
 * converted with dp; the others are in dp or sp as named.
 */
final class SyraniaViews {
    static final int BLUE = 0xFF005AFF;
    static final int NAVY = 0xFF081731;
    static final int MUTED = 0xFF5C6881;
    static final int GREEN = 0xFF17AF6D;
    static final int ORANGE = 0xFFE57539;

    private SyraniaViews() {}

    static int dp(Context context, float value) {
        // Rounds to the nearest pixel: 12 dp at density 2.75 gives 33 px, and 0.2 dp at density 1
        // gives 0.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The size is in sp, so it follows the user's font scale as well as the screen density.
     */
    static TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return view;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Width 1 keeps the spacer from widening a horizontal parent. Only the height matters.
     */
    static View gap(Context context, int height) {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(context, height)));
        return view;
    }

    /**
     * A stroke width of 0 draws no stroke.
     */
    static GradientDrawable bg(int fill, int radius, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    static GradientDrawable gradient(int from, int to, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[] {from, to});
        drawable.setCornerRadius(radius);
        return drawable;
    }

    static Button button(Context context, String label, int fill, int textColor) {
        Button button = new Button(context);
        button.setText(label);
        // Labels show as written; without this the theme may upper-case them.
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(textColor);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // A selected button (the choice made) is ringed in navy.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, bg(fill, dp(context, 12), NAVY, dp(context, 3)));
        // The empty state set matches every state, so it has to be added after the selected entry.
        // A StateListDrawable uses the first entry that matches.
        states.addState(new int[0], bg(fill, dp(context, 12), 0, 0));
        button.setBackground(states);
        button.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
        // Without the theme's press animator the button stays flat, and an elevation a caller sets
        // is kept.
        button.setStateListAnimator(null);
        return button;
    }

    static EditText field(Context context, String hint, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        field.setTextColor(NAVY);
        field.setHintTextColor(MUTED);
        // Keeps the field at least 48 dp tall whatever its text size.
        field.setMinHeight(dp(context, 48));
        field.setBackground(bg(Color.WHITE, dp(context, 12), 0xFFDFE5EE, dp(context, 1)));
        // Set after the background, so the theme background's padding is not kept.
        field.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
        return field;
    }

    /**
     * A tint of 0 leaves the artwork in its own colours.
     */
    static ImageView image(Context context, int drawable, int tint) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawable);
        // Because 0 means no tint, a fully transparent tint cannot be asked for.
        if (tint != 0) view.setImageTintList(ColorStateList.valueOf(tint));
        return view;
    }

    /**
     * The ripple is masked by the drawable, so it keeps the drawable's rounded shape.
     */
    static void ripple(View view, Drawable drawable, int rippleColor) {
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), drawable, null));
    }

    /**
     * A round button holding one icon. The explicit mask keeps the ripple visible and round even
     * when fill is transparent. Callers set the size.
     */
    static FrameLayout driverIconButton(Context context, SyraniaIconView.Icon icon, int color, int fill,
            View.OnClickListener listener, String description) {
        FrameLayout button = new FrameLayout(context);
        int radius = dp(context, 24);
        // Keeps the icon colour's RGB and replaces its alpha with 0x22, about 13% opacity. BLUE
        // 0xFF005AFF gives a ripple of 0x22005AFF.
        int rippleColor = 0x22000000 | (color & 0x00FFFFFF);
        // The mask is white only for its opacity. A ripple mask's colour is never drawn.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor),
                bg(fill, radius, 0, 0), bg(Color.WHITE, radius, 0, 0)));
        // The icon stays 22 dp square and centred whatever size the caller gives the button.
        button.addView(new SyraniaIconView(context, icon, color),
                new FrameLayout.LayoutParams(dp(context, 22), dp(context, 22), Gravity.CENTER));
        button.setContentDescription(description);
        button.setOnClickListener(listener);
        return button;
    }
}
