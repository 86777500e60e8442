/*
 * Guides the user through switching on the device during onboarding. Each resume starts a scan
 * through the hosting activity and schedules a chain of numbered hot-fix job rounds. The Next
 * button is enabled when an EventBus scan result lists at least one device, or when the third
 * round's event arrives. Meanwhile a ViewFlipper auto-flips once, after its interval, from a blank
 * view to a one-text view and retitles the action bar. Next and the support button both relaunch
 * OnboardingActivity, each with a different action string that selects the step it opens.
 */
package com.fendebex.pulse.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.felipecsl.gifimageview.library.GifImageView;
import com.obroro.ss.commons.util.SbLog;
import com.fendebex.pulse.ui.onboarding.eventbus.OnboardingPowerOnSBPNotFoundHotFixEvent;
import com.fendebex.pulse.utilities.OnboardingPowerOnSBPNotFoundHotFixJob;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.sbpulse.eventbus.ScannedDevicesEvent;
import com.obroro.fendebex.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OnboardingPowerOnFragment extends Fragment {

    /**
     * Set from the hosting activity in onAttach and set to null in onDetach, which is why the
     * round-2 restart checks it before calling.
     */
    private DevicePowerOnListener mListener;

    TextView pulseIsOnTextView;

    Button nextButton;

    ViewFlipper viewFlipper;

    Button contactSupportButton;

    Button watchVideoButton;

    GifImageView gifView;

    /**
     * The fragment takes no arguments; the empty Bundle only gives it a non-null arguments object.
     */
    public static OnboardingPowerOnFragment newInstance() {
        OnboardingPowerOnFragment fragment = new OnboardingPowerOnFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_onboarding_power_on, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.ONBOARDING_POWER_ON_TOP_TITLE));

        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
        // Child order matters: index 0 is blank so nothing shows at first, index 1 is the one-text
        // layout, and index 2 is the watch-video and contact-support layout.
        viewFlipper.addView(inflater.inflate(R.layout.flipper_empty_view, null));
        viewFlipper.addView(inflater.inflate(R.layout.flipper_one_textview, null));
        viewFlipper.addView(inflater.inflate(R.layout.flipper_onboarding_watch_video_contact_support, null));
        // With auto-start, the first flip to index 1 happens 15000 ms (15 s) after the flipper is
        // attached to the window.
        viewFlipper.setFlipInterval(15000);
        // Index 0 appears without the fade-in, so the shared in-animation first plays on that
        // first flip.
        viewFlipper.setAnimateFirstView(false);
        Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out);
        viewFlipper.setInAnimation(in);
        viewFlipper.setOutAnimation(out);

        viewFlipper.setAutoStart(true);
        viewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Not Working?");
                // The in-animation starts on every flip, so stopping here limits the timer to one
                // step: after 15 s the flipper rests on index 1 with the new title, and the timer
                // never reaches index 2.
                viewFlipper.stopFlipping();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {

            }
        });

        ((TextView) rootView.findViewById(R.id.flipper_alert_text)).setText(getResources().getString(R.string.ONBOARDING_POWER_ON_UNSUCCESS_TIP_TITLE));
        ((TextView) rootView.findViewById(R.id.flipper_onboarding_alert_text)).setText(getResources().getString(R.string.ONBOARDING_POWER_ON_UNSUCCESS_TIP_TITLE));

        pulseIsOnTextView = (TextView) rootView.findViewById(R.id.pulse_is_on);

        nextButton = (Button) rootView.findViewById(R.id.nextButton);
        // Starts dimmed and without a click listener; enableNextButton is the only place in this
        // class that attaches one.
        nextButton.setActivated(false);
        nextButton.setAlpha(0.5f);

        watchVideoButton = (Button) rootView.findViewById(R.id.watch_video_button);

        watchVideoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.openYouTubeVideoWithApiOrBrowser("Uth_v8J0pO8", getActivity());
            }
        });

        contactSupportButton = (Button) rootView.findViewById(R.id.contact_support_button);
        contactSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CLEAR_TOP brings an existing OnboardingActivity to the top, removing activities
                // above it, and the action string selects the setup-help step.
                Intent intent = new Intent(getActivity(), OnboardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("com.fendebex.pulse.ACTION_SETUP_HELP_FRAGMENT");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        gifView = rootView.findViewById(R.id.gifImageView);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Utils.Companion.loadGif(getActivity(), "gifs/onboarding_power_on.gif",
                gifView, wm);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so round and scan events are handled only
        // while the fragment is resumed.
        EventBus.getDefault().register(this);

        // Hidden again on each resume; only enableNextButton shows it.
        pulseIsOnTextView.setVisibility(View.GONE);

        // Each resume starts a fresh scan and schedules round 1 again, so leaving and returning
        // begins the wait over.
        mListener.onStartScan();
        OnboardingPowerOnSBPNotFoundHotFixJob.Companion.scheduleJob(1);
    }

    @Override
    public void onPause() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Uses the activity rather than the context argument, so the host activity itself must
            // implement DevicePowerOnListener.
            mListener = (DevicePowerOnListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(), "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Subscribe
    public void onEvent(OnboardingPowerOnSBPNotFoundHotFixEvent event) {
        // Round 3 enables Next even when no device was reported, so the user can continue without
        // a scan result.
        if (event.getRound() == 3) {
            enableNextButton();
            SbLog.log("OnboardingPowerOnFrag", "activated Next button after 15 seconds");
        } else {
            // Restart the scan once halfway through the rounds
            if (event.getRound() == 2) {
                if (mListener != null) {
                    mListener.onStartScan();
                }
            }
            // Trace from onResume: round 1 schedules 2; round 2 restarts the scan and schedules 3;
            // round 3 takes the branch above and ends the chain.
            OnboardingPowerOnSBPNotFoundHotFixJob.Companion.scheduleJob(event.getRound() + 1);
        }
    }

    @Subscribe
    public void onEvent(final ScannedDevicesEvent scannedDevicesEvent) {
        // Moves to the UI thread before reading the list; enableNextButton posts again, which only
        // queues another UI-thread step.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty list leaves the button as it is; nothing in this class disables it
                // again.
                if (scannedDevicesEvent.getScannedDevices().size() > 0) {
                    enableNextButton();
                }
            }
        });
    }

    private void enableNextButton() {
        // Skips the update once the fragment is detached, when getActivity() and getResources()
        // can no longer be used.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pulseIsOnTextView.setVisibility(View.VISIBLE);
                    nextButton.setActivated(true);
                    nextButton.setAlpha(1f);
                    nextButton.setClickable(true);
                    nextButton.setText(getResources().getString(R.string.ONBOARDING_POWER_OFF_BUTTON_TITLE));
                    // Next relaunches OnboardingActivity with the power-off action, moving
                    // onboarding to that step.
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), OnboardingActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setAction("com.fendebex.pulse.ACTION_POWER_OFF");
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });
                }
            });
        }
    }

    private void disableNextButton() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    disableNextButton();
                    pulseIsOnTextView.setVisibility(View.GONE);
                    nextButton.setText(getResources().getString(R.string.ONBOARDING_WAITING_BUTTON_TITLE));
                    nextButton.setActivated(false);
                    nextButton.setAlpha(0.5f);
                    nextButton.setClickable(false);
                }
            });
        }
    }

    /**
     * Implemented by the hosting activity; onStartScan is called on each resume and again at
     * hot-fix round 2.
     */
    public interface DevicePowerOnListener {
        void onStartScan();
    }
}
