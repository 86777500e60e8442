/*
 * Draws a bitmap image scaled to the full padded width, keeping its aspect ratio, with its bottom
 * edge on the bottom padding line; a drawable that is not a bitmap, or no drawable, falls back to
 * the normal ImageView drawing.
 */
package com.fendebex.pulse.ui.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 控件宽度适应图片宽度，底部对齐
 */

public class FitWidthAtBottomImageView extends AppCompatImageView {

    public FitWidthAtBottomImageView(Context context) {
        super(context);
    }

    public FitWidthAtBottomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitWidthAtBottomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        Drawable bg = getBackground();
        if (bg != null) {
            bg.draw(canvas);
        }
        // Only a bitmap can be scaled by hand here, so anything else keeps the base class scale
        // type.
        if (getDrawable() == null || !(getDrawable() instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bmp = ((BitmapDrawable) getDrawable()).getBitmap();
        // The top is the bottom minus the scaled height, in integer maths: a 150x50 bitmap in a
        // 300x200 content area scales to 100 high, so it spans paddingTop+100 down to the bottom
        // padding line.
        canvas.drawBitmap(bmp, (Rect) null,
                new RectF(
                        // left
                        getPaddingLeft(),
                        // top
                        getPaddingTop() + viewHeight - bmp.getHeight() * viewWidth / bmp.getWidth(),
                        // right
                        getPaddingLeft() + viewWidth,
                        // bottom
                        getHeight() - getPaddingBottom()
                ),
                (Paint) null
        );
    }
}
