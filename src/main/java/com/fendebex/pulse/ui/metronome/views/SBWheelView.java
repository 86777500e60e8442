/*
 * Draws a rotary tempo wheel and turns finger drags around its centre into BPM changes, while also
 * reading taps on the wheel as single and double taps. Drags are handled directly in onTouchEvent,
 * which converts touch angles into a running rotation and a rounded, clamped BPM sent to
 * OnWheelListener. Every event is also passed to a GestureDetector whose GestureListener counts
 * taps through shared fields (tapCounter, isTapping, the tap timestamps), and three Handlers time
 * the tap windows and the tick flash. setConnected picks between a layered drawable set and a
 * simple turning plate with a handle, and onMeasure sizes whichever set is loaded.
 */
package com.fendebex.pulse.ui.metronome.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.SbLog;

public class SBWheelView extends View {

    private static final String TAG = "SBWheelView";

    private boolean blockSingleTapAfterDoubleTap = false; // used to block single tap event after double tap is detected
    private boolean blockTapSendFromSBPWheel = false;
    private boolean connected = false;

    /**
     * Direction codes passed to onWheelTurned: RIGHT when the unrounded BPM rose on a move, LEFT
     * when it fell.
     */
    public static final int LEFT = 1;
    public static final int LIFTED = 0;
    /**
     * Milliseconds used as the tap window after a first tap; the tap state is reset 1.25 times
     * this long after it.
     */
    private static final int WAITING_TIME = 1200;
    public static final int RIGHT = 2;
    private Drawable backDrawable;
    private Drawable turningDrawable;
    private Drawable mHandle;
    private Handler catchTimerHandler;

    private int width;
    private int height;
    private int translateX;
    private int translateY;
    private int backX;
    private int backY;
    private int backSize;
    private float handleX;
    private float handleY;
    private float handleWidth;
    private float handleHeight;
    private int normalSize;
    private int normalInset;
    private float normalRatio;

    /**
     * Touch angle in degrees (0 to 360) from the previous event, used to work out the step of each
     * move.
     */
    private float oldTheta;
    private float deltaTheta = 0f;
    // BPM Value that must be changed
    private float mBPM;
    /**
     * Last BPM sent through onBpmSet or given to setBPM; it anchors the plus or minus 5 step limit
     * and the direction test.
     */
    private float previousBPM;

    private boolean firstMeasure = true;
    private float scaleX;
    private float scaleY;
    /**
     * Set once a third quick tap lands; while true, onTouchEvent skips rotation and only the
     * gesture detector sees events.
     */
    private boolean isTapping = false;
    private boolean isTicking = false;
    private boolean isTouched = false;
    private OnWheelListener mListener;
    private int maximumBPM = 400;
    private int minimumBPM = 20;
    private long previousTime = 0;
    private float rotationDegrees = 0f;
    private int tickColor;
    /**
     * Time of the most recent counted press, used to measure the gap between taps.
     */
    private long singleTapTimeStamp = 0;
    GestureDetector gestureDetector;
    private float startTheta = 0f;
    private boolean startedScrolling = false;
    /**
     * Presses counted in the current tap sequence; cleared by the reset timer, the double-tap
     * callback or any BPM change from turning.
     */
    private int tapCounter = 0;
    private long tapTimerInterval = 1000; // set for double tap timeout
    /**
     * Accumulated wheel angle, kept within -300 to 300; -45 points the handle where onMeasure's
     * 315 degree start puts it.
     */
    private float totalTheta = -45f;
    private int whiteColor = Color.WHITE;
    private Handler wheelTapTempoBlockHandler;
    /**
     * Only one reset is pending at a time, because tick removes the previous callback before
     * posting a new one.
     */
    private final Handler tickResetHandler = new Handler();

    //Layers of sb+ wheel
    private Drawable SBDrawableOne;
    private Drawable SBDrawableTwo;
    private Drawable SBDrawableThree;
    private Drawable SBDrawableFour;
    private Drawable SBDrawableFive;
    private Drawable SBDrawableSix;

    private Drawable topPlateDrawable;
    private Drawable topPlateLightDrawable;

    public SBWheelView(Context context) {
        super(context);
        init(null);
    }

    public SBWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SBWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public void setKnobListener(OnWheelListener p_Listener) {
        mListener = p_Listener;

    }

