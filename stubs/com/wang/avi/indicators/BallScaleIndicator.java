// Stand-in for AVLoadingIndicatorView (com.wang.avi), which no registry serves: one ball that grows and fades.
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

public class BallScaleIndicator extends Indicator {

    @Override
    public void draw(Canvas canvas, Paint paint, int width, int height, float fraction) {
        drawGrowingCircle(canvas, paint, width / 2f, height / 2f, Math.min(width, height) / 2f, fraction);
    }
}
