package com.fendebex.pulse.ui.common.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obroro.fendebex.R;

import java.lang.ref.WeakReference;

/**
 * Row of beat indicators. All 16 children are created once and shown or hidden. Only the first
 * visibleChildren are measured and laid out.
 */
public class SingleAccentViewLayout extends ViewGroup {

    private int visibleChildren;
    private int beatWidth;
    private int beatHeight;
    private int margin;
    private int actualWidth;

    private Handler mHandler;

    public SingleAccentViewLayout(Context context) {
        super(context);
        init();
    }


    public SingleAccentViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    public SingleAccentViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public void init() {
        if (null == mHandler) {
            mHandler = new ResetHandler(this);
        }
        // always add the maximum number of views, hidden until needed
        for (int i = 0; i < 16; i++) {
            // The child id equals its index, so a position passed to tick addresses the same
            // child.
            SingleAccentView a = new SingleAccentView(getContext(), i, 0, 1);
            a.setVisibility(GONE);
            addView(a, i);
        }
    }

    /**
     * accentArray needs at least numerator entries.
     */
    public void init(int numerator, int[] accentArray) {
        for (int i = 0; i < 16; i++) {
            SingleAccentView a = (SingleAccentView) getChildAt(i);
            visibleChildren = numerator;
            if (i < numerator) {
                a.setAccentType(accentArray[i]);
                a.setVisibility(VISIBLE);
            } else {
                a.setAccentType(0);
                a.setVisibility(GONE);
            }
        }
    }


    /**
     * Calculate how much width to add between the views
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        
        int aw = width - getPaddingLeft() - getPaddingRight();
        int ah = height - getPaddingTop() - getPaddingBottom();

        float extra = 0.5f;
        float ratio = 1f;
        // Fits n beats plus n-1 gaps of half a beat. Example: aw 700 with 4 beats gives 700 / 5.5
        // = 127.
        beatWidth = (int) (aw / (extra * (visibleChildren - 1) + visibleChildren * ratio));
        // the height of each of the buttons is the available height
        beatHeight = ah;


        // the default margin between buttons - a percentage of the button width
        float margin_multiplier = 0.5f;
        getContext().getResources().getDimension(R.dimen.accent_size);

        // Beats are kept square. Gaps become a full beat wide if n beats and n-1 full gaps fit.
        // Example: aw 700, ah 80, 4 beats: width 80, 7*80 = 560 < 700, so margin is 80 and
        // actualWidth is 560.
        if (beatWidth > beatHeight) {
            beatWidth = beatHeight;
            margin_multiplier = ((visibleChildren + (visibleChildren - 1)) * beatWidth) < aw ? 1f : 0.5f;
        }


        // calculate the margin between buttons
        margin = (int) (margin_multiplier * beatWidth);
        // calculate the actual width of the widget
        actualWidth = visibleChildren * beatWidth + (visibleChildren - 1) * margin;

        // create the right measure specs
        int beatWidthSpec = MeasureSpec.makeMeasureSpec(beatWidth, MeasureSpec.EXACTLY);
        int beatHeightSpec = MeasureSpec.makeMeasureSpec(beatHeight, MeasureSpec.EXACTLY);

        //measure each child
        for (int vc = 0; vc < visibleChildren; vc++) {
            View child = getChildAt(vc);
            child.measure(beatWidthSpec, beatHeightSpec);
        }

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int aw = r - l;

        // Holds the top padding and is the top edge of every beat.
        int pl = getPaddingTop();
        // With 4 or more beats the divisor below is at least 3. Example: aw 600, beatWidth 80, 4
        // beats gives space 93 and lefts 0, 173, 346, 520. The integer remainder ends up in the
        // last gap.
        if (visibleChildren >= 4) {
            // spread the beats over the full width, first and last at the edges
            getChildAt(0).layout(0, pl, beatWidth, pl + beatHeight);
            int space = (aw - visibleChildren * beatWidth) / (visibleChildren - 1);
            for (int i = 1; i < visibleChildren - 1; i++) {
                getChildAt(i).layout(i * beatWidth + i * space, pl, i * beatWidth + i * space + beatWidth, pl + beatHeight);
            }
            getChildAt(visibleChildren - 1).layout(aw - beatWidth, pl, aw, pl + beatHeight);

        } else {
            // centre the beats with the measured margin between them
            float startOffset = (aw - actualWidth) / 2.0f;
            int start = (int) startOffset;
            for (int vc = 0; vc < visibleChildren; vc++) {
                // position from the measured space on the left
                int width = beatWidth;
                int pos = start + vc * (width + margin);

                getChildAt(vc).layout(pos, pl, pos + width, pl + beatHeight);
            }
        }

    }

    /**
     * Do the tick animation for this position
     *
     * @param position      - position of the view that you want tick-ing
     * @param duration      - milliseconds before the tick colour is reset
     * @param tickColour the colour to show for the tick
     */
    public void tick(int position, int duration, int tickColour) {

        // getChildAt gives null past the last child, so no tick happens there. Hidden beats within
        // the 16 children are still ticked.
        SingleAccentView a = (SingleAccentView) getChildAt(position);
        if (a != null) {
            a.tick(tickColour);
            Message msg = Message.obtain();
            msg.arg1 = position;
            // arg1 carries the position to the ResetHandler, which resets that beat after duration
            // ms.
            mHandler.sendMessageDelayed(msg, duration);
        }
    }

    /**
     * Helper handler for removing the tick/colour from the beat position
     */
    public static class ResetHandler extends Handler {
        private WeakReference<SingleAccentViewLayout> mTarget;

        ResetHandler(SingleAccentViewLayout target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            ((SingleAccentView) mTarget.get().getChildAt(msg.arg1)).reset();
        }
    }

    /**
     * Hide / show buttons after a change in numerator
     * @param numerator
     */
    public void setNumerator(int numerator) {
        // Newly shown beats keep their previous accent type. Beats being hidden are reset, so they
        // reappear in the beat colour.
        if (numerator > visibleChildren) {
            for (int i = visibleChildren; i < numerator; i++) {
                getChildAt(i).setVisibility(VISIBLE);
            }
        } else if (numerator < visibleChildren) {
            // hide the beats beyond the new numerator
            for (int i = visibleChildren - 1; i > numerator - 1; i--) {
                SingleAccentView child = (SingleAccentView) getChildAt(i);
                child.setVisibility(GONE);
                child.reset();
            }
        }

        visibleChildren = numerator;
    }

    public void setAccents(int[] accentArray) {
        // Keeps the current number of beats.
        init(visibleChildren, accentArray);
    }
}
