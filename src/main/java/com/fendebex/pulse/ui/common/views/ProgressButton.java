/*
 * Compound button made of a text label and a progress bar inflated from a layout, switching
 * between a default label and a progress label. The attribute constructor reads both labels, the
 * text size, the colours and the enabled state, then inflates the children. The enabled and
 * progress setters rely on those children, which the context-only constructor does not inflate.
 */
package com.fendebex.pulse.ui.common.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroro.fendebex.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ProgressButton extends RelativeLayout {

    MaterialProgressBar progressBar;
    TextView textView;

    String defaultText;
    String progressText;
    ColorStateList textColor;
    ColorStateList disabledTextColor;

    public ProgressButton(Context context) {
        super(context);
    }

    /**
     * Reads the default text for the non-progress state, the progress text for the progress state,
     * the text size, the enabled state and the text colours from the attributes.
     *
     * @param context
     * @param attrs
     */
    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by fixed index: 3 and 4 are the two labels, 5 the text size (14 px
        // when absent), 1 enabled (true when absent), and 2 and 0 the enabled and disabled
        // colours.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyLayout, 0, 0);
        this.defaultText = a.getString(3);
        this.progressText = a.getString(4);
        int textSize = a.getDimensionPixelSize(5, 14);
        boolean enabled = a.getBoolean(1, true);

        this.textColor = a.getColorStateList(2);
        this.disabledTextColor = a.getColorStateList(0);

        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout lets the lookups below find the children.
        inflater.inflate(R.layout.view_state_button, this, true);

        progressBar = (MaterialProgressBar) this.findViewById(R.id.progressBar);

        textView = (TextView) this.findViewById(R.id.textView);
        textView.setText(defaultText);
        // Pixel unit, because getDimensionPixelSize has already converted the dimension.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        textView.setEnabled(enabled);
        if (enabled) {
            textView.setTextColor(textColor);
        } else {
            textView.setTextColor(disabledTextColor);
        }
        super.setEnabled(enabled);
    }


    /**
     * Replaces the shown label but not defaultText, so a later setInProgress(false) brings the
     * default label back.
     */
    public void setEnabled(boolean enabled,String text) {
        textView.setEnabled(enabled);
        if (enabled) {
            textView.setTextColor(textColor);
        } else {
            textView.setTextColor(disabledTextColor);
        }
        textView.setText(text);
        super.setEnabled(enabled);
    }

    /**
     * Progress blocks clicks; leaving it restores the default label and makes the view clickable
     * again only if it is enabled.
     */
    public void setInProgress(boolean inProgress) {
        if (inProgress) {
            textView.setText(progressText);
            progressBar.setVisibility(VISIBLE);
            setClickable(false);
        } else {
            textView.setText(defaultText);
            progressBar.setVisibility(GONE);
            if (isEnabled()) {
                setClickable(true);
            } else {
                setClickable(false);
            }
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
