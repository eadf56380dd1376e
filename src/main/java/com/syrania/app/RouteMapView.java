/*
 * Draws a static, decorative route map scaled to the view's current size: a background, two green
 * patches, two crossing roads, a dashed blue route between a home marker and a school marker, and
 * a shadowed "VAN" badge near the route's middle. Every position is a fraction of the width or
 * height, and every size is given in dp and converted to pixels. One Paint is shared by onDraw and
 * drawMarker, and its settings carry over from one step to the next, so each step sets the style,
 * colour, width and effects it depends on.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class RouteMapView extends View {
    /**
     * Shared by every drawing step, so a setting such as stroke cap, text alignment or fake bold
     * stays in effect until something changes it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept as a field and reset on each draw, so no new Path is allocated per frame.
     */
    private final Path route = new Path();

    public RouteMapView(Context context) {
        super(context);
        // Hardware-accelerated canvases on older Android versions do not draw a shadow layer on
        // shapes, and the badge's shadow below depends on one.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();

        canvas.drawColor(Color.rgb(229, 236, 231));

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(205, 223, 202));
        // For example, in a 1000×2000 view the first patch spans x 30–340 and y 140–760.
        canvas.drawOval(new RectF(width * .03F, height * .07F, width * .34F, height * .38F), paint);
        canvas.drawOval(new RectF(width * .68F, height * .58F, width * .97F, height * .90F), paint);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(28));
        // Both ends lie past the view's edges, so the ends of the wide stroke are never visible.
        canvas.drawLine(-20, height * .70F, width + 30, height * .28F, paint);
        canvas.drawLine(width * .62F, -20, width * .48F, height + 20, paint);
        // The same two lines are drawn again, 1dp wide and grey, to give each white road a thin
        // centre line.
        paint.setColor(Color.rgb(208, 216, 210));
        paint.setStrokeWidth(dp(1));
        canvas.drawLine(-20, height * .70F, width + 30, height * .28F, paint);
        canvas.drawLine(width * .62F, -20, width * .48F, height + 20, paint);

        // Without the reset, each draw would add new curves to the ones from earlier frames.
        route.reset();
        route.moveTo(width * .17F, height * .76F);
        // The route starts and ends at the two marker centres and passes through (0.48, 0.48),
        // close to where the badge sits.
        route.cubicTo(width * .30F, height * .62F, width * .38F, height * .65F, width * .48F, height * .48F);
        route.cubicTo(width * .58F, height * .32F, width * .75F, height * .38F, width * .83F, height * .20F);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(4));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.rgb(39, 94, 213));
        // Dashes are 10dp long with 7dp gaps.
        paint.setPathEffect(new DashPathEffect(new float[]{dp(10), dp(7)}, 0));
        canvas.drawPath(route, paint);
        // Cleared so that the markers and badge drawn later are not dashed.
        paint.setPathEffect(null);

        // Markers are drawn after the route so their circles cover its ends.
        drawMarker(canvas, width * .17F, height * .76F, "⌂", Color.rgb(219, 112, 71), "Home");
        drawMarker(canvas, width * .83F, height * .20F, "S", Color.rgb(121, 86, 200), "School");

        paint.setStyle(Paint.Style.FILL);
        // The shadow has an 8dp blur, is offset 4dp downward and uses a partly transparent colour.
        paint.setShadowLayer(dp(8), 0, dp(4), 0x55304466);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(width * .50F, height * .47F, dp(25), paint);
        // Cleared so that only the outer white circle casts a shadow; the 20dp blue circle then
        // leaves a 5dp white ring.
        paint.clearShadowLayer();
        paint.setColor(Color.rgb(39, 94, 213));
        canvas.drawCircle(width * .50F, height * .47F, dp(20), paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(13));
        paint.setFakeBoldText(true);
        // Dropping the baseline 5dp below the centre roughly centres the 13dp text vertically in
        // the circle.
        canvas.drawText("VAN", width * .50F, height * .47F + dp(5), paint);
    }

    /**
     * Draws a 14dp coloured circle with the symbol centred on it and the label underneath; the
     * label's baseline is 29dp below the centre, 15dp below the circle's bottom edge.
     */
    private void drawMarker(Canvas canvas, float x, float y, String symbol, int color, String label) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x, y, dp(14), paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(12));
        paint.setFakeBoldText(true);
        canvas.drawText(symbol, x, y + dp(4), paint);
        paint.setColor(Color.rgb(65, 80, 102));
        paint.setTextSize(dp(10));
        canvas.drawText(label, x, y + dp(29), paint);
    }

    private float dp(float value) {
        // Converts dp to pixels at the current screen density; for example, at density 2.0, dp(14)
        // returns 28.
        return value * getResources().getDisplayMetrics().density;
    }
}
