/*
 * Lets the user pick a birthday from a date picker that slides up and down below a label. It runs
 * in one of two modes, chosen by whether it has a parent fragment. Standalone, it loads the
 * current user's birthday field, saves a new value in the background, and then goes back. Nested,
 * it reads and writes the birthday on the parent UserParentFragment and advances that parent with
 * onOKClick(20). The birthday and birthDayChanged fields are shared by the picker callback, the
 * next button and the options menu.
 */
package com.fendebex.pulse.ui.user;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.obroro.fendebex.R;

import java.util.Date;

public class UserBirthdayFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach.
     */
    OnFragmentInteractionListener mListener;
    RelativeLayout birthdayButton;
    UserBirthdayView birthdayView;
    TextView birthdayTextView;
    Button nextButton;
    /**
     * May stay null when no birthday is stored. In that case the label keeps its layout text.
     */
    Date birthday;
    boolean offscreen = true;
    /**
     * Becomes true only through the picker callback. The next button uses it so it does not write
     * back a value the user never touched.
     */
    private boolean birthDayChanged = false;


    public UserBirthdayFragment() {
        // Required empty public constructor
    }


    public static UserBirthdayFragment newInstance() {
        UserBirthdayFragment fragment = new UserBirthdayFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_birthday, container, false);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);

        birthdayView = (UserBirthdayView) view.findViewById(R.id.birthdayView);
        // The picker starts hidden and is shown or hidden only through the birthdayButton toggle.
        birthdayView.setVisibility(View.INVISIBLE);
        birthdayView.setOnBirthdayChangeListener(new UserBirthdayView.OnBirthdayChangeListener() {
            @Override
            public void onBirthdayChanged(Date date) {
                birthday = date;
                birthDayChanged = true;
                // The label is updated only for a non-null date, and it always shows the same
                // value that is stored in the field.
                if (birthday != null)
                    birthdayTextView.setText(getBirthdayText(birthday));
            }
        });

        nextButton = (Button) view.findViewById(R.id.nextButton);

        // Assumes the host activity is a BaseActivity. The action bar may still be null, so both
        // uses below are guarded.
        ActionBar ab = ((BaseActivity)getActivity()).getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        String title = null;

        // Having no parent fragment means the standalone settings mode. Its title, button text and
        // data source all differ from the nested setup mode.
        if(getParentFragment() == null) {
            title = getResources().getString(R.string.USER_SETTINGS_NAVTITLE_BIRTHDAY);
            nextButton.setText(getResources().getString(R.string.GENERAL_ACKNOWLEDGE));
            birthday = ParseUtilities.INSTANCE.getCurrentUser().getDate("birthday");
        } else {
            title = getResources().getString(R.string.USER_SETUP_NAVTITLE_BIRTHDAY);
            birthday = ((UserParentFragment) getParentFragment()).getBirthday();
        }

        if(ab != null) {
            ab.setTitle(title);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A disabled button ignores the click, even if the click is delivered.
                if(!view.isEnabled()) {
                    return;
                }

                if(getParentFragment() != null) {
                    // onOKClick(20) runs even when the birthday is unchanged, so the parent
                    // advances either way. Only the stored value depends on birthDayChanged.
                    if ((birthday !=null) && (birthDayChanged)) ((UserParentFragment) getParentFragment()).setBirthday(birthday);
                    ((UserParentFragment) getParentFragment()).onOKClick(20);
                } else {
                    if ((birthday !=null) && (birthDayChanged)) {
                        ParseUtilities.INSTANCE.getCurrentUser().put("birthday", birthday);
                        // The save runs in the background, and the fragment goes back without
                        // waiting for it to finish.
                        ParseUtilities.INSTANCE.getCurrentUser().saveInBackground();
                    }
                    getActivity().onBackPressed();
                }
            }
        });


        birthdayButton = (RelativeLayout) view.findViewById(R.id.birthdayButton);
        birthdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility decides the direction. Hiding sets the picker to INVISIBLE when the
                // animation ends, so the next tap opens it again.
                if (birthdayView.getVisibility() != View.VISIBLE) {
                    showBirthdayDialog();
                } else {
                    hideBirthDayDialog();
                }
            }
        });

        birthdayTextView = (TextView) view.findViewById(R.id.birthdayTextView);
        if (birthday!=null) {
            birthdayTextView.setText(getBirthdayText(birthday));
            // The stored date is pushed into the picker so it opens on that date instead of its
            // default.
            birthdayView.setDate(birthday);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_save, menu);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a birthday, every menu item is consumed and nothing happens.
        if (birthday == null) return true;

        // The nested path pushes the birthday whether or not the user changed it. Any other item
        // id, in either mode, falls through to saving on the current user and going back.
        if (getParentFragment() != null && item.getItemId() == R.id.nextAction) {
            ((UserParentFragment) getParentFragment()).setBirthday(birthday);
            ((UserParentFragment) getParentFragment()).onOKClick(20);
            return true;
        }

        ParseUtilities.INSTANCE.getCurrentUser().put("birthday", birthday);
        ParseUtilities.INSTANCE.getCurrentUser().saveInBackground();


        getActivity().onBackPressed();

        return true;
    }

    private void showBirthdayDialog() {
        // Slides the picker from one full height below its resting place up to 0 over 250 ms. For
        // example, with a height of 400 px, translationY goes from 400 to 0. The picker is made
        // visible at the start so the slide can be seen.
        ObjectAnimator anim = ObjectAnimator.ofFloat(birthdayView, "translationY", birthdayView.getHeight(), 0);
        anim.setDuration(250);

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                birthdayView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        anim.start();
    }

    private void hideBirthDayDialog() {
        // This is the reverse of showBirthdayDialog, going from 0 down to the picker's height. The
        // view becomes INVISIBLE only when the animation ends, so the slide stays visible the
        // whole way down.
        ObjectAnimator anim = ObjectAnimator.ofFloat(birthdayView, "translationY", 0, birthdayView.getHeight());
        anim.setDuration(250);

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                birthdayView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                birthdayView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        anim.start();
    }

    private CharSequence getBirthdayText(Date date) {

        // Gives the full month name, a two-digit day and a four-digit year. For example, day 5 is
        // shown as 05. The month name follows the device locale.
        String str = DateFormat.format("MMMM dd, yyyy", date).toString();
        return str;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host activity that does not implement the listener is reported through
            // Utils.throwClassCastException.
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(), "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
        mListener = null;
    }



}
