package com.fendebex.pulse.ui.metronome;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendebex.pulse.data.model.pojos.Rhythm;
import com.fendebex.pulse.ui.metronome.views.AccentViewLayout;
import com.fendebex.pulse.utilities.FontUtils;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.SharedPreferencesUtils;

//ParentFragment is MetronomeBaseFragment
/**
 * The player's compose page: the time-signature button, the subdivision button and the accent
 * strip of the composed rhythm. The buttons open the parent's dialogs and stay highlighted until
 * the parent reports the dialog closed; accent taps go to the parent, which plays and stores them.
 */
public class ComposeFragment extends Fragment {

    private static final String RHYTHM = "rhythm";

    TextView timeSignatureButton;
    TextView subdivisionButton;
    AccentViewLayout accentsView;

    private Rhythm composeRhythm;
    /** Beats the accent strip shows. */
    private int numerator;
    private int beatColor;
    private int tickColor;

    public ComposeFragment() {
        // Required empty public constructor
    }

    /**
     * The rhythm goes into the arguments so it survives fragment recreation.
     */
    public static ComposeFragment newInstance(Rhythm rhythm) {
        ComposeFragment fragment = new ComposeFragment();
        Bundle args = new Bundle();
        args.putParcelable(RHYTHM, rhythm);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        composeRhythm = getArguments().getParcelable(RHYTHM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_metronome_compose_tab, container, false);

        TypedArray colors = getActivity().obtainStyledAttributes(new int[] {R.attr.beatColor, R.attr.tickColor});
        beatColor = colors.getColor(0, Color.WHITE);
        tickColor = colors.getColor(1, Color.WHITE);
        colors.recycle();

        timeSignatureButton = v.findViewById(R.id.composeTimeSignatureButton);
        timeSignatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlight(timeSignatureButton, true);
                getBaseFragment().openTimeSignatureDialog();
            }
        });

        subdivisionButton = v.findViewById(R.id.composeSubdivisionButton);
        subdivisionButton.setTypeface(FontUtils.INSTANCE.getNoteTypeface(getContext()));
        subdivisionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlight(subdivisionButton, true);
                getBaseFragment().openSubdivisionDialog();
            }
        });

        timeSignatureButton.setText(composeRhythm.getNumerator() + "/" + composeRhythm.getDenominator());
        setSubdivisionText(composeRhythm.getSubdivisions()[0], composeRhythm.getDenominator());

        // The strip shows the stored compose accents, the ones the parent restores into the
        // metronome; their count is the stored numerator.
        accentsView = v.findViewById(R.id.composeAccentView);
        int[] accents = SharedPreferencesUtils.getAccents(getContext());
        numerator = accents.length;
        accentsView.init(numerator, accents);
        accentsView.setOnAccentChangeListener(new AccentViewLayout.OnAccentChangeListener() {
            @Override
            public void onAccentChanged(int beat, int accent) {
                getBaseFragment().onComposeAccentChanged(beat, accent);
            }
        });
        return v;
    }

    /**
     * Requires onCreateView to have run, since accentsView is assigned there.
     */
    public void tick(int beat, int duration, int color) {
        accentsView.tick(beat, duration, color);
    }

    /**
     * Called by the parent when a dialog closes: 1 for the time signature, 0 for the subdivision.
     */
    public void informDialogIsClosed(int dialog) {
        if (dialog == 1) {
            highlight(timeSignatureButton, false);
        } else if (dialog == 0) {
            highlight(subdivisionButton, false);
        }
    }

    /**
     * Null until onCreateView has run; the parent retries its updates until it is set.
     */
    public TextView getSubdivisionButton() {
        return subdivisionButton;
    }

    /**
     * Shows the note glyphs of the subdivision identifier for the denominator, sized for the
     * number of notes they draw.
     */
    public void setSubdivisionText(int subdivision, int denominator) {
        subdivisionButton.setText(RhythmUtilities.getStringForDenominatorAndSubdivisionIdentifier(denominator, subdivision));
        subdivisionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                RhythmUtilities.getFontSizeForSubdivisionIdentifier(subdivision, getResources()));
    }

    /**
     * A changed numerator resizes the accent strip. The beats it drops come back unaccented, in the
     * view and in the stored accents alike.
     */
    public void setTimeSignature(int numerator, int denominator) {
        if (numerator != this.numerator) {
            SharedPreferencesUtils.resetAccentsToStandardTactoneOnNumeratorChange(getContext(), numerator);
            this.numerator = numerator;
        }
        timeSignatureButton.setText(numerator + "/" + denominator);
        accentsView.setNumerator(numerator);
    }

    public void setAccents(int[] accents) {
        accentsView.setAccents(accents);
    }

    private void highlight(TextView button, boolean on) {
        if (button != null) {
            button.setTextColor(on ? tickColor : beatColor);
        }
    }

    public MetronomeBaseFragment getBaseFragment() {
        return ((MetronomeBaseFragment) getParentFragment());
    }
}
