/*
 * Draws a fixed, non-interactive picture of a stylized city map. A dashed route runs from a home
 * marker through a curfew point to a school marker, and a lock badge sits beside the curfew point.
 * The owner passes a vertical band through setMapWindow. Markers and the route are placed as
 * fractions of that band, while the blocks, river and street grid scale with the whole view. One
 * shared Paint is reconfigured step by step across onDraw and place, so each drawing step inherits
 * whatever style, color, mask filter or path effect earlier steps left set.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

final class ParentLockedMapView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mapTop;
    private float mapBottom;

    ParentLockedMapView(Context context) {
        super(context);
        // Software rendering lets the BlurMaskFilter set in onDraw take effect.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // The picture is decorative, so it and any children are hidden from accessibility
        // services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        setClickable(false);
        setFocusable(false);
    }

    void setMapWindow(float top, float bottom) {
        // Redraw is requested only when a bound actually changes, so repeated calls with the same
        // values cost nothing.
        if (top != mapTop || bottom != mapBottom) {
            mapTop = top;
            mapBottom = bottom;
            invalidate();
        }
    }

    private float dp(float value) {
        // Converts density-independent units to pixels; at density 2.0, dp(4) returns 8.
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // A band that was never set (top 0) falls back to 20% of the height. The bottom must lie
        // below the effective top, or 70% is used; with h=1000 and no window this gives 200..700
        // and mapHeight 500.
        float mapTop = this.mapTop > 0 ? this.mapTop : h * 0.20f;
        float mapBottom = this.mapBottom > mapTop ? this.mapBottom : h * 0.70f;
        float mapHeight = mapBottom - mapTop;
        canvas.drawColor(0xffe9edf0);

        // Simple vector backdrop with the general shape of a city map.
        paint.setStyle(Paint.Style.FILL);
        // This blur stays on for the blocks, river, streets, route and curfew marker until it is
        // cleared before the overlay.
        paint.setMaskFilter(new BlurMaskFilter(dp(4), BlurMaskFilter.Blur.NORMAL));
        for (int row = 0; row < 18; row++) {
            for (int col = 0; col < 11; col++) {
                // Odd rows shift right by 11dp for a staggered layout, and column 0 starts at
                // -0.08w so blocks bleed past the left edge.
                float x = (col * 0.102f - 0.08f) * w + (row % 2) * dp(11);
                float y = row * h / 17f;
                // Two of the nine residues give a green park tint: row 0 col 0 gives 0 (green),
                // while row 0 col 1 gives 11%9=2 (grey).
                paint.setColor(((row * 7 + col * 11) % 9 < 2) ? 0xffd2e8d6 : 0xffdde3e7);
                canvas.drawRoundRect(new RectF(x, y, x + w * 0.075f, y + h * 0.036f), dp(3), dp(3), paint);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xffb9dff3);
        paint.setStrokeWidth(dp(30));
        Path river = new Path();
        river.moveTo(w * 1.05f, h * 0.18f);
        river.cubicTo(w * 0.80f, h * 0.40f, w * 0.96f, h * 0.49f, w * 0.69f, h * 0.63f);
        river.cubicTo(w * 0.46f, h * 0.76f, w * 0.65f, h * 0.83f, w * 0.78f, h * 1.08f);
        canvas.drawPath(river, paint);

        canvas.save();
        // The rotation pivots near the centre. The lines extend well past the view bounds so the
        // tilted grid still covers every corner, and restore keeps later drawing unrotated.
        canvas.rotate(-16f, w * 0.45f, h * 0.42f);
        paint.setColor(0xfffafbfc);
        paint.setStrokeWidth(dp(4));
        for (int i = -3; i < 18; i++) canvas.drawLine(i * w / 9f, -h * 0.20f, i * w / 9f + dp(20), h * 1.20f, paint);
        for (int i = -3; i < 25; i++) canvas.drawLine(-w * 0.50f, i * h / 19f, w * 1.50f, i * h / 19f + dp(14), paint);
        canvas.restore();

        paint.setColor(0xffc8d1da);
        paint.setStrokeWidth(dp(7));
        // A wide grey stroke overdrawn by a narrow white one along the same line produces an
        // outlined road.
        canvas.drawLine(-w * 0.10f, mapTop + mapHeight * 0.14f, w * 0.74f, h * 0.94f, paint);
        paint.setColor(0xfffbfcfd);
        paint.setStrokeWidth(dp(3));
        canvas.drawLine(-w * 0.10f, mapTop + mapHeight * 0.14f, w * 0.74f, h * 0.94f, paint);

        // Marker positions are locked to geography-like points, not the sheet edges.
        float schoolX = w * 0.78f, schoolY = mapTop + mapHeight * 0.10f;
        float homeX = w * 0.18f, homeY = mapTop + mapHeight * 0.78f;
        float curfewX = w * 0.43f, curfewY = mapTop + mapHeight * 0.68f;
        float routeStartX = w * 0.69f, routeStartY = mapTop + mapHeight * 0.63f;
        Path dashed = new Path();
        dashed.moveTo(homeX, homeY);
        dashed.lineTo(w * 0.25f, curfewY + dp(18));
        dashed.lineTo(curfewX, curfewY);
        dashed.lineTo(routeStartX, routeStartY);
        dashed.quadTo(w * 0.78f, mapTop + mapHeight * 0.61f, w * 0.78f, mapTop + mapHeight * 0.54f);
        dashed.lineTo(schoolX, schoolY);
        paint.setColor(0xff76aaff);
        paint.setStrokeWidth(dp(4));
        // The dash is 3dp on and 8dp off; the effect is cleared right after so later strokes are
        // solid.
        paint.setPathEffect(new DashPathEffect(new float[]{dp(3), dp(8)}, 0));
        canvas.drawPath(dashed, paint);
        paint.setPathEffect(null);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff5e9bff);
        canvas.drawCircle(w * 0.29f, curfewY + dp(28), dp(6), paint);
        paint.setColor(0xffe1d4ab);
        canvas.drawCircle(curfewX, curfewY, dp(17), paint);
        paint.setColor(0xff657e91);
        canvas.drawRoundRect(new RectF(curfewX - dp(9), curfewY - dp(11), curfewX + dp(9), curfewY + dp(9)), dp(5), dp(5), paint);
        paint.setColor(0xffd4ebf6);
        canvas.drawRoundRect(new RectF(curfewX - dp(7), curfewY - dp(8), curfewX + dp(7), curfewY), dp(2), dp(2), paint);

        // Wash the backdrop out with a translucent overlay.
        paint.setMaskFilter(null);
        // An alpha of 0x66 is about 40% opacity. The blur is cleared first and the markers come
        // after, so the markers are neither blurred nor washed out.
        paint.setColor(0x66f9fbfd);
        canvas.drawRect(0, 0, w, h, paint);

        // School and home markers, then the lock badge beside the curfew point.
        place(canvas, schoolX, schoolY, "School", true);
        place(canvas, homeX, homeY, "Home", false);
        // The badge centre sits 19dp right of the curfew circle (radius 17dp), so the badge
        // overlaps the circle's edge.
        float pinX = curfewX + dp(19);
        float pinY = curfewY + dp(4);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(pinX, pinY, dp(11), paint);
        paint.setColor(0xff263e65);
        canvas.drawRoundRect(new RectF(pinX - dp(4), pinY - dp(1), pinX + dp(4), pinY + dp(5)), dp(1), dp(1), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.4f));
        // Starting at 180 degrees and sweeping 180 draws only the upper half, forming the shackle
        // above the body rectangle.
        canvas.drawArc(new RectF(pinX - dp(2.5f), pinY - dp(5), pinX + dp(2.5f), pinY + dp(1)), 180, 180, false, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * After translating to the anchor, scaling by density lets every literal below be written in
     * dp. For example, text size 10 renders as 10dp, and restore undoes the transform.
     */
    private void place(Canvas canvas, float x, float y, String label, boolean school) {
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(dp(1), dp(1));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(0, 0, 24, paint);
        paint.setColor(0xffdae7f5);
        canvas.drawRoundRect(new RectF(-13, -6, 13, 14), 2, 2, paint);
        paint.setColor(0xfff76858);
        Path roof = new Path();
        roof.moveTo(-16, -5); roof.lineTo(0, -18); roof.lineTo(16, -5); roof.lineTo(13, -2); roof.lineTo(0, -12); roof.lineTo(-13, -2); roof.close();
        canvas.drawPath(roof, paint);
        paint.setColor(0xff335982);
        canvas.drawRoundRect(new RectF(-4, 3, 4, 14), 2, 2, paint);
        canvas.drawRect(-16, 14, 16, 16, paint);
        paint.setColor(0xff6fb3eb);
        canvas.drawRect(-11, 1, -7, 6, paint);
        canvas.drawRect(7, 1, 11, 6, paint);
        if (school) {
            paint.setColor(0xff7388a5);
            canvas.drawRect(0, -25, 1, -18, paint);
            paint.setColor(0xffffc439);
            canvas.drawRect(1, -25, 8, -21, paint);
            paint.setColor(0xfffa6b59);
            canvas.drawCircle(0, -4, 3, paint);
        }
        paint.setColor(Color.WHITE);
        // The school label pill spans -26..40, centred at 7, which matches the text x; the home
        // pill spans -26..26, centred at 0.
        canvas.drawRoundRect(new RectF(-26, 29, school ? 40 : 26, 51), 10, 10, paint);
        canvas.drawCircle(0, 27, 7, paint);
        paint.setColor(0xff007aff);
        canvas.drawCircle(0, 27, 5.5f, paint);
        paint.setColor(0xff071743);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(10);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, school ? 7 : 0, 44, paint);
        // Alignment is reset to LEFT because the Paint is shared with later drawing.
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.restore();
    }
}
