// Stand-in for AVLoadingIndicatorView (com.wang.avi), which no registry serves: three balls that grow and
// fade one after another.
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

public class BallScaleMultipleIndicator extends Indicator {

    @Override
    public void draw(Canvas canvas, Paint paint, int width, int height, float fraction) {
        float radius = Math.min(width, height) / 2f;
        for (int i = 0; i < 3; i++) {
            drawGrowingCircle(canvas, paint, width / 2f, height / 2f, radius, (fraction + i / 3f) % 1f);
        }
    }
}
