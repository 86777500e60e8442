/*
 * Runs a step-by-step setup flow for a Pulse device inside one activity: the launching intent's
 * action picks which step fragment is shown, and going back starts a fresh copy of the activity
 * with the previous step's action and the same device and settings extras. A bound SBService does
 * the Bluetooth work (scanning, connecting, FOTA mode, device settings) on behalf of the step
 * fragments, which call back through the listener interfaces. The binding, the local broadcast
 * receiver and the EventBus subscription are set up in onResume and released in onPause. After a
 * device connects, a firmware check result is saved in shared preferences so that a later
 * completion-step launch can show it.
 */
package com.fendebex.pulse.ui.onboarding;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.obroro.ss.commons.util.ActivityUtils;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.SharedPreferencesUtils;
import com.obroro.ss.commons.util.VersionUtils;
import com.fendebex.pulse.services.SBService;
import com.fendebex.pulse.ui.about.HtmlFragment;
import com.fendebex.pulse.ui.base.ManagerActivity;
import com.fendebex.pulse.ui.fota.DeviceFirmwareCheckFragment;
import com.fendebex.pulse.ui.fota.DeviceFirmwareGifFragment;
import com.fendebex.pulse.ui.fota.DeviceFirmwareKeepCloseFragment;
import com.fendebex.pulse.ui.fota.DeviceFirmwareUpdateFragment;
import com.fendebex.pulse.ui.fota.FirmwareGetter;
import com.fendebex.pulse.ui.user.UserEvent;
import com.fendebex.pulse.utilities.AppUpdateUtils;
import com.fendebex.pulse.utilities.ZenDeskUtility;
import com.fendebex.pulse.utilities.bluetooth.SbCompanionRequest;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DevicesEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DisconnectionEvent;
import com.obroro.fendebex.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OnboardingActivity extends ManagerActivity implements OnboardingPowerOnFragment.DevicePowerOnListener, OnboardingConnectPulseFragment.OnSetupDeviceListener, DeviceFirmwareUpdateFragment.OnFirmwareUpdateListener, OnboardingCustomizeItFragment.OnboardingCustomizeItListener {
    /**
     * Intent extra key for a boolean that marks a flow started from device settings; several back
     * steps finish instead of going back when it is true.
     */
    public static final String FROM_DEVICE_SETTINGS = "from_settings";
    /**
     * Passed into each SbCompanionRequest built in onConnectToFota; cleared in onDestroy.
     */
    CompanionDeviceManager.Callback companionDeviceCallback = null;
    /**
     * Kept after onConnectToFota so onActivityResult can ask it whether the companion request
     * succeeded.
     */
    SbCompanionRequest companionRequest = null;
    /**
     * Set from the bindService return in onResume and to true in onServiceConnected; onPause
     * unbinds only while it is true.
     */
    private boolean mBound = false;
    /**
     * Result of the last firmware query for the connected device, also saved to shared preferences
     * so a new activity instance can read it.
     */
    private boolean firmwareUpdateAvailable;
    /**
     * Null until the service connects, so most callers check it before use.
     */
    private SBService mSBService;
    /**
     * Device chosen or connected in this instance; the touch-surface back step uses its address to
     * disconnect.
     */
    private PulseDevice mDevice;
    /**
     * Each time the service connects, the metronome is stopped and muted first, then the step
     * already on screen decides what else happens.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            OnboardingActivity.this.mSBService = ((SBService.LocalBinder) service).getService();
            OnboardingActivity.this.mBound = true;
            OnboardingActivity.this.mSBService.setMetronomeOnOff(false, false);
            OnboardingActivity.this.mSBService.setMetronomeMute(true);
            // The fragment is looked up here because the connection can arrive after onCreate has
            // already placed the step.
            Fragment fragment = OnboardingActivity.this.getSupportFragmentManager().findFragmentById(R.id.setupFragmentHolder);
            if (fragment != null) {
                // The connect step needs a scan as soon as the service exists; startScanning may
                // first ask for location permission or for Bluetooth to be turned on.
                if (fragment instanceof OnboardingConnectPulseFragment) {
                    if (OnboardingActivity.this.mSBService != null) {
                        OnboardingActivity.this.startScanning();
                    }
                } else if (fragment instanceof OnboardingWelcomeFutureRhythmFragment) {
                    // The welcome step starts from a clean state, so any device left connected is
                    // dropped.
                    if (OnboardingActivity.this.mSBService != null) {
                        OnboardingActivity.this.mSBService.disconnectAllDevices();
                    }
                } else if ((fragment instanceof OnboardingWheelFragment) && OnboardingActivity.this.mSBService != null) {
                    // The wheel step starts from a fixed tempo of 120 BPM.
                    OnboardingActivity.this.mSBService.setBpm(120.0f, false);
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            OnboardingActivity.this.mBound = false;
        }
    };
    /**
     * Registered through the local receiver helper, so it only sees broadcasts sent that way while
     * the activity is resumed.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    // Closes this activity and every activity below it in the task when the app
                    // signals an exit.
                    case "com.fendebex.pulse.APP_EXITED":
                        OnboardingActivity.this.finishAffinity();
                        break;
                    case "android.intent.action.DOWNLOAD_COMPLETE":
                        AppUpdateUtils.getInstance().onDownloadCompleted(OnboardingActivity.this);
                        break;
                }
            }
        }
    };
    /**
     * Set to true on the first DevicesEvent that arrives after a device is known, and never reset.
     */
    private boolean toastIsShown = false;

    /**
     * The intent action picks the step fragment. With no action, the user level stored on the
     * Parse user picks between the welcome step and the connect step. The fragment is added only
     * on a first launch.
     */
    public void onCreate(Bundle savedInstanceState) {
        Fragment fragment;
        super.onCreate(savedInstanceState);
        registerCompanionDeviceCallbackForOreoAndUp();
        final ZenDeskUtility zenDeskUtility = new ZenDeskUtility();
        // Mode 0 is the private mode; the flag written here and the two read below are shared with
        // other screens through the same "MY_PREFS" file.
        SharedPreferences sharedPreferences = getSharedPreferences("MY_PREFS", 0);
        sharedPreferences.edit().putBoolean("another_activity_opened", true).apply();
        boolean lightTheme = sharedPreferences.getBoolean("light_theme", false);
        boolean keepScreenOn = sharedPreferences.getBoolean("screen_on", false);
        if (getIntent().getAction() != null) {
            switch (getIntent().getAction()) {
                case "com.fendebex.pulse.ACTION_WELCOME_FUTURE_RHYTHM":
                    fragment = OnboardingWelcomeFutureRhythmFragment.newInstance();
                    break;
                case "com.fendebex.pulse.ACTION_STRAP_IT_ON":
                    fragment = OnboardingStrapItOnFragment.newInstance();
                    break;
                case "com.fendebex.pulse.ACTION_POWER_ON":
                    fragment = OnboardingPowerOnFragment.newInstance();
                    break;
                case "com.fendebex.pulse.ACTION_POWER_OFF":
                    fragment = OnboardingPowerOffFragment.newInstance();
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_HELP_FRAGMENT":
                    // The help action opens support instead of a step, so no fragment is added.
                    zenDeskUtility.onAppSupportRequested(this);
                    fragment = null;
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_CONNECT_PULSE":
                    fragment = OnboardingConnectPulseFragment.newInstance(true);
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_SOFTWARE_UPDATE_COMPLETE":
                    // Each device step gets the PulseDevice parcel from the
                    // "com.fendebex.pulse.DEVICES" extra; onBackPressed copies it forward so every
                    // step keeps the same device.
                    fragment = OnboardingSoftwareUpdateCompletedFragment.newInstance((PulseDevice) getIntent().getParcelableExtra("com.fendebex.pulse.DEVICES"));
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_HOW_TO_USE_TOUCH_SURFACE":
                    fragment = OnboardingHowToUseTouchSurfaceFragment.newInstance((PulseDevice) getIntent().getParcelableExtra("com.fendebex.pulse.DEVICES"));
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_LET_THE_FUN_BEGIN":
                    fragment = OnboardingLetTheFunBeginFragment.newInstance((PulseDevice) getIntent().getParcelableExtra("com.fendebex.pulse.DEVICES"));
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_PLAY_PAUSE":
                    fragment = OnboardingPlayPauseFragment.newInstance((PulseDevice) getIntent().getParcelableExtra("com.fendebex.pulse.DEVICES"));
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_WHEEL":
                    fragment = OnboardingWheelFragment.newInstance((PulseDevice) getIntent().getParcelableExtra("com.fendebex.pulse.DEVICES"));
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_BPM_TAP":
                    fragment = OnboardingBpmTapFragment.newInstance((PulseDevice) getIntent().getParcelableExtra("com.fendebex.pulse.DEVICES"));
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_TRY_OUT_DIFFERENT_LOCATIONS":
                    fragment = OnboardingTryOutDifferentLocationsFragment.newInstance((PulseDevice) getIntent().getParcelableExtra("com.fendebex.pulse.DEVICES"));
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_CUSTOMIZE_IT":
                    fragment = OnboardingCustomizeItFragment.newInstance((PulseDevice) getIntent().getParcelableExtra("com.fendebex.pulse.DEVICES"));
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_COMPLETE":
                    // Reads the value saved by checkIfFirmwareUpdateIsNeededForConnectedDevice in
                    // an earlier instance, since this field starts false in a new activity.
                    this.firmwareUpdateAvailable = SharedPreferencesUtils.getBoolean(getApplicationContext(), "onboarding_firmware_update_available_device_connected", false);
                    fragment = OnboardingCompleteFragment.newInstance((PulseDevice) getIntent().getParcelableExtra("com.fendebex.pulse.DEVICES"), this.firmwareUpdateAvailable);
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_FIRMWARE_CHECK":
                    // The firmware steps also get the from-settings flag so their back handling
                    // can finish instead of going back into onboarding.
                    fragment = DeviceFirmwareCheckFragment.newInstance((PulseDevice) getIntent().getParcelableExtra("com.fendebex.pulse.DEVICES"), getIntent().getBooleanExtra(FROM_DEVICE_SETTINGS, false));
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_FIRMWARE_KEEP_CLOSE":
                    fragment = DeviceFirmwareKeepCloseFragment.newInstance((PulseDevice) getIntent().getParcelableExtra("com.fendebex.pulse.DEVICES"), getIntent().getBooleanExtra(FROM_DEVICE_SETTINGS, false));
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_FIRMWARE_UPGRADE":
                    fragment = DeviceFirmwareUpdateFragment.newInstance((PulseDevice) getIntent().getParcelableExtra("com.fendebex.pulse.DEVICES"), getIntent().getBooleanExtra(FROM_DEVICE_SETTINGS, false));
                    break;
                case "com.fendebex.pulse.ACTION_SETUP_FIRMWARE_GIF":
                    fragment = DeviceFirmwareGifFragment.newInstance((PulseDevice) getIntent().getParcelableExtra("com.fendebex.pulse.DEVICES"), getIntent().getBooleanExtra(FROM_DEVICE_SETTINGS, false));
                    break;
                case "com.fendebex.pulse.ACTION_USER_TERMS_OF_USE":
                    // The terms and privacy pages reuse the HTML fragment with a bundled asset
                    // name and a title; going back from them just finishes.
                    fragment = HtmlFragment.Companion.newInstance("terms_of_use.html", getResources().getString(R.string.ABOUT_NAVTITLE_TERMS_OF_USE));
                    break;
                case "com.fendebex.pulse.ACTION_USER_PRIVACY_POLICY":
                    fragment = HtmlFragment.Companion.newInstance("privacy_policy.html", getResources().getString(R.string.ABOUT_NAVTITLE_PRIVACY_POLICY));
                    break;
                default:
                    fragment = null;
                    break;
            }
        } else {
            // The no-action path is the first entry into the flow.
            ParseUser currentUser = ParseUtilities.INSTANCE.getCurrentUser();
            int userLevel;
            if (ParseUtilities.INSTANCE.isRegistered()) {
                userLevel = currentUser.getInt("userLevel");
            } else {
                // finish() does not end onCreate, so the rest of setup still runs and a level of 0
                // sends the flow to the welcome step.
                finish();
                userLevel = 0;
            }
            // For example, level 2 shows the welcome tutorial, while level 3 or more goes straight
            // to connecting a Pulse.
            if (userLevel < 3) {
                fragment = OnboardingWelcomeFutureRhythmFragment.newInstance();
            } else {
                fragment = OnboardingConnectPulseFragment.newInstance(false);
                // The theme is set only on this path and before setContentView below, so that the
                // layout inflates with it.
                if (lightTheme) {
                    setTheme(R.style.LightTheme);
                } else {
                    setTheme(R.style.DarkTheme);
                }
                // From Marshmallow on, scanning needs location services turned on, so the user is
                // offered the location settings screen.
                if (VersionUtils.INSTANCE.isMarshmallowOrUp() && !locationServicesEnabled(this)) {
                    AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
                    builder.setTitle(getResources().getString(R.string.ENABLE_LOCATION_TITLE));
                    builder.setMessage(getResources().getString(R.string.ENABLE_LOCATION_BODY));
                    builder.setPositiveButton(R.string.GENERAL_ACKNOWLEDGE, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            OnboardingActivity.this.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
        // Applied before any window flag changes; the light-theme step below ORs onto these bits
        // instead of replacing them.
        getWindow().getDecorView().setSystemUiVisibility(1280);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(0);
        }
        // Flag 128 is the keep-screen-on window flag, following the user's "screen_on" preference.
        if (keepScreenOn) {
            getWindow().addFlags(128);
        } else {
            getWindow().clearFlags(128);
        }
        View decorView = getWindow().getDecorView();
        // Adds the 8192 bit to the current flags only for the light theme, keeping the bits set
        // earlier.
        if (lightTheme && VersionUtils.INSTANCE.isMarshmallowOrUp()) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 8192);
        }
        setContentView(R.layout.activity_setup);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // After a restore, the fragment manager brings back the fragment that was on screen, so
        // adding one here would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.setupFragmentHolder, fragment).commit();
        }
    }

    /**
     * The toolbar's home arrow takes the same path as the system back key.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the base context with Calligraphy so its font handling applies to everything this
     * activity inflates.
     */
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Every resource taken here is released in onPause, so binding and subscriptions last only
     * while the activity is in the foreground.
     */
    public void onResume() {
        super.onResume();
        // Flag 1 is BIND_AUTO_CREATE, so the service is created if it is not already running.
        this.mBound = bindService(new Intent(this, SBService.class), this.mConnection, 1);
        ActivityUtils.registerToLocalReceiver(this, this.mReceiver, makeIntentFilter());
        // Must stay paired with the unregister in onPause so the same subscriber is never
        // registered twice.
        EventBus.getDefault().register(this);
    }

    public void onPause() {
        super.onPause();
        // mBound holds the bindService result from onResume, so unbinding is skipped only when
        // binding failed.
        if (this.mBound) {
            unbindService(this.mConnection);
            this.mBound = false;
        }
        // Matches the registration in onResume; the EventBus check below is needed because the
        // UserEvent handler may have unregistered already.
        ActivityUtils.unregisterFromLocalReceiver(this, this.mReceiver);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Guarded because onPause or the UserEvent handler has normally unregistered already.
     */
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Drops the companion references so the request and its callback do not outlive the
        // activity.
        this.companionDeviceCallback = null;
        this.companionRequest = null;
        super.onDestroy();
    }

    /**
     * Going back starts a new instance of this activity with the previous step's action and
     * finishes the current one. Some steps end the flow or pass the back press to their fragment
     * instead. For example, on the wheel step it launches the BPM-tap step with the same device
     * and from-settings extras.
     */
    public void onBackPressed() {
        String devicesExtra = "com.fendebex.pulse.DEVICES";
        String fromSettingsExtra = "from_settings";
        // NEW_TASK with CLEAR_TOP replaces the current instance instead of stacking a new copy on
        // top of it.
        Intent intent = new Intent(this, OnboardingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Fragment findFragmentById = getSupportFragmentManager().findFragmentById(R.id.setupFragmentHolder);
        // If the service is not bound yet, no action is set and the code falls through to the
        // restart at the end, which runs the no-action user-level path in onCreate.
        if (findFragmentById instanceof OnboardingConnectPulseFragment) {
            if (this.mSBService != null) {
                // A connect step reached through an explicit action goes back to power-off after
                // dropping devices; one reached with no action was the entry point, so it just
                // finishes.
                if (getIntent().getAction() != null) {
                    SBService service = this.mSBService;
                    if (service != null) {
                        service.disconnectAllDevices();
                    }
                    intent.setAction("com.fendebex.pulse.ACTION_POWER_OFF");
                } else {
                    finish();
                    return;
                }
            }
        } else {
            // The first step has nothing before it, so leaving asks for confirmation first.
            if (findFragmentById instanceof OnboardingWelcomeFutureRhythmFragment) {
                showExitDialog();
                return;
            }
            if (findFragmentById instanceof OnboardingStrapItOnFragment) {
                intent.setAction("com.fendebex.pulse.ACTION_WELCOME_FUTURE_RHYTHM");
            } else if (findFragmentById instanceof OnboardingPowerOnFragment) {
                intent.setAction("com.fendebex.pulse.ACTION_STRAP_IT_ON");
            } else if (findFragmentById instanceof OnboardingPowerOffFragment) {
                intent.setAction("com.fendebex.pulse.ACTION_POWER_ON");
            } else {
                // Leaving the first step after connecting disconnects the device so the connect
                // step can scan again.
                if (findFragmentById instanceof OnboardingHowToUseTouchSurfaceFragment) {
                    SBService service = this.mSBService;
                    if (!(service == null || this.mDevice == null)) {
                        service.disconnectDevice(this.mDevice.getAddress());
                    }
                    intent.setAction("com.fendebex.pulse.ACTION_SETUP_CONNECT_PULSE");
                } else if (findFragmentById instanceof OnboardingLetTheFunBeginFragment) {
                    intent.setAction("com.fendebex.pulse.ACTION_SETUP_HOW_TO_USE_TOUCH_SURFACE");
                    // Carries the device and the from-settings flag forward so the restarted step
                    // gets the same data it had.
                    intent.putExtra(devicesExtra, (PulseDevice) getIntent().getParcelableExtra(devicesExtra));
                    intent.putExtra(fromSettingsExtra, getIntent().getBooleanExtra(fromSettingsExtra, false));
                } else if (findFragmentById instanceof OnboardingPlayPauseFragment) {
                    intent.setAction("com.fendebex.pulse.ACTION_SETUP_LET_THE_FUN_BEGIN");
                    intent.putExtra(devicesExtra, (Parcelable) getIntent().getParcelableExtra(devicesExtra));
                    // From settings the tutorial starts at the play/pause step, so going back past
                    // it ends the flow.
                    if (getIntent().getBooleanExtra(fromSettingsExtra, false)) {
                        finish();
                        return;
                    }
                } else if (findFragmentById instanceof OnboardingBpmTapFragment) {
                    intent.setAction("com.fendebex.pulse.ACTION_SETUP_PLAY_PAUSE");
                    intent.putExtra(devicesExtra, (PulseDevice) getIntent().getParcelableExtra(devicesExtra));
                    intent.putExtra(fromSettingsExtra, getIntent().getBooleanExtra(fromSettingsExtra, false));
                } else if (findFragmentById instanceof OnboardingWheelFragment) {
                    intent.setAction("com.fendebex.pulse.ACTION_SETUP_BPM_TAP");
                    intent.putExtra(devicesExtra, (PulseDevice) getIntent().getParcelableExtra(devicesExtra));
                    intent.putExtra(fromSettingsExtra, getIntent().getBooleanExtra(fromSettingsExtra, false));
                } else if (findFragmentById instanceof OnboardingTryOutDifferentLocationsFragment) {
                    intent.setAction("com.fendebex.pulse.ACTION_SETUP_WHEEL");
                    intent.putExtra(devicesExtra, (PulseDevice) getIntent().getParcelableExtra(devicesExtra));
                    intent.putExtra(fromSettingsExtra, getIntent().getBooleanExtra(fromSettingsExtra, false));
                } else if (findFragmentById instanceof OnboardingCustomizeItFragment) {
                    intent.setAction("com.fendebex.pulse.ACTION_SETUP_TRY_OUT_DIFFERENT_LOCATIONS");
                    intent.putExtra(devicesExtra, (PulseDevice) getIntent().getParcelableExtra(devicesExtra));
                    intent.putExtra(fromSettingsExtra, getIntent().getBooleanExtra(fromSettingsExtra, false));
                } else if (findFragmentById instanceof OnboardingCompleteFragment) {
                    intent.setAction("com.fendebex.pulse.ACTION_SETUP_CUSTOMIZE_IT");
                    intent.putExtra(devicesExtra, (PulseDevice) getIntent().getParcelableExtra(devicesExtra));
                    intent.putExtra(fromSettingsExtra, getIntent().getBooleanExtra(fromSettingsExtra, false));
                } else if (findFragmentById instanceof DeviceFirmwareCheckFragment) {
                    // From settings the firmware check is the first screen, so it closes; in
                    // onboarding it goes back to the completion step.
                    if (getIntent().getBooleanExtra(fromSettingsExtra, false)) {
                        finish();
                        return;
                    }
                    intent.setAction("com.fendebex.pulse.ACTION_SETUP_COMPLETE");
                    intent.putExtra(devicesExtra, (PulseDevice) getIntent().getParcelableExtra(devicesExtra));
                    intent.putExtra(fromSettingsExtra, getIntent().getBooleanExtra(fromSettingsExtra, false));
                } else if (findFragmentById instanceof DeviceFirmwareKeepCloseFragment) {
                    ((DeviceFirmwareKeepCloseFragment) findFragmentById).onBack();
                    // The keep-close and update steps handle back themselves, which may block
                    // leaving while an update is running.
                    return;
                } else if (findFragmentById instanceof DeviceFirmwareUpdateFragment) {
                    ((DeviceFirmwareUpdateFragment) findFragmentById).onBack();
                    return;
                } else if (findFragmentById instanceof OnboardingSoftwareUpdateCompletedFragment) {
                    intent.setAction("com.fendebex.pulse.ACTION_SETUP_COMPLETE");
                    intent.putExtra(devicesExtra, (PulseDevice) getIntent().getParcelableExtra(devicesExtra));
                    intent.putExtra(fromSettingsExtra, getIntent().getBooleanExtra(fromSettingsExtra, false));
                } else if (findFragmentById instanceof DeviceFirmwareGifFragment) {
                    // In onboarding, this step sets no action, so the restart below runs the
                    // no-action path in onCreate.
                    if (getIntent().getBooleanExtra(fromSettingsExtra, false)) {
                        finish();
                        return;
                    }
                } else if (findFragmentById instanceof HtmlFragment) {
                    finish();
                    return;
                }
            }
        }
        // Reached by every branch that did not return; the slide-in-left/out-right animation makes
        // the new instance look like a backward move.
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    /**
     * Confirming closes only this activity; cancel has no listener and just dismisses the dialog.
     */
    private void showExitDialog() {
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
        builder.setMessage(getResources().getString(R.string.DEVICE_SETUP_ACTIONSHEET_TITLE_QUIT_TUTORIAL));
        builder.setPositiveButton(R.string.GENERAL_ACKNOWLEDGE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                OnboardingActivity.this.finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
        builder.create().show();
    }

    /**
     * Lists the two actions that mReceiver handles.
     */
    private static IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fendebex.pulse.APP_EXITED");
        intentFilter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        return intentFilter;
    }

    /**
     * Code 2 comes from the location request in startScanning; denying it ends the flow because
     * scanning cannot run. Code 3 is passed to the keep-close firmware step when its request is
     * granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 3) {
            if (requestCode == 2) {
                // An empty result array means the request was cancelled and is treated as a
                // denial; 0 is the granted value.
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    SbLog.log("ACCESS_LOCATION", "permission NOT GRANTED. Response: " + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));
                    finish();
                    return;
                }
                SbLog.log("ACCESS_LOCATION", "permission GRANTED");
                startScanning();
            }
        } else {
            Fragment findFragmentById = getSupportFragmentManager().findFragmentById(R.id.setupFragmentHolder);
            if (findFragmentById instanceof DeviceFirmwareKeepCloseFragment) {
                // Advances the keep-close step only if that step is still on screen and the first
                // permission was granted.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    ((DeviceFirmwareKeepCloseFragment) findFragmentById).goToNext();
                }
            }
        }
    }

    /**
     * Returns true when either the GPS or the network provider is enabled.
     */
    public static boolean locationServicesEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService("location");
        boolean networkEnabled = false;
        boolean gpsEnabled = false;
        // Each provider is checked in its own try so an exception from one still lets the other be
        // checked; a failed check counts as disabled.
        try {
            gpsEnabled = locationManager.isProviderEnabled("gps");
        } catch (Exception e) {
            SbLog.logToCloudException("Adding Device", "Exception gps_enabled");
        }
        try {
            networkEnabled = locationManager.isProviderEnabled("network");
        } catch (Exception e) {
            SbLog.logToCloudException("Adding Device", "Exception network_enabled");
        }
        return gpsEnabled || networkEnabled;
    }

    /**
     * Code 3 is the Bluetooth-enable request from startScanning, so a result of -1 (RESULT_OK)
     * retries the scan now that the adapter is on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1 && requestCode == 3) {
            startScanning();
        }
        // Code 4 is only logged here, using the companion request kept from onConnectToFota; a
        // null request counts as unsuccessful.
        if (requestCode == 4 && VersionUtils.INSTANCE.isOreoOrUp()) {
            SbCompanionRequest sbCompanionRequest = this.companionRequest;
            boolean successful = sbCompanionRequest != null && sbCompanionRequest.isSuccess(requestCode, resultCode);
            StringBuilder sb = new StringBuilder();
            sb.append("Firmware - companionRequest successful:");
            sb.append(successful);
            SbLog.log("OnboardingActivity", sb.toString());
        }
    }

    /**
     * Goes through up to three gates in order: location permission, then the Bluetooth adapter,
     * then the scan. Each gate that fails starts a request whose callback calls back into this
     * method.
     */
    private void startScanning() {
        // The permission gate applies only from Marshmallow on; on older versions the Bluetooth
        // check runs directly.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0 && VersionUtils.INSTANCE.isMarshmallowOrUp()) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_COARSE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_COARSE_LOCATION")) {
                // The request result comes back to onRequestPermissionsResult with code 2, which
                // starts scanning on a grant.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 2);
            } else {
                // After an earlier denial, the only way forward is the app's system settings page;
                // cancel ends the flow.
                AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
                builder.setTitle(getResources().getString(R.string.PERMISSION_MISSING));
                builder.setMessage(getResources().getString(R.string.LOCATION_PERMISSION_ALERT));
                builder.setPositiveButton(R.string.GENERAL_ACKNOWLEDGE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", OnboardingActivity.this.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        OnboardingActivity.this.startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        OnboardingActivity.this.finish();
                    }
                });
                builder.create().show();
            }
        } else if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // The scan needs the bound service; if it is not bound yet, onServiceConnected starts
            // it later for the connect step.
            SBService service = this.mSBService;
            if (service != null) {
                service.scanLEDevices();
            }
        } else {
            // The user's answer returns to onActivityResult with code 3.
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 3);
        }
    }

    /**
     * Without a bound service the request is only logged as a warning and dropped.
     */
    public void connect(String address, String name, int colorCode) {
        SBService service = this.mSBService;
        if (service != null) {
            service.connectToDeviceWithAddressNameAndShortCode(address, name, colorCode);
        } else {
            SbLog.logw("warning", "service is null on connect!");
        }
    }

    /**
     * Remembers the device before connecting so later steps and the back handling can use its
     * address.
     */
    public void onConnectRequested(PulseDevice device) {
        this.mDevice = device;
        // The device's first color code goes in as the short code the service connects with.
        connect(device.getAddress(), device.getName(), device.getFirstColorCode());
    }

    /**
     * Starts the firmware check as soon as a device is connected, so its result is saved before
     * the flow reaches the completion step.
     */
    public void onDeviceConnected(PulseDevice device) {
        this.mDevice = device;
        checkIfFirmwareUpdateIsNeededForConnectedDevice();
    }

    /**
     * Lets the connect fragment restart a scan through the same permission and Bluetooth gates.
     */
    public void onStartScan() {
        startScanning();
    }

    @Subscribe
    public void onEvent(final DisconnectionEvent disconnectionEvent) {
        // EventBus may deliver on a background thread, so the dialog is built on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // Disconnects the app asked for are ignored; only an unintended loss asks the user
                // to reconnect.
                if (!disconnectionEvent.intended) {
                    AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(OnboardingActivity.this);
                    builder.setTitle(OnboardingActivity.this.getResources().getString(R.string.DEVICE_POPUP_DEVICE_DISCONNECTED_INVOLUNTARILY));
                    builder.setMessage(OnboardingActivity.this.getResources().getString(R.string.DEVICE_ALERT_MESSAGE_NOT_FOUND));
                    builder.setPositiveButton(R.string.DEVICE_ALERT_NOT_FOUND_TO_RECONNECT_AFFIRMATIVE_ACTION, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Reconnects using the address, name and color code carried in the
                            // event itself, not mDevice.
                            OnboardingActivity.this.mSBService.connectToDeviceWithAddressNameAndShortCode(disconnectionEvent.address, disconnectionEvent.name, disconnectionEvent.colorCode);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
                    builder.create().show();
                }
            }
        });
    }

    @Subscribe
    public void onEvent(final UserEvent event) {
        // Acts only on a login event that still wants a toast, so the toast appears once even
        // though the event is sticky.
        if ("login".equals(event.state) && event.showToast) {
            // Removes the sticky event so subscribers that register later do not see the toast
            // request again.
            EventBus.getDefault().removeStickyEvent(event);
            final UserEvent userEvent = new UserEvent(event.state, false);
            Toast.makeText(this, ParseUtilities.INSTANCE.isRegistered() ? getResources().getString(R.string.USER_LOGIN_POPUP_LOGIN) : getResources().getString(R.string.USER_POPUP_LOGOUT), 0).show();
            // Unregisters before reposting so this activity is not handed its own sticky repost;
            // it stays unregistered until the next onResume.
            EventBus.getDefault().unregister(this);
            // Reposts the same state with showToast false so later subscribers still learn the
            // login state without showing another toast.
            EventBus.getDefault().postSticky(userEvent);
        }
    }

    @Subscribe
    public void onEvent(DevicesEvent devicesEvent) {
        // Ignores device events until a device has been chosen or connected in this instance.
        if (this.mDevice != null && devicesEvent != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!OnboardingActivity.this.toastIsShown) {
                        OnboardingActivity.this.toastIsShown = true;
                    }
                }
            });
        }
    }

    /**
     * Switches the device at this address into firmware-update mode through the service.
     */
    public void onChangeToFOTAMode(String address) {
        this.mSBService.changeToFOTAMode(address);
    }

    /**
     * Starts the given IntentSender for a result from the given activity; a null activity does
     * nothing, and a send failure is only logged.
     */
    public void startIntentSenderForResultThroughAnActivity(Activity activity, IntentSender companionIntent, int resultRequest) {
        if (activity != null) {
            try {
                activity.startIntentSenderForResult(companionIntent, resultRequest, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                SbLog.log(e);
            }
        }
    }

    /**
     * From Oreo on, the FOTA connection goes through a companion-device request that is also
     * stored for onActivityResult; older versions connect with no request.
     */
    public void onConnectToFota(PulseDevice device) {
        if (VersionUtils.INSTANCE.isOreoOrUp()) {
            this.companionRequest = new SbCompanionRequest(device.getAddress(), (CompanionDeviceManager) getSystemService(CompanionDeviceManager.class), this.companionDeviceCallback);
            this.mSBService.connectToFOTA(device, this.companionRequest);
            return;
        }
        this.mSBService.connectToFOTA(device, null);
    }

    public void onDisconnectFromFota(String deviceName) {
        this.mSBService.disconnectFromFota(deviceName);
    }

    private void registerCompanionDeviceCallbackForOreoAndUp() {
        VersionUtils.INSTANCE.isOreoOrUp();
    }

    /**
     * The setting calls below pass straight to the service and do nothing while it is unbound.
     */
    public void onDiscreetModeSet(String address, boolean enable) {
        SBService service = this.mSBService;
        if (service != null) {
            service.setDiscreetMode(address, enable);
        }
    }

    public void onMuteSet(boolean mute) {
        SBService service = this.mSBService;
        if (service != null) {
            service.setMetronomeMute(mute);
        }
    }

    public void onModalitySet(String address, int modality) {
        SBService service = this.mSBService;
        if (service != null) {
            service.setModality(address, modality);
        }
    }

    public void onInteractionLock(String address, boolean doubleTap, boolean fourTap) {
        SBService service = this.mSBService;
        if (service != null) {
            service.setInteractionLock(address, doubleTap, fourTap);
        }
    }

    /**
     * Queries the firmware for mDevice and saves whether an update is available under the key that
     * onCreate reads for the completion step.
     */
    private void checkIfFirmwareUpdateIsNeededForConnectedDevice() {
        FirmwareGetter.FirmwareQueryListener listener = new FirmwareGetter.FirmwareQueryListener() {
            public void onFirmwareQueried(ParseObject firmwareObject, int firmwareCheckResult) {
                boolean updateAvailable = false;
                // Result codes 1, 2 and 3 count as an update being available; any other value
                // counts as none.
                if (firmwareCheckResult == 3 || firmwareCheckResult == 2 || firmwareCheckResult == 1) {
                    updateAvailable = true;
                }
                OnboardingActivity.this.firmwareUpdateAvailable = updateAvailable;
                SharedPreferencesUtils.setBoolean(OnboardingActivity.this.getApplicationContext(), "onboarding_firmware_update_available_device_connected", OnboardingActivity.this.firmwareUpdateAvailable);
            }

            public void onInternetError(Exception firmwareException) {
                SbLog.log(firmwareException);
                // A network failure is saved as no update, so the completion step never offers an
                // update it could not confirm.
                OnboardingActivity.this.firmwareUpdateAvailable = false;
                SharedPreferencesUtils.setBoolean(OnboardingActivity.this.getApplicationContext(), "onboarding_firmware_update_available_device_connected", OnboardingActivity.this.firmwareUpdateAvailable);
            }
        };
        FirmwareGetter firmwareGetter = new FirmwareGetter();
        firmwareGetter.setQueryListener(listener);
        // The answer arrives later through the listener, which is set before the query starts so
        // no result is missed.
        firmwareGetter.query(this.mDevice);
    }
}
