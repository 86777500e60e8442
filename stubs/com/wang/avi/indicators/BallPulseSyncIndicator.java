// Stand-in for AVLoadingIndicatorView (com.wang.avi), which no registry serves: three balls in a row that
// bounce up and down in turn.
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wang.avi.Indicator;

public class BallPulseSyncIndicator extends Indicator {

    @Override
    public void draw(Canvas canvas, Paint paint, int width, int height, float fraction) {
        float radius = Math.min(width / 8f, height / 4f);
        float amplitude = height / 2f - radius;
        for (int i = 0; i < 3; i++) {
            double phase = 2 * Math.PI * (fraction - i * 0.15f);
            canvas.drawCircle(width * (1 + 2 * i) / 6f, height / 2f - (float) Math.sin(phase) * amplitude, radius, paint);
        }
    }
}
