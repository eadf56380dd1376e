/*
 * Draws an amber signal icon. Two concentric quarter arcs run from the top to the right, inset 2
 * dp and 9 dp from the edges, and a small filled dot sits near the bottom-left corner.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class BuzzSignalView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    BuzzSignalView(Context context) {
        super(context);
        paint.setColor(Color.rgb(246, 159, 13));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        // Reset to stroke on every draw because the dot at the end leaves the shared paint set to
        // fill.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.2f * d);
        float inset = 2f * d;
        canvas.drawArc(new RectF(inset, inset, getWidth()-inset, getHeight()-inset), 270f, 90f, false, paint);
        inset += 7f * d;
        canvas.drawArc(new RectF(inset, inset, getWidth()-inset, getHeight()-inset), 270f, 90f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(2f * d + 4f * d, getHeight() - 4f * d, 2.6f * d, paint);
    }
}
