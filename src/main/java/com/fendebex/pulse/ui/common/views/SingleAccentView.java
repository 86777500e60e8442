/*
 * Image view for one beat that shows an accent or rest drawable as its background and recolours
 * it: tick gives the current background a tick colour and reset puts the beat colour back. Only
 * the four-argument constructor runs init, which loads the drawables and colours the other methods
 * use; with the layout constructors the drawable array stays empty.
 */
package com.fendebex.pulse.ui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.obroro.fendebex.R;

public class SingleAccentView extends AppCompatImageView {

    public SingleAccentView(Context context) {
        super(context);
    }

    public SingleAccentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleAccentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }
    /**
     * getId returns this value in place of the view's own id.
     */
    public int mId = 0;
    public int accentType = 0;

    private int tickColor;
    private int beatColor;
    private Drawable[] accentDrawables = new Drawable[4];

    public SingleAccentView(Context context, int id, int type, int active) {
        super(context);
        this.mId = id;
        this.accentType = type;
        init(id, type, active);
    }

    /**
     * Set up the basic 4 drawables
     * Set the correct one to match the accent type
     *
     * @param id
     * @param type
     * @param active - whether this is an active beat or a rest
     */
    public void init(int id, int type, int active) {
        this.mId = id;
        this.accentType = type;

        // Index 0 is the beat colour and index 1 the tick colour, both black when the theme lacks
        // them.
        TypedArray a = getContext().obtainStyledAttributes(new int[]{R.attr.latencyBeatColor, R.attr.tickColor});
        accentDrawables[0] = getDrawable(R.drawable.ic_accent_0);
        accentDrawables[1] = getDrawable(R.drawable.ic_accent_1);
        accentDrawables[2] = getDrawable(R.drawable.ic_accent_2);
        accentDrawables[3] = getDrawable(R.drawable.ic_rest);

        beatColor = a.getColor(0, Color.BLACK);
        tickColor = a.getColor(1, Color.BLACK);
        a.recycle();
        
        // active beats show their accent drawable, inactive ones the rest drawable
        if (active != 0) {
            // type indexes the array directly, so it must be 0 to 3; 3 gives the rest drawable
            // here as well.
            setBackground(accentDrawables[type]);

        } else {
            setBackground(accentDrawables[3]);
        }

        // This filter is cleared at once; the background gets its tint from the loop below, since
        // it is one of the array's drawables.
        getBackground().setColorFilter(tickColor, PorterDuff.Mode.SRC_ATOP);
        getBackground().setColorFilter(null);

        // tint every drawable with the beat colour
        for (Drawable drawable : accentDrawables) {
            // Each call replaces the filter before it, so every drawable ends with the beat
            // colour.
            drawable.setColorFilter(tickColor, PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(beatColor, PorterDuff.Mode.SRC_ATOP);
        }

    }

    /**
     * Change the colour of the stripe to match a tick colour
     *
     * @param tickColor
     */
    public void tick(int tickColor) {
        getBackground().setColorFilter(tickColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void reset() {
        getBackground().setColorFilter(beatColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public int getId() {
        return mId;
    }

    public final Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(getContext(), id);
    }

    public void setAccentType(int accentType) {
        // Values of 4 or more fall back to accent 0; only the upper bound is checked.
        if (accentType >= accentDrawables.length) {
            accentType = 0;
        }
        this.accentType = accentType;

        setBackground(accentDrawables[accentType]);
    }


}
