/*
 * Shows the power off step of onboarding: a GIF, a next button that relaunches OnboardingActivity
 * with the connect pulse action, and a ViewFlipper. After 15 seconds the flipper swaps an empty
 * view for a help message and sets the title to Not Working?. No state is kept beyond the views,
 * and newInstance sets an empty arguments bundle.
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
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.felipecsl.gifimageview.library.GifImageView;
import com.fendebex.pulse.utilities.Utils;
import com.obroro.fendebex.R;

public class OnboardingPowerOffFragment extends Fragment {
    Button nextButton;

    ViewFlipper viewFlipper;

    GifImageView gifView;

    public OnboardingPowerOffFragment() {
    }

    /**
     * Takes no device; the bundle stays empty, yet getArguments still returns it rather than null.
     */
    public static OnboardingPowerOffFragment newInstance() {
        OnboardingPowerOffFragment fragment = new OnboardingPowerOffFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_power_off, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.ONBOARDING_POWER_OFF_TOP_TITLE));
        nextButton = (Button) view.findViewById(R.id.nextButton);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other onboarding screens shown, no device extra is attached, because
                // this fragment never receives a device.
                Intent intent = new Intent(getActivity(), OnboardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("com.fendebex.pulse.ACTION_SETUP_CONNECT_PULSE");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);

        // With two children, the empty view shows first without animation and the single-text help
        // is the only child to flip to.
        viewFlipper.addView(inflater.inflate(R.layout.flipper_empty_view, null));
        viewFlipper.addView(inflater.inflate(R.layout.flipper_one_textview, null));

        // 15000 ms, so the first auto flip comes about fifteen seconds after the flipper is
        // attached.
        viewFlipper.setFlipInterval(15000);
        viewFlipper.setAnimateFirstView(false);

        Animation inAnimation = AnimationUtils.loadAnimation(this.getContext(),
                R.anim.alpha_in);
        Animation outAnimation = AnimationUtils.loadAnimation(this.getContext(),
                R.anim.alpha_out);

        viewFlipper.setInAnimation(inAnimation);
        viewFlipper.setOutAnimation(outAnimation);

        viewFlipper.setAutoStart(true);

        // This fires when the help text starts fading in. Stopping the flipper there keeps the
        // help text on screen; otherwise the flipper would cycle back to the empty view after
        // another 15 seconds.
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

        // The GIF is loaded from a relative path into the GifImageView, and the WindowManager
        // obtained from the context is passed along to the loader.
        gifView = view.findViewById(R.id.gifImageView);
        Utils.Companion.loadGif(
                getActivity(),
                "gifs/onboarding_power_off.gif",
                gifView,
                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)
        );

        return view;
    }
}
