/*
 * Shows the screen for a user who is not logged in. Its two buttons send codes 8 and 9 to the
 * activity's OnUserInteractionListener. The firstTime argument controls back navigation: when it
 * is true, UserActivity is restarted with the first-time action; otherwise the activity just
 * finishes. The view setup makes the status bar translucent and hands the layout's toolbar to
 * UserActivity.
 */
package com.fendebex.pulse.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fendebex.pulse.ui.common.interfaces.OnKeyBackListener;
import com.fendebex.pulse.ui.common.interfaces.OnUserInteractionListener;
import com.fendebex.pulse.utilities.Utils;
import com.obroro.fendebex.R;

public class UserNotConnectedFragment extends Fragment implements OnKeyBackListener {

    /**
     * Private key with the same text as UserLoginFragment.FIRST_TIME, but defined separately.
     */
    private static final String FIRST_TIME = "first_time";

    /**
     * Set in onAttach and cleared in onDetach; the button handlers call it without a null check.
     */
    public OnUserInteractionListener mListener;

    private boolean firstTime;

    @Override
    public boolean onBackPressed() {
        // With firstTime true, this starts a new UserActivity with the first-time action, finishes
        // the current one and returns true. Otherwise it finishes the activity and returns false,
        // leaving the back press unclaimed.
        if (firstTime) {
            Intent intent = new Intent(getActivity(), UserActivity.class);
            intent.setAction("com.fendebex.pulse.ACTION_USER_FIRST_TIME");
            intent.putExtra("com.fendebex.pulse.FIRST_TIME", firstTime);
            startActivity(intent);
            getActivity().finish();
            // Called after finish() so the slide animation applies to this transition.
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }

        getActivity().finish();
        return false;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int code);
    }

    public UserNotConnectedFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment UserNotConnectedFragment.
     */
    public static UserNotConnectedFragment newInstance(boolean firstTime) {
        UserNotConnectedFragment fragment = new UserNotConnectedFragment();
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

        // Read here, not in onCreate, and getArguments() is expected to be non-null, as
        // newInstance ensures.
        firstTime = getArguments().getBoolean(FIRST_TIME);

        // The translucent status flag needs API 19; the system-bar-background flag below needs API
        // 21.
        if (Build.VERSION.SDK_INT >= 19)
            getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (Build.VERSION.SDK_INT >= 21)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        View rootView = inflater.inflate(R.layout.fragment_user_not_connected,
            container, false);
        ((UserActivity) getActivity()).setUpToolBar((Toolbar) rootView.findViewById(R.id.toolbar));

        Button startButton = (Button) rootView.findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 8 goes to the activity unchanged; the activity decides what it means.
                mListener.OnFragmentInteraction(8);
            }
        });

        Button seeWhatButton = (Button) rootView.findViewById(R.id.seeWhatButton);
        seeWhatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 9 is handled the same way as code 8.
                mListener.OnFragmentInteraction(9);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            mListener = (OnUserInteractionListener) getActivity();
        } catch (ClassCastException e) {
            // Throws only while an activity is attached; otherwise the failed cast is ignored and
            // mListener stays null.
            if (getActivity() != null) {
                Utils.throwClassCastException(getActivity(), "must implement OnUserInteractionListener");
            }
        }


    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after the super call so the handlers above cannot reach a detached activity.
        mListener = null;
    }
}
