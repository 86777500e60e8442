/*
 * Every move out of this step goes through startStep, which disconnects through the host listener,
 * opens OnboardingActivity with the next action, the device and the from-settings flag, and then
 * finishes the current activity. The timed parts run as delayed tasks on one Handler: onCreateView
 * queues the connect, and a FotaReadyEvent queues the move to the completion step. An error, the
 * back button or detach clears everything still queued. EventBus reaches the fragment only between
 * onStart and onStop.
 */
package com.fendebex.pulse.ui.fota;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fendebex.pulse.ui.onboarding.OnboardingActivity;
import com.fendebex.pulse.utilities.bluetooth.fota.FotaDelayConstants;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.fendebex.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Firmware update step. It switches the device to update mode, connects to it there once the mode
 * change has gone out, and waits for the update service: a FotaReadyEvent leads, after its delay,
 * to the update-completed step; a FotaErrorEvent shows the error. Leaving the step always drops the
 * update connection. The host must implement OnFirmwareUpdateListener.
 */
public class DeviceFirmwareUpdateFragment extends Fragment {
  private static final String PULSE_DEVICE = "pulse";
  private PulseDevice deviceToUpgrade;
  boolean fromSettings;
  private OnFirmwareUpdateListener listener;
  /**
   * One Handler holds both the queued connect and the queued completion step, so
   * removeCallbacksAndMessages(null) cancels both at once.
   */
  private final Handler handler = new Handler();

  TextView infoTextView;
  View progressBar;
  View backButton;

  public interface OnFirmwareUpdateListener {
    void onChangeToFOTAMode(String address);

    void onConnectToFota(PulseDevice device);

    void onDisconnectFromFota(String address);
  }

  public DeviceFirmwareUpdateFragment() {
    // Required empty public constructor
  }

  public static DeviceFirmwareUpdateFragment newInstance(PulseDevice device, boolean fromSettings) {
    DeviceFirmwareUpdateFragment fragment = new DeviceFirmwareUpdateFragment();
    Bundle args = new Bundle();
    args.putParcelable(PULSE_DEVICE, device);
    args.putBoolean("FROM_SETTINGS", fromSettings);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The cast throws ClassCastException when the host does not implement
    // OnFirmwareUpdateListener.
    listener = (OnFirmwareUpdateListener) context;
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
    infoTextView = rootView.findViewById(R.id.onboardingStepText);
    infoTextView.setText(R.string.DEVICE_FIRMWARE_UPDATE_IN_PROGRESS_TEXT);
    progressBar = rootView.findViewById(R.id.onboardingStepProgressBar);
    progressBar.setVisibility(View.VISIBLE);
    backButton = rootView.findViewById(R.id.onboardingStepNextButton);
    ((TextView) backButton).setText(R.string.cancel);
    backButton.setVisibility(View.GONE);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBack();
      }
    });
    // The mode change is sent only on first creation, not when the view is rebuilt from saved
    // state, and it is skipped when no device came in the arguments.
    if (savedInstanceState == null && deviceToUpgrade != null) {
      listener.onChangeToFOTAMode(deviceToUpgrade.getAddress());
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // The listener is checked again because onDetach sets it to null.
          if (listener != null) {
            listener.onConnectToFota(deviceToUpgrade);
          }
        }
      }, FotaDelayConstants.DELAY_AFTER_CHANGE_TO_FOTA_MODE_IN_MILLIS);
    }
    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The subscriptions are not sticky, so events posted while the fragment is stopped never reach
    // it.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  @Override
  public void onDetach() {
    // Clears queued tasks before the listener goes, so none of them runs against a detached
    // fragment.
    handler.removeCallbacksAndMessages(null);
    listener = null;
    super.onDetach();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(FotaReadyEvent event) {
    // The move waits for the ready delay, and isAdded guards against the fragment having left in
    // the meantime.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (isAdded()) {
          startStep("com.fendebex.pulse.ACTION_SETUP_SOFTWARE_UPDATE_COMPLETE", R.anim.slide_in_right, R.anim.slide_out_left);
        }
      }
    }, FotaDelayConstants.DELAY_AFTER_FOTA_IS_READY_EVENT_IN_MILLIS);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(FotaErrorEvent event) {
    // Cancels any queued connect or completion step, so an error is the last state shown.
    handler.removeCallbacksAndMessages(null);
    progressBar.setVisibility(View.GONE);
    // Title "Failed" with message "Timeout" gives "Failed\nTimeout"; a null title gives just
    // "Timeout"; both null give an empty text.
    infoTextView.setText((event.getErrorTitle() != null ? event.getErrorTitle() + "\n" : "")
        + (event.getErrorMessage() != null ? event.getErrorMessage() : ""));
    // The button, labelled cancel, stays hidden from onCreateView until an error arrives.
    backButton.setVisibility(View.VISIBLE);
  }

  /**
   * Drops the update connection and returns to the keep-close step.
   */
  public void onBack() {
    // Queued tasks are dropped before leaving, so a late completion step cannot start a second
    // activity.
    handler.removeCallbacksAndMessages(null);
    startStep("com.fendebex.pulse.ACTION_SETUP_FIRMWARE_KEEP_CLOSE", R.anim.slide_in_left, R.anim.slide_out_right);
  }

  private void disconnect() {
    if (listener != null && deviceToUpgrade != null) {
      listener.onDisconnectFromFota(deviceToUpgrade.getAddress());
    }
  }

  private void startStep(String action, int enterAnim, int exitAnim) {
    // The disconnect runs first, while the listener is still set, because finish() leads to
    // onDetach, which clears it.
    disconnect();
    Intent intent = new Intent(getActivity(), OnboardingActivity.class);
    intent.setAction(action);
    intent.putExtra("from_settings", fromSettings);
    intent.putExtra("com.fendebex.pulse.DEVICES", deviceToUpgrade);
    startActivity(intent);
    // Called right after startActivity so the slide animations apply to this transition.
    getActivity().overridePendingTransition(enterAnim, exitAnim);
    getActivity().finish();
  }
}
