/*
 * Collects a new account's name, email and password, along with terms consent and a newsletter
 * choice, and keeps the finish button and the menu's next action enabled only while all three
 * fields are non-empty and consent is ticked. The finish button and the next action share one
 * click path, which checks the email format and passes the credentials to the parent
 * UserParentFragment through tryToSignUp, dimming the form while that runs. The public methods
 * updateButtons, showEmailExistsError and showParseErrorDialog report the sign-up outcome back on
 * screen. isButtonEnabled mirrors the button state for onPrepareOptionsMenu, and the two dialog
 * fields are dismissed on detach.
 */
package com.fendebex.pulse.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.StringUtils;
import com.fendebex.pulse.ui.common.views.ProgressButton;
import com.fendebex.pulse.ui.onboarding.OnboardingActivity;
import com.obroro.fendebex.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class UserFinishRegistrationFragment extends Fragment implements TextWatcher {

    /**
     * Also triggered by the next menu item through callOnClick, so both entry points share one
     * click handler.
     */
    ProgressButton finishButton;

    /**
     * Container whose children, except the last, are dimmed while a request is in progress.
     */
    RelativeLayout parentLayout;
    EditText nameEdit;
    EditText emailEdit;
    EditText passwordEdit;
    /**
     * Mirrors the terms checkbox and is one of the four conditions checkFields requires.
     */
    boolean agreeToTerms;
    /**
     * Most recent error or info alert from showDialog, kept so onDetach can dismiss it.
     */
    MaterialDialog dialog;
    MaterialDialog successDialog;
    /**
     * Read by onPrepareOptionsMenu to enable or disable the next menu item, so it must be updated
     * before each invalidateOptionsMenu call.
     */
    boolean isButtonEnabled;

    public UserFinishRegistrationFragment() {
        // Required empty public constructor
    }

    public static UserFinishRegistrationFragment newInstance() {
        UserFinishRegistrationFragment fragment = new UserFinishRegistrationFragment();
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater , ViewGroup container ,
            Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.fragment_user_finish , container , false );
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu( true );
        nameEdit = (EditText) view.findViewById( R.id.nameEdit );
        emailEdit = (EditText) view.findViewById( R.id.emailEdit );
        passwordEdit = (EditText) view.findViewById( R.id.passwordEdit );
        parentLayout = (RelativeLayout) view.findViewById( R.id.parentLayout );

        // All three fields share this fragment as their watcher, so any keystroke reruns
        // checkFields through onTextChanged.
        nameEdit.addTextChangedListener( this );
        emailEdit.addTextChangedListener( this );
        passwordEdit.addTextChangedListener( this );


        // "I agree to the FendeBex Terms of Use and Privacy Policy" in Text View
        TextView agreeTextView = (TextView) view.findViewById( R.id.agreeTextView );
        customTextView( agreeTextView );

        CheckBox agreeCheckBox = (CheckBox) view.findViewById( R.id.agreeCheckbox );
        // Each toggle re-evaluates the button state, since consent is required alongside the three
        // non-empty fields.
        agreeCheckBox.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
            @Override public void onCheckedChanged( CompoundButton buttonView , boolean isChecked ) {
                agreeToTerms = isChecked;
                checkFields();
            }
        } );
        final CheckBox subscribeCheckBox =
                (CheckBox) view.findViewById( R.id.subscribeCheckbox );
        // The host must be a UserParentFragment, or this cast throws when the box is toggled.
        subscribeCheckBox.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView , boolean isChecked ) {
                ((UserParentFragment) getParentFragment()).setNewsLetterPermission( isChecked );
            }
        } );

        finishButton = (ProgressButton) view.findViewById( R.id.nextButton );

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                getResources().getString( R.string.USER_SETUP_NAVTITLE_ACCOUNT_DETAILS ) );

        finishButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Consent is checked before the enabled state, so a missing consent shows the
                // legal-notice alert instead of doing nothing.
                if ( !agreeToTerms ) {
                    showDialog( getResources().getString( R.string.GENERAL_ALERT_TITLE_TRY_AGAIN ) ,
                            getResources().getString(
                                    R.string.USER_SETUP_ALERT_MESSAGE_LEGAL_NOTICE_CONSENT_REQUIRED ) );
                } else {
                    // Check if any of the Edits fields are empty.
                    if ( v.isEnabled() ) {
                        String userName = nameEdit.getText().toString();
                        String userEmail = emailEdit.getText().toString();
                        String userPassword = passwordEdit.getText().toString();
                        ((UserParentFragment) getParentFragment())
                                .setNewsLetterPermission( subscribeCheckBox.isChecked() );
                        if ( StringUtils.checkEmail( userEmail ) ) {
                            // Dims the form and turns off the menu action until the parent reports
                            // back through one of the public result methods.
                            setInProgress( true );
                            ((UserParentFragment) getParentFragment())
                                    .tryToSignUp( userName , userEmail , userPassword );
                        } else {
                            // A non-empty but badly formed email, such as "a@", ends here and
                            // never reaches tryToSignUp.
                            showDialog( getResources()
                                            .getString( R.string.GENERAL_ALERT_TITLE_TRY_AGAIN ) ,
                                    getResources().getString(
                                            R.string.USER_SETUP_POPUP_INVALID_EMAIL ) );

                        }
                    }
                }
            }
        } );
        return view;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu , MenuInflater inflater ) {
        inflater.inflate( R.menu.menu_register , menu );
        super.onCreateOptionsMenu( menu , inflater );
    }

    @Override
    public void onPrepareOptionsMenu( Menu menu ) {
        // Assumes menu_register contains nextAction, since findItem would otherwise return null.
        MenuItem nextItem = menu.findItem( R.id.nextAction );
        nextItem.setEnabled( isButtonEnabled );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case R.id.nextAction:
                // Any other item returns false, leaving it unhandled here.
                finishButton.callOnClick();
                return true;
        }
        return false;
    }

    /**
     * Toggles the progress look and the menu action together; showDialog calls it with false
     * before showing any alert.
     */
    public void setInProgress( boolean isInProgress ) {
        finishButton.setInProgress( isInProgress );

        // The bound stops one short, so the last child keeps full opacity; with five children,
        // indices 0 to 3 fade to 0.15 while index 4 stays at 1.
        for ( int i = 0; i < parentLayout.getChildCount() - 1; i++ ) {
            parentLayout.getChildAt( i ).setAlpha( isInProgress ? 0.15f : 1f );
        }
        // Ending progress sets the flag to true directly, without going through checkFields.
        isButtonEnabled = !isInProgress;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Relabels the finish button, then after 2000 ms disables it, clears the progress look and
     * shows a non-cancelable email-verification dialog.
     */
    public void updateButtons() {
        finishButton.setText(
                getString( R.string.USER_SETUP_NEXT_BUTTON_LOGIN_TITLE ) );

        // A Handler made with no arguments posts to the looper of the calling thread.
        new Handler().postDelayed( new Runnable() {
            public void run() {
                // The user may have left the screen during the delay.
                if ( !isAdded() ) {
                    return;
                }
                finishButton.setEnabled( false , "Logged In" );
                isButtonEnabled = false;
                setInProgress( false );
                getActivity().invalidateOptionsMenu();
                String title = getResources().getString(
                        R.string.USER_SETUP_ALERT_TITLE_EMAIL_VERIFICATION );
                // Because the dialog cannot be cancelled, its acknowledge button is the only way
                // forward, and it calls UserActivity.onSignUp.
                successDialog = new MaterialDialog.Builder( getActivity() )
                        .title( title )
                        .content( getResources().getString(
                                R.string.USER_SETUP_ALERT_MESSAGE_PREFIX_EMAIL_VERIFICATION_THANK_YOU )
                                + " " + getResources().getString(
                                R.string.USER_SETUP_ALERT_MESSAGE_EMAIL_VERIFICATION ) )
                        .positiveText( R.string.GENERAL_ACKNOWLEDGE ).onPositive(
                                new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(
                                            MaterialDialog dialog , DialogAction which ) {
                                        // The null check covers the dialog being tapped after the
                                        // fragment has lost its activity; the cast requires the
                                        // host to be a UserActivity.
                                        if (getActivity() != null)
                                        ((UserActivity)getActivity()).onSignUp();
                                    }
                                } )
                        .cancelable( false )
                        .show();
            }
        } , 2 * 1000 );
    }

    public void showEmailExistsError() {
        showDialog( getResources().getString( R.string.GENERAL_ALERT_TITLE_TRY_AGAIN ) ,
                getResources().getString( R.string.USER_SETUP_ALERT_MESSAGE_EMAIL_TAKEN ) );
    }

    /**
     * The raw error text is logged as a non-fatal issue and then shown unchanged as the alert
     * body.
     */
    public void showParseErrorDialog( String parseError ) {
        String title =
                getResources().getString( R.string.USER_SETUP_ALERT_TITLE_TRY_AGAIN );
        SbLog.logToCloudNonFatalIssue( "ParseError: " + parseError );
        showDialog( title , parseError );
    }

    /**
     * Each call replaces the field, so only the latest alert is tracked for dismissal in onDetach.
     */
    private void showDialog( String title , String message ) {
        setInProgress( false );
        dialog = new MaterialDialog.Builder( getActivity() )
                .title( title )
                .content( message )
                .positiveText( R.string.GENERAL_ACKNOWLEDGE )
                .show();
    }

    /**
     * Dismissing here keeps open dialogs from holding on to a window that belongs to the departing
     * activity.
     */
    @Override public void onDetach() {
        if ( dialog != null ) {
            dialog.dismiss();
            dialog = null;
        }
        if ( successDialog != null ) {
            successDialog.dismiss();
            successDialog = null;
        }
        super.onDetach();
    }

    /**
     * Looks up both linkable phrases inside the full legal sentence and makes each one open
     * OnboardingActivity with its own action.
     */
    private void customTextView( TextView view ) {
        String terms = getResources().getString(
                R.string.USER_SETUP_ACCOUNT_DETAILS_LINKABLE_TEXT_TERMS_OF_USE );
        String policy = getResources().getString(
                R.string.USER_SETUP_ACCOUNT_DETAILS_LINKABLE_TEXT_PRIVACY_POLICY );
        String text = getResources().getString(
                R.string.USER_SETUP_LEGAL_NOTICE_FULL );

        try {
            SpannableStringBuilder spanTxt = new SpannableStringBuilder( text );
            // If a phrase is missing from the sentence, indexOf returns -1, the negative start
            // makes setSpan throw, and the catch block builds the fixed sentence instead.
            int start = text.indexOf( terms );
            int end = start + terms.length();
            // Flag 0 gives the span the default exclusive-exclusive behaviour, which is enough
            // because this text is never edited.
            spanTxt.setSpan( new ClickableSpan() {
                @Override
                public void onClick( View widget ) {
                    Intent termsIntent =
                            new Intent( getActivity() , OnboardingActivity.class );
                    termsIntent.setAction( "com.fendebex.pulse.ACTION_USER_TERMS_OF_USE" );
                    startActivity( termsIntent );
                }
            } , start , end , 0 );
            spanTxt.setSpan( new ForegroundColorSpan(
                            ContextCompat.getColor( getContext() , R.color.SBTeal ) ) , start , end,
                    // sets text color
                    0 );

            start = text.indexOf( policy );
            end = start + policy.length();
            spanTxt.setSpan( new ClickableSpan() {
                @Override
                public void onClick( View widget ) {
                    Intent privacyIntent =
                            new Intent( getActivity() , OnboardingActivity.class );
                    privacyIntent.setAction( "com.fendebex.pulse.ACTION_USER_PRIVACY_POLICY" );
                    startActivity( privacyIntent );
                }
            } , start , end , 0 );
            spanTxt.setSpan( new ForegroundColorSpan(
                            ContextCompat.getColor( getContext() , R.color.SBTeal ) ) , start , end,
                    // sets text color
                    0 );

            // ClickableSpan only receives taps when the TextView uses a LinkMovementMethod.
            view.setMovementMethod( LinkMovementMethod.getInstance() );

            view.setText( spanTxt , TextView.BufferType.SPANNABLE );
        } catch ( Exception e ) {

            // Fixed offsets into this exact sentence: "Terms of Use" spans 24 to 36 (12 chars),
            // and "Privacy Policy" spans 41 to 55 (14 chars, ending at the sentence length).
            // Editing the text means recomputing them. This path sets no colour span.
            SpannableStringBuilder spanTxt = new SpannableStringBuilder(
                    "I agree to the Fendebex Terms of Use and Privacy Policy" );
            spanTxt.setSpan( new ClickableSpan() {
                        @Override public void onClick( View widget ) {
                            Intent termsIntent =
                                    new Intent( getActivity() , OnboardingActivity.class );
                            termsIntent.setAction( "com.fendebex.pulse.ACTION_USER_TERMS_OF_USE" );
                            startActivity( termsIntent );
                        }
                    } ,
                    24 , 36 , 0 );
            spanTxt.setSpan( new ClickableSpan() {
                        @Override public void onClick( View widget ) {
                            Intent privacyIntent =
                                    new Intent( getActivity() , OnboardingActivity.class );
                            privacyIntent.setAction( "com.fendebex.pulse.ACTION_USER_PRIVACY_POLICY" );
                            startActivity( privacyIntent );
                        }
                    } ,
                    41 , 55 , 0 );

            view.setMovementMethod( LinkMovementMethod.getInstance() );

            view.setText( spanTxt , TextView.BufferType.SPANNABLE );
        }
    }

    @Override public void beforeTextChanged( CharSequence s , int start , int count ,
            int after ) {

    }

    /**
     * Runs on every keystroke in any of the three fields, so the button state always follows the
     * current text.
     */
    @Override public void onTextChanged( CharSequence s , int start , int before , int count ) {
        checkFields();
    }

    @Override public void afterTextChanged( Editable s ) {

    }

    /**
     * The button and the menu flag are enabled only when name, email and password are all
     * non-empty and consent is ticked; for example, name "a" with an empty email disables both.
     */
    private void checkFields() {
        String userName = nameEdit.getText().toString();
        String userEmail = emailEdit.getText().toString();
        String userPassword = passwordEdit.getText().toString();
        if ( userName.isEmpty() || userEmail.isEmpty() ||
                userPassword.isEmpty() || !agreeToTerms ) {
            finishButton.setEnabled( false );
            isButtonEnabled = false;
        } else {
            finishButton.setEnabled( true );
            isButtonEnabled = true;
        }
        // Forces onPrepareOptionsMenu to run again so the next menu item picks up the new
        // isButtonEnabled value.
        getActivity().invalidateOptionsMenu();
    }
}