    /**
     * setConnected(false) loads backDrawable and the plate drawables here, before the first
     * onMeasure and onDraw read them. The Handlers are bound to the looper of the thread that
     * builds the view.
     */
    private void init(AttributeSet attrs) {
        setClickable(true);
        setFocusable(true);
        setConnected(false);
        gestureDetector = new GestureDetector(getContext(), new GestureListener());

        wheelTapTempoBlockHandler = new Handler();
        catchTimerHandler = new Handler();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Right and bottom edges of the turning plate, which sits inset by normalInset on every
        // side of the back square.
        int maxL = normalInset + backX + normalSize;
        int maxT = normalInset + backY + normalSize;

        backDrawable.setBounds(backX, backY, backX + backSize, backY + backSize);

        // Connected mode paints the layers in order: back, tinted layer two, layer three rotated
        // with the wheel, then four and five; layer six appears only during a tick.
        if (connected) {

            SBDrawableOne.setBounds(backX, backY, backX + backSize, backY + backSize);
            SBDrawableTwo.setBounds(backX, backY, backX + backSize, backY + backSize);
            SBDrawableThree.setBounds(backX, backY, backX + backSize, backY + backSize);
            SBDrawableFour.setBounds(backX, backY, backX + backSize, backY + backSize);
            SBDrawableFive.setBounds(backX, backY, backX + backSize, backY + backSize);
            SBDrawableSix.setBounds(backX, backY, backX + backSize, backY + backSize);

            backDrawable.draw(canvas);

            SBDrawableTwo.draw(canvas);

            // save and restore keep the rotation on layer three alone, so the later layers stay
            // upright.
            canvas.save();
            canvas.rotate(rotationDegrees, width / 2, height / 2);
            SBDrawableThree.draw(canvas);
            canvas.restore();
            SBDrawableFour.draw(canvas);
            SBDrawableFive.draw(canvas);

            if (isTicking) {
                SBDrawableSix.draw(canvas);
            }

        } else {
            backDrawable.draw(canvas);

            canvas.save();
            // The rotation centre is the view centre, which matches the plate centre because backX
            // and backY centre the back square.
            turningDrawable.setBounds(backX + normalInset, backY + normalInset, maxL, maxT);
            canvas.rotate(rotationDegrees, width / 2, height / 2);
            turningDrawable.draw(canvas);
            canvas.restore();
            // Moves the origin so the handle, whose bounds start at 0,0, is centred on handleX and
            // handleY.
            canvas.translate(handleX - (handleWidth / 2), handleY - (handleHeight / 2));
            mHandle.draw(canvas);
        }


    }

