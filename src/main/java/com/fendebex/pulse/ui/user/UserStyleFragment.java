/*
 * Lets the user pick one music style from a list and keeps that choice. It works either as a
 * standalone settings screen, when there is no parent fragment, or as a step inside
 * UserParentFragment. The list comes from two parallel string resources, codes and display names.
 * Choosing the not-classified entry opens a dialog for a custom name. The menu action is enabled
 * once a selection exists. It then either saves to the current user through ParseUtilities or
 * passes the values to the parent fragment.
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
import android.widget.TextView;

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

public class UserStyleFragment extends Fragment implements StringSelectionWithHeaderAdapter.RowListener {
  StringSelectionWithHeaderAdapter adapter;

  /**
   * Selected style string as reported by the adapter, or preloaded from the user record or the
   * parent fragment in onCreateView.
   */
  String selectionText;
  /**
   * Custom style name from the dialog; stays null until the dialog's positive button is pressed,
   * and is only written out when non-null.
   */
  String customText;

  /**
   * Read by onPrepareOptionsMenu to enable or disable the next/save action.
   */
  boolean isNextEnabled;

  OnFragmentInteractionListener mListener;

  public static UserStyleFragment newInstance() {
    UserStyleFragment fragment = new UserStyleFragment();

    return fragment;
  }

  public UserStyleFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_user_style_and_instrument, container, false);
    RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
    recyclerView.setHasFixedSize(true);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getContext());
    recyclerView.setLayoutManager(layoutManager);
    String[] listStyle = getResources().getStringArray(R.array.MUSIC_STYLES);
    String[] listStyleCodes =  getResources().getStringArray(R.array.MUSIC_STYLE_CODES);

    LinkedHashMap<String, String> map = new LinkedHashMap<>();

    // Codes become keys and display names values; LinkedHashMap keeps array order, and a repeated
    // code overwrites the earlier name in its first position. The codes array must be at least as
    // long as the names array.
    for(int i = 0; i < listStyle.length; i++) map.put(listStyleCodes[i], listStyle[i]);

    adapter = new StringSelectionWithHeaderAdapter(this,
            getString(R.string.USER_SETTINGS_FOOTER_MUSIC_STYLE_SELECTION),
            map);
    adapter.setStyleAdapter();

    // Assumes the host activity is a BaseActivity.
    ActionBar actionBar=((BaseActivity)getActivity()).getSupportActionBar();
    if(actionBar!=null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    setHasOptionsMenu(true);
    String title;
    // No parent means the settings path, which reads the stored "musicStyle" of the current user;
    // otherwise the setup flow reads it from the parent.
    if (getParentFragment() == null) {
      title = getResources().getString(R.string.USER_SETTINGS_NAVTITLE_MUSIC_STYLE);
      selectionText = ParseUtilities.INSTANCE.getCurrentUser().getString("musicStyle");
    }else{
      title = getResources().getString(R.string.USER_SETUP_NAVTITLE_MUSIC_STYLE);
      selectionText = ((UserParentFragment) getParentFragment()).getMusicStyle();
    }
    if(actionBar!=null){
      actionBar.setTitle(title);
    }
    // The action starts enabled only when the adapter accepts the preloaded value, i.e.
    // setSelectedString returns true.
    if(adapter.setSelectedString(selectionText)){
      isNextEnabled=true;
    }

    DividerDecoration divider = new DividerDecoration(getContext());
    recyclerView.addItemDecoration(divider);

    recyclerView.setAdapter(adapter);

    return rootView;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Both menu resources must contain R.id.nextAction, because onPrepareOptionsMenu looks it up
    // unconditionally.
    if (getParentFragment() != null) {
      inflater.inflate(R.menu.menu_next, menu);
    } else {
      inflater.inflate(R.menu.menu_save, menu);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    menu.findItem(R.id.nextAction).setEnabled(isNextEnabled);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {

    // The same item id serves as "next" in the setup flow and "save" in settings, so the branch
    // picks the path by parent presence.
    if (menuItem.getItemId() == R.id.nextAction) {
      if (getParentFragment() != null) {
        if (customText != null) ((UserParentFragment) getParentFragment()).setCustomStyle(customText);

        ((UserParentFragment) getParentFragment()).setMusicStyle(selectionText);
        ((UserParentFragment) getParentFragment()).onOKClick(17);
      } else {
        if (customText != null) ParseUtilities.INSTANCE.getCurrentUser().put("customMusicStyle", customText);

        ParseUtilities.INSTANCE.getCurrentUser().put("musicStyle", selectionText);

        ParseUtilities.INSTANCE.getCurrentUser().saveInBackground();
        // Leaves as soon as the background save is started, without waiting for it to finish.
        getActivity().onBackPressed();
      }
    }

    return super.onOptionsItemSelected(menuItem);
  }

  /**
   * Kept so onDetach can dismiss a dialog that is still showing.
   */
  MaterialDialog dialog;
  @Override
  public void onSelectionChanged(String selectionString, final int position) {
    // Stored before any dialog, so cancelling the custom-name dialog still leaves the
    // not-classified entry selected with no custom text.
    selectionText = selectionString;
    final LayoutInflater inflater = getActivity().getLayoutInflater();

    View dialogCustomView = inflater.inflate(R.layout.dialog_text_edit, null);

    TextView messageTextView = dialogCustomView.findViewById(R.id.messageView);
    messageTextView.setText(R.string.ALERT_INPUT_TEXT_CUSTOM_STYLE_NAME);

    if (selectionString.equals("kMusicalStyleNotClassified")) {
      // Non-cancelable, so the dialog can only close through its buttons.
      dialog = new MaterialDialog.Builder(getActivity())
              .cancelable(false)
              .title(R.string.ALERT_TITLE_INPUT_CUSTOM_STYLE_NAME)
              .customView(dialogCustomView, false)
              .negativeText(R.string.cancel)
              .positiveText(R.string.GENERAL_ACKNOWLEDGE)
              .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                  EditText editText = (EditText) dialog.findViewById(R.id.editText);
                  if (editText.getText() != null) {
                    customText = editText.getText().toString();

                    if (editText.getText() != null && !customText.isEmpty()) {
                      // Passes the tapped row's position so the adapter updates that row; an empty
                      // entry leaves the row unchanged.
                      adapter.setCustomText(customText, position);
                    }
                  }
                }
              })
              .show();
    }

    // Any selection enables the action; invalidateOptionsMenu makes onPrepareOptionsMenu run again
    // with the new flag.
    isNextEnabled = true;
    if (getActivity() != null) getActivity().invalidateOptionsMenu();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      // The listener is the activity, not the context argument; a failed cast is handed to
      // Utils.throwClassCastException.
      mListener = (OnFragmentInteractionListener) getActivity();
    } catch (ClassCastException e) {
      Utils.throwClassCastException(getActivity(), "must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    // Dismissed and cleared so the dialog does not outlive the detached fragment's activity.
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }

    mListener = null;
    super.onDetach();
  }
}
