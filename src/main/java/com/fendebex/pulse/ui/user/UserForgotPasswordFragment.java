/*
 * Sends a password-reset request for the email typed into a single field and reports the result in
 * an acknowledge-only dialog. The send button is enabled only while the field is non-empty, and a
 * click checks the email format before calling ParseUser.requestPasswordResetInBackground. The
 * fragment must be built with newInstance, because onCreateView reads the FIRST_TIME argument.
 * Back navigation relaunches UserActivity with a login action, passes that flag along, and
 * finishes the current activity.
 */
package com.fendebex.pulse.ui.user;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.obroro.ss.commons.util.StringUtils;
import com.fendebex.pulse.ui.common.interfaces.OnKeyBackListener;
import com.fendebex.pulse.ui.common.interfaces.OnUserInteractionListener;
import com.fendebex.pulse.ui.common.views.ProgressButton;
import com.fendebex.pulse.utilities.Utils;
import com.obroro.fendebex.R;

public class UserForgotPasswordFragment extends Fragment implements OnKeyBackListener {
    /**
     * Argument key that newInstance writes and onCreateView reads; it is forwarded as an extra
     * when going back.
     */
    public static final String FIRST_TIME = "first_time";
    private boolean firstTime;

    ProgressButton sendButton;
    MaterialDialog dialog;
    private OnUserInteractionListener
            mListener;
    public static final int DIALOG_FRAGMENT = 1;
    private Toolbar toolbar;


    /**
     * Instead of popping the back stack, this starts a fresh UserActivity with NEW_TASK and
     * CLEAR_TOP, plays a left-to-right slide, finishes the current activity, and always returns
     * true.
     */
    @Override public boolean onBackPressed() {
        Intent userIntent = new Intent( getActivity() , UserActivity.class );
        userIntent.setAction( "com.fendebex.p4ulse.ACTION_USER_LOGIN" );
        userIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        userIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        userIntent.putExtra( "com.fendebex.pulse.FIRST_TIME" , firstTime );
        startActivity( userIntent );
        getActivity().overridePendingTransition( R.anim.slide_in_left , R.anim.slide_out_right );
        getActivity().finish();
        return true;
    }


    /**
     * Creating the fragment any other way leaves getArguments null, and onCreateView would then
     * throw.
     */
    public static UserForgotPasswordFragment newInstance( boolean firstTime ) {
        UserForgotPasswordFragment fragment = new UserForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putBoolean( FIRST_TIME , firstTime );
        fragment.setArguments( args );
        return fragment;
    }

    public UserForgotPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater , final ViewGroup container ,
            Bundle savedInstanceState ) {
        firstTime = getArguments().getBoolean( FIRST_TIME );
        final View view =
                inflater.inflate( R.layout.fragment_user_forgot_password , container , false );

        // Reads a theme colour for the status bar, falling back to white if the attribute is not
        // set; the array must be recycled after use.
        TypedArray typedArray = getActivity().obtainStyledAttributes(
                new int[] { R.attr.SBSecondaryBackgroundColor } );

        int backgroundColor = typedArray.getColor( 0 , Color.WHITE );
        typedArray.recycle();
        final EditText editText = (EditText) view.findViewById( R.id.userNameEdit );

        toolbar = (Toolbar) view.findViewById( R.id.toolbar );
        ((AppCompatActivity) getActivity()).setSupportActionBar( toolbar );
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled( false );
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled( true );


        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            getActivity().getWindow().setStatusBarColor( backgroundColor );
        }
        editText.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s , int start , int count ,
                    int after ) {
            }

            @Override
            public void onTextChanged( CharSequence s , int start , int before , int count ) {
                // sendButton is assigned only after this listener is attached, but text changes
                // fire after onCreateView returns, so the field is set by then.
                if ( editText.getText() != null && !editText.getText().toString().isEmpty() ) {
                    sendButton.setEnabled( true );
                } else {
                    sendButton.setEnabled( false );
                }
            }

            @Override
            public void afterTextChanged( Editable s ) {
                // Nothing
            }
        } );

        sendButton = (ProgressButton) view.findViewById( R.id.sendButton );
        sendButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The format check below is what separates an invalid address, for example "a@",
                // from one that actually reaches the Parse request.
                if ( sendButton.isEnabled() ) {
                    // Check if any of the Edits fields are empty.
                    String userEmail = editText.getText().toString();
                    if ( !userEmail.isEmpty() ) {
                        if ( StringUtils.checkEmail( userEmail ) ) {
                            ParseUser.requestPasswordResetInBackground(
                                    userEmail , new RequestPasswordResetCallback() {
                                        // Every non-null ParseException, whatever its cause,
                                        // produces the same invalid-email message.
                                        public void done( com.parse.ParseException e ) {
                                            // The user may have left the screen meanwhile.
                                            if ( !isAdded() ) {
                                                return;
                                            }
                                            if ( e == null ) {
                                                // An email was successfully sent with reset instructions.
                                                showDialog(
                                                        getResources().getString(
                                                                R.string.USER_LOGIN_ALERT_TITLE_PASSWORD_RESET_SENT ) ,
                                                        getResources().getString(
                                                                R.string.USER_LOGIN_ALERT_MESSAGE_PASSWORD_RESET_SENT ) );

                                            } else {
                                                // Something went wrong with the reset request.
                                                showDialog(
                                                        getResources().getString(
                                                                R.string.GENERAL_ALERT_TITLE_TRY_AGAIN ) ,
                                                        getResources().getString(
                                                                R.string.USER_LOGIN_ALERT_MESSAGE_FORGOT_PASSWORD_INVALID_EMAIL ) );
                                            }
                                        }
                                    } );
                        } else {
                            showDialog(
                                    getResources().getString( R.string.GENERAL_ALERT_TITLE_TRY_AGAIN ) ,
                                    getResources().getString(
                                            R.string.USER_LOGIN_ALERT_MESSAGE_FORGOT_PASSWORD_INVALID_EMAIL ) );
                        }
                    } else {
                        // Unlike the format failure above, an empty field uses the setup screen's
                        // invalid-email text.
                        showDialog(
                                getResources().getString( R.string.GENERAL_ALERT_TITLE_TRY_AGAIN ) ,
                                getResources().getString(
                                        R.string.USER_SETUP_POPUP_INVALID_EMAIL ) );
                    }
                }
            }
        } );

        return view;
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        try {
            mListener = (OnUserInteractionListener) getActivity();
        } catch ( ClassCastException e ) {
            Utils.throwClassCastException( getActivity() , "must implement OnUserInteractionListener" );
        }
    }

    /**
     * The dialog and listener are released here so that neither outlives the attachment to the
     * activity.
     */
    @Override public void onDetach() {
        if ( dialog != null ) {
            dialog.dismiss();
            dialog = null;
        }
        mListener = null;
        super.onDetach();
    }


    private void showDialog( String title , String message ) {
        setProgress( false );
        dialog = new MaterialDialog.Builder( getActivity() )
                .title( title )
                .content( message )
                .positiveText( R.string.GENERAL_ACKNOWLEDGE )
                .show();
    }

    public void setProgress( boolean isInProgress ) {
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction( int position );

        void onLogin();
    }
}
