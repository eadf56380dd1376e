/*
 * Draws one of a fixed set of outline icons as strokes on a 24-by-24 unit grid, scaled to fill the
 * largest centered square of the view. Both constructors go through init, which stores the icon
 * and sets up one shared round-capped stroke Paint. setIconColor changes only that Paint's color
 * and asks for a redraw. onDraw maps the grid onto the view, recomputes the stroke width and calls
 * drawIcon, which switches on the icon and issues canvas primitives, with line as a shorthand for
 * a straight segment.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

final class SyraniaIconView extends View {
    /**
     * Every constant has its own case in drawIcon; the switch there has no default, so a constant
     * added without a case would leave the view blank.
     */
    enum Icon {
        MENU, BELL, HOME, TRIPS, PASSENGERS, MESSAGES, ACCOUNT, MAP, HISTORY, HOME_CHECK,
        SHIELD, SUPPORT, SIGNOUT, VERIFIED, SCAN, LINK, ACCOUNT_CIRCLE, PICKUP, DROPOFF,
        LOCATION, CLOCK, CALENDAR, DRIVER, BUS, PHONE, SCHOOL, CHECK, BLOCK, LOCK, CROWN,
        CHEVRON, SEARCH, FILTER, GRADUATION
    }

    /**
     * Shared by every draw call and changed in place: init sets style and color, setIconColor sets
     * color, onDraw sets the width, and the VERIFIED case switches style and color. Any change a
     * case makes must be undone before the next frame.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Assigned only in init, so the icon is fixed once the view is constructed.
     */
    private Icon icon = Icon.HOME;

    /**
     * Layout-inflation path: the XML attributes reach only View, so the icon is always HOME in
     * SyraniaViews.NAVY.
     */
    SyraniaIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(Icon.HOME, SyraniaViews.NAVY);
    }

    /**
     * Programmatic path that lets the caller choose the icon and its stroke color.
     */
    SyraniaIconView(Context context, Icon icon, int color) {
        super(context);
        init(icon, color);
    }

    private void init(Icon icon, int color) {
        this.icon = icon;
        paint.setStyle(Paint.Style.STROKE);
        // Placeholder width, replaced on every onDraw by a width that depends on scale and screen
        // density.
        paint.setStrokeWidth(1.9f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        // The icon is decorative, so accessibility services skip this view.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setIconColor(int color) {
        paint.setColor(color);
        // The color lives only in the Paint, so a redraw is needed for it to show.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The grid is kept square, so a non-square view gets the icon at the size of its shorter
        // side.
        float size = Math.min(getWidth(), getHeight());
        // Example: a 48 by 72 pixel view gives size 48 and scale 2, and the translate below shifts
        // by (0, 12) so the icon sits in the vertical middle.
        float scale = size / 24f;
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        canvas.scale(scale, scale);
        // Width is given in grid units, and the canvas scale multiplies it back, so on screen the
        // stroke is 1.9 pixels times the density (at least 1). Example: scale 2, density 2 gives
        // 1.9 units, drawn as 3.8 pixels whatever the view size.
        paint.setStrokeWidth(1.9f / scale * Math.max(1f, getResources().getDisplayMetrics().density));
        drawIcon(canvas);
        // Pops the translate and scale so they do not affect anything drawn on this canvas after
        // the view.
        canvas.restore();
    }

    private void drawIcon(Canvas canvas) {
        // One Path serves each case; cases that draw several separate shapes call reset between
        // drawPath calls so earlier segments are not drawn again.
        Path path = new Path();
        switch (icon) {
            case MENU:
                line(canvas, 4, 6, 20, 6);
                line(canvas, 4, 12, 20, 12);
                line(canvas, 4, 18, 20, 18);
                break;
            case BELL:
                path.moveTo(5, 17);
                path.cubicTo(6.3f, 15.6f, 6.8f, 13.6f, 6.8f, 10.2f);
                path.cubicTo(6.8f, 6.9f, 8.8f, 4.5f, 12, 4.5f);
                path.cubicTo(15.2f, 4.5f, 17.2f, 6.9f, 17.2f, 10.2f);
                path.cubicTo(17.2f, 13.6f, 17.7f, 15.6f, 19, 17);
                canvas.drawPath(path, paint);
                line(canvas, 4, 17, 20, 17);
                // Android angles run clockwise from the positive x axis, so 0 to 180 is the lower
                // half of the oval, a clapper hanging under the rim at y 17.
                canvas.drawArc(9, 17, 15, 22, 0, 180, false, paint);
                break;
            case HOME:
                path.moveTo(3.5f, 10.5f);
                path.lineTo(12, 3);
                path.lineTo(20.5f, 10.5f);
                canvas.drawPath(path, paint);
                // Without this reset the roof segments would be stroked again with the walls.
                path.reset();
                path.moveTo(5.5f, 9.5f);
                path.lineTo(5.5f, 21);
                path.lineTo(18.5f, 21);
                path.lineTo(18.5f, 9.5f);
                canvas.drawPath(path, paint);
                path.reset();
                path.moveTo(9, 21);
                path.lineTo(9, 15);
                path.lineTo(15, 15);
                path.lineTo(15, 21);
                canvas.drawPath(path, paint);
                break;
            case TRIPS:
                canvas.drawCircle(6, 18, 2.5f, paint);
                canvas.drawCircle(18, 6, 2.5f, paint);
                path.moveTo(8.5f, 18);
                path.lineTo(12, 18);
                // Two cubic curves make an S from the lower-left circle to the upper-right one.
                path.cubicTo(16, 18, 16, 12, 12, 12);
                path.cubicTo(8, 12, 8, 6, 12, 6);
                path.lineTo(15.5f, 6);
                canvas.drawPath(path, paint);
                break;
            case PASSENGERS:
                canvas.drawCircle(8, 8, 3, paint);
                canvas.drawCircle(17, 9, 2.5f, paint);
                path.moveTo(2.5f, 20);
                path.cubicTo(2.9f, 15.8f, 4.7f, 13.8f, 8, 13.8f);
                path.cubicTo(11.3f, 13.8f, 13.2f, 15.8f, 13.5f, 20);
                canvas.drawPath(path, paint);
                path.reset();
                path.moveTo(13.5f, 15);
                path.cubicTo(17.3f, 14.3f, 20, 16.1f, 20.7f, 20);
                canvas.drawPath(path, paint);
                break;
            case MESSAGES:
                path.moveTo(4, 5);
                path.lineTo(20, 5);
                path.lineTo(20, 17);
                path.lineTo(9, 17);
                path.lineTo(4, 21);
                // Closing returns from the tail at (4, 21) to the top-left corner, forming the
                // bubble's left edge.
                path.close();
                canvas.drawPath(path, paint);
                line(canvas, 8, 9, 16, 9);
                line(canvas, 8, 13, 13, 13);
                break;
            case ACCOUNT:
                canvas.drawCircle(12, 8, 4, paint);
                path.moveTo(4.5f, 21);
                path.cubicTo(5.1f, 16, 7.5f, 13.5f, 12, 13.5f);
                path.cubicTo(16.5f, 13.5f, 18.9f, 16, 19.5f, 21);
                canvas.drawPath(path, paint);
                break;
            case MAP:
                path.moveTo(3, 5);
                path.lineTo(9, 2);
                path.lineTo(15, 5);
                path.lineTo(21, 2);
                path.lineTo(21, 19);
                path.lineTo(15, 22);
                path.lineTo(9, 19);
                path.lineTo(3, 22);
                path.close();
                canvas.drawPath(path, paint);
                // Fold lines run between the zigzag corners of the outline.
                canvas.drawLine(9, 2, 9, 19, paint);
                canvas.drawLine(15, 5, 15, 22, paint);
                break;
            case HISTORY:
                // Starting at -70 degrees and sweeping 285 ends at 215 degrees, leaving a gap at
                // the upper left where the two lines below form the arrow head.
                canvas.drawArc(3, 3, 21, 21, -70, 285, false, paint);
                line(canvas, 3, 4, 3, 9);
                line(canvas, 3, 9, 8, 9);
                line(canvas, 12, 7, 12, 12);
                line(canvas, 12, 12, 16, 15);
                break;
            case HOME_CHECK:
                path.moveTo(2, 10);
                path.lineTo(12, 2);
                path.lineTo(22, 10);
                canvas.drawPath(path, paint);
                line(canvas, 5, 8, 5, 21);
                line(canvas, 5, 21, 19, 21);
                line(canvas, 19, 21, 19, 8);
                line(canvas, 8, 14, 11, 17);
                line(canvas, 11, 17, 16, 12);
                break;
            case SHIELD:
                path.moveTo(12, 2);
                path.lineTo(21, 6);
                path.lineTo(20, 14);
                // The two quadratic curves meet at the point (12, 23) at the bottom of the shield.
                path.quadTo(18, 20, 12, 23);
                path.quadTo(6, 20, 4, 14);
                path.lineTo(3, 6);
                path.close();
                canvas.drawPath(path, paint);
                line(canvas, 8, 12, 11, 15);
                line(canvas, 11, 15, 16, 9);
                break;
            case SUPPORT:
                path.moveTo(4, 18);
                path.cubicTo(-1, 3, 18, -2, 22, 10);
                path.cubicTo(25, 20, 15, 25, 8, 20);
                path.lineTo(3, 23);
                path.close();
                canvas.drawPath(path, paint);
                // A 225 degree arc from 190 degrees forms the hook of a question mark; the short
                // line is its stem and the tiny circle its dot.
                canvas.drawArc(9, 6, 16, 13, 190, 225, false, paint);
                line(canvas, 12, 13, 12, 15);
                canvas.drawCircle(12, 18, 0.4f, paint);
                break;
            case SIGNOUT:
                path.moveTo(12, 3);
                path.lineTo(4, 3);
                path.lineTo(4, 21);
                path.lineTo(12, 21);
                canvas.drawPath(path, paint);
                line(canvas, 10, 12, 22, 12);
                line(canvas, 18, 8, 22, 12);
                line(canvas, 22, 12, 18, 16);
                break;
            case VERIFIED: {
                // Filled badge with alternating outer and inner points, then a white check mark
                int spikes = 20;
                // Twenty points 18 degrees apart, starting straight up because of the minus pi/2.
                // Even indices sit on radius 11 and odd ones on radius 9, giving ten points.
                // Example: i 0 gives (12, 1); i 1 gives about (14.8, 3.4).
                for (int i = 0; i < spikes; i++) {
                    double angle = (Math.PI * 2 * i / spikes) - Math.PI / 2;
                    float radius = i % 2 == 0 ? 11f : 9f;
                    float x = 12 + (float) Math.cos(angle) * radius;
                    float y = 12 + (float) Math.sin(angle) * radius;
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                path.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
                // Restored because init sets the style only once; otherwise later frames would
                // draw filled.
                paint.setStyle(Paint.Style.STROKE);
                // The caller's color exists only in the Paint, so it is saved before the white
                // check and put back after it.
                int oldColor = paint.getColor();
                paint.setColor(android.graphics.Color.WHITE);
                line(canvas, 7, 12, 10, 15);
                line(canvas, 10, 15, 17, 8);
                paint.setColor(oldColor);
                break;
            }
            case SCAN:
                // Four corner brackets, each drawn as two 6-unit lines meeting at a corner of the
                // 3..21 square.
                line(canvas, 3, 9, 3, 3);
                line(canvas, 3, 3, 9, 3);
                line(canvas, 15, 3, 21, 3);
                line(canvas, 21, 3, 21, 9);
                line(canvas, 21, 15, 21, 21);
                line(canvas, 21, 21, 15, 21);
                line(canvas, 9, 21, 3, 21);
                line(canvas, 3, 21, 3, 15);
                break;
            case LINK: {
                // The nested save keeps the -45 degree rotation about the center limited to the
                // two links.
                canvas.save();
                canvas.rotate(-45, 12, 12);
                canvas.drawRoundRect(8, 1, 16, 14, 4, 4, paint);
                // The two rounded rectangles overlap between y 10 and 14, so the links interlock
                // once rotated.
                canvas.drawRoundRect(8, 10, 16, 23, 4, 4, paint);
                canvas.restore();
                break;
            }
            case ACCOUNT_CIRCLE:
                canvas.drawCircle(12, 12, 10, paint);
                // Head and the shoulders curve sit inside the outer circle of radius 10.
                canvas.drawCircle(12, 8, 3, paint);
                path.moveTo(5, 19);
                path.cubicTo(6, 12, 18, 12, 19, 19);
                canvas.drawPath(path, paint);
                break;
            case PICKUP:
                canvas.drawCircle(10, 7, 3, paint);
                path.moveTo(4, 18);
                path.cubicTo(4.4f, 13.6f, 6.4f, 11.5f, 10, 11.5f);
                path.cubicTo(12.4f, 11.5f, 14.2f, 12.5f, 15.2f, 14.5f);
                canvas.drawPath(path, paint);
                // A small circle with a cross through its center sits beside the figure.
                canvas.drawCircle(18, 17, 3, paint);
                line(canvas, 18, 14, 18, 20);
                line(canvas, 15, 17, 21, 17);
                break;
            case DROPOFF:
                path.moveTo(4, 11);
                path.lineTo(12, 4);
                path.lineTo(20, 11);
                canvas.drawPath(path, paint);
                path.reset();
                path.moveTo(6, 10);
                path.lineTo(6, 20);
                path.lineTo(18, 20);
                path.lineTo(18, 10);
                canvas.drawPath(path, paint);
                line(canvas, 10, 20, 10, 14);
                line(canvas, 10, 14, 14, 14);
                line(canvas, 14, 14, 14, 20);
                break;
            case LOCATION:
                path.moveTo(12, 21);
                // Four cubic curves trace a teardrop whose point is at (12, 21); the small circle
                // is the pin's hole.
                path.cubicTo(9.3f, 17.7f, 6.5f, 14.5f, 6.5f, 10.5f);
                path.cubicTo(6.5f, 7.2f, 8.9f, 5, 12, 5);
                path.cubicTo(15.1f, 5, 17.5f, 7.2f, 17.5f, 10.5f);
                path.cubicTo(17.5f, 14.5f, 14.7f, 17.7f, 12, 21);
                path.close();
                canvas.drawPath(path, paint);
                canvas.drawCircle(12, 10.5f, 1.8f, paint);
                break;
            case CLOCK:
                canvas.drawCircle(12, 12, 8, paint);
                line(canvas, 12, 7, 12, 12);
                // Hands run from the center to 12 and to about 4 o'clock.
                line(canvas, 12, 12, 16, 14);
                break;
            case CALENDAR:
                canvas.drawRoundRect(4, 6, 20, 20, 2, 2, paint);
                line(canvas, 4, 10, 20, 10);
                // Two binder tabs rise above the top edge at y 6.
                line(canvas, 8, 4, 8, 8);
                line(canvas, 16, 4, 16, 8);
                break;
            case DRIVER:
                canvas.drawCircle(12, 6.5f, 3, paint);
                // Concentric circles with a horizontal spoke across the middle form a wheel in
                // front of the figure's body curve.
                canvas.drawCircle(12, 16, 5.5f, paint);
                canvas.drawCircle(12, 16, 2, paint);
                line(canvas, 6.5f, 16, 17.5f, 16);
                path.moveTo(5, 21);
                path.cubicTo(5.4f, 12.8f, 7.4f, 10.5f, 12, 10.5f);
                path.cubicTo(16.6f, 10.5f, 18.6f, 12.8f, 19, 21);
                canvas.drawPath(path, paint);
                break;
            case BUS:
                canvas.drawRoundRect(4, 5, 20, 18, 2.5f, 2.5f, paint);
                line(canvas, 7, 8, 17, 8);
                line(canvas, 8, 8, 8, 13);
                line(canvas, 16, 8, 16, 13);
                line(canvas, 4, 14, 20, 14);
                canvas.drawCircle(8, 19, 2, paint);
                canvas.drawCircle(16, 19, 2, paint);
                // Short stubs stick out from both sides of the body at y 11.
                line(canvas, 2.5f, 11, 4, 11);
                line(canvas, 20, 11, 21.5f, 11);
                break;
            case PHONE:
                path.moveTo(7, 4);
                path.cubicTo(5.5f, 4.5f, 4.6f, 6, 5.2f, 8.2f);
                path.cubicTo(6.9f, 14.1f, 10, 17.2f, 15.8f, 18.8f);
                path.cubicTo(18, 19.4f, 19.5f, 18.5f, 20, 17);
                // Straight segments and one inner curve close the handset outline back to the
                // start.
                path.lineTo(16.5f, 13.8f);
                path.lineTo(13.8f, 16);
                path.cubicTo(10.9f, 14.8f, 8.2f, 12.1f, 7, 9.2f);
                path.lineTo(9.2f, 6.5f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case SCHOOL:
                path.moveTo(4, 10);
                path.lineTo(12, 4);
                path.lineTo(20, 10);
                // Unlike HOME, the roof is closed into a triangle, and a base line wider than the
                // walls runs under the building.
                path.close();
                canvas.drawPath(path, paint);
                path.reset();
                path.moveTo(5.5f, 10);
                path.lineTo(5.5f, 20);
                path.lineTo(18.5f, 20);
                path.lineTo(18.5f, 10);
                canvas.drawPath(path, paint);
                line(canvas, 9, 20, 9, 15);
                line(canvas, 9, 15, 15, 15);
                line(canvas, 15, 15, 15, 20);
                line(canvas, 3.5f, 20, 20.5f, 20);
                break;
            case CHECK:
                path.moveTo(5, 12.5f);
                path.lineTo(10, 17);
                path.lineTo(19, 7);
                canvas.drawPath(path, paint);
                break;
            case BLOCK:
                canvas.drawCircle(12, 12, 8, paint);
                // Ends sit 5.7 units from the center on each axis, about 8.06 units away along the
                // diagonal, so the slash just meets the circle of radius 8.
                line(canvas, 6.3f, 6.3f, 17.7f, 17.7f);
                break;
            case LOCK:
                canvas.drawRoundRect(5, 10, 19, 21, 2.5f, 2.5f, paint);
                // Sweeping from 180 to 360 degrees draws the top half of the oval as the shackle.
                canvas.drawArc(8, 3.5f, 16, 14, 180, 180, false, paint);
                canvas.drawCircle(12, 15, 1.2f, paint);
                // The keyhole slot starts at y 16.2, the bottom of the keyhole circle of radius
                // 1.2 centered at y 15.
                line(canvas, 12, 16.2f, 12, 18.2f);
                break;
            case CROWN:
                path.moveTo(4, 8);
                path.lineTo(8, 13);
                path.lineTo(12, 6);
                path.lineTo(16, 13);
                path.lineTo(20, 8);
                path.lineTo(18.5f, 19);
                path.lineTo(5.5f, 19);
                path.close();
                canvas.drawPath(path, paint);
                line(canvas, 6, 16, 18, 16);
                break;
            case CHEVRON:
                // An open right-pointing angle; the path is not closed, so only two strokes show.
                path.moveTo(9, 5);
                path.lineTo(16, 12);
                path.lineTo(9, 19);
                canvas.drawPath(path, paint);
                break;
            case SEARCH:
                canvas.drawCircle(10.5f, 10.5f, 5.5f, paint);
                // The handle starts about 5.66 units from the lens center along the diagonal, just
                // past the lens radius of 5.5.
                line(canvas, 14.5f, 14.5f, 20, 20);
                break;
            case FILTER:
                line(canvas, 4, 7, 20, 7);
                line(canvas, 4, 17, 20, 17);
                // Knobs on the two slider lines sit at different x positions.
                canvas.drawCircle(14.5f, 7, 2.2f, paint);
                canvas.drawCircle(8.5f, 17, 2.2f, paint);
                break;
            case GRADUATION:
                path.moveTo(2, 8);
                path.lineTo(12, 3);
                path.lineTo(22, 8);
                path.lineTo(12, 13);
                path.close();
                canvas.drawPath(path, paint);
                path.reset();
                path.moveTo(6, 11);
                path.lineTo(6, 17);
                // The quadratic curve bows the band down to y 22 at its control point between the
                // sides of the cap.
                path.quadTo(12, 22, 18, 17);
                path.lineTo(18, 11);
                canvas.drawPath(path, paint);
                // The tassel hangs from the right tip of the diamond.
                line(canvas, 22, 8, 22, 17);
                break;
        }
    }

    /**
     * Draws with the shared Paint, so it takes on whatever color, width and style are set at the
     * time of the call.
     */
    private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }
}
