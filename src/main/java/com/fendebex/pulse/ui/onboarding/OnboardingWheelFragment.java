/*
 * Onboarding step that checks the device's wheel. While resumed, it listens for local BPM
 * broadcasts, shows the received tempo and briefly lights the left or right arrow for the
 * direction of change. The first broadcast marks success and enables Next, which moves to the
 * try-different-locations step, carrying the device passed in through newInstance.
 */
package com.fendebex.pulse.ui.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obroro.ss.commons.util.ActivityUtils;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.fendebex.R;

public class OnboardingWheelFragment extends Fragment {

    private TextView bpmView;
    private TextView successTextView;
    private Handler handler;
    /**
     * Read from the arguments in onCreate and forwarded unchanged to the next step in goToNext.
     */
    private PulseDevice device;

    /**
     * Last shown tempo, stored truncated to an int; it starts at 120, the same value as the
     * extra's default.
     */
    private int bpm = 120;
    /**
     * Set by the first BPM broadcast so the success text and the Next listener are set up only
     * once.
     */
    private boolean wheelMoved = false;

    private ImageView leftArrow;
    private ImageView rightArrow;

    private Button nextButton;

    /**
     * Arrow tints: the active colour marks the direction of the latest change, and the inactive
     * colour is the resting state restored 100 ms later.
     */
    private int activeColor;
    private int inactiveColor;

    public static OnboardingWheelFragment newInstance(PulseDevice device) {
        OnboardingWheelFragment fragment = new OnboardingWheelFragment();
        Bundle args = new Bundle();
        args.putParcelable("DEVICE", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires creation through newInstance, which supplies the DEVICE argument.
        device = getArguments().getParcelable("DEVICE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_onboarding_bpm_wheel, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.APP_SETTINGS_MENU_ITEM_FENDEBEX_WHEEL));

        activeColor = ContextCompat.getColor(getContext(), R.color.SBPrimaryColorLight);
        inactiveColor = ContextCompat.getColor(getContext(), R.color.SBInactiveColorLight);

        leftArrow = (ImageView) rootView.findViewById(R.id.leftArrowView);
        rightArrow = (ImageView) rootView.findViewById(R.id.rightArrowView);

        bpmView = (TextView) rootView.findViewById(R.id.bpmValueView);

        leftArrow.setColorFilter(inactiveColor);
        rightArrow.setColorFilter(inactiveColor);

        // Created on the UI thread, so runnables posted to it run on the main looper and can
        // change the arrow views.
        handler = new Handler();

        successTextView = (TextView) rootView.findViewById(R.id.successTextView);

        nextButton = (Button) rootView.findViewById(R.id.nextButton);
        nextButton.setActivated(false);
        nextButton.setAlpha(0.5f);

        this.setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is live only between onResume and onPause, so tempo changes sent while
        // paused are not shown.
        ActivityUtils.registerToLocalReceiver(getActivity(), bReceiver, makeIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityUtils.unregisterFromLocalReceiver(getActivity(), bReceiver);
    }

    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fendebex.pulse.BPM_RECEIVED");
        return intentFilter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.fendebex.pulse.BPM_RECEIVED".equals(intent.getAction())) {
                if (!wheelMoved) {
                    successTextView.setVisibility(View.VISIBLE);
                    nextButton.setActivated(true);
                    nextButton.setAlpha(1f);
                    nextButton.setClickable(true);
                    nextButton.setText(getResources().getText(R.string.ONBOARDING_NEXT_BUTTON_TITLE));
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            goToNext();
                        }
                    });
                    wheelMoved = true;
                }
                // At the start, a missing extra reads as 120, equal to bpm, so such a broadcast
                // lights no arrow but still counts as the first success.
                float newBpm = (float) intent.getFloatExtra("com.fendebex.pulse.BPM_CHANGE", 120f);
                // Compares the float to the truncated int. With bpm 120, 118.0 lights the left
                // arrow and stores 118. If 121.5 arrives after 121 was stored, it still counts as
                // a change and relights the right arrow.
                if (newBpm != bpm) {
                    // Clears the pending reset so that, during rapid changes, the newest arrow
                    // stays lit for a full 100 ms.
                    handler.removeCallbacksAndMessages(null);
                    if (newBpm > bpm) {
                        rightArrow.setColorFilter(activeColor);
                        leftArrow.setColorFilter(inactiveColor);
                    } else if (newBpm < bpm) {
                        leftArrow.setColorFilter(activeColor);
                        rightArrow.setColorFilter(inactiveColor);
                    }
                    bpm = (int) newBpm;
                    bpmView.setText(String.valueOf(bpm));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rightArrow.setColorFilter(inactiveColor);
                            leftArrow.setColorFilter(inactiveColor);
                        }
                    }, 100);
                }
            }
        }
    };


    /**
     * Relaunches OnboardingActivity at the try-different-locations step, carrying the device and
     * passing on the from_settings flag from the current activity's intent, or false when that
     * flag is absent.
     */
    private void goToNext() {
        Intent intent = new Intent(getActivity(), OnboardingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("com.fendebex.pulse.ACTION_SETUP_TRY_OUT_DIFFERENT_LOCATIONS");
        intent.putExtra("com.fendebex.pulse.DEVICES", device);
        intent.putExtra("from_settings", getActivity().getIntent().getBooleanExtra("from_settings", false));
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
