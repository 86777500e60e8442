/*
 * Onboarding screen that waits for a heart-rate broadcast from the paired device before letting
 * the user continue. While waiting it shows a view flipper of help content that auto-advances
 * after 15 seconds. On that first animated flip it retitles the action bar and stops, so the help
 * with its video and support buttons stays in view. A local broadcast receiver is registered only
 * between onResume and onPause. When it sees the BPM action it swaps the flipper for a success
 * message and gives the Next button a listener that forwards the device to the wheel setup step of
 * OnboardingActivity.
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

public class OnboardingBpmTapFragment extends Fragment {

    private PulseDevice device;

    private TextView successTextView;
    private Button nextButton;
    private ViewFlipper viewFlipper;

    /**
     * The device travels as a Parcelable argument under "DEVICE", so it is restored after the
     * fragment is recreated; onCreate reads it back under the same key.
     */
    public static OnboardingBpmTapFragment newInstance(PulseDevice device) {
        OnboardingBpmTapFragment fragment = new OnboardingBpmTapFragment();
        Bundle args = new Bundle();
        args.putParcelable("DEVICE", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is only non-null when the fragment was built through newInstance, so
        // creating it any other way fails here.
        device = getArguments().getParcelable("DEVICE");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be an AppCompatActivity with a support action bar, because the
        // casts below assume both.
        View view = inflater.inflate(R.layout.fragment_onboarding_bpm_tap, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(getResources().getString(R.string.ONBOARDING_BPM_TAP_TOP_TITLE));

        successTextView = view.findViewById(R.id.successTextView);
        nextButton = view.findViewById(R.id.nextButton);
        // The button starts dimmed and inactive and has no click listener until a BPM broadcast
        // arrives.
        nextButton.setActivated(false);
        nextButton.setAlpha(0.5f);

        viewFlipper = view.findViewById(R.id.viewFlipper);

        // These help views are appended after any children the layout already declares for the
        // flipper.
        viewFlipper.addView(inflater.inflate(R.layout.flipper_empty_view, null));
        viewFlipper.addView(inflater.inflate(R.layout.flipper_one_textview, null));
        viewFlipper.addView(inflater.inflate(R.layout.flipper_onboarding_watch_video_contact_support, null));

        // 15000 ms means the first flip happens 15 seconds after flipping starts if no BPM has
        // arrived by then.
        viewFlipper.setFlipInterval(15000);
        // The first child appears without the fade, so the in-animation below first runs on the
        // first real flip.
        viewFlipper.setAnimateFirstView(false);
        Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out);
        viewFlipper.setInAnimation(in);
        viewFlipper.setOutAnimation(out);
        // With auto start the flipper begins cycling once it is attached to the window, without an
        // explicit startFlipping call.
        viewFlipper.setAutoStart(true);

        // The listener is on the shared in-animation, so it fires when the first flip begins. It
        // retitles the screen and stops flipping, which leaves the user on the next view instead
        // of cycling on every 15 seconds.
        viewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ((AppCompatActivity) getActivity()).getSupportActionBar()
                        .setTitle("Not Working?");
                viewFlipper.stopFlipping();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // These ids live inside the flipper children inflated above, which is why the lookup on
        // the root view finds them; both get the same tip text.
        TextView text = (TextView) view.findViewById(R.id.flipper_alert_text);
        text.setText(
                getResources().getString(R.string.ONBOARDING_PLAY_PAUSE_UNSUCSESS_TWO_FINGERS_TIP_TITLE));

        text = (TextView) view.findViewById(R.id.flipper_onboarding_alert_text);
        text.setText(
                getResources().getString(R.string.ONBOARDING_PLAY_PAUSE_UNSUCSESS_TWO_FINGERS_TIP_TITLE));

        Button button = (Button) view.findViewById(R.id.watch_video_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a fixed video id to the helper, which opens it in the YouTube app or a
                // browser.
                Utils.openYouTubeVideoWithApiOrBrowser("Uth_v8J0pO8", getActivity());
            }
        });

        button = (Button) view.findViewById(R.id.contact_support_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP brings an existing OnboardingActivity forward and drops activities
                // above it, and the action tells it to show the setup help screen.
                Intent intent = new Intent(getActivity(), OnboardingActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("com.fendebex.pulse.ACTION_SETUP_HELP_FRAGMENT");
                startActivity(intent);

                getActivity().overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.slide_out_left);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receiving only while resumed means a BPM broadcast sent while the fragment is paused is
        // not seen here, and the waiting state is kept.
        ActivityUtils.registerToLocalReceiver(getActivity(), bReceiver, makeIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering mirrors onResume, so each registration is paired with exactly one removal.
        ActivityUtils.unregisterFromLocalReceiver(getActivity(), bReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The filter matches only the BPM action, the single event the receiver reacts to.
     */
    private static IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fendebex.pulse.BPM_RECEIVED");
        return intentFilter;
    }

    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.fendebex.pulse.BPM_RECEIVED".equals(intent.getAction())) {
                // On the first BPM the help flipper is hidden for good, the success text appears
                // and the Next button becomes fully opaque and clickable. Later BPM broadcasts
                // repeat these settings with the same result.
                viewFlipper.setVisibility(View.GONE);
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
            }
        }
    };

    /**
     * Hands the device to the wheel setup step under the DEVICES extra and copies the host
     * activity's from_settings flag, which defaults to false when absent.
     */
    private void goToNext() {
        Intent i = new Intent(getActivity(), OnboardingActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setAction("com.fendebex.pulse.ACTION_SETUP_WHEEL");
        i.putExtra("com.fendebex.pulse.DEVICES", device);

        i.putExtra("from_settings", getActivity().getIntent().getBooleanExtra("from_settings", false));

        startActivity(i);

        getActivity().overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_left);
    }
}
