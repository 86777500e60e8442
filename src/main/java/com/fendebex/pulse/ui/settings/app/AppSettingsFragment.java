/*
 * Reads six boolean preferences when the fragment is created and builds a vertical list whose
 * adapter gets the labels, descriptions, four of those flags and badge icons matched to the theme.
 * The fragment is the adapter's listener, and each callback either writes a preference, forwards
 * the change to the host activity through mListener, or shows a dialog. The host must implement
 * OnFragmentInteractionListener: onAttach casts it and onDetach clears it, so callbacks that use
 * mListener assume the fragment is attached. The flash toggle goes through a camera permission
 * check, and changeLEDFlash lets outside code apply a flash decision directly.
 */
package com.fendebex.pulse.ui.settings.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendebex.commons.util.DeviceUtils;
import com.fendebex.commons.util.SbLog;
import com.fendebex.commons.util.SharedPreferencesUtils;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.analytics.SBAnalyticsUtils;
import com.obroro.fendebex.R;

/*
    Fragment in which the user actually has access to the custom settings
    a Musician can choose. Usually maps onto preferences so that these
    values are hold throughout the lifecycle of the app

 */

public class AppSettingsFragment extends Fragment implements AppSettingsAdapter.AppSettingsListener {

    /**
     * Set in onAttach and cleared in onDetach; the forwarding callbacks dereference it without a
     * null check.
     */
    OnFragmentInteractionListener mListener;

    RecyclerView recyclerView;
    AppSettingsAdapter adapter;

    /**
     * Holds only the MIDI incompatibility dialog, so onDetach can dismiss it; the flash dialogs
     * are not kept here.
     */
    MaterialDialog dialog;
    /**
     * Snapshot of the preferences taken in onCreate; callbacks later write the preferences but do
     * not update these fields.
     */
    boolean lightTheme, screenFlash, screenOn, shakeToReset,
            isAbletonLinkEnabled, isMidiEnabled;

    /**
     * Request code passed to requestPermissions; the permission result callback receives this same
     * code to identify the request.
     */
    public static final int CAMERA_PERMISSION = 2;

    public AppSettingsFragment() {
    }

    public static AppSettingsFragment newInstance() {
        // The Bundle is empty, so the fragment depends on no arguments and takes all state from
        // preferences.
        AppSettingsFragment fragment = new AppSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every key defaults to false when it has never been written.
        lightTheme = SharedPreferencesUtils.getBoolean(getContext(), "light_theme", false);
        screenFlash = SharedPreferencesUtils.getBoolean(getContext(), "screen_flash", false);
        screenOn = SharedPreferencesUtils.getBoolean(getContext(), "screen_on", false);
        shakeToReset = SharedPreferencesUtils.getBoolean(getContext(), "shake_to_reset", false);
        isAbletonLinkEnabled = SharedPreferencesUtils.getBoolean(getContext(), "ableton_link_enabled", false);
        isMidiEnabled = SharedPreferencesUtils.getBoolean(getContext(), "midi_enabled", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_app_settings, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        // Casts the host to BaseActivity, so a host of any other type throws ClassCastException
        // here.
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(getResources().getString(R.string.APP_SETTINGS_NAVTITLE));
        }

        // Labels and descriptions are parallel arrays; the adapter pairs them by position.
        String[] settingsNames = getResources().getStringArray(R.array.APP_SETTINGS_LABELS);
        String[] settingsDescriptions = getResources().getStringArray(R.array.APP_SETTINGS_DESCRIPTIONS);
        Drawable linkBadge, midiBadge;

        // The light theme uses white badges and the dark theme black ones.
        if (lightTheme) {
            linkBadge = ContextCompat.getDrawable(getContext(),R.drawable.ic_link_badge_white);
            midiBadge = ContextCompat.getDrawable(getContext(),R.drawable.ic_midi_badge_white);
        } else {
            linkBadge = ContextCompat.getDrawable(getContext(),R.drawable.ic_link_badge_black);
            midiBadge = ContextCompat.getDrawable(getContext(),R.drawable.ic_midi_badge_black);
        }

        // Passing this fragment makes it the receiver of every AppSettingsListener callback from
        // the list rows.
        adapter = new AppSettingsAdapter(AppSettingsFragment.this, settingsNames, settingsDescriptions,
                lightTheme, screenFlash, screenOn, shakeToReset, linkBadge, midiBadge);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Takes the listener from getActivity() rather than the context argument; a host that
            // does not implement the interface is reported through Utils.throwClassCastException.
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(), "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Dismissing before detach keeps the dialog window from outliving the fragment's activity.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onThemeChanged(boolean isThemeLight) {
        // The preference is written before recreate so the recreated activity reads the new theme;
        // the analytics call still runs afterwards.
        SharedPreferencesUtils.setBoolean(getContext(), "light_theme", isThemeLight);
        String theme = isThemeLight ? "Light" : "Dark";
        if (getActivity() != null)
            getActivity().recreate();

        SBAnalyticsUtils.INSTANCE.trackThemeLight(theme);
    }

