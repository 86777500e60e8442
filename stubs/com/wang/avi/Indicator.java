// Stand-in for AVLoadingIndicatorView (com.wang.avi), which no registry serves: only the members the
// project calls. An indicator draws one frame of its looping animation.
package com.wang.avi;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Indicator {

    /**
     * Draws the frame at {@code fraction} (0 to 1) of the animation's cycle into a width x height
     * box, with the view's paint (which carries the indicator colour).
     */
    public abstract void draw(Canvas canvas, Paint paint, int width, int height, float fraction);

    /** A circle that grows from nothing to {@code maxRadius} and fades out as it grows. */
    protected static void drawGrowingCircle(Canvas canvas, Paint paint, float cx, float cy, float maxRadius, float fraction) {
        int alpha = paint.getAlpha();
        paint.setAlpha((int) (alpha * (1 - fraction)));
        canvas.drawCircle(cx, cy, maxRadius * fraction, paint);
        paint.setAlpha(alpha);
    }
}
