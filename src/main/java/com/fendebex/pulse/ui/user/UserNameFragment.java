/*
 * Edits the user's full name. The field is seeded from the parent UserParentFragment when nested,
 * otherwise from ParseUtilities. A TextWatcher toggles the erase button and the isSaveEnabled flag
 * and invalidates the options menu, so onPrepareOptionsMenu applies that flag to the save item.
 * Selecting a menu item stores a non-empty name as "completeName" on the current user, saves it in
 * the background, records the change for analytics and navigates back.
 */
package com.fendebex.pulse.ui.user;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obroro.ss.commons.util.ActivityUtils;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.analytics.SBAnalyticsUtils;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.obroro.fendebex.R;

public class UserNameFragment extends Fragment {

    /**
     * Argument key written by newInstance and read in onCreate.
     */
    public static final String EDIT_MODE = "edit_mode";

    /**
     * Set by the text watcher and by the initial name load, and applied to the save item in
     * onPrepareOptionsMenu.
     */
    boolean isSaveEnabled;
    private boolean editMode;

    OnFragmentInteractionListener mListener;

    EditText nameEdit;

    ImageButton eraseButton;

    /**
     * Set only in onOptionsItemSelected; the local name in onCreateView shadows this field.
     */
    String name;

    public static UserNameFragment newInstance(boolean editMode) {
        UserNameFragment fragment = new UserNameFragment();
        Bundle args = new Bundle();

        args.putBoolean(EDIT_MODE, editMode);
        fragment.setArguments(args);
        return fragment;
    }

    public UserNameFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getArguments() is expected to be non-null, which holds when the fragment comes from
        // newInstance.
        editMode = getArguments().getBoolean(EDIT_MODE);
        // Only edit mode sets the settings title; outside edit mode the action bar keeps its
        // current title.
        if (editMode) {
            ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getResources().getString(R.string.USER_SETTINGS_NAVTITLE_NAME));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_name,
            container, false);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not run for this
        // fragment.
        setHasOptionsMenu(true);
        nameEdit = (EditText) rootView.findViewById(R.id.nameEdit);
        eraseButton = (ImageButton) rootView.findViewById(R.id.eraseButton);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field hides the erase button but keeps its space (INVISIBLE, not GONE)
                // and disables save.
                if(s.length() != 0) {
                    eraseButton.setVisibility(View.VISIBLE);
                    isSaveEnabled = true;
                }
                else {
                    eraseButton.setVisibility(View.INVISIBLE);
                    isSaveEnabled = false;
                }

                // Invalidating the menu makes onPrepareOptionsMenu run again with the new
                // isSaveEnabled value.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which hides this button and disables save.
                nameEdit.setText("");
            }
        });

        String name;
        // When nested, the parent must be a UserParentFragment, or the cast fails.
        if (getParentFragment() != null) {
            name = ((UserParentFragment) getParentFragment()).getName();
        } else {
            name = ParseUtilities.INSTANCE.getUserCompleteName();
        }

        // A null name leaves the field empty and save disabled. setText also fires the watcher,
        // which sets the same state again.
        if (name != null) {
            isSaveEnabled = true;
            getActivity().invalidateOptionsMenu();
            nameEdit.setText(name);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The nextAction item comes from menu_save, inflated in onCreateOptionsMenu.
        MenuItem item = menu.findItem(R.id.nextAction);
        item.setEnabled(isSaveEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Runs for any selected item, because no item id is checked, and it always returns true.
        // The text is not trimmed, so a name of spaces is saved as it is.
        name = nameEdit.getText().toString();
        if (name != null && !name.isEmpty()) {

            ActivityUtils.hideSoftKeyboard((AppCompatActivity) getActivity());

            ParseUtilities.INSTANCE.getCurrentUser().put("completeName", name);
            // The save has no callback, and navigation back happens at once without waiting for
            // the save to finish.
            ParseUtilities.INSTANCE.getCurrentUser().saveInBackground();

            SBAnalyticsUtils.INSTANCE.trackUserNameChange(name);
            getActivity().onBackPressed();
        }
        return true;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnFragmentInteractionListener; a failed cast goes
            // to Utils.throwClassCastException.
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
