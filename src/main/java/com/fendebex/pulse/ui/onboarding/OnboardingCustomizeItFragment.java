/*
 * Shows the customize step of onboarding: a vertical list built by OnboardingCustomizeItAdapter
 * from a string array of labels, and a next button that relaunches OnboardingActivity with the
 * setup complete action and the device. The fragment is the adapter's listener, so toggles in the
 * list come back into onDiscreetMode, onMute and onInteractionLock. Those methods pass the changes
 * to the hosting activity through OnboardingCustomizeItListener. The PulseDevice arrives in the
 * arguments bundle from newInstance and is read in onCreate. Discreet mode changes are also
 * written onto that device and saved locally.
 */
package com.fendebex.pulse.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obroro.ss.commons.util.SharedPreferencesUtils;
import com.fendebex.pulse.data.model.pojos.RevisionString;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.fendebex.R;

public class OnboardingCustomizeItFragment extends Fragment implements OnboardingCustomizeItAdapter.OnboardingCustomizeItAdapterListener{

    /**
     * Bundle key shared by newInstance, which stores the device, and onCreate, which reads it
     * back, so both must use this same constant.
     */
    private static final String PULSE_DEVICE = "pulse_device";

    private PulseDevice device;

    private Button nextButton;
    private RecyclerView recyclerView;
    private OnboardingCustomizeItAdapter adapter;

    /**
     * Host activity cast to the callback interface. It is set in onAttach and again in onResume
     * and cleared in onDetach, so list callbacks reach it only while the fragment is attached. The
     * cast throws ClassCastException if the host does not implement the interface.
     */
    private OnboardingCustomizeItListener mListener;

    public OnboardingCustomizeItFragment() {
    }

    public static OnboardingCustomizeItFragment newInstance(PulseDevice device) {
        OnboardingCustomizeItFragment fragment = new OnboardingCustomizeItFragment();
        Bundle args = new Bundle();
        args.putParcelable(PULSE_DEVICE, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = getArguments().getParcelable(PULSE_DEVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_customize_it, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.ONBOARDING_CUSTOMIZE_IT_TOP_TITLE));
        nextButton = (Button) view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setFlags replaces any earlier flags with NEW_TASK, then addFlags adds CLEAR_TOP,
                // so both flags end up set; the device travels under the DEVICES extra.
                Intent intent = new Intent(getActivity(), OnboardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("com.fendebex.pulse.ACTION_SETUP_COMPLETE");
                intent.putExtra("com.fendebex.pulse.DEVICES", device);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Tells the RecyclerView that its own size does not depend on the adapter contents, so
        // changes to items do not force a full relayout of the list.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);

        // Passing this registers the fragment as the adapter's listener, and the label strings
        // come from resources.
        adapter = new OnboardingCustomizeItAdapter(this,
                getResources().getStringArray(R.array.ONBOARDING_CUSTOMIZE_IT_LABELS));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener = (OnboardingCustomizeItListener) getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnboardingCustomizeItListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDiscreetMode(final Boolean discreet) {
        if (device != null) {
            // Older firmware only knows discreet mode; newer firmware takes a modality
            if (device.getFirmwareString().compareTo(new RevisionString("1.0.16")) < 0) {
                mListener.onDiscreetModeSet(device.getAddress(), discreet);
            } else {
                // The two booleans map to four modality codes: discreet and vibrating gives 1,
                // discreet only gives 3, vibrating only gives 0, and neither gives 2. Exactly one
                // branch matches for any pair of values.
                if (discreet && device.isVibrating()){
                    mListener.onModalitySet(device.getAddress(), 1);
                } else if (discreet && !device.isVibrating()){
                    mListener.onModalitySet(device.getAddress(), 3);
                } else if (!discreet && device.isVibrating()){
                    mListener.onModalitySet(device.getAddress(), 0);
                } else if (!discreet && !device.isVibrating()){
                    mListener.onModalitySet(device.getAddress(), 2);
                }
            }

            // The device is updated and persisted whichever firmware path ran, and nothing in this
            // method runs when no device was passed in.
            device.setDiscreetMode(discreet);
            ParseUtilities.INSTANCE.saveDeviceLocally(device);
        }
    }

    @Override
    public void onMute(Boolean muted) {
        // The mute state is written to shared preferences under metronome_mute before the host is
        // told, so the stored value already matches what the listener receives.
        SharedPreferencesUtils.setBoolean(getContext(), "metronome_mute", muted);
        mListener.onMuteSet(muted);
    }

    @Override
    public void onInteractionLock(Boolean isLocked) {
        // The same value is sent as both the lock value and the commit flag, so locking always
        // commits and unlocking passes false for both.
        mListener.onInteractionLock(device.getAddress(), isLocked, isLocked);
    }

    /**
     * Callbacks the host activity must implement; the device-specific calls carry the device
     * address to say which device they apply to.
     */
    public interface OnboardingCustomizeItListener {
        void onDiscreetModeSet(String deviceAddress, boolean discreteMode);
        void onMuteSet(boolean muteState);
        void onInteractionLock(String deviceAddress, boolean lockValue, boolean commit);
        void onModalitySet(String deviceAddress, int modality);
    }
}
