/*
 * Shows a first-steps screen with a scrollable greeting and two buttons, drawn under a translucent
 * status bar. The start button and the back key both finish the hosting activity. The other button
 * reports interaction code 11 to the host through OnUserInteractionListener, which is captured in
 * onAttach. The first-time flag travels through the newInstance arguments and is read in
 * onCreateView.
 */
package com.fendebex.pulse.ui.firststeps;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendebex.pulse.ui.common.interfaces.OnKeyBackListener;
import com.fendebex.pulse.ui.common.interfaces.OnUserInteractionListener;
import com.fendebex.pulse.utilities.Utils;
import com.obroro.fendebex.R;

public class WhatFendebexFragment extends Fragment implements OnKeyBackListener {

    /**
     * Argument key shared by newInstance and onCreateView.
     */
    private static final String FIRST_TIME = "first_time";

    private boolean firstTime;
    public OnUserInteractionListener mListener;

    /**
     * Finishes the hosting activity whatever the first-time flag is, unlike WhyAFendebexFragment,
     * and returns false to the OnKeyBackListener caller.
     */
    public boolean onBackPressed() {
        getActivity().finish();

        return false;
    }

    public static WhatFendebexFragment newInstance(boolean firstTime) {
        WhatFendebexFragment fragment = new WhatFendebexFragment();
        Bundle args = new Bundle();
        args.putBoolean(FIRST_TIME, firstTime);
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
        firstTime = getArguments().getBoolean(FIRST_TIME);

        // On KitKat and later the status bar is made translucent, and on Lollipop and later the
        // window also draws the system bar backgrounds. These flags change the host activity's
        // whole window, not only this fragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        View view = inflater.inflate(R.layout.fragment_user_what_fendebex, container, false);

        TextView greetingView = (TextView) view.findViewById(R.id.greetingView);
        // ScrollingMovementMethod lets the greeting TextView scroll its own text when the text is
        // longer than the view.
        greetingView.setMovementMethod(new ScrollingMovementMethod());

        Button startButton = (Button) view.findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        Button seeWhatButton = (Button) view.findViewById(R.id.seeWhatButton);
        seeWhatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is null after onDetach, so this click relies on the fragment still
                // being attached.
                mListener.OnFragmentInteraction(11);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnUserInteractionListener; otherwise the cast fails
            // and Utils.throwClassCastException is called with the activity.
            mListener = (OnUserInteractionListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(),"must implement OnUserInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int interactionType);
    }
}
