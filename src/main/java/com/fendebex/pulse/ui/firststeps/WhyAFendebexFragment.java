/*
 * Shows a first-steps information layout under a translucent status bar, with no interactive views
 * of its own. How the back key behaves depends on the first-time flag passed through newInstance.
 * When the flag is false, the host activity finishes with a slide animation; when it is true, back
 * does nothing here. In both cases onBackPressed returns true.
 */
package com.fendebex.pulse.ui.firststeps;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.fendebex.pulse.ui.common.interfaces.OnKeyBackListener;
import com.fendebex.pulse.ui.common.interfaces.OnUserInteractionListener;
import com.fendebex.pulse.utilities.Utils;
import com.obroro.fendebex.R;

public class WhyAFendebexFragment extends Fragment implements OnKeyBackListener {
    public OnUserInteractionListener mListener;
    public static final String FIRST_TIME = "first_time";
    /**
     * Stays false until onCreateView reads the argument, so a back press before the view exists
     * finishes the activity.
     */
    private boolean firstTime = false;

    public boolean onBackPressed() {
        if (!firstTime) {
            getActivity().finish();
            // The transition is overridden right after finish, so the exit uses the slide-in-left
            // and slide-out-right animations.
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        return true;
    }

    public static WhyAFendebexFragment newInstance(boolean firstTime) {
        WhyAFendebexFragment fragment = new WhyAFendebexFragment();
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
        // The flag is read here rather than in onCreate, so it only takes effect once the view is
        // created.
        firstTime = getArguments().getBoolean(FIRST_TIME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // These window flags apply to the whole host activity and stay set after this fragment
            // leaves.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        View view = inflater.inflate(R.layout.fragment_why_a_fendebex, container, false);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Requires the host to implement OnUserInteractionListener; otherwise the failure goes
            // to Utils.throwClassCastException.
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