    /**
     * The back square is scaled down to fit the width but never enlarged. For example, a 600 wide
     * view with a 400 intrinsic back gives scaleX 1.5, clamped to 1, so backSize is 400 and backX
     * is 100.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        scaleX = (float) width / backDrawable.getIntrinsicWidth();
        scaleY = (float) height / backDrawable.getIntrinsicHeight();
        scaleX = scaleX > 1 ? 1 : scaleX;
        scaleY = scaleY > 1 ? 1 : scaleY;
        // backSize uses only scaleX, so the back is always a square whose side follows the width.
        backSize = (int) (scaleX * backDrawable.getIntrinsicWidth());
        backX = (int) ((width - backSize) / 2f);
        backY = (int) ((height - backSize) / 2f);
        setMeasuredDimension(width, height);
        translateX = backX;
        translateY = backY;
        // With normalRatio 0.75 and backSize 400, the plate is 300 wide with an inset of 50.
        normalSize = (int) (backSize * normalRatio);
        normalInset = (int) ((backSize - normalSize) / 2f);

        if (mHandle != null) {
            handleWidth = scaleX * mHandle.getIntrinsicWidth();
            handleHeight = scaleY * mHandle.getIntrinsicHeight();
            mHandle.setBounds(0, 0, (int) handleWidth, (int) handleHeight);
        }

        // The handle position is set only on the first measure. Later measures keep the position
        // last set by rotate.
        if (firstMeasure) {
            double handleRadian = Math.toRadians(315.0);
            double handleX = backSize * 0.6 / 2 * (1 - Math.cos(handleRadian));
            double handleY = backSize * 0.6 / 2 * (1 - Math.sin(handleRadian));
            this.handleX = (float) (handleX + (backSize * 0.2)) + translateX;
            this.handleY = (float) (handleY + (backSize * 0.2)) + translateY;
            firstMeasure = false;
        }
    }


    /**
     * The angle path runs only while no tap sequence is active. Every event, including those
     * skipped by the switch, still goes to the gesture detector, and its result is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean processed;

        if (!isEnabled()) {
            return false;
        }

        // Keeps scrolling parents from taking over the drag once the finger starts moving.
        getParent().requestDisallowInterceptTouchEvent(true);

        final float x = event.getX(0);
        final float y = event.getY(0);
        final float theta = getTheta(x, y);

        if (!isTapping) {

            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    isTouched = true;
                    startedScrolling = false;
                    startTheta = theta;
                    oldTheta = theta;
                    previousTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    isTouched = false;
                    if (mListener != null) {
                        mListener.onWheelStopped();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:

                    long actualTime = System.currentTimeMillis();
                    int timeBetweenMotionEvents = (int) Math.max(1, actualTime - previousTime);
                    previousTime = actualTime;

                    // Removes the jump at the 0/360 boundary. Moving from 355 to 5 degrees gives a
                    // delta of -350, which becomes +10.
                    deltaTheta = theta - oldTheta;

                    while (deltaTheta > 300) {
                        deltaTheta -= 360;
                    }

                    while (deltaTheta < -300) {
                        deltaTheta += 360;
                    }

                    totalTheta += deltaTheta;

                    // adjust speed for adjustTime
                    float adjustFactor = deltaTheta / (timeBetweenMotionEvents * 20f);
                    adjustFactor = Math.abs(adjustFactor);
                    // The step grows with turning speed but never falls below 0.05 per degree. For
                    // example, 10 degrees in 16 ms gives 10/320, about 0.031, raised to 0.05, so
                    // mBPM rises by 0.5. 30 degrees in 10 ms gives 0.15, so it rises by 4.5.
                    if (adjustFactor < 0.05) {
                        adjustFactor = 0.05f;
                    }

                    mBPM = mBPM + deltaTheta * adjustFactor;

                    // Direction is reported on every fractional change, even when the rounded BPM
                    // stays the same.
                    if (mBPM > previousBPM) {
                        mListener.onWheelTurned(RIGHT);
                    } else if (mBPM < previousBPM) {
                        mListener.onWheelTurned(LEFT);
                    }

                    int bpm = Math.round(mBPM);

                    // Only a change in the rounded value is sent. From 120, a raw 128 becomes 125,
                    // and the result is then clamped to the minimum and maximum; mBPM is snapped
                    // to it so fractions don't build up.
                    if (bpm != (int) previousBPM) {
                        // limit change speed to maximum +- 5
                        if (bpm > previousBPM + 5) {
                            bpm = Math.round(previousBPM + 5);
                        } else if (bpm < previousBPM - 5) {
                            bpm = Math.round(previousBPM - 5);
                        }

                        // bpm must be between minimum BPM and maximum BPM
                        if (bpm < minimumBPM) {
                            bpm = minimumBPM;
                        } else if (bpm > maximumBPM) {
                            bpm = maximumBPM;
                        }

                        mListener.onBpmSet(bpm);
                        previousBPM = bpm;
                        mBPM = bpm;

                        //Reset number of taps when bpm value set.
                        tapCounter = 0;
                        // Turning the wheel ends any tap sequence, so a pending double-tap
                        // callback must not fire afterwards.
                        catchTimerHandler.removeCallbacks(mCatchTimerCallback);
                        mListener.cancelAllTapTimers(); //cancel all tap measurements
                    }

                    // Keeps totalTheta bounded; a 360 degree change leaves the drawing unchanged.
                    while (totalTheta > 300) {
                        totalTheta -= 360;
                    }

                    while (totalTheta < -300) {
                        totalTheta += 360;
                    }

                    rotate(totalTheta);
                    // update old coordinates
                    oldTheta = theta;

                    // startedScrolling is only ever set from false to true here, after a step of
                    // more than 2 degrees, and ACTION_DOWN clears it.
                    if (!startedScrolling) {
                        if (Math.abs(deltaTheta) > 2) {
                            startedScrolling = true;
                        }
                    }
                    break;

            }
        }

        // onDown returns true, so the detector claims the down event and the rest of the gesture
        // keeps arriving.
        processed = gestureDetector.onTouchEvent(event);

        return processed;
    }

    /**
     * The handle circles the centre of the back square at radius 0.3 times backSize, on the side
     * opposite the given angle. With backSize 400 and 0 degrees it sits at 80,200 before
     * translation. At 315 degrees it sits at about 115,285.
     */
    public void rotate(float degrees) {
        rotationDegrees = degrees;
        double radian = Math.toRadians(degrees);
        double handleX = backSize * 0.6 / 2 * (1 - Math.cos(radian));
        double handleY = backSize * 0.6 / 2 * (1 - Math.sin(radian));
        this.handleX = (float) (handleX + (backSize * 0.2)) + translateX;
        this.handleY = (float) (handleY + (backSize * 0.2)) + translateY;

        invalidate();
    }

