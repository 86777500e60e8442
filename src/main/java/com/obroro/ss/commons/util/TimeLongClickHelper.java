/*
 * Fires a long-click callback once a press has been held for timeInMs, three seconds unless a
 * constructor sets another delay. Each constructor installs the helper as the view's touch
 * listener. ACTION_DOWN posts touchRunnable and records the view's bounds. Lifting, cancelling or
 * sliding outside those bounds clears isTouching, so when the runnable fires it calls the listener
 * only if the press is still going.
 */
package com.obroro.ss.commons.util;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class TimeLongClickHelper implements View.OnTouchListener {

    private int timeInMs = 3000;
    View view;
    Handler touchHandler = new Handler();
    LongClickListner longClickListner;
    boolean isTouching;
    private Rect rect;

    public TimeLongClickHelper(View view) {
        this.view = view;
        this.view.setOnTouchListener(this);
    }

    public TimeLongClickHelper(View view, int timeInMs) {
        this.view = view;
        this.timeInMs = timeInMs;
        this.view.setOnTouchListener(this);
    }

    public void setOnLongClickListener(LongClickListner longClickListner) {
        this.longClickListner = longClickListner;
    }

    private Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
            if (isTouching && longClickListner != null) {
                longClickListner.onLongClick();
            }
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                // Dropping any earlier post keeps a quick second press from inheriting the
                // previous press's timer.
                touchHandler.removeCallbacks(touchRunnable);
                touchHandler.postDelayed(touchRunnable, timeInMs);
                view.getParent().requestDisallowInterceptTouchEvent(true);
                rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.getParent().requestDisallowInterceptTouchEvent(false);
                isTouching = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Event coordinates are relative to the view, so adding left and top maps them
                // into rect's parent coordinates. Example: left 100 and x 250 give 350, outside a
                // right edge of 300.
                if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    isTouching = false;
                }

        }
        // Consuming every event means the view's own onTouchEvent does not receive these touches.
        return true;
    }

    public interface LongClickListner {
        void onLongClick();
    }
}
