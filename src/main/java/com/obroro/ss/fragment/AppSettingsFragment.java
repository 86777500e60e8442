/*
 * Shows the app settings screen as a RecyclerView driven by AppSettingsAdapter. Toggle values are
 * read from shared preferences once in onCreate, and the theme decides which badge drawables are
 * used. Adapter callbacks either persist a preference, forward the change to the host activity
 * through OnFragmentInteractionListener, or both. Navigation requests to other settings screens
 * are sent as integer codes. The flash LED toggle checks for flash hardware and the camera
 * permission, then requests the permission or directs the user to the system settings page.
 */
package com.obroro.ss.fragment;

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
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.settings.app.AppSettingsAdapter;
import com.fendebex.pulse.utilities.Utils;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.DeviceUtils;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.SharedPreferencesUtils;

public class AppSettingsFragment extends Fragment implements AppSettingsAdapter.AppSettingsListener {

  /**
   * MIDI incompatibility dialog. It is kept so onDetach can dismiss it and it does not outlive the
   * activity.
   */
  MaterialDialog dialog;
  RecyclerView recyclerView;
  OnFragmentInteractionListener mListener;
  AppSettingsAdapter adapter;

  //Toggle values
  boolean lightTheme;
  /**
   * Toggle values read once in onCreate; the adapter receives them as they were at creation.
   */
  boolean screenFlash;
  boolean screenOn;
  boolean shakeToReset;
  boolean isAbletonLinkEnabled;
  boolean isMidiEnabled;

  /**
   * Request code passed to ActivityCompat.requestPermissions, so it returns in the host activity's
   * permission result callback.
   */
  public static final int CAMERA_PERMISSION = 2;

  public static AppSettingsFragment newInstance() {
    AppSettingsFragment fragment = new AppSettingsFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Each preference defaults to false when it has never been stored.
    this.lightTheme = SharedPreferencesUtils.getBoolean(getContext(), "light_theme", false);
    this.screenFlash = SharedPreferencesUtils.getBoolean(getContext(), "screen_flash", false);
    this.screenOn = SharedPreferencesUtils.getBoolean(getContext(), "screen_on", false);
    this.shakeToReset = SharedPreferencesUtils.getBoolean(getContext(), "shake_to_reset", false);
    this.isAbletonLinkEnabled = SharedPreferencesUtils.getBoolean(getContext(), "ableton_link_enabled", false);
    this.isMidiEnabled = SharedPreferencesUtils.getBoolean(getContext(), "midi_enabled", false);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_app_settings, container, false);
    recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    recyclerView.setHasFixedSize(true);
    final LinearLayoutManager mLayoutManager;
    mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

