/*
 * Shows a bottom-anchored dialog with two pickers for a time signature's numerator (1 to 16) and
 * denominator, starting from the values given to newInstance. The values travel through the
 * fragment's argument Bundle and are read back in onCreate. There the denominator is turned into a
 * picker index through a map built from Constants.denominatorValues. Each picker change updates
 * the two fields and, after a short delay, reports both through one listener, which also hears
 * when the dialog closes. Once the views are laid out, a spacer view is sized so that header,
 * spacer and done button together fill the requested window height.
 */
package com.fendebex.pulse.ui.metronome.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.fendebex.pulse.utilities.Constants;
import com.obroro.fendebex.R;

import java.util.HashMap;

public class TimeSignatureDialog extends DialogFragment {

    /**
     * Bundle keys that newInstance writes and onCreate reads; both sides must use the same
     * strings.
     */
    private static final String NUMERATOR = "numerator";
    private static final String DENOMINATOR = "denominator";
    private static final String WINDOW_HEIGHT = "window_height";

    public interface OnTimeSignatureDismissedListener {
        public void onDismiss();
        public void onTimeSignatureSet(int numerator, int denominator);
    }

    private OnTimeSignatureDismissedListener mListener;

    private int numerator;
    private int denominator;
    private int windowHeight;
    /**
     * Maps each denominator label to its position in Constants.denominatorValues, which is also
     * the denominator picker's index; filled in onCreate.
     */
    private HashMap<String, Integer> denominatorMap = new HashMap<String, Integer>();

    private View invisibleView;

    TextView headerView;

    FrameLayout doneButton;

    /**
     * One handler serves both pickers, so clearing its queue in either listener also cancels a
     * report still pending from the other.
     */
    private Handler handler = new Handler();

    /**
     * Stores the values as fragment arguments so they come back when the fragment is recreated;
     * windowHeight is the total height the dialog content should take.
     */
    public static TimeSignatureDialog newInstance(int numerator, int denominator,
            int windowHeight) {
        TimeSignatureDialog pageDialog = new TimeSignatureDialog();
        Bundle args = new Bundle();
        args.putInt(NUMERATOR, numerator);
        args.putInt(DENOMINATOR, denominator);
        args.putInt(WINDOW_HEIGHT, windowHeight);
        pageDialog.setArguments(args);
        return pageDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Width spans the screen while height follows the content, and the transparent background
        // removes the default dialog frame.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.1f;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.windowAnimations = R.style.dialogBottomAnimation;
        window.setAttributes(windowParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting waits until after layout, when header and done button report real heights.
        // Example: windowHeight 1200, header 150 and button 200 give the spacer 850.
        getView().post(new Runnable() {
            @Override
            public void run() {
                invisibleView.getLayoutParams().height = windowHeight - headerView.getHeight() - doneButton.getHeight();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.numerator = getArguments().getInt(NUMERATOR);
        this.denominator = getArguments().getInt(DENOMINATOR);
        this.windowHeight = getArguments().getInt(WINDOW_HEIGHT);
        // The label string is the key and its index the value, so a denominator is looked up by
        // String.valueOf of the number.
        for (int i = 0; i < Constants.denominatorValues.length; i++) {
            denominatorMap.put(Constants.denominatorValues[i], i);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Fires on every dismissal, including the done button, which only calls dismiss().
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_time_signature, container, false);
        invisibleView = view.findViewById(R.id.invisibleView);
        headerView = view.findViewById(R.id.headerView);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Keeps the dialog at the bottom, matching the bottom animation that onStart also sets.
        window.setGravity(Gravity.BOTTOM);
        windowParams.windowAnimations = R.style.dialogBottomAnimation;
        window.setAttributes(windowParams);

        MaterialNumberPicker numeratorPicker = view.findViewById(R.id.numeratorPicker);
        numeratorPicker.setBackgroundColor(Color.argb(0, 0, 0, 0));
        numeratorPicker.setMinValue(1);
        numeratorPicker.setMaxValue(16);
        numeratorPicker.setWrapSelectorWheel(false);
        numeratorPicker.setValue(numerator);
        numeratorPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                numerator = newVal;
                // Debounce: each change drops any pending report and schedules a new one, so fast
                // scrolling yields a single onTimeSignatureSet 500 ms after the last change,
                // carrying both current values.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onTimeSignatureSet(numerator, denominator);
                        }
                    }
                }, 500);

            }
        });
        MaterialNumberPicker denominatorPicker = view.findViewById(R.id.denominatorPicker);
        denominatorPicker.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // This picker works on indices, and setDisplayedValues shows the label at each index
        // instead of the number.
        denominatorPicker.setMinValue(0);
        denominatorPicker.setMaxValue(3);
        denominatorPicker.setWrapSelectorWheel(false);
        denominatorPicker.setDisplayedValues(Constants.denominatorValues);
        // The stored denominator must equal one of the labels; for any other value the map returns
        // null, which fails when unboxed to int.
        denominatorPicker.setValue(denominatorMap.get(String.valueOf(denominator)));
        denominatorPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The index maps back to a number through its label:
                // Constants.denominatorValues[newVal] is parsed to an int.
                denominator = Integer.valueOf(Constants.denominatorValues[newVal]);
                // Same debounce as the numerator but with 200 ms; cancelling a pending numerator
                // report loses nothing, because the new report reads both fields.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onTimeSignatureSet(numerator, denominator);
                        }
                    }
                }, 200);
            }
        });

        doneButton = view.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * The listener lives only in this field, not in the arguments, so a recreated instance needs
     * it set again.
     */
    public void setOnDialogClosedListener(OnTimeSignatureDismissedListener listener) {
        mListener = listener;
    }
}
