/*
 * A square touch target that shows one beat's accent level as filled bars in one color. Each
 * finger-down steps the level 0, 1, 2, 3 and back to 0, then redraws. When the view's tag holds
 * the beat number, it reports the beat and new level to the listener. setAccent sets the level
 * from code without notifying the listener.
 */
package com.fendebex.pulse.ui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fendebex.pulse.utilities.MeasureUtils;
import com.obroro.fendebex.R;

public class AccentItem extends View {

    public interface AccentItemListener {
        void onAccentChanged(int beat, int accent);
    }

    /**
     * Touches keep it in 0..3; setAccent doesn't check the range.
     */
    private int accent = 0;


    private int height = 0;
    /**
     * Display density; the three-argument constructor uses it to turn its dp height into pixels.
     */
    private float density = 1;

    private Paint mPaint;

    private AccentItemListener mListener;

    private int mAccentColor = Color.RED;

    private float mExampleDimension = 0;
    private Drawable mExampleDrawable;


    public void setAccentItemListener(AccentItemListener mListener) {
        this.mListener = mListener;
    }

    public AccentItem(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;

        init(null, 0);
    }

    /**
     * Here accent is an ARGB color; init uses it as the fallback for getColor, so a color resolved
     * from the theme still wins.
     */
    public AccentItem(Context context, int accent, int height){
        super(context);

        density = context.getResources().getDisplayMetrics().density;

        mAccentColor = accent;
        this.height = MeasureUtils.dpToPixels(density, height);
        init(null, 0);
    }

    public AccentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        init(attrs, 0);
    }

    public AccentItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        init(attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN advances the level, so the move and up events of the same tap don't
        // step it again.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            accent++;
            if (accent > 3) {
                accent = 0;
            }
            invalidate();


            if (mListener != null) {
                // A null tag skips the callback; a non-String tag throws ClassCastException and a
                // non-numeric string throws NumberFormatException.
                String strBeat = (String) getTag();
                if (strBeat != null) {
                    int beat = Integer.parseInt(strBeat);
                    mListener.onAccentChanged(beat, accent);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    private void init(AttributeSet attrs, int defStyle) {


        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MyLayout, defStyle, 0);

        // index 0: accent color, index 1: drawable
        mAccentColor = a.getColor(
                0,
                mAccentColor);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mAccentColor);

        if (a.hasValue(1)) {
            mExampleDrawable = a.getDrawable(
                    1);
            // Lets the drawable ask this view for invalidation.
            mExampleDrawable.setCallback(this);
        }

        a.recycle();

        // Ensures onDraw is called for this view.
        setWillNotDraw(false);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight;


        // With 100 px of content and no padding, the accent bar starts at 25 for level 1, at 0 for
        // level 2 and at 75 for level 3, which lies inside the lower half drawn next.
        if(accent != 0){
            float scale = 0;
            if(accent == 1)
                scale = 0.75f;
            else if(accent == 2)
                scale = 1.0f;
            else if(accent == 3)
                scale = 0.25f;

            // View's padding offsets are 0 unless a subclass overrides them.
            contentHeight = getHeight() - paddingTop - paddingBottom - getBottomPaddingOffset() - getTopPaddingOffset();
            canvas.drawRect(paddingLeft, contentHeight * (1.0f - scale),
                    contentWidth, contentHeight + paddingTop, mPaint);
        }


        // Drawn for every level, so level 0 still shows a half-height bar.
        contentHeight = getHeight() - paddingTop - paddingBottom - getBottomPaddingOffset() - getTopPaddingOffset();
        canvas.drawRect(paddingLeft, contentHeight * 0.5f,
                contentWidth, contentHeight + paddingTop, mPaint);


    }

    public int getExampleColor() {
        return mAccentColor;
    }

    /**
     * Like setColor, this updates the paint without invalidate, so the new color shows at the next
     * redraw.
     */
    public void setExampleColor(int exampleColor) {
        mAccentColor = exampleColor;
        mPaint.setColor(mAccentColor);
    }

    public float getExampleDimension() {
        return mExampleDimension;
    }


    public void setExampleDimension(float exampleDimension) {
        mExampleDimension = exampleDimension;
    }

    public Drawable getExampleDrawable() {
        return mExampleDrawable;
    }

    public void setExampleDrawable(Drawable exampleDrawable) {
        mExampleDrawable = exampleDrawable;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square item, sized from the width spec
        int widthSize = getDefaultSize(0, widthMeasureSpec);

        setMeasuredDimension(widthSize, widthSize);
    }

    public void setColor(int color){
        mAccentColor = color;
        mPaint.setColor(mAccentColor);
    }

    public void setAccent(int accent){
        this.accent = accent;
        invalidate();
    }

    public int getAccent(){
        return this.accent;
    }
}
