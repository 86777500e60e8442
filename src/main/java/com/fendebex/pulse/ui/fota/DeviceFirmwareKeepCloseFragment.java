package com.fendebex.pulse.ui.fota;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fendebex.pulse.ui.onboarding.OnboardingActivity;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.fendebex.R;

/**
 * Asks the user to keep the device close and the app open during the firmware update. Next needs
 * the location permission, because the device in update mode is found by a scan; the permission is
 * asked with request code 3, and OnboardingActivity calls goToNext once it is granted.
 */
public class DeviceFirmwareKeepCloseFragment extends Fragment {
  private static final String PULSE_DEVICE = "pulse";
  private PulseDevice deviceToUpgrade;
  boolean fromSettings;

  public DeviceFirmwareKeepCloseFragment() {
    // Required empty public constructor
  }

  public static DeviceFirmwareKeepCloseFragment newInstance(PulseDevice device, boolean fromSettings) {
    DeviceFirmwareKeepCloseFragment fragment = new DeviceFirmwareKeepCloseFragment();
    Bundle args = new Bundle();
    args.putParcelable(PULSE_DEVICE, device);
    args.putBoolean("FROM_SETTINGS", fromSettings);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      deviceToUpgrade = getArguments().getParcelable(PULSE_DEVICE);
      fromSettings = getArguments().getBoolean("FROM_SETTINGS");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_onboarding_step, container, false);
    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ((AppCompatActivity) getActivity()).getSupportActionBar()
        .setTitle(getResources().getString(R.string.DEVICE_SETTINGS_FIRMWARE_UPDATE_NAVTITLE));
    ((TextView) rootView.findViewById(R.id.onboardingStepText)).setText(R.string.DEVICE_FIRMWARE_KEEP_CLOSE_TEXT);
    rootView.findViewById(R.id.onboardingStepNextButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
          goToNext();
        } else {
          ActivityCompat.requestPermissions(getActivity(),
              new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
        }
      }
    });
    return rootView;
  }

  /**
   * Opens the update step with the same device and origin flag.
   */
  public void goToNext() {
    startStep("com.fendebex.pulse.ACTION_SETUP_FIRMWARE_UPGRADE", R.anim.slide_in_right, R.anim.slide_out_left);
  }

  /**
   * Back returns to the firmware check, which itself closes when opened from settings.
   */
  public void onBack() {
    startStep("com.fendebex.pulse.ACTION_SETUP_FIRMWARE_CHECK", R.anim.slide_in_left, R.anim.slide_out_right);
  }

  private void startStep(String action, int enterAnim, int exitAnim) {
    Intent intent = new Intent(getActivity(), OnboardingActivity.class);
    intent.setAction(action);
    intent.putExtra("from_settings", fromSettings);
    intent.putExtra("com.fendebex.pulse.DEVICES", deviceToUpgrade);
    startActivity(intent);
    getActivity().overridePendingTransition(enterAnim, exitAnim);
    getActivity().finish();
  }
}
