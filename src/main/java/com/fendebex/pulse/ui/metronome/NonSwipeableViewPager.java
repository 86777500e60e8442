/*
 * A ViewPager subclass that passes the two standard constructors through to ViewPager and adds
 * nothing else.
 */
package com.fendebex.pulse.ui.metronome;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
