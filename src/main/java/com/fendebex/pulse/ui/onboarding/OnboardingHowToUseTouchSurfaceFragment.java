/*
 * Shows the shared step layout with the touch-surface title and text. Next relaunches
 * OnboardingActivity on the let-the-fun-begin action, carrying the device and the incoming
 * from_settings flag, so the whole setup runs in one activity that picks its step from the intent
 * action.
 */
package com.fendebex.pulse.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.fendebex.R;

/**
 * Onboarding step after connecting that explains the device's touch surface. Next goes on to the
 * let-the-fun-begin step with the same device.
 */
public class OnboardingHowToUseTouchSurfaceFragment extends Fragment {
    /**
     * Read in onCreate and only passed on to the next step.
     */
    private PulseDevice device;

    public OnboardingHowToUseTouchSurfaceFragment() {
    }

    /**
     * Stores the device in arguments so it survives re-creation; the empty constructor leaves
     * arguments null, and onCreate would then throw.
     */
    public static OnboardingHowToUseTouchSurfaceFragment newInstance(PulseDevice device) {
        OnboardingHowToUseTouchSurfaceFragment fragment = new OnboardingHowToUseTouchSurfaceFragment();
        Bundle args = new Bundle();
        args.putParcelable("DEVICE", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = getArguments().getParcelable("DEVICE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_step, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.ONBOARDING_HOW_TO_USE_TOUCH_SURFACE_TOP_TITLE));
        ((TextView) view.findViewById(R.id.onboardingStepText)).setText(R.string.ONBOARDING_HOW_TO_USE_TOUCH_SURFACE_TEXT);
        view.findViewById(R.id.onboardingStepNextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OnboardingActivity.class);
                // CLEAR_TOP removes the activities above an existing OnboardingActivity, so each
                // step replaces the last instead of stacking.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("com.fendebex.pulse.ACTION_SETUP_LET_THE_FUN_BEGIN");
                intent.putExtra("com.fendebex.pulse.DEVICES", device);
                // Copies the flag from the intent that opened this step, defaulting to false, so a
                // walk-through started from settings stays marked that way at later steps.
                intent.putExtra("from_settings", getActivity().getIntent().getBooleanExtra("from_settings", false));
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        return view;
    }
}
