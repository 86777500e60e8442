// Stand-in for GifImageView (com.felipecsl.gifimageview.library), which no registry serves: only the members
// the project calls. setBytes shows the GIF's first frame (BitmapFactory); where the platform can decode
// the whole GIF (android.graphics.Movie), startAnimation plays it, redrawing every frame-display duration.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    private Movie movie;
    private int gifWidth;
    private int gifHeight;
    private long framesDisplayDuration = 100;
    private boolean animating;
    private long animationStart;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        Bitmap firstFrame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        gifWidth = firstFrame != null ? firstFrame.getWidth() : 0;
        gifHeight = firstFrame != null ? firstFrame.getHeight() : 0;
        setImageBitmap(firstFrame);
    }

    public void setFramesDisplayDuration(long framesDisplayDuration) {
        this.framesDisplayDuration = framesDisplayDuration;
    }

    public int getGifWidth() {
        return gifWidth;
    }

    public int getGifHeight() {
        return gifHeight;
    }

    public void startAnimation() {
        animating = true;
        animationStart = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stopAnimation() {
        animating = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a decoded Movie, this stub shows only the still first frame, whereas the library
        // decodes and animates every frame with its own decoder.
        if (!animating || movie == null || movie.width() == 0 || movie.height() == 0) {
            super.onDraw(canvas);
            return;
        }
        int duration = movie.duration() > 0 ? movie.duration() : 1;
        movie.setTime((int) ((SystemClock.uptimeMillis() - animationStart) % duration));
        canvas.save();
        canvas.scale(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        postInvalidateDelayed(framesDisplayDuration);
    }
}
