/*
 * Runs the play/pause step of onboarding: it waits for metronome on/off broadcasts and unlocks the
 * next button after the second one arrives. A BroadcastReceiver, registered only between onResume
 * and onPause, drives this state and uses playPerformed to tell the first broadcast from later
 * ones. Meanwhile a ViewFlipper that starts on an empty child flips after 15 seconds to a help
 * message and sets the title to Not Working?. The help children offer a video and the setup help
 * screen. Next leads to the BPM tap step, passing on the device and the from_settings flag.
 */
package com.fendebex.pulse.ui.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obroro.ss.commons.util.ActivityUtils;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.fendebex.R;

public class OnboardingPlayPauseFragment extends Fragment {

    private Button nextButton;

    private PulseDevice device;

    private TextView successTextView;

    private ViewFlipper viewFlipper;

    // Broadcast receiver for metronome on/off events
    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first broadcast reveals the success text, hides the help flipper and records
            // that play happened. Every later broadcast swaps in the great-tip text and enables
            // next, and further repeats simply reapply the same state and a fresh click listener.
            if ("com.fendebex.pulse.ACTION_METRONOME_ON_OFF".equals(intent.getAction())) {
                if(!playPerformed) {
                    successTextView.setVisibility(View.VISIBLE);
                    playPerformed = true;
                    viewFlipper.setVisibility(View.GONE);
                } else {
                    successTextView.setText(getString(R.string.ONBOARDING_PLAY_PAUSE_SUCSESS_GREAT_TIP_TITLE));
                    // Until this point the button is only dimmed and has no click listener, so
                    // tapping it does nothing. The activated state, full alpha, clickability and
                    // the listener are all set together here.
                    nextButton.setActivated(true);
                    nextButton.setAlpha(1.0f);
                    nextButton.setClickable(true);
                    nextButton.setText(getResources().getText(R.string.ONBOARDING_NEXT_BUTTON_TITLE));
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToNext();
                        }
                    });
                }
            }
        }
    };

    /**
     * Being a field of the fragment instance, it survives onPause and onResume, so a paused and
     * resumed screen keeps its progress. It is not written to any bundle.
     */
    private boolean playPerformed = false;

    public OnboardingPlayPauseFragment() {
    }

    public static OnboardingPlayPauseFragment newInstance(PulseDevice device) {
        OnboardingPlayPauseFragment fragment = new OnboardingPlayPauseFragment();
        Bundle args = new Bundle();
        args.putParcelable("DEVICE", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one used in newInstance, or the device reads back as null.
        device = getArguments().getParcelable("DEVICE");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_play_pause, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.ONBOARDING_PLAY_PAUSE_TOP_TITLE));
        successTextView = (TextView) view.findViewById(R.id.successTextView);
        nextButton = (Button) view.findViewById(R.id.nextButton);
        // The button starts in the disabled look: not activated and at half alpha.
        nextButton.setActivated(false);
        nextButton.setAlpha(0.5f);

        viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);

        // Child order matters. The empty view shows first, without animation, and the single-text
        // help is the first child flipped to. The video and support view is added third.
        viewFlipper.addView(inflater.inflate(R.layout.flipper_empty_view, null));
        viewFlipper.addView(inflater.inflate(R.layout.flipper_one_textview, null));
        viewFlipper.addView(inflater.inflate(R.layout.flipper_onboarding_watch_video_contact_support, null));

        // With 15000 ms between flips and auto start on, the first flip happens about 15 seconds
        // after the flipper is attached.
        viewFlipper.setFlipInterval(15000);
        viewFlipper.setAnimateFirstView(false);

        Animation inAnimation = AnimationUtils.loadAnimation(this.getContext(),
                R.anim.alpha_in);
        Animation outAnimation = AnimationUtils.loadAnimation(this.getContext(),
                R.anim.alpha_out);

        viewFlipper.setInAnimation(inAnimation);
        viewFlipper.setOutAnimation(outAnimation);

        viewFlipper.setAutoStart(true);

        // The in-animation runs on each flip, so stopping the flipper at its start limits auto
        // flipping to a single step, from the empty view to the help text. The title switches to
        // Not Working? at that same moment.
        viewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //switch action bar title to "Not Working"
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Not Working?");
                viewFlipper.stopFlipping();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // These lookups search the fragment's root view and find text views inside the flipper
        // children, which works only because those children were added to the flipper above. Both
        // views get the same two-fingers tip string.
        TextView flipper_alert_text = (TextView) view.findViewById(R.id.flipper_alert_text);
        flipper_alert_text.setText(getResources().getString(R.string.ONBOARDING_PLAY_PAUSE_UNSUCSESS_TWO_FINGERS_TIP_TITLE));
        TextView flipper_onboarding_alert_text = (TextView) view.findViewById(R.id.flipper_onboarding_alert_text);
        flipper_onboarding_alert_text.setText(getResources().getString(R.string.ONBOARDING_PLAY_PAUSE_UNSUCSESS_TWO_FINGERS_TIP_TITLE));

        Button watch_video_button = (Button) view.findViewById(R.id.watch_video_button);
        watch_video_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openYouTubeVideoWithApiOrBrowser("Uth_v8J0pO8", getActivity());
            }
        });
        Button contact_support_button = (Button) view.findViewById(R.id.contact_support_button);
        contact_support_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same flags as the next step, but with the help action and without the
                // device extra.
                Intent intent = new Intent(getActivity(), OnboardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("com.fendebex.pulse.ACTION_SETUP_HELP_FRAGMENT");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the receiver is registered only while resumed, broadcasts sent while this screen
        // is paused are missed and do not advance playPerformed.
        ActivityUtils.registerToLocalReceiver(getActivity(), bReceiver, makeIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityUtils.unregisterFromLocalReceiver(getActivity(), bReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Static because it uses nothing from the instance. The receiver's action check repeats the
     * single action added here.
     */
    private static IntentFilter makeIntentFilter() {
        // Set up the intent filter to receive metronome on/off broadcasts
        final IntentFilter bIntentFilter = new IntentFilter();

        bIntentFilter.addAction("com.fendebex.pulse.ACTION_METRONOME_ON_OFF");

        return bIntentFilter;
    }

    private void goToNext() {
        Intent intent = new Intent(getActivity(), OnboardingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("com.fendebex.pulse.ACTION_SETUP_BPM_TAP");
        intent.putExtra("com.fendebex.pulse.DEVICES", device);
        // Copies from_settings from the activity's launch intent, defaulting to false when it is
        // absent, so the next step sees the same value.
        intent.putExtra("from_settings", getActivity().getIntent().getBooleanExtra("from_settings", false));
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
