/*
 * Last onboarding step. It reads the device and the firmware-update flag from its arguments, and
 * reports a level-3 change to analytics for registered users who are below level 3. The flag sets
 * the step's text and button label, and also decides what next does: with no update it finishes
 * the hosting activity, and with one it relaunches OnboardingActivity on the firmware-check action
 * and passes the device along.
 */
package com.fendebex.pulse.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fendebex.pulse.utilities.analytics.SBAnalyticsUtils;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.fendebex.R;

/**
 * Last onboarding step. A registered user below level 3 is raised to level 3 (tutorial finished),
 * so the next setup goes straight to connecting. When a firmware update was found for the
 * connected device, next opens the firmware check; otherwise it closes the setup.
 */
public class OnboardingCompleteFragment extends Fragment {
    /**
     * Only forwarded, to the firmware-check step; this step never talks to the device.
     */
    private PulseDevice device;
    private boolean firmwareUpdateAvailable;

    public OnboardingCompleteFragment() {
    }

    /**
     * Arguments are how state reaches this fragment, so a re-created instance gets the same device
     * and flag back. The empty constructor leaves getArguments() null, and onCreate would then
     * throw.
     */
    public static OnboardingCompleteFragment newInstance(PulseDevice device, boolean firmwareUpdateAvailable) {
        OnboardingCompleteFragment fragment = new OnboardingCompleteFragment();
        Bundle args = new Bundle();
        args.putParcelable("DEVICE", device);
        args.putBoolean("FIRMWARE_UPDATE_AVAILABLE", firmwareUpdateAvailable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = getArguments().getParcelable("DEVICE");
        firmwareUpdateAvailable = getArguments().getBoolean("FIRMWARE_UPDATE_AVAILABLE");
        // Unregistered users are skipped before getCurrentUser is read. The check repeats on every
        // onCreate, including re-creation, for as long as the stored level is below 3.
        if (ParseUtilities.INSTANCE.isRegistered() && ParseUtilities.INSTANCE.getCurrentUser().getInt("userLevel") < 3) {
            SBAnalyticsUtils.INSTANCE.trackUserLevelChange(3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_step, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.ONBOARDING_COMPLETE_TOP_TITLE));
        ((TextView) view.findViewById(R.id.onboardingStepText)).setText(firmwareUpdateAvailable
                ? R.string.ONBOARDING_COMPLETE_FIRMWARE_UPDATE_TEXT : R.string.ONBOARDING_COMPLETE_TEXT);
        Button nextButton = view.findViewById(R.id.onboardingStepNextButton);
        // Flag true shows the update text with the firmware-update title; flag false shows the
        // plain completion text with the Done title.
        nextButton.setText(firmwareUpdateAvailable ? R.string.DEVICE_SETTINGS_FIRMWARE_UPDATE_NAVTITLE : R.string.ONBOARDING_COMPLETE_DONE_BUTTON_TITLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no update there is no further step, so the whole setup activity closes.
                if (!firmwareUpdateAvailable) {
                    getActivity().finish();
                    return;
                }
                Intent intent = new Intent(getActivity(), OnboardingActivity.class);
                // CLEAR_TOP clears any activities above an existing OnboardingActivity in the
                // task, so steps do not pile up on the back stack; the action selects the step to
                // open.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("com.fendebex.pulse.ACTION_SETUP_FIRMWARE_CHECK");
                intent.putExtra("com.fendebex.pulse.DEVICES", device);
                // Fixed to false here, unlike the other steps, which copy the incoming value.
                intent.putExtra("from_settings", false);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        return view;
    }
}
