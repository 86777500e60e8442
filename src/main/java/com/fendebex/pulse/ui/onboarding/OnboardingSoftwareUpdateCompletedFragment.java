/*
 * Final screen after a firmware update, built on the shared step layout with its own title and
 * text. Its single button, relabelled Done, writes false under the update-available key in shared
 * preferences and then finishes the hosting activity.
 */
package com.fendebex.pulse.ui.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.ss.commons.util.SharedPreferencesUtils;
import com.obroro.fendebex.R;

/**
 * Shown once the firmware update has finished. Done clears the stored "update available" flag, so
 * the completion step no longer offers the update, and closes the setup.
 */
public class OnboardingSoftwareUpdateCompletedFragment extends Fragment {
    public OnboardingSoftwareUpdateCompletedFragment() {
    }

    /**
     * Packs the device into the arguments in the same shape the other steps use.
     */
    public static OnboardingSoftwareUpdateCompletedFragment newInstance(PulseDevice device) {
        OnboardingSoftwareUpdateCompletedFragment fragment = new OnboardingSoftwareUpdateCompletedFragment();
        Bundle args = new Bundle();
        args.putParcelable("DEVICE", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_step, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.ONBOARDING_SOFTWARE_UPDATE_COMPLETED_TOP_TITLE));
        ((TextView) view.findViewById(R.id.onboardingStepText)).setText(R.string.ONBOARDING_SOFTWARE_UPDATE_COMPLETED_TEXT);
        Button doneButton = view.findViewById(R.id.onboardingStepNextButton);
        // Reuses the completion step's Done title in place of the layout's next label.
        doneButton.setText(R.string.ONBOARDING_COMPLETE_DONE_BUTTON_TITLE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written through the application context, so the write does not depend on the
                // activity that is about to close. Clearing the flag before finish means the
                // preference is already false when the activity goes away.
                SharedPreferencesUtils.setBoolean(getActivity().getApplicationContext(), "onboarding_firmware_update_available_device_connected", false);
                getActivity().finish();
            }
        });
        return view;
    }
}
