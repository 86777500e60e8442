package com.fendebex.pulse.ui.firststeps;

import android.content.Context;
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
import com.fendebex.pulse.ui.user.UserActivity;
import com.obroro.fendebex.R;

/**
 * Welcome screen shown on the app's first start. Get started opens the account choice (code 7),
 * the second button tells what Fendebex is (code 10). The host activity must implement
 * OnUserInteractionListener; it also handles back, which closes the screen.
 */
public class FirstTimeFragment extends Fragment implements OnKeyBackListener {

    public OnUserInteractionListener mListener;

    public static FirstTimeFragment newInstance() {
        return new FirstTimeFragment();
    }

    public FirstTimeFragment() {
        // Required empty public constructor
    }

    /**
     * UserActivity has already finished itself for this screen, so back is consumed here.
     */
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_intro, container, false);
        ((UserActivity) getActivity()).setUpToolBar((Toolbar) view.findViewById(R.id.introToolbar));
        ((TextView) view.findViewById(R.id.introTextView)).setText(R.string.USER_FIRST_TIME_TEXT);

        Button startButton = view.findViewById(R.id.introPrimaryButton);
        startButton.setText(R.string.USER_FIRST_TIME_GET_STARTED_BUTTON_TITLE);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnFragmentInteraction(7);
            }
        });
        view.findViewById(R.id.introSecondaryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnFragmentInteraction(10);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnUserInteractionListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
