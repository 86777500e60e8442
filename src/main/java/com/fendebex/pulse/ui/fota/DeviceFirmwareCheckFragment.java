/*
 * Shows whether newer firmware exists for a PulseDevice passed in the arguments. onCreate restores
 * the device and the settings flag. onCreateView wires the views and starts a FirmwareGetter
 * query. The query's listener shows an up-to-date, error or no-internet message on the first
 * ViewFlipper page. For a newer version it instead fills in the version, size and feature list and
 * flips to the second page after one second. The done button passes the same device and flag to
 * OnboardingActivity with a firmware setup action and closes the current activity.
 */
package com.fendebex.pulse.ui.fota;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;
import com.obroro.ss.commons.util.SbLog;
import com.fendebex.pulse.ui.appupdate.UpdateFeatureAdapter;
import com.fendebex.pulse.ui.onboarding.OnboardingActivity;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.fendebex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DeviceFirmwareCheckFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeviceFirmwareCheckFragment extends Fragment {
  /**
   * Argument key for the device; the settings flag uses the separate FROM_SETTINGS key.
   */
  private static final String PULSE_DEVICE = "pulse";
  private PulseDevice deviceToUpgrade;
  /**
   * Read from the arguments and forwarded as the from_settings extra when done is pressed.
   */
  boolean fromSettings;

  /**
   * Revision and size strings of the newer firmware; they are empty when the query returned no
   * record.
   */
  String firmwareRevisionString;
  String firmwareFileSize;
  ViewFlipper viewFlipper;
  TextView versionTextView;
  TextView firmwareSizeTextView;
  ProgressBar progressBar;
  TextView infoTextView;
  RecyclerView recyclerView;
  Button doneButton;

  public DeviceFirmwareCheckFragment() {
    // Required empty public constructor
  }

  /**
   * Packs the device as a Parcelable and the flag as a boolean; onCreate reads both back under the
   * same keys.
   */
  public static DeviceFirmwareCheckFragment newInstance(PulseDevice device, boolean fromSettings) {
    DeviceFirmwareCheckFragment fragment = new DeviceFirmwareCheckFragment();
    Bundle args = new Bundle();
    args.putParcelable(PULSE_DEVICE, device);
    args.putBoolean("FROM_SETTINGS", fromSettings);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, the device stays null and the flag stays false.
    if (getArguments() != null) {
      deviceToUpgrade = getArguments().getParcelable(PULSE_DEVICE);
      fromSettings = getArguments().getBoolean("FROM_SETTINGS");
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View rootView =
        inflater.inflate(R.layout.fragment_device_firmware_check, container, false);

    // Toolbar setting
    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ((AppCompatActivity) getActivity()).getSupportActionBar()
        .setTitle(getResources().getString(R.string.DEVICE_SETTINGS_FIRMWARE_UPDATE_NAVTITLE));

    doneButton = (Button) rootView.findViewById(R.id.doneButton);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Passes the device and flag on so the setup step keeps the same context; the current
        // activity finishes after the slide transition is set.
        Intent intent = new Intent(getActivity(), OnboardingActivity.class);
        intent.setAction("com.fendebex.pulse.ACTION_SETUP_FIRMWARE_KEEP_CLOSE");
        intent.putExtra("from_settings", fromSettings);
        intent.putExtra("com.fendebex.pulse.DEVICES", deviceToUpgrade);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        getActivity().finish();
      }
    });

    viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
    // Turning auto start off keeps the flipper on its first page until the delayed flip below.
    viewFlipper.setAutoStart(false);
    infoTextView = (TextView) rootView.findViewById(R.id.infoTextView);
    progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
    versionTextView = (TextView) rootView.findViewById(R.id.versionTextView);
    firmwareSizeTextView = (TextView) rootView.findViewById(R.id.sizeTextView);

    recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    // Results arrive only through the listener set next, and query is called after that listener
    // is in place.
    FirmwareGetter firmwareGetter = new FirmwareGetter();
    firmwareGetter.setQueryListener(new FirmwareGetter.FirmwareQueryListener() {
      @Override
      public void onFirmwareQueried(ParseObject object, int err) {

        // isAdded guards every branch because getResources and the views need the fragment to be
        // attached to its activity.
        if (isAdded()) {
          // 0 == up to date, -1 = error, otherwise a newer version is available
          if (err == 0) {

            // The up-to-date message is part 1, then the device's current firmware string, then
            // part 2.
            StringBuilder builder = new StringBuilder();
            builder.append(getResources()
                    .getString(R.string.DEVICE_SETTINGS_FIRMWARE_UPDATE_IS_UP_TO_DATE_PART_1))
                    .append(
                            deviceToUpgrade != null ? deviceToUpgrade.getFirmwareString() : null)
                    .append(getResources()
                            .getString(R.string.DEVICE_SETTINGS_FIRMWARE_UPDATE_IS_UP_TO_DATE_PART_2));

            infoTextView.setText(builder.toString());
            progressBar.setVisibility(View.GONE);
          } else if (err == -1) {
            // When err is -1 the revision was not found; only the message changes and the flipper
            // stays on its first page.
            infoTextView.setText(getResources().getString(
                    R.string.BLUETOOTH_ERROR_DIS_FIRMWARE_REVISION_NOT_FOUND_MESSAGE_PART_1));
            progressBar.setVisibility(View.GONE);
          } else {
            // Any other err value means a newer version exists; fields are read from the record,
            // or become empty strings when there is no record.
            firmwareRevisionString =
                    object != null
                            ? object
                            .getString("firmwareRevision")
                            : "";
            firmwareFileSize =
                    object != null
                            ? object.getString("firmwareFileSize")
                            : "";

            versionTextView
                    .setText(getResources().getString(R.string.FENDEBEX_PULSE) + " "
                            + firmwareRevisionString);
            firmwareSizeTextView.setText(firmwareFileSize);

            // Flips to page 1 one second later, and only if the fragment is still attached at that
            // moment.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                if (isAdded()) {
                  viewFlipper.setDisplayedChild(1);
                }
              }
            }, 1000);

            // feature list of the new firmware
            List<String>
                    updateFeatures =
                    (object != null)
                    ? object.getList("firmwareDescriptionRows")
                    : new ArrayList<String>();

            // A null list leaves the recycler view without an adapter.
            if (updateFeatures != null) {
              recyclerView.setAdapter(new UpdateFeatureAdapter(getActivity(),
                      updateFeatures, false, null));
            }

          }
        }
      }

      @Override
      public void onInternetError(Exception e) {
        // Logs the error, then hides the spinner and shows a no-internet message, leaving the
        // flipper on its first page.
        SbLog.log(e);
        if (isAdded()) {
          progressBar.setVisibility(View.GONE);
          infoTextView.setText(getResources().getString(R.string.GENERAL_ALERT_MESSAGE_NO_INTERNET));
        }
      }
    });
    firmwareGetter.query(deviceToUpgrade);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

  }
}
