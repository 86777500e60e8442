/*
 * Runs the account-settings screen. onCreateView builds a code-to-name map from paired string
 * arrays, creates UserEditAdapter with the current Parse user and acts as its RowListener. A
 * global-settings fetch picks which boolean user field means the email is verified and passes it
 * to the adapter. Meanwhile a Timer refetches the user every ten seconds and rebinds the header
 * when that field changes. Clicks open the camera, log out, resend verification or delete the
 * account; the Parse calls involved run in the background, and their callbacks refresh the
 * adapter, post a UserEvent or notify the host activity through OnFragmentInteractionListener,
 * which onAttach requires.
 */
package com.fendebex.pulse.ui.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.desmond.squarecamera.CameraActivity;
import com.parse.DeleteCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogOutCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obroro.ss.commons.parse.OneParseObjectQueryResultListener;
import com.obroro.ss.commons.util.SbLog;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.utilities.ImageUtilities;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.analytics.SBAnalyticsUtils;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.obroro.fendebex.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class UserEditFragment extends Fragment implements UserEditAdapter.RowListener {

    UserEditAdapter adapter;
    RecyclerView recyclerView;
    OnFragmentInteractionListener mListener;
    /**
     * User field checked for email verification by the timer and the resend logic. It starts as
     * "emailVerified" while the adapter starts with "customEmailVerified"; the global-settings
     * callback then sets both to the same value.
     */
    String VERIFICATION_TAG = "emailVerified";
    /**
     * Polling timer, created at most once per fragment instance and cancelled in onDestroy.
     */
    Timer myTimer;

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static UserEditFragment newInstance() {
        UserEditFragment fragment = new UserEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent intent) {
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            Uri imageUri = intent.getData();
            if (imageUri != null) {
                // The image bytes are uploaded first as image.jpg. Only after that upload succeeds
                // is the file put on the user and the user saved.
                byte[] fileBytes = ImageUtilities.getBytesFromUri(getContext(), imageUri);
                final ParseFile parseFile = new ParseFile("image.jpg", fileBytes);
                final ParseUser currentUser = ParseUtilities.INSTANCE.getCurrentUser();
                parseFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            currentUser.put("imageFile", parseFile);
                            currentUser.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // After the user save succeeds, the header is rebound and
                                        // a DETAILS_CHANGED event with showToast false goes out on
                                        // the default EventBus.
                                        adapter.setPhoto();
                                        EventBus.getDefault().post(new UserEvent(UserEvent.DETAILS_CHANGED, false));
                                    } else {
                                        SbLog.log("can't update user");
                                    }
                                }
                            });
                        } else {
                            SbLog.log("Can't find file!");
                        }
                    }
                });
            } else {
                // An OK result without a data Uri is only reported as a non-fatal issue.
                SbLog.logToCloudNonFatalIssue("UserParentFragment", "null photo Uri");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_edit, container, false);

        // Assumes the host is a BaseActivity; the up arrow and screen title are set only when it
        // has an action bar.
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.USER_SETTINGS_NAVTITLE));
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        DividerDecoration dividerItemDecoration = new DividerDecoration(getContext());
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Labels for the nine editable rows, passed to the adapter as its data.
        String[] titles = getResources().getStringArray(R.array.USER_EDIT_LABELS);

        HashMap<String, String> map = new HashMap<>();
        String[] instruments = getResources().getStringArray(R.array.INSTRUMENTS);
        String[] instrumentCodes = getResources().getStringArray(R.array.INSTRUMENT_CODES);
        String[] levels = getResources().getStringArray(R.array.LEVEL);
        String[] levelCodes = getResources().getStringArray(R.array.LEVEL_CODES);
        String[] genders = getResources().getStringArray(R.array.GENDERS);
        String[] genderCodes = getResources().getStringArray(R.array.GENDER_CODES);
        String[] musicStyles = getResources().getStringArray(R.array.MUSIC_STYLES);
        String[] musicStyleCodes = getResources().getStringArray(R.array.MUSIC_STYLE_CODES);
        // Builds one map from four pairs of parallel arrays, with name[i] stored under code[i].
        // The loop runs to the longer of instruments and music styles, so levels and genders are
        // added only up to that count. Each code array must be at least as long as its name array,
        // and a code shared by two categories keeps the name put last in loop order.
        int maxCount = instruments.length > musicStyles.length ? instruments.length : musicStyles.length;

        for (int i = 0; i < maxCount; i++) {
            if (i < instruments.length) {
                map.put(instrumentCodes[i], instruments[i]);
            }
            if (i < levels.length) {
                map.put(levelCodes[i], levels[i]);
            }
            if (i < genders.length) {
                map.put(genderCodes[i], genders[i]);
            }
            if (i < musicStyles.length) {
                map.put(musicStyleCodes[i], musicStyles[i]);
            }
        }

        // The adapter keeps the user returned here for its rows, and the map for translating
        // codes.
        adapter = new UserEditAdapter(this, titles, ParseUtilities.INSTANCE.getCurrentUser(), map);
        recyclerView.setAdapter(adapter);

        // useLegacyEmailConfirmation picks "emailVerified", and anything else picks
        // "customEmailVerified"; the adapter is told either way, so the header rebinds. On error
        // both values stay as they were.
        ParseUtilities.INSTANCE.getAppGlobalSettings(new OneParseObjectQueryResultListener() {
            @Override
            public void onSuccess(ParseObject object) {
                if (object.getBoolean("useLegacyEmailConfirmation")) {
                    VERIFICATION_TAG = "emailVerified";
                    adapter.setEmailVerificationTag(VERIFICATION_TAG);
                } else {
                    VERIFICATION_TAG = "customEmailVerified";
                    adapter.setEmailVerificationTag(VERIFICATION_TAG);
                }
            }

            @Override
            public void onError(ParseException exception) {
                SbLog.log(exception);
            }
        });

        // The null check keeps one timer per fragment instance even if the view is recreated; it
        // runs immediately and then every 10000 ms until onDestroy.
        if (myTimer == null) {
            myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final ParseUser user = ParseUtilities.INSTANCE.getCurrentUser();
                    if (ParseUtilities.INSTANCE.isRegistered()) {
                        // The flag is read before the fetch and compared after it, so the header
                        // is rebound only when the fetched value differs. An unregistered user or
                        // a failed fetch changes nothing.
                        final boolean wasVerified = user.getBoolean(VERIFICATION_TAG);
                        user.fetchInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {
                                if (object != null && e == null) {
                                    final ParseUser parseUser = (ParseUser) object;
                                    final boolean isVerified = parseUser.getBoolean(VERIFICATION_TAG);
                                    if (wasVerified != isVerified) {
                                        adapter.notifyItemChanged(0);
                                    }
                                }
                            }
                        });
                    }
                }
            }, 0, 10000);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Stops further polling; a fetch already in flight can still call back afterwards.
        myTimer.cancel();
        myTimer = null;
        super.onDestroy();
    }

    /**
     * Rebinds the header photo through the adapter, which exists only once onCreateView has run.
     */
    public void setPhoto() {
        adapter.setPhoto();
    }

    @Override
    public void onRowClicked(int position) {
        // Translates the adapter's data index 0 to 8 into the fixed interaction code the host
        // receives; for example, index 5 sends 28, and any other index sends -1.
        int interactionCode = -1;
        switch (position) {
            case 0:
                interactionCode = 13;
                break;
            case 1:
                interactionCode = 14;
                break;
            case 2:
                interactionCode = 15;
                break;
            case 3:
                interactionCode = 16;
                break;
            case 4:
                interactionCode = 17;
                break;
            case 5:
                interactionCode = 28;
                break;
            case 6:
                interactionCode = 20;
                break;
            case 7:
                interactionCode = 21;
                break;
            case 8:
                interactionCode = 22;
                break;
        }

        mListener.onFragmentInteraction(interactionCode);
    }

    @Override
    public void onPhotoClicked() {
        // Opens the camera screen with request code 0; onActivityResult treats any OK result as a
        // photo without checking that code.
        getActivity().startActivityForResult(new Intent(getActivity(), CameraActivity.class), 0);
    }

    @Override
    public void onLogOut(final boolean userInitiated) {

        // mListener is checked because logout may finish after the fragment is detached; the
        // analytics call runs whenever logout succeeds.
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    if (mListener != null) {
                        mListener.onLogout(userInitiated);
                    }
                    SBAnalyticsUtils.INSTANCE.onUserLoggedOut(getContext());
                } else {
                    SbLog.log(e);
                }
            }
        });
    }

    @Override
    public void onResendVerificationEmail() {

        // Builds the request from the current user; a missing name or token becomes an empty
        // string, so no parameter is null.
        final ParseUser user = ParseUtilities.INSTANCE.getCurrentUser();

        final String userEmail = user.getEmail();
        String completeName = user.getString("completeName");
        String accessToken = user.getString("confirmationToken");
        if (completeName == null) {
            completeName = "";
        }
        if (accessToken == null) {
            accessToken = "";
        }
        // The path follows VERIFICATION_TAG: "customEmailVerified" calls the
        // resendVerificationEmail cloud function, and any other value uses the email swap below.
        if (VERIFICATION_TAG.equals("customEmailVerified")) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("toEmail", userEmail);
            params.put("toName", completeName);
            params.put("accessToken", accessToken);

            // Only the outcome is logged; this path shows the user no dialog.
            ParseCloud.callFunctionInBackground("resendVerificationEmail", params, new FunctionCallback<HashMap<String, Object>>() {
                @Override
                public void done(HashMap<String, Object> map, ParseException e) {
                    if (e != null) {
                        SbLog.loge(e.getMessage());
                    } else if (map != null) {
                        SbLog.log("Success");
                    }
                }
            });
        } else {
            // Switching the email to a random one and back makes the server send a new verification email
            user.setEmail(String.format("%s@%s.com", UUID.randomUUID().toString(), UUID.randomUUID().toString()));
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    final ParseException firstError = e;
                    // The original address is set back in the first save's callback whether that
                    // save failed or not. If both saves fail, the second error is the one logged.
                    user.setEmail(userEmail);
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // The dialog is shown only if both saves succeeded and the fragment is
                            // still attached when the save returns.
                            if (e != null || firstError != null) {
                                SbLog.log(e != null ? e : firstError);
                                return;
                            }
                            if (getContext() != null) {
                                AlertDialogWrapper.Builder alertDialog = new AlertDialogWrapper.Builder(getContext());
                                alertDialog.setTitle(getResources().getString(R.string.USER_SETUP_ALERT_TITLE_EMAIL_VERIFICATION));
                                alertDialog.setMessage(getResources().getString(R.string.USER_SETUP_ALERT_MESSAGE_EMAIL_VERIFICATION));
                                alertDialog.setPositiveButton(R.string.GENERAL_ACKNOWLEDGE, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                // Showing Alert Message
                                alertDialog.create().show();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDelete() {
        // Asks for confirmation first; the negative button has no listener, so it only closes the
        // dialog.
        Context context = getContext();
        AlertDialogWrapper.Builder alertDialog = new AlertDialogWrapper.Builder(context);
        alertDialog.setMessage(getResources().getString(R.string.USER_ACTIONSHEET_TITLE_DELETE_USER));
        alertDialog.setPositiveButton(R.string.LIBRARY_ACTIONSHEET_BUTTON_DELETE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Deletes the current user on the server and then logs out with userInitiated
                // false; a failed delete is only logged, and no logout follows.
                ParseUtilities.INSTANCE.getCurrentUser().deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            onLogOut(false);
                        } else {
                            SbLog.log(e);
                        }
                    }
                });


            }
        });
        alertDialog.setNegativeButton(R.string.cancel, null);
        // Showing Alert Message
        alertDialog.create().show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnFragmentInteractionListener; a failed cast is
            // passed to Utils.throwClassCastException with the activity and a message.
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(), "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that a logout finishing after detach skips the host notification.
        mListener = null;
        super.onDetach();
    }

}
