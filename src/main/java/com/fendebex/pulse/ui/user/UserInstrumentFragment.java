/*
 * Shows a selectable instrument list through StringSelectionWithHeaderAdapter, built from the
 * parallel INSTRUMENTS and INSTRUMENT_CODES arrays, with codes as keys and titles as values. The
 * adapter reports taps back through onSelectionChanged, which records the chosen code and enables
 * the menu action. Choosing the code "kInstrumentClassNotClassified" also opens a dialog; a
 * confirmed entry there is kept in customText and written into the tapped row. With a parent
 * fragment, a Next menu hands the instrument and custom name to UserParentFragment. Without one, a
 * Save menu writes "instrument" and "customInstrument" to the current Parse user and goes back.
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
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.obroro.fendebex.R;

import java.util.LinkedHashMap;

public class UserInstrumentFragment extends Fragment implements StringSelectionWithHeaderAdapter.RowListener {
    /**
     * Holds an instrument code, not its display title. It is preloaded from the stored value, so
     * saving without a tap keeps what was there.
     */
    String selectionText;
    OnFragmentInteractionListener mListener;
    /**
     * Read by onPrepareOptionsMenu to enable the menu action. It turns true only when the adapter
     * accepts the preloaded value or the user taps a row.
     */
    boolean nextEnabled;
    /**
     * Kept so that onDetach can dismiss a custom-name dialog that is still open.
     */
    MaterialDialog dialog;
    StringSelectionWithHeaderAdapter adapter;
    /**
     * Null until the dialog's positive button is pressed. It is then set even if the entry is
     * empty, and a non-null value is written on save.
     */
    String customText;


    public UserInstrumentFragment() {
        // Required empty public constructor
    }

    public static UserInstrumentFragment newInstance() {
        UserInstrumentFragment fragment = new UserInstrumentFragment();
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
        View view = inflater.inflate(R.layout.fragment_user_style_and_instrument, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));

        String[] instrumenTitle = getResources().getStringArray(R.array.INSTRUMENTS);
        String[] instrumentCodes = getResources().getStringArray(R.array.INSTRUMENT_CODES);

        LinkedHashMap<String, String> stringMap = new LinkedHashMap<>();

        setHasOptionsMenu(true);

        // The loop is bounded by the title array, so the code array must be at least as long. The
        // LinkedHashMap keeps the resource order, and a repeated code replaces the earlier title.
        for (int i = 0; i < instrumenTitle.length; i++) {

            stringMap.put(instrumentCodes[i], instrumenTitle[i]);
        }

        adapter = new StringSelectionWithHeaderAdapter(this,
                getString(R.string.USER_SETTINGS_FOOTER_INSTRUMENT_SELECTION), stringMap);
        adapter.setInstrumentAdapter();

        ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        String navTitle;

        if (getParentFragment() == null) {
            navTitle = getResources().getString(R.string.USER_SETTINGS_NAVTITLE_INSTRUMENT);
            selectionText = ParseUtilities.INSTANCE.getCurrentUser().getString("instrument");
        } else {
            navTitle = getResources().getString(R.string.USER_SETUP_NAVTITLE_INSTRUMENT);
            selectionText = ((UserParentFragment) getParentFragment()).getInstrument();

        }
        if (ab != null) {
            ab.setTitle(navTitle);
        }
        // A true result from setSelectedString for the preloaded value enables the action, and
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again with the new flag.
        if (getParentFragment() != null) {
            if (adapter.setSelectedString(((UserParentFragment) getParentFragment()).getInstrument())) {
                nextEnabled = true;
                getActivity().invalidateOptionsMenu();
            }
        } else {
            if (adapter.setSelectedString(ParseUtilities.INSTANCE.getCurrentUser().getString("instrument"))) {
                nextEnabled = true;
                getActivity().invalidateOptionsMenu();
            }
        }
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Setup mode shows Next and settings mode shows Save; onOptionsItemSelected handles both
        // through the nextAction id.
        if (getParentFragment() != null) {

            inflater.inflate(R.menu.menu_next, menu);

        } else {
            inflater.inflate(R.menu.menu_save, menu);

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Looks up nextAction in whichever menu was inflated and mirrors nextEnabled onto it.
        MenuItem nextItem = menu.findItem(R.id.nextAction);
        nextItem.setEnabled(nextEnabled);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.nextAction) {
            if (getParentFragment() != null) {
                // The custom name is handed over before the instrument code, and onOKClick comes
                // last, after the parent holds both values.
                if (customText != null) {
                    ((UserParentFragment) getParentFragment()).setCustomInstrument(customText);
                }
                ((UserParentFragment) getParentFragment()).setInstrument(selectionText);

                ((UserParentFragment) getParentFragment()).onOKClick(16);
            } else {
                if (customText != null) {
                    ParseUtilities.INSTANCE.getCurrentUser().put("customInstrument", customText);
                }
                // Skips writing "instrument" when neither a stored value nor a tap supplied a
                // code.
                if (selectionText != null) {
                    ParseUtilities.INSTANCE.getCurrentUser().put("instrument", selectionText);
                }
                ParseUtilities.INSTANCE.getCurrentUser().saveInBackground();
                getActivity().onBackPressed();

            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSelectionChanged(String selectionName, final int position) {
        // The code is stored before the dialog opens. If the dialog is cancelled, selectionText is
        // still the unclassified code and Next is still enabled.
        selectionText = selectionName;
        if (selectionName.equals("kInstrumentClassNotClassified")) {
            // Because cancelable(false) is set, the dialog closes only through its Cancel or
            // Acknowledge button.
            dialog = new MaterialDialog.Builder(getActivity()).cancelable(false)
                    .title(R.string.ALERT_TITLE_INPUT_CUSTOM_INSTRUMENT_NAME)
                    .customView(R.layout.dialog_text_edit, false)
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.GENERAL_ACKNOWLEDGE)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The EditText comes from the custom view dialog_text_edit given to
                            // the builder.
                            EditText editText = (EditText) dialog.findViewById(R.id.editText);

                            if (editText.getText() != null) {
                                customText = editText.getText().toString();

                                if (editText.getText() != null) {
                                    if (!customText.isEmpty()) {
                                        // Passing the position lets the adapter show the custom
                                        // text in the row that was tapped; an empty entry leaves
                                        // the row unchanged.
                                        adapter.setCustomText(customText, position);
                                    }
                                }

                            }
                        }
                    })
                    .show();


        }

        nextEnabled = true;
        // Checked because the callback can arrive while the fragment has no activity.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(), "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
            // Dismisses an open dialog before detaching, so that it is not left showing for an
            // activity the fragment has left.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

        mListener = null;
        super.onDetach();
    }

}
