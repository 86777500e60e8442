/*
 * Shows the shared step layout with the strap-it-on title and text. Next relaunches
 * OnboardingActivity on the power-on action; this step carries no device, and so passes no extras.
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
 * Onboarding step that asks the user to strap the device on. Next goes on to the power-on step.
 */
public class OnboardingStrapItOnFragment extends Fragment {
    public OnboardingStrapItOnFragment() {
    }

    /**
     * Gives the fragment an empty Bundle, so getArguments() is not null even though nothing is
     * stored.
     */
    public static OnboardingStrapItOnFragment newInstance() {
        OnboardingStrapItOnFragment fragment = new OnboardingStrapItOnFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_step, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.ONBOARDING_STRAP_IT_ON_TOP_TITLE));
        ((TextView) view.findViewById(R.id.onboardingStepText)).setText(R.string.ONBOARDING_STRAP_IT_ON_TEXT);
        view.findViewById(R.id.onboardingStepNextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OnboardingActivity.class);
                // CLEAR_TOP keeps a single OnboardingActivity: the activities above it are
                // cleared, and the action tells it to show the power-on step.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // No device or from_settings extra is set; the power-on step starts from the
                // action alone.
                intent.setAction("com.fendebex.pulse.ACTION_POWER_ON");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        return view;
    }
}