    @Override
    public void onScreenFlashChanged(boolean shouldScreenFlash) {
        SharedPreferencesUtils.setBoolean(getContext(), "screen_flash", shouldScreenFlash);

        // The screen flash setting is stored, then passed to the host as a full-screen option
        // change.
        mListener.onFullScreenOptionChanged(shouldScreenFlash);
    }

    @Override
    public void onGoToMetronomeTone() {
        // The host maps each integer code to a destination, so these codes must match what the
        // host handles.
        mListener.onFragmentInteraction(38);
    }

    @Override
    public void onGoToMetronomeCountIn() {
        mListener.onFragmentInteraction(52);
    }

    @Override
    public void onGoToAdvancedSettings() {
        mListener.onFragmentInteraction(44);
    }

    @Override
    public void onGoToAbletonLinkSettings() {
        mListener.onFragmentInteraction(46);
    }

    @Override
    public void onGoToMidiSettingsIfSupported() {
        // On a supported device it navigates with code 53; otherwise it shows the dialog only
        // while the fragment is attached to an activity.
        if (DeviceUtils.INSTANCE.deviceSupportsMidi(getContext())) {
            mListener.onFragmentInteraction(53);
        } else {
            if (isAdded() && getActivity() != null)
                dialog = new MaterialDialog.Builder(getActivity())
                        .title(R.string.GENERAL_DEVICE_INCOMPATIBILITY_ALERT_TITLE)
                        .content(R.string.MIDI_SETTINGS_OS_COMPATIBILITY_ALERT_MESSAGE)
                        .positiveText(R.string.GENERAL_ACKNOWLEDGE)
                        .buttonRippleColor(ContextCompat.getColor(getContext(), R.color.SBTeal))
                        .cancelable(true)
                        .show();
        }
    }

    @Override
    public void onMetronomeMuteChange(boolean isMetronomeSilenced) {
        // Muting is not stored here; the host handles it, and the change is tracked and logged.
        mListener.onMetronomeMute(isMetronomeSilenced);
        SBAnalyticsUtils.INSTANCE.trackSilentMetronome(isMetronomeSilenced);
        SbLog.log("Silent = " + isMetronomeSilenced);
    }

    @Override
    public void onFlashLedChanged(CompoundButton flashToggle, final boolean isTurnedOn) {

        // Find if the device has flash capabilities
        Boolean doesDeviceHasFlash = getActivity() != null && getActivity().getPackageManager() != null &&
                getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (doesDeviceHasFlash) {
            // Request the camera permission if it hasn't been granted yet
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                // With the permission missing and the toggle turned on, it asks directly when no
                // rationale is due; shouldShowRequestPermissionRationale is false on a first
                // request and after the user chose not to be asked again.
                if (isTurnedOn && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.CAMERA},
                            CAMERA_PERMISSION);
                } else {
                    // Turning on after an earlier denial shows a dialog leading to app settings,
                    // while turning off needs no permission and is forwarded directly.
                    if (isTurnedOn) {
                        AlertDialogWrapper.Builder alertDialogBuilder = new AlertDialogWrapper.Builder(getContext());

                        alertDialogBuilder.setTitle(getResources().getString(R.string.PERMISSION_MISSING));
                        alertDialogBuilder.setMessage(getResources().getString(R.string.CAMERA_PERMISSION_ALERT));
                        alertDialogBuilder.setPositiveButton(R.string.GENERAL_ACKNOWLEDGE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system details page for this package, where the user
                                // can grant the camera permission by hand.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling turns the adapter's flash toggle back off, since the
                                // permission is still missing.
                                adapter.disableFlash();
                            }
                        });
                        alertDialogBuilder.show();
                    } else {
                        mListener.onFlashLedChanged(isTurnedOn);
                    }
                }
            } else {
                mListener.onFlashLedChanged(isTurnedOn);
            }

        } else {
            // A device without a camera flash gets a message-only dialog, and its acknowledge
            // button does nothing beyond closing it.
            AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
            builder.setMessage(R.string.GENERAL_DEVICE_INCOMPATIBILITY_ALERT_TITLE);
            builder.setPositiveButton(R.string.GENERAL_ACKNOWLEDGE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            builder.create().show();
        }
    }

    @Override
    public void onScreenAlwaysOn(boolean isTurnedOn) {
        // Screen-always-on is not stored here; only the host receives it.
        mListener.onScreenAlwaysOn(isTurnedOn);
    }

    @Override
    public void onShakeToResetChange(boolean shouldShakeToReset) {
        // Shake to reset is only stored and is not forwarded to the host.
        SharedPreferencesUtils.setBoolean(getContext(), "shake_to_reset", shouldShakeToReset);
    }

    /**
     * Forwards the decision to the host and resets the adapter toggle only when it is off:
     * changeLEDFlash(false) forwards false and calls disableFlash, while changeLEDFlash(true) only
     * forwards.
     */
    public void changeLEDFlash(boolean isTurnedOn) {
        mListener.onFlashLedChanged(isTurnedOn);
        if (!isTurnedOn)
            adapter.disableFlash();
    }
}
