/*
 * Detects a press held on a view for a set time, 3000 ms unless one is given, and reports it to a
 * LongClickListner. The constructor makes this object the view's touch listener. A down event
 * posts a delayed runnable on a Handler. An up, cancel, or move outside the view's bounds clears
 * isTouching, so the runnable does nothing when it fires.
 */
package com.fendebex.commons.util;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class TimeLongClickHelper implements View.OnTouchListener {
    /**
     * Hold time in milliseconds, replaced by the two-argument constructor.
     */
    private int timeInMs = 3000;
    View view;
    /**
     * A no-argument Handler binds to the constructing thread's Looper, so the helper must be built
     * on a thread that has one, such as the main thread.
     */
    Handler touchHandler = new Handler();
    boolean isTouching;

    LongClickListner longClickListner;
    public TimeLongClickHelper(View view) {
        this.view = view;
        // Replaces any touch listener already set on the view.
        view.setOnTouchListener(this);
    }

    public TimeLongClickHelper(View view, int timeInMs) {
        this.view = view;
        this.timeInMs = timeInMs;
        view.setOnTouchListener(this);
    }

    public void setOnLongClickListener(LongClickListner longClickListner) {
        this.longClickListner = longClickListner;
    }

    private Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires only while the finger is still down and has not left the view; with no
            // listener set, nothing happens.
            if (isTouching) {
                //触发长按事件
                if (longClickListner != null) {
                    longClickListner.onLongClick();
                }
            }
        }
    };

    public interface LongClickListner {
        void onLongClick();
    }


    private Rect rect;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            //手指按下
            isTouching = true;
            // Removing the pending runnable restarts the timer: press at 0 ms, release at 1000 ms,
            // press again at 2000 ms, and without this the first runnable would fire at 3000 ms,
            // only 1000 ms into the second press.
            touchHandler.removeCallbacks(touchRunnable);
            touchHandler.postDelayed(touchRunnable, timeInMs);
            // Keeps parents such as scroll containers from taking the gesture while it is held;
            // this is undone on up, cancel or leaving the view.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            // The bounds are in parent coordinates, so the move check adds the view's left and top
            // to the event's view-local x and y. With left 100 and x 20, the point checked is 120.
            rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            //手指抬起，停止计时
            v.getParent().requestDisallowInterceptTouchEvent(false);
            isTouching = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            //手指移动，计算按下位置是否在imageView内
            boolean contains = rect.contains(
                    v.getLeft() + (int) event.getX(),
                    v.getTop() + (int) event.getY());
            if (!contains) { //只要手指移出了imageView区域，就认为不是长按；
                v.getParent().requestDisallowInterceptTouchEvent(false);
                isTouching = false;
            }
        }
        // Always consumes the event, so the view's own touch handling, including click listeners,
        // does not receive it.
        return true;
    }
}
