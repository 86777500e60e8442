/*
 * Lets the user pick one of two gender codes by tapping one of two rows, each with a checkbox. The
 * screen works in one of two modes, chosen by whether it sits inside a parent fragment. Standalone
 * (settings) mode reads and writes the current Parse user's "gender" field. Embedded (setup) mode
 * reads from and writes to the UserParentFragment. The selected code lives in the gender field,
 * which is set either from the stored value in onCreateView or by the row click handlers, and is
 * read when a menu item is chosen.
 */
package com.fendebex.pulse.ui.user;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.obroro.fendebex.R;

public class UserGenderFragment extends Fragment {
    OnFragmentInteractionListener mListener;

    /**
     * Holds an entry of genderCodes, not a display label. It stays null until a stored value
     * matches a code or a row is tapped, and both save paths skip writing while it is null.
     */
    String gender;
    /**
     * Read in parallel with genderCodes: index 0 feeds the male row and index 1 the female row, so
     * both arrays need at least two entries.
     */
    String[] genders;
    String[] genderCodes;

    public static UserGenderFragment newInstance() {
        UserGenderFragment fragment = new UserGenderFragment();
        return fragment;
    }

    public UserGenderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_gender, container, false);

        setHasOptionsMenu(true);

        genders = getResources().getStringArray(R.array.GENDERS);
        genderCodes = getResources().getStringArray(R.array.GENDER_CODES);

        final CheckBox maleCheckBox = (CheckBox) view.findViewById(R.id.maleOptionCheckBox);
        final CheckBox femaleCheckBox = (CheckBox) view.findViewById(R.id.femaleOptionCheckBox);

        // The cast requires the host activity to be a BaseActivity, or a ClassCastException is
        // thrown here.
        ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        String navTitle;
        String currentStringSetting;

        // No parent fragment means settings mode, which loads from the Parse user. Otherwise setup
        // mode loads the value held by UserParentFragment.
        if (getParentFragment() == null) {
            navTitle = getResources().getString(R.string.USER_SETTINGS_NAVTITLE_GENDER);
            currentStringSetting = ParseUtilities.INSTANCE.getCurrentUser().getString("gender");
        } else {

            navTitle = getResources().getString(R.string.USER_SETUP_NAVTITLE_GENDER);
            currentStringSetting = ((UserParentFragment) getParentFragment()).getGender();
        }

        if (ab != null) {
            ab.setTitle(navTitle);
        }

        TextView maleTextView = (TextView) view.findViewById(R.id.maleOptionTextView);
        maleTextView.setText(genders[0]);

        TextView femaleTextView = (TextView) view.findViewById(R.id.femaleOptionTextView);
        femaleTextView.setText(genders[1]);

        RelativeLayout maleRelativeLayout = (RelativeLayout) view.findViewById(R.id.maleButton);
        RelativeLayout femaleRelativeLayout = (RelativeLayout) view.findViewById(R.id.femaleButton);

        // A stored value that matches neither code, or a missing value, leaves both boxes
        // unchecked and gender null, so Save in settings mode writes nothing.
        if (currentStringSetting != null) {

            if ((currentStringSetting).equals(genderCodes[0])) {

                maleCheckBox.setChecked(true);
                gender = genderCodes[0];
            } else if ((currentStringSetting).equals(genderCodes[1])) {
                femaleCheckBox.setChecked(true);
                gender = genderCodes[1];

            }
        }
        maleRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row that is already checked does nothing. A row preselected from the
                // stored value has already set gender.
                if (!maleCheckBox.isChecked()) {
                    maleCheckBox.setChecked(true);
                    // Unchecking the other box keeps the two options mutually exclusive, since the
                    // checkboxes themselves are not grouped.
                    femaleCheckBox.setChecked(false);

                    gender = genderCodes[0];
                }
            }
        });

        femaleRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!femaleCheckBox.isChecked()) {
                    femaleCheckBox.setChecked(true);
                    maleCheckBox.setChecked(false);

                    gender = genderCodes[1];
                }
            }
        });
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both modes inflate the same save menu.
        inflater.inflate(R.menu.menu_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (getParentFragment() == null) {

            if (gender != null) {
                // The field is written and then saved asynchronously; the screen goes back at once
                // without waiting for the save to finish.
                ParseUtilities.INSTANCE.getCurrentUser().put("gender", gender);
                ParseUtilities.INSTANCE.getCurrentUser().saveInBackground();
            }
            getActivity().onBackPressed();
        } else {
            // In setup mode with no choice made, the click is consumed and the screen stays put,
            // so the parent never receives a null gender.
            if (gender == null) {
                return true;
            }
            ((UserParentFragment) getParentFragment()).setGender(gender);
            ((UserParentFragment) getParentFragment()).onOKClick(21);
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise
            // Utils.throwClassCastException is called with the activity and this message.
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(), "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so that it is not kept after detach.
        mListener = null;
    }
}
