/*
 * Runs the email-and-password login screen and the Parse login chain behind it. Both edit fields
 * report to this fragment as its TextWatcher, so the login button is enabled only while both
 * fields hold text. A click checks connectivity and trimmed input, dims the screen, then calls
 * login(), which normalizes the email. If the current user is authenticated, login() deletes that
 * user and logs out before logging in; otherwise it logs in straight away. After login it saves
 * the user. Success reaches the activity through onLogin(), and each failure ends in
 * showTryAgainDialog(), which restores the screen.
 */
package com.fendebex.pulse.ui.user;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.DeleteCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obroro.ss.commons.parse.ParseErrorHandler;
import com.obroro.ss.commons.util.ActivityUtils;
import com.obroro.ss.commons.util.ContextUtils;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.StringUtils;
import com.fendebex.pulse.ui.common.interfaces.OnKeyBackListener;
import com.fendebex.pulse.ui.common.interfaces.OnUserInteractionListener;
import com.fendebex.pulse.ui.common.views.ProgressButton;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.analytics.SBAnalyticsUtils;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.obroro.fendebex.R;

public class UserLoginFragment extends Fragment implements OnKeyBackListener, TextWatcher {

    /**
     * View references assigned in onViewCreated; they are null before the view exists, so the text
     * watcher and showProgress depend on that order.
     */
    Toolbar toolbar;
    EditText userEdit;
    EditText passwordEdit;
    ProgressButton loginButton;
    ProgressBar progressBar;
    RelativeLayout parentLayout;

    /**
     * Holds the most recently shown dialog so onDetach can dismiss it; each showDialog call
     * replaces the reference.
     */
    MaterialDialog dialog;

