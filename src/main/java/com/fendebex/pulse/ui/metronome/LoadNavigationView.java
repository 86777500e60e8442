/*
 * Draws a two-segment switch between a compose section and a load section. It is a ViewGroup that
 * builds its own four children in init, and each segment is a background view with a label laid
 * over it. Segment size comes from a fixed 45-pixel text size and the aspect ratio of the theme's
 * custom_button drawable. onMeasure and onLayout address the children by index, so the add order
 * in init must be kept. A tap on the unselected segment flips selection and label colours and
 * reports position 0 or 1 to the listener, while setPosition sets the same state from code without
 * notifying it.
 */
package com.fendebex.pulse.ui.metronome;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.fendebex.R;

public class LoadNavigationView extends ViewGroup implements View.OnClickListener {

    private static final String PRESET = "preset";
    private static final String CUSTOM = "custom";

    private View customButton;
    private View presetButton;
    private TextView customText;
    private TextView presetText;

    private float textSizeInPixels;
    private float drawableRatio;

    private boolean enabled = true;

    /**
     * Called only from onClick, and may be null.
     */
    public OnPresetNavigationListener mListener;

    /**
     * Field initialisers run after the ViewGroup constructor and before init, so getResources
     * already works here and init can apply these colours.
     */
    ColorStateList colorOn = getResources().getColorStateList(R.color.titleTextOn);
    ColorStateList colorOff = getResources().getColorStateList(R.color.titleTextOff);

    public LoadNavigationView(Context context) {
        super(context);
        init(context, null);
    }

    public LoadNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LoadNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setPresetNavigationListener(OnPresetNavigationListener listener) {
        this.mListener = listener;
    }

    /**
     * Position 0 selects the compose segment and any other value selects the load segment; unlike
     * a tap, this does not call the listener.
     */
    public void setPosition(int position) {
        if (position == 0) {
            customButton.setSelected(true);
            presetButton.setSelected(false);
            presetText.setSelected(false);
            customText.setSelected(true);

            customText.setText(getResources().getString(R.string.METRONOME_COMPOSE_SECTION_TITLE));
            customText.setTextColor(colorOn);
            presetText.setText(getResources().getString(R.string.METRONOME_LOAD_SECTION_TITLE));
            presetText.setTextColor(colorOff);

        } else {
            presetButton.setSelected(true);
            customButton.setSelected(false);
            customText.setSelected(false);
            presetText.setSelected(true);

            customText.setText(getResources().getString(R.string.METRONOME_COMPOSE_SECTION_TITLE));
            customText.setTextColor(colorOff);
            presetText.setText(getResources().getString(R.string.METRONOME_LOAD_SECTION_TITLE));
            presetText.setTextColor(colorOn);
        }
    }