    /**
     * Returns the angle of the point around the view centre in degrees, from 0 to 360. Since
     * screen y grows downward, the angle increases clockwise from the positive x axis.
     */
    private float getTheta(float x, float y) {
        float halfWidth = getWidth() / 2f;
        float halfHeight = getHeight() / 2f;
        float distfromOrigin = 0;
        float unitX = 0;
        float unitY = 0;
        float ret = 0;

        float deltaX = x - halfWidth;
        float deltaY = y - halfHeight;

        distfromOrigin = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        unitX = deltaX / distfromOrigin;
        unitY = deltaY / distfromOrigin;

        // radians to degrees
        ret = (float) Math.atan2(unitY, unitX) * 57.29578f;

        // atan2 returns -180 to 180, so negative angles are moved into the 0 to 360 range.
        if (ret < 0) {
            ret += 360.0;
        }

        return ret;
    }

    /**
     * Setting both values means the next move compares against the new BPM and sends no false
     * direction or rate limit.
     */
    public void setBPM(float paramBPM) {
        mBPM = paramBPM;
        this.previousBPM = paramBPM;
        SbLog.log("SBWheelView", "setBpm: " + paramBPM);
    }

    public void setMinimumBPM(int x) {
        if (minimumBPM != x)
            minimumBPM = x;
    }

    public void setMaximumBPM(int x) {
        if (maximumBPM != x)
            maximumBPM = x;
    }

    // intervalInMillis: Interval before removing the ticking animation
    // color: Color of the ticker tick
    // If color is -1000, the default white is used
    public void tick(float intervalInMillis, int color) {
        if (color != -1000) {
            tickColor = color;
        } else {
            tickColor = whiteColor;
        }

        // tickColor is stored even when disconnected, but the flash and the timed reset happen
        // only when connected.
        if (connected) {
            isTicking = true;
            SBDrawableTwo.setColorFilter(tickColor, PorterDuff.Mode.SRC_ATOP);
            SBDrawableSix.setColorFilter(tickColor, PorterDuff.Mode.SRC_ATOP);
            invalidate();
            tickResetHandler.removeCallbacks(mResetTask);
            tickResetHandler.postDelayed(mResetTask, (int) intervalInMillis);
        }

    }

    public float getBPM() {
        return mBPM;
    }

    /**
     * Ends a tick flash once the interval passed to tick has run out.
     */
    Runnable mResetTask = new Runnable() {
        @Override
        public void run() {
            reset();
        }
    };

    /**
     * Ends the tap sequence when no new tap comes within 1.25 times the current tap interval,
     * which lets the wheel turn again.
     */
    Runnable mResetWheelTapTempoBlockTask = new Runnable() {
        @Override
        public void run() {
            tapCounter = 0;
            isTapping = false;
            SbLog.log("SBP", "Tap timer elapsed");
        }
    };

    /**
     * Fires only if neither a third press nor a BPM change cancels it within 1.1 times the
     * double-tap gap.
     */
    Runnable mCatchTimerCallback = new Runnable() {
        @Override
        public void run() {
            mListener.onDoubleTap();
            tapCounter = 0;
            SbLog.log("SBP", "Catch timer elapsed, double tap!");
        }
    };

    /**
     * Restores layer two to its idle grey and hides layer six on the next draw.
     */
    public void reset() {
        if (isConnected())
            SBDrawableTwo.setColorFilter(Color.argb(255, 200, 200, 200), PorterDuff.Mode.SRC_ATOP);
        isTicking = false;
        invalidate();
    }

    /**
     * onSingleTap fires for each counted press, including the second press of a double tap.
     * onBpmSet receives values already rounded, limited and clamped.
     */
    public interface OnWheelListener {
        void onSingleTap();

        void onDoubleTap();

        void onWheelStopped();

        void onWheelTurned(int direction);

        void cancelAllTapTimers();

        void onBpmSet(int bpm);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Reloads the drawables from theme attributes each time it is called. The connected set clears
     * mHandle, so onMeasure skips sizing the handle. normalRatio is the plate width relative to
     * the back width.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;

