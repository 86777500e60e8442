/*
 * Seek bar that fills from its centre: it paints a full-width track in the background colour, then
 * a primary-colour bar from the middle toward the thumb side, above or below half of max, and
 * finally lets the base class draw on top. Both colours come from theme attributes read in each
 * constructor, with 0 when absent.
 */
package com.fendebex.pulse.ui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.obroro.fendebex.R;

public class TwoWaySeekBar extends AppCompatSeekBar {

    private int seekbar_height;
    private Paint paint;
    private Rect rect;

    int primaryColor;
    int backgroundColor;

    public TwoWaySeekBar(Context context) {
        super(context);

        // This constructor takes the background colour from SBOfflineColor, the other two from
        // SBArrowColorOff.
        TypedArray a = this.getContext().obtainStyledAttributes(new int[]{
                R.attr.SBOfflineColor,
                R.attr.SBPrimaryColor
        });
        primaryColor = a.getColor(1, 0);
        backgroundColor = a.getColor(0, 0);
        a.recycle();

        rect = new Rect();
        paint = new Paint();
        // Track thickness in pixels, centred on the view's vertical middle.
        seekbar_height = 6;
    }

    public TwoWaySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = this.getContext().obtainStyledAttributes(new int[]{
                R.attr.SBArrowColorOff,
                R.attr.SBPrimaryColor
        });
        primaryColor = a.getColor(1, 0);
        backgroundColor = a.getColor(0, 0);
        a.recycle();

        rect = new Rect();
        paint = new Paint();
        seekbar_height = 6; //set height base on your needs;
    }

    public TwoWaySeekBar(Context context, AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = this.getContext().obtainStyledAttributes(new int[]{
                R.attr.SBArrowColorOff,
                R.attr.SBPrimaryColor
        });
        primaryColor = a.getColor(1, 0);
        backgroundColor = a.getColor(0, 0);
        a.recycle();

        rect = new Rect();
        paint = new Paint();
        seekbar_height = 6;
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {

        // The background track runs between the thumb offsets at both ends.
        rect.set(getThumbOffset(), (getHeight() / 2) - seekbar_height / 2,
                getWidth() - getThumbOffset(), (getHeight() / 2) + seekbar_height / 2);
        paint.setColor(backgroundColor);
        canvas.drawRect(rect, paint);

        // Half the thumb width is kept off the outer end, so at max or zero the bar stops half a
        // thumb short of the edge.
        int _thumbWidth = getThumb().getBounds().width() / 2;

        // Worked example: width 400, max 100, progress 75, thumb 40 wide: the bar runs from 200 to
        // 200 + (int)(180 * 25/50) = 290. At exactly half of max neither branch draws.
        if (this.getProgress() > this.getMax() / 2) {
            rect.set(
                    getWidth() / 2,
                    (getHeight() / 2) - seekbar_height / 2,
                    getWidth() / 2 + (int) ((getWidth() / 2 - _thumbWidth) * ((getProgress() - (this.getMax() / 2f)) / (this.getMax() / 2f))),
                    (getHeight() / 2) + seekbar_height / 2);
            paint.setColor(primaryColor);
            canvas.drawRect(rect, paint);
        }
        if (this.getProgress() < this.getMax() / 2) {
            rect.set(
                    getWidth() / 2 - (int) ((getWidth() / 2 - _thumbWidth) * (((this.getMax() / 2f) - getProgress()) / (this.getMax() / 2f))),
                    (getHeight() / 2) - seekbar_height / 2,
                    getWidth() / 2,
                    (getHeight() / 2) + seekbar_height / 2);
            paint.setColor(primaryColor);
            canvas.drawRect(rect, paint);
        }
        super.onDraw(canvas);
    }

}
