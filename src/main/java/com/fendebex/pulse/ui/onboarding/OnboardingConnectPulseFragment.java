/*
 * Lists nearby Pulse devices during onboarding, lets the user pick one to connect, and routes the
 * connected device onward. Scan and device updates arrive as EventBus events, which are received
 * only between onResume and onPause. Each event is moved onto the UI thread before it reaches the
 * adapter. Connect requests and scan restarts go to the host activity through
 * OnSetupDeviceListener. The connecting flag freezes the scan list from the moment a device is
 * picked until refresh is pressed. A ViewFlipper shows an instruction page and, after 15 seconds,
 * a help page where it then stays.
 */
package com.fendebex.pulse.ui.onboarding;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendebex.pulse.ui.onboarding.eventbus.ScanStateEvent;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.permissions.SBPermissionUtils;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DeviceLowBatteryEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DevicesEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.ScannedDevicesEvent;
import com.obroro.fendebex.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OnboardingConnectPulseFragment extends Fragment implements OnboardingConnectPulseAdapter.AdapterListener {

    /**
     * Bundle key that newInstance writes and onCreate reads back into fromSetup.
     */
    private static final String FROM_SETUP = "from_setup";

    private TextView flipperAlertTextView;
    /**
     * Boxed, so it stays null when the fragment has no arguments; onDeviceConnected unboxes it, so
     * the fragment should be created through newInstance.
     */
    private Boolean fromSetup;
    private ProgressBar progressbar;
    ImageButton refreshButton;
    ViewFlipper viewFlipper;

    private TextView progressTextView;
    private int count = 0;

    OnboardingConnectPulseAdapter adapter;

    private ArrayList<BluetoothDevice> rows = new ArrayList<>();
    /**
     * Addresses of devices that are already stored, set through setStoredAddresses; while null,
     * scan results are shown unfiltered.
     */
    ArrayList<String> addresses;
    /**
     * Set by onDeviceConnect and cleared by the refresh button; while true, ScannedDevicesEvent
     * updates are dropped.
     */
    private boolean connecting = false;

    private RecyclerView recyclerView;

    /**
     * Host activity, cast in onAttach and cleared in onDetach, so calls through it only work while
     * the fragment is attached.
     */
    private OnSetupDeviceListener mListener;

    /**
     * The flag goes into the arguments bundle rather than a field, so it survives when the
     * framework recreates the fragment through the no-argument constructor.
     */
    public static OnboardingConnectPulseFragment newInstance(boolean fromSetup) {
        OnboardingConnectPulseFragment fragment = new OnboardingConnectPulseFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(FROM_SETUP, fromSetup);
        fragment.setArguments(arguments);
        return fragment;
    }

    public OnboardingConnectPulseFragment() {
        this.count = 0;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromSetup = getArguments().getBoolean(FROM_SETUP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_onboarding_connect_pulse, container, false);

        viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);

        // The flipper's first child is the instruction page and its second is the help page with
        // the video and support buttons.
        viewFlipper.addView(inflater.inflate(R.layout.flipper_one_textview, null));

        viewFlipper.addView(inflater.inflate(R.layout.flipper_onboarding_watch_video_contact_support, null));

        // Both buttons live in the help page added above, so they can only be found from the root
        // view after those addView calls.
        Button videoTutButton = (Button) view.findViewById(R.id.watch_video_button);
        videoTutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openYouTubeVideoWithApiOrBrowser("8NnGMzPwfxE", getActivity());
            }
        });

        Button supportButton = (Button) view.findViewById(R.id.contact_support_button);
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reopens OnboardingActivity on its setup-help action; with CLEAR_TOP, any
                // activities above an existing OnboardingActivity in the task are cleared.
                Intent intent = new Intent(getActivity(), OnboardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("com.fendebex.pulse.ACTION_SETUP_HELP_FRAGMENT");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // Assumes the host is an AppCompatActivity that has a support action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ActionBar actionBarSupport = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBarSupport.setTitle(getResources().getString(R.string.ONBOARDING_CONNECT_YOUR_FENDEBEX_PULSE_TOP_TITLE));

        progressbar = (ProgressBar) view.findViewById(R.id.progressBar);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        progressTextView = (TextView) view.findViewById(R.id.progressTextView);

        adapter = new OnboardingConnectPulseAdapter(this);

        recyclerView.setAdapter(adapter);


        // In milliseconds, so the help page replaces the instructions after 15 seconds on screen.
        viewFlipper.setFlipInterval(15000);
        // The first page appears without the fade-in, so the in-animation first runs on the flip
        // to the help page.
        viewFlipper.setAnimateFirstView(false);

        flipperAlertTextView = (TextView) view.findViewById(R.id.flipper_alert_text);
        flipperAlertTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.dialogBackgroundColorLight));
        flipperAlertTextView.setText(getResources().getString(R.string.ONBOARDING_CONNECT_YOUR_FENDEBEX_PULSE_FIRST_INSTRUCTION));

        // Looks up the same view again, so the colour and text set here replace the earlier ones
        // and the final colour is SBBlue.
        flipperAlertTextView = (TextView) view.findViewById(R.id.flipper_alert_text);
        flipperAlertTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.SBBlue));
        flipperAlertTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        flipperAlertTextView.setText(getResources().getString(R.string.ONBOARDING_CONNECT_YOUR_FENDEBEX_PULSE_FIRST_INSTRUCTION));

        refreshButton = view.findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first lets the next scan results reach the list again; the
                // host then restarts the scan and the current rows are emptied.
                connecting = false;
                mListener.onStartScan();
                if (adapter != null) {
                    adapter.clearDevices();
                }
            }
        });

        Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out);

        viewFlipper.setInAnimation(in);
        viewFlipper.setOutAnimation(out);

        // Flipping starts on its own once the flipper is attached to the window.
        viewFlipper.setAutoStart(true);

        // Once the flipper moves on to the help page, retitle the screen and stay there
        viewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                // Fires whenever a page fades in, which first happens on the flip to the help
                // page; stopFlipping keeps the flipper there instead of cycling back to the
                // instructions.
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                actionBar.setTitle("Not Working?");

                viewFlipper.stopFlipping();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time the view is created, before any device can be picked from the list.
        SBPermissionUtils.Companion.checkAllPermissionsForConnectingAPulseDevice(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so events posted while the fragment is paused are
        // not delivered to it.
        EventBus.getDefault().register(this);


    }

    @Override
    public void onPause() {
        super.onPause();
        // Only unregisters a subscriber that onResume actually registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the interface, the cast fails and the error is handed
            // to Utils.throwClassCastException.
            mListener = (OnSetupDeviceListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(), "must implement OnSetupDeviceListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDeviceConnect(PulseDevice pulseDevice) {
        // Once set, scan results are ignored, which freezes the list while connecting. The refresh
        // button resets it to false.
        connecting = true;
        mListener.onConnectRequested(pulseDevice);
    }

    public void updateBluetoothDevices(BluetoothDevice bluetoothDevice) {

    }

    public void updateBluetoothDevices(ArrayList<BluetoothDevice> bluetoothDevices) {

    }

    @Override
    public void onDeviceConnected(PulseDevice pulseDevice) {
        // The host is told first. During first-time setup the flow continues to the touch-surface
        // tutorial with the device attached; otherwise the device is returned to the caller as
        // RESULT_OK and this activity finishes.
        mListener.onDeviceConnected(pulseDevice);
        if (fromSetup) {
            Intent intent = new Intent(getActivity(), OnboardingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("com.fendebex.pulse.ACTION_SETUP_HOW_TO_USE_TOUCH_SURFACE");
            intent.putExtra("com.fendebex.pulse.DEVICES", pulseDevice);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("com.fendebex.pulse.DEVICES", pulseDevice);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        }

    }

    /**
     * Maps each GATT action to a small state code, then dispatches on that code. For example,
     * ACTION_GATT_DEVICE_CONNECTING gives 1, and the adapter then marks the device at
     * DEVICE_ADDRESS as connecting.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            int state;
            switch (action) {
                case "com.fendebex.pulse.ACTION_GATT_CONNECTED":
                    state = 3;
                    break;
                case "com.fendebex.pulse.ACTION_GATT_DEVICES_SCANNED":
                    state = 0;
                    break;
                case "com.fendebex.pulse.ACTION_GATT_DEVICE_CONNECTING":
                    state = 1;
                    break;
                case "com.fendebex.pulse.ACTION_GATT_SETTING_UP":
                    state = 2;
                    break;
                case "com.fendebex.pulse.ACTION_GATT_DISCONNECTED":
                    state = 4;
                    break;
                default:
                    // 65535 matches none of the branches below, so unknown actions are ignored;
                    // state 4 (disconnected) has no branch either.
                    state = 65535;
                    break;
            }
            if (state == 0) {
                adapter.setDevicesFound(intent.<PulseDevice>getParcelableArrayListExtra("com.fendebex.pulse.DEVICES"));
            } else if (state == 1) {
                adapter.setDeviceConnecting(intent.getStringExtra("com.fendebex.pulse.DEVICE_ADDRESS"));
            } else if (state == 2) {
                adapter.setDeviceSettingUp(intent.getStringExtra("com.fendebex.pulse.DEVICE_ADDRESS"));
            } else if (state == 3) {
                Intent returnIntent = new Intent();
                String deviceAddress = intent.getStringExtra("com.fendebex.pulse.DEVICE_ADDRESS");
                // Defaults to 0 when the broadcast carries no battery extra.
                int batteryLevel = intent.getIntExtra("com.fendebex.pulse.BATTERY_LEVEL", 0);
                // The device is looked up by address in the adapter's current list, and it turns
                // the raw battery value into a percentage.
                PulseDevice pulseDevice = adapter.getDevice(deviceAddress);
                pulseDevice.updateBatteryPercentageWithRawValue(batteryLevel);
                // The low-battery event is posted only when the percentage is exactly 19; for
                // example, 18 or 20 posts nothing.
                if (pulseDevice.getBatteryPercentage() == 19) {
                    EventBus.getDefault().post(new DeviceLowBatteryEvent(pulseDevice.getName()));
                }
                returnIntent.putExtra("com.fendebex.pulse.DEVICES", pulseDevice);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            }
        }
    };

    /**
     * Lists the five actions the receiver's switch handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_DEVICES_SCANNED");
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_SETTING_UP");
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_DEVICE_CONNECTING");
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Keeps the caller's list itself, and the next ScannedDevicesEvent is filtered against it.
     */
    public void setStoredAddresses(ArrayList<String> addresses) {
        this.addresses = addresses;
    }

    /**
     * Contract the host activity must implement; onAttach enforces it.
     */
    public interface OnSetupDeviceListener {
        void onConnectRequested(PulseDevice pulseDevice);
        void onDeviceConnected(PulseDevice pulseDevice);
        void onStartScan();
    }

    @Subscribe
    public void onEvent(final DevicesEvent devicesEvent) {
        // The adapter is changed on the UI thread whatever thread posted the event, and unlike
        // scan results this update ignores the connecting flag.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.updateDevices(devicesEvent.devices);
            }
        });
    }

    @Subscribe
    public void onEvent(final ScannedDevicesEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!connecting) {
                    // For example, with stored addresses [A] and scanned devices [A, B], the list
                    // shows only B.
                    ArrayList<PulseDevice> devices = event.getScannedDevices();
                    ArrayList<PulseDevice> foundDevices = new ArrayList<>();
                    if(addresses == null) {
                        adapter.setDevicesFound(devices);
                    } else {
                        // Leave out devices whose addresses are already stored
                        for (int i=0;i<devices.size();i++){
                            if(!addresses.contains(devices.get(i).getAddress())){
                                foundDevices.add(devices.get(i));
                            }
                        }
                        adapter.setDevicesFound(foundDevices);
                    }

                }
            }
        });

    }

    @Subscribe
    public void onEvent(final ScanStateEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.isScanning()) {
                    progressbar.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE, so the bar keeps its space and the layout does
                    // not shift between scans.
                    progressbar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
}
