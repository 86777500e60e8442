/*
 * Fills a single field with the parent's current email and turns the save menu item into a check.
 * After the address is normalized, a valid one goes to UserParentFragment.setEmail after the
 * keyboard is hidden, and an invalid one brings up a try-again dialog while the field keeps its
 * text. The host must be a UserParentFragment, because both the prefill and the save cast
 * getParentFragment() to it.
 */
package com.fendebex.pulse.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obroro.ss.commons.util.ActivityUtils;
import com.obroro.ss.commons.util.StringUtils;
import com.obroro.fendebex.R;

/**
 * Edits the user's email inside UserParentFragment. Save checks the address and hands it to the
 * parent, which saves it and closes this screen once the server has accepted it.
 */
public class UserChangeEmailFragment extends Fragment {

    /**
     * Package-private; holds the text that onOptionsItemSelected reads on save.
     */
    EditText emailEdit;

    public static UserChangeEmailFragment newInstance() {
        return new UserChangeEmailFragment();
    }

    public UserChangeEmailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_change_email_form, container, false);
        // Without this, onCreateOptionsMenu is never called and the save item does not appear.
        setHasOptionsMenu(true);
        emailEdit = rootView.findViewById(R.id.changeEmailEdit);
        // Prefilled from the parent, so saving without edits hands back the current address.
        emailEdit.setText(((UserParentFragment) getParentFragment()).getEmail());

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The activity may have no support action bar, in which case the title and up arrow are
        // skipped.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.USER_SETTINGS_NAVTITLE_EMAIL);
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false lets other handlers, such as the activity's up handling, process every
        // item but save.
        if (item.getItemId() != R.id.nextAction) {
            return false;
        }
        // The address is normalized before checking, so the check and the saved value both see the
        // same string.
        String email = StringUtils.lowerCaseAndNoSpaces(emailEdit.getText().toString());
        if (StringUtils.checkEmail(email)) {
            // The keyboard is hidden before the parent takes over, so it does not stay on screen
            // over what follows.
            ActivityUtils.hideSoftKeyboard((AppCompatActivity) getActivity());
            ((UserParentFragment) getParentFragment()).setEmail(email);
        } else {
            // Invalid input shows only a dialog; nothing is sent to the parent, and the user stays
            // on this screen.
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.GENERAL_ALERT_TITLE_TRY_AGAIN)
                    .content(R.string.USER_SETUP_POPUP_INVALID_EMAIL)
                    .positiveText(R.string.GENERAL_ACKNOWLEDGE)
                    .show();
        }
        // The save item counts as handled in both branches.
        return true;
    }
}