    // Setup the actionbar
    final ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(getResources().getString(R.string.APP_SETTINGS_NAVTITLE));
    }

    String[] labels = getResources().getStringArray(R.array.APP_SETTINGS_LABELS);
    String[] descriptions = getResources().getStringArray(R.array.APP_SETTINGS_DESCRIPTIONS);

    Drawable linkBadge;
    Drawable midiBadge;

    // White badges are used with the light theme and black badges otherwise.
    if (lightTheme) {
      linkBadge = ContextCompat.getDrawable(getContext(), R.drawable.ic_link_badge_white);
      midiBadge = ContextCompat.getDrawable(getContext(), R.drawable.ic_midi_badge_white);
    } else {
      linkBadge = ContextCompat.getDrawable(getContext(), R.drawable.ic_link_badge_black);
      midiBadge = ContextCompat.getDrawable(getContext(), R.drawable.ic_midi_badge_black);
    }

    // The adapter receives theme, flash, screen-on and shake values plus both badges; later
    // changes come back through the listener methods.
    adapter = new AppSettingsAdapter(this, labels, descriptions, lightTheme, screenFlash, screenOn, shakeToReset, linkBadge, midiBadge);

    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.setAdapter(adapter);


    return view;

  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // A host that does not implement the listener is reported through
    // Utils.throwClassCastException rather than ignored.
    try {
      mListener = (OnFragmentInteractionListener) getActivity();
    } catch (ClassCastException e) {
      Utils.throwClassCastException(getActivity(), "must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    mListener = null;
    super.onDetach();
  }

  @Override
  public void onThemeChanged(final boolean isLight) {
    // The preference is saved before recreating the activity, so the new instance reads the new
    // theme. The check skips recreation when the fragment is no longer attached.
    SharedPreferencesUtils.setBoolean(getContext(), "light_theme", isLight);
    if (getActivity() != null) {
      getActivity().recreate();
    }
  }

  @Override
  public void onScreenFlashChanged(final boolean doFlash) {
    // Saved locally and also forwarded so the host can apply the change at once.
    SharedPreferencesUtils.setBoolean(getContext(), "screen_flash", doFlash);
    mListener.onFullScreenOptionChanged(doFlash);
  }

  @Override
  public void onGoToMetronomeTone() {
    // Navigation is requested only by the integer code passed to the host. The other navigation
    // methods follow the same pattern.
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
    // Supported devices navigate to MIDI settings. Otherwise an explanatory dialog is shown, but
    // only while the fragment is attached.
    if (DeviceUtils.INSTANCE.deviceSupportsMidi(getContext())) {
      mListener.onFragmentInteraction(53);
    } else {
      if (isAdded() && getActivity() != null) {

        dialog = new MaterialDialog.Builder(getActivity())
            .title(R.string.GENERAL_DEVICE_INCOMPATIBILITY_ALERT_TITLE)
            .content(R.string.MIDI_SETTINGS_OS_COMPATIBILITY_ALERT_MESSAGE)
            .positiveText(R.string.GENERAL_ACKNOWLEDGE)
            .buttonRippleColor(ContextCompat.getColor(getContext(), R.color.SBTeal))
            .cancelable(true)
            .show();
      }
    }
  }

  @Override
  public void onMetronomeMuteChange(final boolean value) {
    // Forwarded to the host only; this fragment does not persist the mute state.
    mListener.onMetronomeMute(value);
    SbLog.log("Silent = " + value);
  }

  @Override
  public void onFlashLedChanged(CompoundButton buttonView, boolean isChecked) {

    // Without a camera flash, the else branch shows an incompatibility message and nothing is
    // forwarded.
    if (getActivity() != null &&
            getActivity().getPackageManager() != null &&
            getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
            ) {
      // permission granted
      if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        // Permission already granted: the toggle is forwarded in either direction.
        mListener.onFlashLedChanged(isChecked);
      } // permission exist but has to be requested
      else {
        // No explanation needed, we can request the permission.
        if (isChecked && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
          ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        } // permission has to be granted manually
        else if (isChecked) {

          AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getContext());
          builder.setTitle(getResources().getString(R.string.PERMISSION_MISSING));
          builder.setMessage(getResources().getString(R.string.CAMERA_PERMISSION_ALERT));
          builder.setPositiveButton(R.string.GENERAL_ACKNOWLEDGE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // Opens this app's details page in system settings, where the permission can be
              // granted by hand.
              Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null));
              settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(settingsIntent);
            }
          });
          builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

              // Declining resets the flash switch in the adapter, so the UI does not show the
              // flash as on without permission.
              adapter.disableFlash();

            }
          });
          builder.show();
        } else {
          // Turning the flash off needs no permission, so it is forwarded directly.
          mListener.onFlashLedChanged(isChecked);
        }
      }
    } else {
      AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
      builder.setMessage(R.string.GENERAL_DEVICE_INCOMPATIBILITY_ALERT_TITLE);
      builder.setPositiveButton(R.string.GENERAL_ACKNOWLEDGE, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
      });
      builder.create().show();
    }
  }

  @Override
  public void onScreenAlwaysOn(final boolean alwaysOn) {
    // Forwarded only; this fragment does not store the value.
    mListener.onScreenAlwaysOn(alwaysOn);
  }


  @Override
  public void onShakeToResetChange(boolean shakeToReset) {
    // Stored only; no listener call is made.
    SharedPreferencesUtils.setBoolean(getContext(), "shake_to_reset", shakeToReset);
  }


  /**
   * Forwards the value to the host. For false it also resets the adapter's flash switch so the row
   * matches the actual state.
   */
  public void changeLEDFlash(boolean value) {
    mListener.onFlashLedChanged(value);
    if (!value) {
      adapter.disableFlash();
    }
  }
}