        TypedArray typedArray = getContext().obtainStyledAttributes(
                new int[]{R.attr.wheel_back, R.attr.wheel_turning, R.attr.wheel_handle});
        backDrawable = typedArray.getDrawable(0);
        if (connected) {
            SBDrawableOne = ContextCompat.getDrawable(getContext(), R.drawable.ic_sb_wheel_one);
            SBDrawableTwo = ContextCompat.getDrawable(getContext(), R.drawable.ic_sb_wheel_two);
            SBDrawableThree = ContextCompat.getDrawable(getContext(), R.drawable.ic_sb_wheel_three);
            SBDrawableFour = ContextCompat.getDrawable(getContext(), R.drawable.ic_sb_wheel_four);
            SBDrawableFive = ContextCompat.getDrawable(getContext(), R.drawable.ic_sb_wheel_five);
            SBDrawableSix = ContextCompat.getDrawable(getContext(), R.drawable.ic_sb_wheel_six);

            SBDrawableTwo.setColorFilter(Color.argb(255, 200, 200, 200), PorterDuff.Mode.SRC_ATOP);
            SBDrawableThree.setColorFilter(Color.argb(255, 70, 70, 70), PorterDuff.Mode.SRC_ATOP);
            SBDrawableSix.setColorFilter(tickColor, PorterDuff.Mode.MULTIPLY);

            mHandle = null;
        } else {
            turningDrawable = typedArray.getDrawable(1);
            mHandle = typedArray.getDrawable(2);

            topPlateDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_top_plate_with_plasticity);
            topPlateLightDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_sb_wheel_top_lighting);
        }
        // When connected, this reads the turningDrawable loaded by an earlier disconnected call,
        // such as the one in init.
        normalRatio = (float) turningDrawable.getIntrinsicWidth()
                / backDrawable.getIntrinsicWidth();
        typedArray.recycle();
        invalidate();
    }

    /**
     * GestureDetector calls onDoubleTap before onDown for the second press, so the flag set there
     * makes that onDown skip counting and just clear the flag.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {


        private GestureListener() {
            super();
        }

        /**
         * The window after a tap depends on the count. With no earlier taps it is WAITING_TIME.
         * After one tap it is the gap since that tap, so taps 500 ms apart give a reset after 625
         * ms. A third tap sets isTapping.
         */
        @Override
        public boolean onDown(MotionEvent e) {

            if (!blockSingleTapAfterDoubleTap && connected) {

                mListener.onSingleTap();

                long singleTapTimeStampBefore = singleTapTimeStamp;
                singleTapTimeStamp = System.currentTimeMillis();

                // stop double tap timer
                catchTimerHandler.removeCallbacks(mCatchTimerCallback);

                // singleTapTimeStamp has already been updated, so the gap below is measured
                // between this press and the one before it.
                if (tapCounter == 0) {
                    tapTimerInterval = WAITING_TIME;
                } else if (tapCounter == 1) {
                    tapTimerInterval = singleTapTimeStamp - singleTapTimeStampBefore;
                } else if (tapCounter > 1) {
                    isTapping = true;
                }

                // Each counted press restarts the reset window, so a steady series of taps keeps
                // the sequence alive.
                wheelTapTempoBlockHandler.removeCallbacks(mResetWheelTapTempoBlockTask);
                wheelTapTempoBlockHandler.postDelayed(mResetWheelTapTempoBlockTask, (long) (tapTimerInterval * 1.25)); //25% more timeout time
                tapCounter++;
            } else {
                // Clears the flag left by onDoubleTap; the press it belongs to was already counted
                // there.
                blockSingleTapAfterDoubleTap = false;
            }

            return true;
        }


        /**
         * With a 400 ms gap between presses, the double-tap callback is scheduled for 440 ms. A
         * third press within that time cancels it through onDown.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            e.getX();
            e.getY();

            if (isConnected() && !isTapping && connected) {
                blockSingleTapAfterDoubleTap = true;
                // Measures the gap from the first press, whose time onDown recorded.
                tapTimerInterval = System.currentTimeMillis() - singleTapTimeStamp;

                catchTimerHandler.postDelayed(mCatchTimerCallback, (long) (tapTimerInterval * 1.1)); //10% more timeout time


                tapCounter++;

                mListener.onSingleTap();
            }
            return true;
        }


    }
}
