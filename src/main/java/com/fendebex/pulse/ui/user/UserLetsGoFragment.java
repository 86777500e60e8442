/*
 * Shows the intro layout with the let's-go text and two buttons, and reports each button to the
 * hosting activity as an integer code through OnUserInteractionListener. Back does not pop a
 * fragment: it relaunches UserActivity on the not-connected action with the first-time flag, then
 * finishes the current activity.
 */
package com.fendebex.pulse.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fendebex.pulse.ui.common.interfaces.OnKeyBackListener;
import com.fendebex.pulse.ui.common.interfaces.OnUserInteractionListener;
import com.obroro.fendebex.R;

/**
 * "Let's go" screen reached from the not-connected screen: it invites the user to create an
 * account (code 12) or to read what Fendebex is (code 10). Back returns to the not-connected
 * screen, as the login screen does.
 */
public class UserLetsGoFragment extends Fragment implements OnKeyBackListener {

    /**
     * Argument key that newInstance writes and onCreateView reads.
     */
    private static final String FIRST_TIME = "first_time";

    /**
     * Taken from the hosting activity in onAttach and cleared in onDetach, so it is set only while
     * the fragment is attached.
     */
    public OnUserInteractionListener mListener;

    /**
     * Holds the value passed to newInstance once onCreateView has read it, so onBackPressed can
     * hand it back to the not-connected screen.
     */
    private boolean firstTime;

    public static UserLetsGoFragment newInstance(boolean firstTime) {
        UserLetsGoFragment fragment = new UserLetsGoFragment();
        Bundle args = new Bundle();
        args.putBoolean(FIRST_TIME, firstTime);
        fragment.setArguments(args);
        return fragment;
    }

    public UserLetsGoFragment() {
        // Required empty public constructor
    }

    /**
     * Returning true tells the caller that back was consumed, so no default back handling runs.
     */
    @Override
    public boolean onBackPressed() {
        Intent intent = new Intent(getActivity(), UserActivity.class);
        // CLEAR_TOP clears any activities above an existing UserActivity, so going back does not
        // add one more on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("com.fendebex.pulse.ACTION_USER_NOT_CONNECTED");
        intent.putExtra("com.fendebex.pulse.FIRST_TIME", firstTime);
        startActivity(intent);
        // The slide runs left-to-right, the reverse of a forward step, so the change reads as
        // going back.
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        // Finishes the current activity so it is not left behind the relaunched not-connected
        // screen.
        getActivity().finish();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is non-null only for instances made through newInstance; the empty
        // constructor sets no arguments.
        firstTime = getArguments().getBoolean(FIRST_TIME);
        View rootView = inflater.inflate(R.layout.fragment_user_intro, container, false);
        ((UserActivity) getActivity()).setUpToolBar((Toolbar) rootView.findViewById(R.id.introToolbar));
        ((TextView) rootView.findViewById(R.id.introTextView)).setText(R.string.USER_LETS_GO_TEXT);

        Button signUpButton = rootView.findViewById(R.id.introPrimaryButton);
        signUpButton.setText(R.string.USER_LETS_GO_SIGN_UP_BUTTON_TITLE);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnFragmentInteraction(12);
            }
        });
        rootView.findViewById(R.id.introSecondaryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnFragmentInteraction(10);
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement OnUserInteractionListener, or this cast throws
        // ClassCastException during attach.
        mListener = (OnUserInteractionListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the activity reference once the fragment leaves it.
        mListener = null;
    }
}