    private OnUserInteractionListener onUserInteractionListener;
    public static final int DIALOG_FRAGMENT = 1;
    /**
     * Built from the runtime class, so a subclass would log under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Read from the arguments in onCreate and handed back to UserActivity as an extra when the
     * user presses back.
     */
    private boolean firstTime = false;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int code);
        void onLogin();
    }

    public static final String FIRST_TIME = "first_time";

    public UserLoginFragment() {
        // Required empty public constructor
    }

    @Override
    public boolean onBackPressed() {
        // Back does not pop the fragment: it restarts UserActivity with the not-connected action
        // and CLEAR_TOP, passes firstTime along, and finishes the current activity; returning true
        // marks the press as handled.
        Intent intent = new Intent(getActivity(), UserActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("com.fendebex.pulse.ACTION_USER_NOT_CONNECTED");
        intent.putExtra("com.fendebex.pulse.FIRST_TIME", firstTime);
        startActivity(intent);
        // Slide-in-left and slide-out-right animations make the restart look like a backward step.
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        getActivity().finish();
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both edit fields call this, so the check always looks at both fields, not only the field
        // that changed. The text is not trimmed here, so a field of spaces counts as filled, which
        // is why the click handler trims and checks again.
        if(userEdit.getText() != null && !userEdit.getText().toString().isEmpty() &&
                passwordEdit.getText() != null && !passwordEdit.getText().toString().isEmpty()) {
            // Only changes the enabled state when it differs, which avoids redundant calls on
            // every keystroke.
            if(!loginButton.isEnabled())
                loginButton.setEnabled(true);
        }
        else {
            if(loginButton.isEnabled())
                loginButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment UserLoginFragment.
     */
    public static UserLoginFragment newInstance(boolean firstime) {
        // Storing the flag in the arguments Bundle lets it survive fragment recreation, unlike a
        // constructor parameter.
        UserLoginFragment fragment = new UserLoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(FIRST_TIME, firstime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor; firstTime then
        // stays false.
        if (getArguments() != null) {
            firstTime = getArguments().getBoolean(FIRST_TIME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_user_login,
            container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            // Reads the theme's background color for the status bar; -1 is the fallback when the
            // attribute is not resolved, and the TypedArray is recycled straight after use.
            TypedArray a = getActivity().obtainStyledAttributes(new int[]{R.attr.SBBackgroundColor});
            int background = a.getColor(0, -1);
            a.recycle();
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();

            // The toolbar must be installed as the support action bar before getSupportActionBar()
            // is used below, or those calls would have no bar to act on.
            appCompatActivity.setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));

            appCompatActivity.getSupportActionBar().setTitle(R.string.USER_NAVTITLE_LOGIN);
            appCompatActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Window.setStatusBarColor exists only from API 21, so older devices keep their
            // default status bar.
            if (Build.VERSION.SDK_INT >= 21) {
                getActivity().getWindow().setStatusBarColor(background);
            }

            userEdit = (EditText) view.findViewById(R.id.userNameEdit);
            passwordEdit = (EditText) view.findViewById(R.id.passwordEdit);
            parentLayout = (RelativeLayout) view.findViewById(R.id.parentLayout);
            // Registering the fragment itself on both fields is what drives onTextChanged.
            userEdit.addTextChangedListener(this);
            passwordEdit.addTextChangedListener(this);

            loginButton = (ProgressButton) view.findViewById(R.id.startButton);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Guards against a click arriving while the button is disabled.
                    if (!loginButton.isEnabled()) return;

                    // Connectivity is checked here before any input checks; login() checks it
                    // again before the network calls.
                    if (!ContextUtils.isConnected(getContext())) {
                        showDialog("No Internet Connection",
                            getResources().getString(R.string.GENERAL_ALERT_MESSAGE_NO_INTERNET));
                        return;
                    }

                    String user = userEdit.getText().toString().trim();
                    String password = passwordEdit.getText().toString().trim();

                    if (user.isEmpty()) {
                        showDialog(getResources().getString(R.string.GENERAL_ALERT_TITLE_TRY_AGAIN),
                            "You didn't provide an email address."
                        );
                        return;
                    }

                    if (password.isEmpty()) {
                        showDialog(getResources().getString(R.string.GENERAL_ALERT_TITLE_TRY_AGAIN),
                            "You didn't provide a password");
                        return;
                    }

                    // Progress is shown first, because login() may fail at once and call
                    // showProgress(false); the keyboard is hidden after the asynchronous work has
                    // started.
                    showProgress(true);
                    login(user, password);
                    ActivityUtils.hideSoftKeyboard((AppCompatActivity) getActivity());
                }
            });

        ActivityUtils.showSoftKeyboard((AppCompatActivity) getActivity(), userEdit);

        TextView forgetTextView = (TextView) view.findViewById(R.id.forgetButton);
        forgetTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends code 25 to the hosting activity's listener; the activity decides what
                // happens next.
                onUserInteractionListener.OnFragmentInteraction(25);
            }
        });
    }

    /**
     * With show=true, every child of parentLayout except the button and the toolbar is dimmed to
     * 0.4 alpha. With false, every child except the button goes back to 1.0, the toolbar included,
     * which was never dimmed. The button shows its own progress state instead.
     */
    public void showProgress(boolean show) {

        loginButton.setInProgress(show);
        if(show) {
            for(int i =0; i<parentLayout.getChildCount(); i++) {
                View view = parentLayout.getChildAt(i);
                if(view != loginButton && view.getId() != R.id.toolbar)
                    view.setAlpha(0.4f);
            }

        }
        else {
            for(int i =0; i<parentLayout.getChildCount(); i++) {
                View view = parentLayout.getChildAt(i);
                if(view != loginButton)
                    view.setAlpha(1.0f);
            }

        }
    }



    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnUserInteractionListener; a failed cast is passed
            // to Utils.throwClassCastException with a message.
            onUserInteractionListener = (OnUserInteractionListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(), "must implement OnUserInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Dismisses any open dialog before detaching, so no dialog stays on screen for a fragment
        // that is no longer attached.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Cleared so late Parse callbacks see null; the save callback checks for null before
        // calling onLogin.
        onUserInteractionListener = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Hides the keyboard whenever the fragment pauses, for example when it leaves the screen
        // or the app goes to the background.
        ActivityUtils.hideSoftKeyboard((AppCompatActivity) getActivity());
        super.onPause();
    }

    private void login(final String user, final String password) {
        // Shown for the whole chain; showDialog hides it again whenever a dialog is shown.
        progressBar.setVisibility(View.VISIBLE);
        // The normalized value, not the raw input, is used both for the email check and as the
        // login name.
        final String lowerCaseAndNoSpaces = StringUtils.lowerCaseAndNoSpaces(user);

        // The checks run in order: email format, then connectivity, then whether a user is already
        // authenticated, and only one branch runs. Each failing check ends in the try-again
        // dialog, which also clears the progress state.
        if(!StringUtils.checkEmail(lowerCaseAndNoSpaces)) {
            showTryAgainDialog(ContextUtils.getStringRes(getContext(), R.string.USER_LOGIN_ALERT_MESSAGE_INVALID_EMAIL));
        } else if (!ContextUtils.isConnected(getContext())) {
            showTryAgainDialog(ContextUtils.getStringRes(getContext(), R.string.GENERAL_ALERT_TITLE_NO_INTERNET));
        } else if (ParseUtilities.INSTANCE.getCurrentUser().isAuthenticated()) {
            // Runs before the current user is deleted and replaced.
            SBAnalyticsUtils.INSTANCE.deleteMixpanelAnonymousProfile();
            // Delete the current user, then log it out before logging in.
            ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null)
                        ParseErrorHandler.INSTANCE.handleParseError(e);

                    logoutCurrentUserAndLoginExistingUser(lowerCaseAndNoSpaces, password);
                }
            });
        } else {
            // Without an authenticated user there is nothing to delete or log out, so the login
            // runs directly.
            SbLog.loge("User wasn't authenticated i.e not logged in");
            loginExistingUserAndSave(lowerCaseAndNoSpaces, password);
        }

    }

    /**
     * INVALID_SESSION_TOKEN counts as already logged out and the login proceeds. Any other logout
     * error goes to ParseErrorHandler, shows the try-again dialog and ends the chain.
     */
    private void logoutCurrentUserAndLoginExistingUser(final String user, final String password) {
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null && e.getCode() != ParseException.INVALID_SESSION_TOKEN) {
                    ParseErrorHandler.INSTANCE.handleParseError(e);
                    showTryAgainDialog(e.getLocalizedMessage());
                } else
                    loginExistingUserAndSave(user, password);
            }
        });
    }

    private void loginExistingUserAndSave(String user, String password) {
        // Success needs both a null exception and a non-null user. Every other outcome, whatever
        // the error code, shows the incorrect-password message.
        ParseUser.logInInBackground(user, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null && user != null) {
                    SbLog.log(TAG, "Existing user is logged in now");
                    // The logged-in user is saved before success is reported. Only a successful
                    // save updates the installation properties, records the login for analytics
                    // and notifies the activity; a failed save shows the save-error dialog.
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                ParseUtilities.INSTANCE.addTargetingPropertiesToInstallation();
                                SBAnalyticsUtils.INSTANCE.userLoggedIn();
                                // The callback can arrive after onDetach has cleared the listener,
                                // so null is checked first.
                                if (onUserInteractionListener != null)
                                    onUserInteractionListener.onLogin();
                            } else {
                                showTryAgainDialog(ContextUtils.getStringRes(getContext(), R.string.LOGIN_ERROR_SAVE_USERDATA_TITLE));
                            }
                        }
                    });
                } else {
                    showTryAgainDialog(ContextUtils.getStringRes(getContext(), R.string.USER_LOGIN_ALERT_MESSAGE_INCORRECT_PASSWORD));
                }
            }
        });
    }



    /**
     * isAdded() is checked because Parse callbacks can arrive after the fragment has been removed,
     * when getContext() and the views are no longer usable. It also turns off the progress state,
     * so the user can try again.
     */
    private void showTryAgainDialog(final String message) {

        if(isAdded()) {

            showDialog(ContextUtils.getStringRes(getContext(), R.string.GENERAL_ALERT_TITLE_TRY_AGAIN), message);
            showProgress(false);
        }
    }

    private void showDialog(final String title, final String message) {

        // Any dialog, including the early validation ones, hides the progress bar first.
        if (progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.GONE);

        // Without an activity no dialog is built, and the dialog field keeps its previous value.
        if (getActivity() != null)
            dialog = new MaterialDialog.Builder(getActivity())
                .title(title)
                .content(message)
                .positiveText(R.string.GENERAL_ACKNOWLEDGE)
                .show();
    }
}
