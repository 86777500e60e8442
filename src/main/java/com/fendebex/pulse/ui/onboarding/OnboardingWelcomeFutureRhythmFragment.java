/*
 * Shows the shared step layout with the welcome title and text. Next relaunches OnboardingActivity
 * on the strap-it-on action with no extras, since no device exists yet at this point.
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

import com.obroro.fendebex.R;

/**
 * First onboarding step: welcomes the user to the device setup. Next goes on to the strap-it-on step.
 */
public class OnboardingWelcomeFutureRhythmFragment extends Fragment {
    public OnboardingWelcomeFutureRhythmFragment() {
    }

    /**
     * An empty Bundle keeps getArguments() non-null for code that expects arguments, though
     * nothing is stored.
     */
    public static OnboardingWelcomeFutureRhythmFragment newInstance() {
        OnboardingWelcomeFutureRhythmFragment fragment = new OnboardingWelcomeFutureRhythmFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_step, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.ONBOARDING_WELCOME_FUTURE_RHYTHM_TOP_TITLE));
        ((TextView) view.findViewById(R.id.onboardingStepText)).setText(R.string.ONBOARDING_WELCOME_FUTURE_RHYTHM_TEXT);
        view.findViewById(R.id.onboardingStepNextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OnboardingActivity.class);
                // CLEAR_TOP clears the activities above an existing OnboardingActivity rather than
                // stacking a new one, and the action picks the strap-it-on step.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("com.fendebex.pulse.ACTION_STRAP_IT_ON");
                startActivity(intent);
                // Plays a forward slide so the step change looks like moving on to the next page.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        return view;
    }
}