    /**
     * Disables the two buttons too; a disabled view does not perform clicks, so onClick stops
     * reaching the listener.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        presetButton.setEnabled(enabled);
        customButton.setEnabled(enabled);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        // Children are used by index: 0 and 1 are the compose button and label, and 2 and 3 are
        // the load button and label, in the order init adds them.
        int buttonWidth = getChildAt(0).getMeasuredWidth();
        int buttonHeight = getChildAt(0).getMeasuredHeight();

        int textHeight = getChildAt(1).getMeasuredHeight();

        int secondButtonLeft = buttonWidth * 2;

        // Labels start half their height down and end at the button bottom; with the 45-pixel
        // label height that is y=22 down to the button height.
        int secondTextTop = (int)(textHeight * 0.5);

        getChildAt(0).layout(0, 0, buttonWidth, buttonHeight);
        getChildAt(1).layout(0, secondTextTop, buttonWidth, buttonHeight);

        getChildAt(2).layout(buttonWidth, 0, secondButtonLeft, buttonHeight);
        getChildAt(3).layout(buttonWidth, secondTextTop, secondButtonLeft, buttonHeight);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // With textSizeInPixels 45 the height is 112 (112.5 truncated); a drawable 100 high and
        // 200 wide gives drawableRatio 0.5 and a width of 224, so the view measures 448 by 112
        // whatever specs come in.
        int buttonHeight = (int)(2.5f * textSizeInPixels);
        int buttonWidth = (int)(buttonHeight/drawableRatio);

        int buttonWidthSpec = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY);
        int buttonHeightSpec = MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY);

        int textWidthSpec = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY);
        int textHeightSpec = MeasureSpec.makeMeasureSpec((int)textSizeInPixels, MeasureSpec.EXACTLY);

        measureChild(getChildAt(0), buttonWidthSpec, buttonHeightSpec);
        measureChild(getChildAt(2), buttonWidthSpec, buttonHeightSpec);

        measureChild(getChildAt(1), textWidthSpec, textHeightSpec);
        measureChild(getChildAt(3), textWidthSpec, textHeightSpec);

        int width = buttonWidth*2;
        int height = buttonHeight;

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private void init(Context context, AttributeSet attrs) {

        // scaledDensity converts the pixel size to sp for setTextSize; for example 45 / 3.0 =
        // 15sp, which renders at 45 pixels again.
        float scale = getResources().getDisplayMetrics().scaledDensity;

        int[] set = {
                R.attr.preset_button,
                R.attr.custom_button,
                R.attr.navigation_view_text_color
        };

        // Resolved against the context's theme; only the custom_button drawable is kept, for its
        // aspect ratio.
        TypedArray ta = context.obtainStyledAttributes(set);

        ta.getDrawable(0);
        Drawable customDrawable = ta.getDrawable(1);
        ta.getColor(2, 0);
        ta.getColorStateList(2);
        ta.recycle();

        textSizeInPixels = 45;

        // Height over width of the drawable; onMeasure divides the button height by it to get the
        // segment width.
        drawableRatio = (float)customDrawable.getIntrinsicHeight()/(float)customDrawable.getIntrinsicWidth();

        customButton = new View(context);
        customButton.setSelected(true);
        customButton.setBackgroundResource(R.drawable.segment_left_background);

        customText = new TextView(context);
        customText.setSelected(true);
        customText.setText(context.getResources().getString(R.string.METRONOME_COMPOSE_SECTION_TITLE));
        customText.setTextSize(textSizeInPixels/scale);
        customText.setGravity(22);
        customText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        customText.setTextColor(colorOn);

        presetButton = new View(context);
        presetButton.setBackgroundResource(R.drawable.segment_right_background);
        presetButton.setSelected(false);

        presetText = new TextView(context);
        presetText.setClickable(false);
        presetText.setFocusable(false);
        presetText.setText(context.getResources().getString(R.string.METRONOME_LOAD_SECTION_TITLE));
        presetText.setTextSize(textSizeInPixels/scale);
        presetText.setGravity(22);
        presetText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        presetText.setTextColor(colorOff);

        // The tags route clicks through the switch in onClick.
        customButton.setTag(CUSTOM);
        presetButton.setTag(PRESET);

        customButton.setOnClickListener(this);
        presetButton.setOnClickListener(this);

        // This add order fixes the child indices that onMeasure and onLayout rely on.
        addView(customButton);
        addView(customText);

        addView(presetButton);
        addView(presetText);
    }

    @Override
    public void onClick(View v) {

        if(!enabled) {
            return;
        }

        String viewTag = (String) v.getTag();

        switch (viewTag) {

            case CUSTOM:

                // Tapping the segment that is already selected does nothing, so the listener hears
                // only real changes.
                if (!customButton.isSelected()) {

                    customButton.setSelected(true);
                    presetButton.setSelected(false);
                    presetText.setSelected(false);
                    customText.setSelected(true);

                    customText.setText(getResources().getString(R.string.METRONOME_COMPOSE_SECTION_TITLE));
                    customText.setTextColor(colorOn);
                    presetText.setText(getResources().getString(R.string.METRONOME_LOAD_SECTION_TITLE));
                    presetText.setTextColor(colorOff);

                    if (mListener != null) {
                        mListener.onNavigation(0);
                    }

                }

                break;
            case PRESET:

                if (!presetButton.isSelected()) {

                    presetButton.setSelected(true);
                    customButton.setSelected(false);
                    presetText.setSelected(true);
                    customText.setSelected(false);

                    customText.setText(getResources().getString(R.string.METRONOME_COMPOSE_SECTION_TITLE));
                    customText.setTextColor(colorOff);
                    presetText.setText(getResources().getString(R.string.METRONOME_LOAD_SECTION_TITLE));
                    presetText.setTextColor(colorOn);

                    if (mListener != null) {
                        mListener.onNavigation(1);
                    }

                }

                break;
        }
    }

    /**
     * Receives 0 for the compose segment and 1 for the load segment.
     */
    public interface OnPresetNavigationListener {
        void onNavigation(int position);
    }
}
