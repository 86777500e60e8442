/*
 * Lets the user choose a skill level from a StringSelectionWithHeaderAdapter list and set two
 * switches, one for educator and one for membership in a music group. The level list is built from
 * the parallel LEVEL and LEVEL_CODES arrays, with codes as keys. The three values, levelSelection,
 * isTeacher and isMember, are loaded when the view is created. In settings mode (no parent) they
 * come from the current Parse user; in setup mode they come from UserParentFragment. Taps and
 * switch changes only update these fields. The menu action then commits all three together, either
 * to the parent plus onOKClick or to the Parse user with a background save followed by going back.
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
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.ui.common.views.TealSwitchCompat;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.obroro.fendebex.R;

import java.util.LinkedHashMap;

public class UserLevelFragment extends Fragment implements StringSelectionWithHeaderAdapter.RowListener {
    /**
     * Holds a level code, not its title. It is replaced by onSelectionChanged when a row is
     * tapped.
     */
    String levelSelection;
    OnFragmentInteractionListener mListener;
    /**
     * Read by onPrepareOptionsMenu to enable the menu action. It is set from the preloaded value
     * or from the first tap.
     */
    boolean isNextEnabled;
    /**
     * Assigned only in settings mode; the save branch that uses it runs only when there is no
     * parent fragment.
     */
    ParseUser user;
    boolean isMember = false;
    boolean isTeacher = false;


    public UserLevelFragment() {
        // Required empty public constructor
    }

    public static UserLevelFragment newInstance() {
        UserLevelFragment fragment = new UserLevelFragment();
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
        View view = inflater.inflate(R.layout.fragment_user_level, container, false);

        setHasOptionsMenu(true);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        String[] title = getResources().getStringArray(R.array.LEVEL);
        String[] titleCodes = getResources().getStringArray(R.array.LEVEL_CODES);

        recyclerView.addItemDecoration(new DividerDecoration(getContext()));

        LinkedHashMap<String, String> stringMap = new LinkedHashMap<>();


        // The title array sets the bound, so LEVEL_CODES must have at least as many entries.
        // Insertion order fixes the row order in the list.
        for (int i = 0; i < title.length; i++) {
            stringMap.put(titleCodes[i], title[i]);

        }
        StringSelectionWithHeaderAdapter adapter = new StringSelectionWithHeaderAdapter(this,
                getString(R.string.USER_SETTINGS_FOOTER_SKILL_LEVEL_SELECTION), stringMap);


        ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        String navTitle;

        if ((UserParentFragment) getParentFragment() == null) {
            navTitle = getResources().getString(R.string.USER_SETTINGS_NAVTITLE_SKILL_LEVEL);
            user = ParseUtilities.INSTANCE.getCurrentUser();
            levelSelection = user.getString("levelOfExpertise");
            isTeacher = user.getBoolean("musicTeacher");
            isMember = user.getBoolean("musicGroup");
        } else {
            navTitle = getResources().getString(R.string.USER_SETUP_NAVTITLE_SKILL_LEVEL);
            levelSelection = ((UserParentFragment) getParentFragment()).getLevel();
            isTeacher = ((UserParentFragment) getParentFragment()).getEducator();
            isMember = ((UserParentFragment) getParentFragment()).getMemberOfMusicGroup();
        }

        if (ab != null) {
            ab.setTitle(navTitle);
        }



        // A true result for the preloaded level enables the action. The flag is set before the
        // menu is first built, so onPrepareOptionsMenu sees it without an invalidate call.
        if (adapter.setSelectedString(levelSelection)) {
            isNextEnabled = true;
        }


        recyclerView.setAdapter(adapter);

        TealSwitchCompat educatorSwitch = (TealSwitchCompat) view.findViewById(R.id.educatorSwitch);
        // Each switch's initial state is set before its listener is attached, so loading the
        // stored value does not trigger the listener.
        educatorSwitch.setChecked(isTeacher);
        educatorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the field changes here; nothing is stored until the menu action runs.
                isTeacher = isChecked;
            }
        });
        TealSwitchCompat memberOfGroupSwitch = (TealSwitchCompat) view.findViewById(R.id.memberOfGroupSwitch);
        memberOfGroupSwitch.setChecked(isMember);
        memberOfGroupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isMember = isChecked;
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getParentFragment() != null) {

            inflater.inflate(R.menu.menu_next, menu);

        } else {
            inflater.inflate(R.menu.menu_save, menu);

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem nextItem = menu.findItem(R.id.nextAction);
        nextItem.setEnabled(isNextEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only nextAction is handled, and it serves as both Next in setup mode and Save in
        // settings mode; other items go to the superclass.
        if (item.getItemId() == R.id.nextAction) {
            if (getParentFragment() != null) {
                ((UserParentFragment) getParentFragment()).setLevel(levelSelection);
                ((UserParentFragment) getParentFragment()).setEducator(isTeacher);
                ((UserParentFragment) getParentFragment()).setMemberOfGroup(isMember);
                ((UserParentFragment) getParentFragment()).onOKClick(28);
            } else {

                // All three values are written together and saved asynchronously. Navigation back
                // happens without waiting for the save.
                user.put("levelOfExpertise", levelSelection);
                user.put("musicTeacher", isTeacher);
                user.put("musicGroup", isMember);
                user.saveInBackground();

                getActivity().onBackPressed();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSelectionChanged(String selectionName, int position) {
        levelSelection = selectionName;
        // Any tap enables the action, and invalidateOptionsMenu makes onPrepareOptionsMenu apply
        // the flag; the activity check covers a callback that arrives after detach.
        isNextEnabled = true;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnFragmentInteractionListener, otherwise
            // Utils.throwClassCastException is called.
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
