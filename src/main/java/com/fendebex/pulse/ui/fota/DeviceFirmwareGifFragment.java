/*
 * Shows an animated firmware-update guide for a PulseDevice. It plays a GIF read from external
 * storage and fills the toolbar title and two text views from a FirmwareGetter query. The done
 * button either continues onboarding with a play-pause setup action or, when the screen was opened
 * from settings, just closes the activity. The animation started in onCreateView is stopped in
 * onDestroyView.
 */
package com.fendebex.pulse.ui.fota;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.felipecsl.gifimageview.library.GifImageView;
import com.parse.ParseObject;
import com.obroro.ss.commons.util.SbLog;
import com.fendebex.pulse.ui.onboarding.OnboardingActivity;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.fendebex.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DeviceFirmwareGifFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeviceFirmwareGifFragment extends Fragment {
  private static final String PULSE_DEVICE = "pulse";

  /**
   * Device from the arguments. It must be non-null, because onCreateView reads its hardware
   * revision.
   */
  private PulseDevice mDevice;
  /**
   * Chooses the done action: false continues onboarding, true finishes the activity.
   */
  boolean fromSettings;
  /**
   * Filled from the queried firmware record; instructionText is also used as the toolbar title.
   */
  String firmwareVersion;
  String descriptionText;
  String instructionText;

  TextView descriptionTextView;
  TextView instructionTextView;
  GifImageView gifImageView;
  Button doneButton;

  public DeviceFirmwareGifFragment() {
    // Required empty public constructor
  }

  public static DeviceFirmwareGifFragment newInstance(PulseDevice device, boolean fromSettings) {
    DeviceFirmwareGifFragment fragment = new DeviceFirmwareGifFragment();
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
      mDevice = getArguments().getParcelable(PULSE_DEVICE);
      fromSettings = getArguments().getBoolean("FROM_SETTINGS");
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View rootView =
        inflater.inflate(R.layout.fragment_device_firmware_gif, container, false);

    // Toolbar setting
    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");

    descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTextView);
    instructionTextView = (TextView) rootView.findViewById(R.id.instructionTextView);
    gifImageView = (GifImageView) rootView.findViewById(R.id.gifImageView);

    doneButton = (Button) rootView.findViewById(R.id.doneButton);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!fromSettings) {
          // NEW_TASK with CLEAR_TOP brings OnboardingActivity forward. The forwarded from_settings
          // value comes from the host activity's intent, not from the fromSettings argument.
          Intent intent = new Intent(getActivity(), OnboardingActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.setAction("com.fendebex.pulse.ACTION_SETUP_PLAY_PAUSE");
          intent.putExtra("com.fendebex.pulse.DEVICES", mDevice);
          intent.putExtra("from_settings",
              getActivity().getIntent().getBooleanExtra("from_settings", false));
          startActivity(intent);
          getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
          getActivity().finish();
        }
      }
    });

    try {
      // Reads the whole GIF into memory, with the buffer sized from available(). An IOException is
      // logged and leaves the view without an animation, while the rest of the screen still loads.
      FileInputStream fis = new FileInputStream(
          Environment.getExternalStorageDirectory().toString() + "/Fendebex/firmware.gif");

      int size = fis.available();
      byte[] gifBytes = new byte[size];
      fis.read(gifBytes);
      fis.close();

      gifImageView.setFramesDisplayDuration(10);
      gifImageView.setBytes(gifBytes);
      gifImageView.startAnimation();
    } catch (IOException e) {
      SbLog.logToCloud(e);
    }
    List<String> updateFeatures = new ArrayList<>();

    updateFeatures.add(mDevice.getHardwareRevisionString().toString());

    FirmwareGetter firmwareGetter = new FirmwareGetter();
    firmwareGetter.setQueryListener(new FirmwareGetter.FirmwareQueryListener() {
      @Override
      public void onFirmwareQueried(ParseObject object, int err) {

        // Needs both an attached fragment and a record; otherwise the texts keep their layout
        // defaults.
        if (isAdded() && (object != null)) {
          firmwareVersion = object.getString("firmwareRevision");
          descriptionText = object.getString("descriptionText");
          instructionText = object.getString("instructionText");
          ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(instructionText);
          descriptionTextView.setText(descriptionText);
          instructionTextView.setText(instructionText);
        }
      }

      @Override
      public void onInternetError(Exception e) {
        // Only logs the error; the title and texts stay as inflated.
        SbLog.log(e);
      }
    });
    firmwareGetter.query(mDevice);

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

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Stops the GIF when the view goes away. gifImageView is assigned in onCreateView, which
    // always runs before this.
    gifImageView.stopAnimation();
  }
}
