/*
 * Shows a bottom-anchored dialog with a number picker for choosing a subdivision for a given
 * denominator. newInstance packs the initial subdivision (stored minus one), the window height and
 * the denominator into arguments. onCreate reads them back and fetches the display strings for
 * that denominator, and onCreateView builds the picker and preselects the matching string. Picker
 * changes reach OnSubdivisionSetListener after 500 ms without a further change, and closing the
 * dialog calls its onDismiss; with no listener set, nothing is reported.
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

import com.fendebex.pulse.utilities.RhythmUtilities;
import com.obroro.fendebex.R;
import biz.kasual.materialnumberpicker.MaterialNumberPicker;

public class SubdivisionDialog extends DialogFragment {

    private static final String SUBDIVISION = "subdivision";
    private static final String DENOMINATOR = "denominator";
    private static final String WINDOW_HEIGHT = "window_height";
    private TextView headerView;
    private int subdivision;
    private int windowHeight;
    private View invisibleView;
    private OnSubdivisionSetListener onSubdivisionSetListener;
    private FrameLayout doneButton;
    private int denominator;
    private String[] subdivisionStringsArray;
    /**
     * Created with the fragment and used only for the delayed report, so each new change can
     * cancel the report still pending.
     */
    private Handler handler = new Handler();

    public static SubdivisionDialog newInstance(int subdivision, int windowHeight, int denominator) {
        SubdivisionDialog f = new SubdivisionDialog();

        Bundle args = new Bundle();
        // Stored zero-based; onCreateView adds 1 back before looking up its string, so an
        // identifier of 3 is saved as 2 and matched as 3.
        args.putInt(SUBDIVISION, subdivision - 1);
        args.putInt(WINDOW_HEIGHT, windowHeight);
        args.putInt(DENOMINATOR, denominator);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied in onStart, once the dialog's window exists: full width, content height, a light
        // dim of 0.1 and the bottom slide animation.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getAttributes();
        params.dimAmount = 0.1f;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.windowAnimations = R.style.dialogBottomAnimation;
        window.setAttributes((android.view.WindowManager.LayoutParams) params);
        // Transparent window background so only the layout's own background shows.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Posted so it runs after layout, when the header and button heights are measured
            // rather than 0. With windowHeight 1000, a 120 header and a 150 button, the spacer
            // gets 730.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = invisibleView.getLayoutParams();
                    params.height = windowHeight - headerView.getHeight() - doneButton.getHeight();
                }
            });
        }
        catch (NullPointerException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        subdivision = arguments.getInt(SUBDIVISION);
        windowHeight = arguments.getInt(WINDOW_HEIGHT);
        denominator = arguments.getInt(DENOMINATOR);
        // Becomes the picker's displayed values, so a picker index maps directly to an entry of
        // this array.
        subdivisionStringsArray = RhythmUtilities.getSubdivisionsStringArrayForDenominator(denominator);
    }

    @Override
    public void onDismiss (DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onSubdivisionSetListener != null) {
            // Runs whenever the dialog is dismissed, including through the done button.
            onSubdivisionSetListener.onDismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_subdivision, container, false);

        invisibleView = view.findViewById(R.id.invisibleView);
        headerView = view.findViewById(R.id.headerView);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getAttributes();
        // Anchors the dialog to the bottom of the screen.
        window.setGravity(Gravity.BOTTOM);
        params.windowAnimations = R.style.dialogBottomAnimation;
        window.setAttributes((WindowManager.LayoutParams) params);

        MaterialNumberPicker numberPicker = view.findViewById(R.id.testId);
        numberPicker.setBackgroundColor(Color.argb(0, 0, 0, 0));
        numberPicker.setMaxValue(14);
        numberPicker.setMinValue(0);
        numberPicker.setDisplayedValues(subdivisionStringsArray);
        numberPicker.setWrapSelectorWheel(false);
        // Falls back to the first entry when no string matches the initial subdivision.
        int initialIndex = 0;
        for (int i = 0; i < subdivisionStringsArray.length; i++) {
            if (subdivisionStringsArray[i].equals(RhythmUtilities.getStringForDenominatorAndSubdivisionIdentifier(denominator, subdivision + 1))) {
                initialIndex = i;
                break;
            }
        }
        numberPicker.setValue(initialIndex);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // From here on the field holds the identifier parsed back from the chosen string,
                // which is the value the listener receives.
                subdivision = RhythmUtilities.getSubdivisionIdentifierForString(subdivisionStringsArray[newVal]);
                // Debounce: only report the value once the picker has settled
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (onSubdivisionSetListener != null) {
                            onSubdivisionSetListener.onSubdivisionSet(subdivision);
                        }
                    }
                }, 500);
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
     * Registers one listener for both callbacks; a later call replaces it.
     */
    public void setOnDialogClosedListener(OnSubdivisionSetListener onSubdivisionSetListener) {
        this.onSubdivisionSetListener = onSubdivisionSetListener;
    }

    public interface OnSubdivisionSetListener {
        void onSubdivisionSet(int subdivision);
        void onDismiss();
    }
}
