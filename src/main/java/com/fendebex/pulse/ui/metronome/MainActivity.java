/*
 * Runs the app's main screen: it swaps fragments into a main container (metronome, library, songs,
 * setlists, settings and device screens) and into a full-screen container for discover details,
 * and it passes most fragment callbacks on to the bound SBService, usually skipping the call while
 * that service is not bound yet. onStart starts and binds SBService and ParseService and registers
 * a local receiver, whose tick, tempo and download broadcasts drive the screen flash, the LED
 * flash and the BPM display; onStop undoes each of those steps. Preferences read in onCreate
 * (theme, flash modes, keep-screen-on) are kept in fields that later callbacks check, and EventBus
 * events for login, connection, disconnection and count-in update that same state. Some flows span
 * several calls: a Bluetooth-enable request stores the pending device in fields that
 * onActivityResult later uses, and the bottom tab bar and onFragmentInteraction keep
 * currentTabForNavigation in step.
 */
package com.fendebex.pulse.ui.metronome;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.fendebex.app.discover.repository.datasource.DiscoverMockDataSource;
import com.fendebex.app.discover.ui.details.DiscoverDetailFragment;
import com.fendebex.app.discover.ui.mainscreen.DiscoverFragment;
import com.fendebex.commons.fragment.FragmentNavListener;
import com.fendebex.commons.parse.OneParseObjectQueryResultListener;
import com.fendebex.commons.util.ActivityUtils;
import com.fendebex.commons.util.BottomNavigationViewUtils;
import com.fendebex.commons.util.ContextUtils;
import com.fendebex.commons.util.DateUtils;
import com.fendebex.commons.util.PromotionUtils;
import com.fendebex.commons.util.SbLog;
import com.fendebex.commons.util.SbTimeUtils;
import com.fendebex.commons.util.SharedPreferencesUtils;
import com.fendebex.commons.util.VersionUtils;
import com.fendebex.commons.util.WebUtils;
import com.fendebex.pulse.WebActivity;
import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.pojos.RevisionString;
import com.fendebex.pulse.data.model.pojos.Rhythm;
import com.fendebex.pulse.data.model.pojos.SBMidiObject;
import com.fendebex.pulse.services.ParseService;
import com.fendebex.pulse.services.SBService;
import com.fendebex.pulse.ui.about.AboutFragment;
import com.fendebex.pulse.ui.appreview.AppFeedbackUtil;
import com.fendebex.pulse.ui.appupdate.AppUpdateDialog;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.common.viewmodel.SBAppStateViewModel;
import com.fendebex.pulse.ui.common.viewmodel.SBViewModel;
import com.fendebex.pulse.ui.common.views.SBTabBarForBottomNavigationView;
import com.fendebex.pulse.ui.debug.DebugFragment;
import com.fendebex.pulse.ui.fota.DeviceFirmwareUpdateFragment;
import com.fendebex.pulse.ui.fota.FirmwareGetter;
import com.fendebex.pulse.ui.library.LibraryFragment;
import com.fendebex.pulse.ui.library.setlists.AllSetlistsFragment;
import com.fendebex.pulse.ui.library.songs.AllSongsFragment;
import com.fendebex.pulse.ui.metronome.eventbus.CountInExecutionEvent;
import com.fendebex.pulse.ui.midi.MidiSettingsFragment;
import com.fendebex.pulse.ui.midi.MidiViewModel;
import com.fendebex.pulse.ui.midi.SBMidiPortIoTypeEnum;
import com.fendebex.pulse.ui.onboarding.OnboardingActivity;
import com.fendebex.pulse.ui.settings.app.AppSettingsFragment;
import com.fendebex.pulse.ui.settings.app.LatencySettingsFragment;
import com.fendebex.pulse.ui.settings.app.MetronomeToneFragment;
import com.fendebex.pulse.ui.settings.device.fragments.DeviceColorFragment;
import com.fendebex.pulse.ui.settings.device.fragments.DeviceHapticsFragment;
import com.fendebex.pulse.ui.settings.device.fragments.DeviceNameFragment;
import com.fendebex.pulse.ui.settings.device.fragments.DeviceSettingsFragment;
import com.fendebex.pulse.ui.settings.main.MainSettingsFragment;
import com.fendebex.pulse.ui.user.UserActivity;
import com.fendebex.pulse.ui.user.UserEditFragment;
import com.fendebex.pulse.ui.user.UserEvent;
import com.fendebex.pulse.ui.zendesk.MyContactZendeskActivity;
import com.fendebex.pulse.utilities.AppUpdateUtils;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.ZenDeskUtility;
import com.fendebex.pulse.utilities.analytics.SBAnalyticsUtils;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.fendebex.pulse.utilities.marketing.PromotionManager;
import com.fendebex.pulse.utilities.messages.SnackbarUtils;
import com.fendebex.pulse.utilities.permissions.SBPermissionUtils;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.fendebex.pulse.utilities.sbpulse.eventbus.ConnectionEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DisconnectionEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DisconnectionPowerOffEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.ReconnectionFailedEvent;
import com.fendebex.pulse.utilities.sensors.ShakeDetector;
import com.obroro.fendebex.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the listener interfaces of the fragments, dialogs and tab bar it hosts, so each of
 * those components calls back into this activity instead of holding a reference to the services.
 */
public class MainActivity extends BaseActivity
        implements MainSettingsFragment.MainSettingsFragmentListener,
        MetronomeBaseFragment.OnMetronomeBaseFragmentListener,
        OnFragmentInteractionListener,
        AboutFragment.AboutInteractionListener,
        SensorEventListener,
        DebugFragment.DebugInteractionListener,
        AppUpdateDialog.AppUpdateDialogListener,
        BottomNavigationView.OnNavigationItemSelectedListener,
        MidiSettingsFragment.MidiInteractionListener,
        FragmentNavListener
{
    /**
     * Bottom tab bar; onNavigationItemSelected handles its selections, and the activity selects a
     * tab itself when navigation starts from somewhere else.
     */
    private SBTabBarForBottomNavigationView sbTabBarForBottomNavigationView;
    private final String TAG = getClass().getSimpleName();
    private AppFeedbackUtil appFeedbackUtil = new AppFeedbackUtil();
    /**
     * Set in mDatabaseConnection.onServiceConnected and left in place after unbinding, so a
     * non-null value does not prove the binding is still active.
     */
    ParseService mParseService;
    /**
     * Set when the service connection comes up; most relay methods check it for null so that calls
     * made before binding finishes are dropped rather than failing.
     */
    SBService mSBService;
    private Toolbar toolbar;
    private View fullScreenView;

    /**
     * Set when the update dialog is shown during this launch, so the promotion fetch that follows
     * treats the launch as an updated one.
     */
    boolean showAppUpdatedDialog = false;

    /**
     * Device color code held from a Bluetooth-enable request until its result arrives; it is 0 at
     * all other times, and that 0 is also what DisconnectionEvent passes when it reconnects.
     */
    private int colorCode = 0;
    /**
     * Fragment tag that the BPM_RECEIVED broadcast looks up; the tempo is only pushed when a
     * fragment with exactly this tag is present.
     */
    private static final String METRONOME_FRAGMENT = "metronome fragment";
    /**
     * Updated by CountInExecutionEvent; while it is true, ticks flash the screen even when screen
     * flash is turned off.
     */
    boolean countInExecuting = false;
    /**
     * Current bottom tab: 0 player, 1 library, 2 settings. onFragmentInteraction compares against
     * it so that it only selects a tab that is not already selected.
     */
    private int currentTabForNavigation = 0;

    @Override
    public void navigateToAnotherFragmentWithSharedTransition(View sharedImageView, String chosenOption, String tag) {
        // The transition name is read from the tapped view and used both as a fragment argument
        // and as the shared-element key, so the two ends of the transition match.
        String transitionName = ViewCompat.getTransitionName(sharedImageView);
        Fragment nextFrag = null;
        // Only the "discover_detail" tag creates a fragment; with any other tag the method returns
        // before committing.
        if (tag.equals("discover_detail")) {

            nextFrag = new DiscoverDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("id", chosenOption);
            bundle.putString("transitionName", ViewCompat.getTransitionName(sharedImageView));
            nextFrag.setArguments(bundle);
        }

        // Added to the back stack so that the back button, through onBackPressed and
        // navigateAwayFromFragment, can dismiss the detail screen.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom_fast, R.anim.slide_out_bottom_fast)
                .replace(R.id.framelayout_fullscreen_fragment_container, nextFrag, tag)
                .addToBackStack(null);
        if (nextFrag == null)
            return;
        // Shared-element transitions are only attached on Lollipop and later; older versions just
        // get the slide animation.
        if (VersionUtils.INSTANCE.isLollipoOrUp())
            fragmentTransaction.addSharedElement(sharedImageView, transitionName).commit();
        else fragmentTransaction.commit();
    }

    @Override
    public void navigateAwayFromFragment(String tag) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment candidate = fragmentManager.findFragmentByTag(tag);
        DiscoverDetailFragment theDetailFragment;
        if (candidate instanceof DiscoverDetailFragment) {
            theDetailFragment = (DiscoverDetailFragment) candidate;
            // The explicit remove plays the slide-out animation, and the pop then drops the
            // back-stack entry that the open transaction added.
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_bottom_fast, R.anim.slide_out_bottom_fast)
                    .remove(theDetailFragment)
                    .commit();
            fragmentManager.popBackStack();
        }
    }

    /**
     * Fetches the app's global settings from the server and sets the kickstarter
     * campaign state accordingly.
     * It also remembers if the value has changed with respect to the last launch.
     */
    private void checkForProductCampaignState() {
        // Works from two server dates: the stored state is 1 when today falls between them,
        // inclusive, and 0 when it does not. If either date is missing, the state is stored as 2
        // and the badge flag stays true.
        ParseUtilities.INSTANCE.getAppGlobalSettings(new OneParseObjectQueryResultListener() {
            @Override
            public void onSuccess(ParseObject appGlobalSettings) {
                if (appGlobalSettings != null) {
                    Date beginDate = appGlobalSettings.getDate("p02KickstarterLaunchDate");
                    Date endDate = appGlobalSettings.getDate("p02KickstarterEndDate");

                    // Starts as true, so when no earlier state exists (read default 2) or the
                    // dates are missing, the discover data is treated as changed.
                    boolean campaignStateHasChanged = true;

                    if (beginDate != null && endDate != null) {
                        Date currentDate = new Date();
                        int currentKickstarterCampaignState;
                        // Example: begin on the 1st, end on the 10th, today the 5th, so neither
                        // check fails and the state is 1; today the 11th fails the end check,
                        // giving 0.
                        if (!DateUtils.isBeforeOrOn(beginDate, currentDate)
                                || !DateUtils.isAfterOrOn(endDate, currentDate)) {
                            currentKickstarterCampaignState = 0;
                        } else {
                            currentKickstarterCampaignState = 1;
                        }

                        // Comparing with the value from the last launch makes createBadge true
                        // only when the campaign window was entered or left since then. For
                        // example, a stored 1 and a current 1 gives false.
                        int lastRememberedKickstarterCampaignState = SharedPreferencesUtils.getInt(getApplicationContext(), "kickstarter_campaign_state", 2);
                        if (lastRememberedKickstarterCampaignState == currentKickstarterCampaignState) {
                            campaignStateHasChanged = false;
                        }
                        SharedPreferencesUtils.setInt(getApplicationContext(), "kickstarter_campaign_state", currentKickstarterCampaignState);
                        showHideDiscoverTabItem(false, campaignStateHasChanged);
                    } else {
                        // Reads the value and stores the default 2, so that the next launch with
                        // dates present sees a change from 2 to 0 or 1.
                        SharedPreferencesUtils.getInt(getApplicationContext(), "kickstarter_campaign_state", 2);
                        SharedPreferencesUtils.setInt(getApplicationContext(), "kickstarter_campaign_state", 2);

                        showHideDiscoverTabItem(false, campaignStateHasChanged);
                    }
                }
            }

            // On a network error the discover tab is still refreshed, but without forcing a new
            // badge.
            @Override
            public void onError(ParseException exception) {
                showHideDiscoverTabItem(false, false);
                SbLog.log(exception);
            }
        });

    }

    /**
     * Set in onCreate, so the update and promotion prompts run only for the first metronome
     * fragment loaded after the activity is created, not after later tab switches back to it.
     */
    boolean isMetronomeUIStarting;
    @Override
    public void onMetronomeBaseFragmentLoaded() {
        if (isMetronomeUIStarting) {
            showAppUpdatedDialogIfNeeded();
            showPromotionOverlayPromptDialogIfNeeded();

            isMetronomeUIStarting = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Commits without a tag; only called when there is no saved state, because otherwise the
     * fragment manager restores the existing fragment.
     */
    private void loadMetronomeBaseFragment() {
        // Load main metronome fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainFragmentContainer, MetronomeBaseFragment.newInstance(lightTheme))
                .commit();
    }

    @Override
    public void onMetronomeRestored(boolean restored) {
        // The flag is dropped if the service is not bound yet.
        if (mSBService != null) {
            mSBService.setMetronomeRestored(restored);
        }
    }

    @Override
    public void onStart() {
        // Called on each start, so the service is started, bound and its receiver registered again
        // after every onStop.
        super.onStart();

        /* start the service before binding to it */
        Intent intent = new Intent(this, SBService.class);
        intent.setAction("com.fendebex.pulse.ACTION_PREPARE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        Intent serviceIntent = new Intent(this, SBService.class);
        // bindService returns whether binding was initiated, and onStop uses that result to decide
        // whether to unbind.
        mPulseBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

        ActivityUtils.registerToLocalReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter());

        // ParseService is bound the same way; its connection callback runs the library conversion
        // and seeds the default rhythms.
        Intent databaseServiceIntent = new Intent(this, ParseService.class);
        mDatabaseBound = bindService(databaseServiceIntent, mDatabaseConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so the accelerometer is only sampled while the
        // activity is in the foreground.
        mSensorManager.unregisterListener(mShakeDetector);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);

        // Restarts an update download that AppUpdateUtils reports as still pending.
        if (AppUpdateUtils.getInstance().shouldRetryDownload()) {
            AppUpdateUtils.getInstance().downloadFile(this);
        }

        View decorView = getWindow().getDecorView();
        // The light status bar flag only exists from Marshmallow onward; it is OR-ed into the
        // existing flags so the layout flags set in onCreate are kept.
        if (lightTheme && VersionUtils.INSTANCE.isMarshmallowOrUp()) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onStop() {
        // Each unbind is guarded by its flag because unbinding a connection that was never bound
        // throws.
        if (mPulseBound) {
            unbindService(mConnection);
            mPulseBound = false;
        }
        if (mDatabaseBound){
            unbindService(mDatabaseConnection);
            mDatabaseBound = false;
        }

        // Must match the registration in onStart, otherwise the next onStart would register the
        // receiver a second time.
        ActivityUtils.unregisterFromLocalReceiver(this, mGattUpdateReceiver);

        // ParseService is also told to stop itself, so after the unbind it does not keep running
        // in the background.
        if (mParseService != null) {
            mParseService.stopSelf();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dialogs are dismissed before the window goes away, and the fields are cleared so that no
        // dialog outlives the activity.
        if (fotaUpdateDialog != null) {
            fotaUpdateDialog.dismiss();
            fotaUpdateDialog = null;
        }

        if (screenOnDialog != null) {
            screenOnDialog.dismiss();
            screenOnDialog = null;
        }

        if (updatingLibDialog != null) {
            updatingLibDialog.dismiss();
            updatingLibDialog = null;
        }

        super.onDestroy();
    }
    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that its font handling applies to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to SBService, cast the IBinder and get the SBService instance
            SBService.LocalBinder binder = (SBService.LocalBinder) service;
            // Fragments that call the relay methods before this point get no effect, because those
            // methods skip the call while mSBService is null.
            mSBService = binder.getService();
            mPulseBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays registered, so the flag is kept for the unbind in onStop.
        }
    };

    /**
     * Whether ParseService binding was initiated; onStop uses it to decide whether to unbind.
     */
    boolean mDatabaseBound = false;
    /**
     * Non-cancelable progress dialog shown during the library conversion; onUpdateFinished
     * dismisses it whatever the result.
     */
    MaterialDialog updatingLibDialog;
    private ServiceConnection mDatabaseConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to ParseService, cast the IBinder and get the ParseService instance
            ParseService.LocalBinder binder = (ParseService.LocalBinder) service;
            mParseService = binder.getService();
            mDatabaseBound = true;


             // Runs on every (re)connection, but shouldUpdateSongLibrary stays false once
             // setlists_updated is stored.
             boolean shouldUpdate = shouldUpdateSongLibrary();
             if(shouldUpdate){
                 updatingLibDialog = new MaterialDialog.Builder(MainActivity.this)
                         .content(R.string.APP_DELEGATE_FIXING_LDS_MESSAGE)
                         .cancelable(false)
                         .progress(true, 0)
                         .show();

                 // The conversion receives a listener; the dialog closes on both success and
                 // failure because the flag is not checked.
                 if(mParseService != null) {
                     mParseService.convertOld2016SongsAndSetlists(new ParseService.UpdateListener() {
                         @Override
                         public void onUpdateFinished(boolean success) {
                             updatingLibDialog.dismiss();
                         }
                     });
                 }
             }
            
            // The rhythms_created flag makes the default rhythms get saved only once per
            // installation, even though this callback runs on every bind.
            boolean rhythmsAlreadyCreated = SharedPreferencesUtils.getBoolean(getApplicationContext(), "rhythms_created", false);
            if (!rhythmsAlreadyCreated) {
                ArrayList<Song> songs = RhythmUtilities.createDefaultRhythms();
                for (int i = 0; i < songs.size(); i++) {
                    mParseService.saveParseSongLocally(songs.get(i));
                }

                SharedPreferencesUtils.setBoolean(getApplicationContext(), "rhythms_created", true);
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays registered, so the flag is kept for the unbind in onStop.
        }
    };

    /**
     * Decides whether old songs and setlists need converting. It is skipped on the first run,
     * while finishing, or on a new installation; otherwise it stays true until the stored last
     * version reaches 1.1.5.
     */
    private boolean shouldUpdateSongLibrary(){
        if (!isFirstTime && !isFinishing() && !ContextUtils.isANewAppInstallation(this)) {
            boolean setlistsUpdated = SharedPreferencesUtils.getBoolean(getApplicationContext(), "setlists_updated", false);
            if(!setlistsUpdated) {
                // With no stored version, the current version name is used, so a fresh value
                // compares as current.
                String lastVersion = SharedPreferencesUtils.getString(this, "last_app_version_name", Utils.Companion.getAppVersionName());
                RevisionString firstRevisionForSetlistsUpdate = new RevisionString("1.1.5");
                RevisionString versionWhereWeAreCurrently = new RevisionString(lastVersion);
                // Example: a stored "1.1.4" compares below "1.1.5", so the method returns true and
                // the conversion runs; a stored "1.2.0" sets setlists_updated and returns false
                // from then on.
                if (versionWhereWeAreCurrently.compareTo(firstRevisionForSetlistsUpdate) >= 0) {
                    SharedPreferencesUtils.setBoolean(getApplicationContext(), "setlists_updated", true);
                    setlistsUpdated = true;
                }
            }

            return !setlistsUpdated;
        }else{
            return false;
        }
    }


    // update metronome view when received data from SBService
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives local broadcasts from SBService and from the download manager; the actions
            // match makeGattUpdateIntentFilter.
            final String action = intent.getAction();
            if ("com.fendebex.pulse.TICK".equals(action)) {
                // Flashes when screen flash is on or a count-in is running, but not while tap
                // tempo is active. Missing extras default to a 1 ms duration and the theme tick
                // color.
                if ((screenFlash || countInExecuting) && !tapTimerActive) {
                    int duration = intent.getIntExtra("com.fendebex.pulse.DURATION", 1);
                    int color = intent.getIntExtra("com.fendebex.pulse.COLOR", tickColor);
                    flashScreen(duration, color);
                }
                // The LED flash is independent of the screen flash and is requested from the
                // service on each tick.
                if (ledFlash) {
                    if(mSBService != null) {
                        mSBService.flashLight();
                    }
                }
            }
            else if ("com.fendebex.pulse.APP_EXITED".equals(action)) {
                // finishAffinity closes this activity together with the others in its task.
                finishAffinity();
            }
            else if ("com.fendebex.pulse.ACTION_GATT_CONNECTED".equals(action)) {
            }
            else if ("com.fendebex.pulse.ACTION_GATT_DISCONNECTED".equals(action)) {

            }
            else if ("com.fendebex.pulse.BPM_RECEIVED".equals(action)) {
                // Falls back to 120 BPM when the extra is missing; the second argument of setBPM
                // is passed as true.
                int bpm = intent.getIntExtra("BPM", 120);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(METRONOME_FRAGMENT);
                if (fragment != null) {
                    ((MetronomeBaseFragment) fragment).setBPM(bpm,true);
                }
            }
            else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Hands the finished download to AppUpdateUtils so it can continue the update.
                AppUpdateUtils.getInstance().onDownloadCompleted(MainActivity.this);
            } else if ("com.fendebex.pulse.SONG_CHANGED_SUCCESSFULLY".equals(action)) {
            }
        }
    };


    /**
     * Lists the actions mGattUpdateReceiver listens for. The filter does not include
     * SONG_CHANGED_SUCCESSFULLY, so that branch of the receiver gets nothing through this
     * registration.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.fendebex.pulse.BPM_RECEIVED");
        intentFilter.addAction("com.fendebex.pulse.TICK");
        intentFilter.addAction("com.fendebex.pulse.APP_EXITED");
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        return intentFilter;
    }


    /**
     * Reports false while the service is unbound, so callers cannot tell "stopped" apart from "not
     * bound yet".
     */
    public boolean getMetronomePlayingFromSBService() {
        boolean isPlaying = false;
        if (mSBService != null) {
            isPlaying = mSBService.isMetronomePlaying();
        }
        return isPlaying;
    }

    /**
     * Holds the result of the last setMetronomeOnOff call; it is left unchanged when the service
     * is not bound.
     */
    boolean started = false;
    @Override
    public void play(boolean start) {
        if (mSBService != null) {
            started = mSBService.setMetronomeOnOff(start, false);
        }
    }

    /**
     * Stops playback, including the pre-roll, before a flow that takes over the screen, and sets
     * the metronome fragment to stopped so its play button does not show a stale state.
     */
    private void stopMetronomeIfNeeded() {
        if (mSBService != null) {
            boolean isPlaying = mSBService.isMetronomePlaying();
            boolean isInPreroll = mSBService.isMetronomeInPreroll();
            if (isPlaying || isInPreroll) {
                play(false);
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
                if (fragment instanceof MetronomeBaseFragment) {
                    ((MetronomeBaseFragment) fragment).setPlaying(false);
                }

            }
        }
    }

    /**
     * Set from bindService's result in onStart and cleared in onStop after unbinding.
     */
    boolean mPulseBound = false;
    /**
     * Loaded from the "screen_on" preference in onCreate and applied through keepScreenOn.
     */
    boolean keepScreenOn;

    MaterialDialog fotaUpdateDialog, screenOnDialog;
    /**
     * Mirrors the tapping flag sent to the service; while it is true, TICK broadcasts do not flash
     * the screen.
     */
    boolean tapTimerActive = false;

    private Sensor mAccelerometer;
    private SensorManager mSensorManager;
    private ShakeDetector mShakeDetector;
    /**
     * Theme color for flashes, read from the tickColor attribute in onCreate; flashScreen uses it
     * for the -1000 sentinel.
     */
    private int tickColor;
    private ZenDeskUtility zenDeskUtility = new ZenDeskUtility();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onMetronomeBaseFragmentLoaded show the startup prompts once for this instance.
        isMetronomeUIStarting = true;

        //reset the onboarding value to false for another activity opened
        SharedPreferencesUtils.setBoolean(this, "another_activity_opened", false);
        //get the values from shared prefs (the tick color is retrieved from the theme)
        isFirstTime = SharedPreferencesUtils.getBoolean(this, "first_time", true);
        // These preferences are read before setContentView because the theme and the flash modes
        // have to be known before the layout and the first ticks.
        lightTheme = SharedPreferencesUtils.getBoolean(this, "light_theme", false);
        screenFlash = SharedPreferencesUtils.getBoolean(this, "screen_flash", false);
        ledFlash = SharedPreferencesUtils.getBoolean(this, "led_flash", false);
        keepScreenOn = SharedPreferencesUtils.getBoolean(this, "screen_on", false);
        setAbletonLinkConnected(SharedPreferencesUtils.getBoolean(this, "ableton_link_connected", false));

        // setTheme has to run before setContentView for the inflated views to pick up the light
        // theme.
        if (lightTheme) {
            setTheme(R.style.LightTheme);
        }
        //updates the preferredLanguage field in Parse if the app's device language has changed since last time the app was open
        ParseUtilities.INSTANCE.updateParseUserLanguageIfChanged(this);
        SBAnalyticsUtils.INSTANCE.init(this);
        SBAnalyticsUtils.INSTANCE.initToneVibrationLightValue(this);
        //track the app open frequency
        SBAnalyticsUtils.INSTANCE.trackAppOpens();
        // Set the application wide Super Properties
        SBAnalyticsUtils.INSTANCE.setSuperProperties();

        // Passes false as the second argument to the update check on the server.
        AppUpdateUtils.getInstance().checkForUpdateOnSbServer(MainActivity.this, false);

        TypedValue typedValue = new TypedValue();
        // typedValue.data is 0 here, so the attributes are resolved from the activity's current
        // theme only; index 1 in the array is tickColor, with black as the fallback.
        TypedArray a = obtainStyledAttributes(typedValue.data, new int[]{
                R.attr.toolBarBackgroundColor, R.attr.tickColor});
        tickColor = a.getColor(1, Color.BLACK);
        a.recycle();


        //lay out behind the status bar and make it transparent
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // On the first launch the flag is cleared at once, so this block runs only once even if
        // the user leaves before finishing UserActivity.
        if (isFirstTime) {
            SharedPreferencesUtils.setBoolean(this, "first_time", false);
            //set the app feedback prompt triggers to their initial state and then enables it
            appFeedbackUtil.resetAppReviewPromptTriggersAndEnableIt(this);

            Intent intent = new Intent(this, UserActivity.class);
            intent.setAction("com.fendebex.pulse.ACTION_USER_FIRST_TIME");
            intent.putExtra("com.fendebex.pulse.FIRST_TIME", true);
            startActivity(intent);
            //remove the transition animation
            overridePendingTransition(0, 0);
            SBAnalyticsUtils.INSTANCE.trackAppFirstUse();
            SaveDateAppFirstUse(this);

        }


        setContentView(R.layout.activity_main);


        //Toolbar initialization
        toolbar = findViewById(R.id.toolbar);
        parentLayout = findViewById(R.id.mainFragmentContainer);
        //set screen wake up state
        keepScreenOn(keepScreenOn);

        // When restoring from saved state, the fragment manager brings back the previous fragment,
        // so a new metronome fragment would stack a duplicate.
        if (savedInstanceState == null) {
            loadMetronomeBaseFragment();
        }

        setSupportActionBar(toolbar);
        fullScreenView = findViewById(R.id.fullScreenView);
        //BottomNavigationView ButtonNav
        sbTabBarForBottomNavigationView = (SBTabBarForBottomNavigationView) findViewById(R.id.bottom_navigation);
        sbTabBarForBottomNavigationView.setOnNavigationItemSelectedListener(this);

        // Runs after the tab bar is found, because the campaign callback adds badges to it.
        checkForProductCampaignState();


        // ShakeDetector initialization
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
        // ShakeDetector, not the activity, is the registered sensor listener, so shakes reach the
        // metronome fragment through handleShaking.
        mShakeDetector.setOnShakeListener(i -> handleShaking());

        // Keeps isUserLoggedIn in step with the view model; setIsUserLoggedIn posts to the same
        // LiveData, so this field is updated asynchronously.
        isUserLoggedInObserver = isRegistered -> isUserLoggedIn = isRegistered;
        obtainSBViewModel().getObservableIsUserRegistered().observe(this, isUserLoggedInObserver);
    }

    boolean isFirstTime = true;
    boolean isUserLoggedIn = false;
    boolean lightTheme = false;
    boolean screenFlash;
    boolean ledFlash;
    Observer<Boolean> isUserLoggedInObserver;

    public ParseService getParseService() {
        return mParseService;
    }

    public boolean isMidiClockInputSyncEnabled() {
        if (mSBService != null) {
            return mSBService.isMidiClockInputSyncEnabled();
        }

        return false;
    }

    /**
     * True when the service reports at least one connected device; false while the service is
     * unbound or its map is null or empty.
     */
    public boolean isAnyPulsePeripheralConnected() {
        if (mSBService != null) {
            HashMap<String, PulseDevice> devices = mSBService.getConnectedDevices();
            if (devices != null && devices.size() > 0) {
                return true;
            }
        }

        return false;
    }

    

    /**
     * ViewModelProviders.of(activity) scopes the view model to the activity, so fragments that ask
     * through it share one instance with this activity.
     */
    public <T extends ViewModel> T obtainViewModel(FragmentActivity activity,
                                                   Class<T> viewModelClass) {
        T viewModel = ViewModelProviders.of(activity).get(viewModelClass);
        return viewModel;
    }

    public SBViewModel obtainSBViewModel() {

        SBViewModel sbViewModel = obtainViewModel(MainActivity.this, SBViewModel.class);
        return sbViewModel;
    }

    public MidiViewModel obtainMidiViewModel() {

        MidiViewModel midiSettingsViewModel = obtainViewModel(MainActivity.this, MidiViewModel.class);
        return midiSettingsViewModel;
    }



    public SBAppStateViewModel obtainSBAppStateViewModel() {
        SBAppStateViewModel sbAppStateStateViewModel = obtainViewModel(MainActivity.this, SBAppStateViewModel.class);
        return sbAppStateStateViewModel;
    }

    public void SaveDateAppFirstUse(Context context) {
        // Stores the first-use date as a string; called only from the first-launch block in
        // onCreate.
        SharedPreferencesUtils.setString(context, "date_first_use", SbTimeUtils.INSTANCE.currentDateAsString());
    }

    @Override
    public void OnAppFeedbackRequested() {
        // Tracks the support event before handing the feedback request to ZenDeskUtility.
        SBAnalyticsUtils.INSTANCE.trackCustomerSupport();
        zenDeskUtility.onAppFeedbackRequested(this);
    }

    private void onFAQRequested() {
        startActivity(new Intent(this, MyContactZendeskActivity.class));
    }

    // DEVICE SETTINGS

    @Override
    public void onMotorRecalibrated(String address) {
        // These recalibration and latency relays call the service directly without the null check
        // the other relays use.
        mSBService.recalibrateMotor(address);
    }

    @Override
    public void onCapSenseRecalibrated(String address) {
        mSBService.recalibrateCapsense(address);
    }

    @Override
    public void onLatencyAdjustment(int ms) {
        mSBService.adjustLatency(ms);
    }

    @Override
    public void onLatencyTest(boolean test) {
        mSBService.testLatency(test);
    }


    private void handleShaking() {
        // Only forwarded when the metronome fragment is the current one in the main container;
        // shakes on other screens are ignored.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        if (fragment instanceof MetronomeBaseFragment) {
            ((MetronomeBaseFragment) fragment).handleShaking();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

    }
    
    private void setIsUserLoggedIn(boolean isUserLoggedIn) {
        // postValue updates the LiveData asynchronously, and it can be called from any thread.
        this.obtainSBViewModel().getObservableIsUserRegistered().postValue(isUserLoggedIn);
    }

    // PULSE SERVICE AND METRONOME PLAYER METHODS

    @Override
    public void onTappingSBPSingleVibration() {
        if (mSBService != null) {
            mSBService.sendSBPSingleVibration();
        }
    }

    @Override
    public void onTappingSetSBPTappingFlag(boolean tapTimerActive) {
        // The local flag is only updated when the service is bound, so the screen-flash
        // suppression matches what the service was told.
        if (mSBService != null) {
            mSBService.setTappingFlag(tapTimerActive);
            this.tapTimerActive = tapTimerActive;
        }
    }

    @Override
    public void onTappingFlashScreen() {
        // -1 is not the -1000 sentinel, so flashScreen applies it as a literal ARGB int (opaque
        // white) instead of the theme tick color.
        flashScreen(1, -1);
    }

    @Override
    public boolean onCountInStateAsked() {
        return countInExecuting;
    }

    @Override
    public boolean onMetronomeRestoredAsked() {
        // Reports false while the service is unbound.
        return mSBService != null && mSBService.onMetronomeRestoredAsked();
    }

    @Override
    public void onBpmSet(float bpm, boolean notifyMetronome) {
        if (mSBService != null) {
            mSBService.setBpm(bpm, notifyMetronome);
        }
    }

    @Override
    public void onPatternChanged(Rhythm pattern, boolean linkTabChange) {
        if (mSBService != null) {
            mSBService.changeRhythm(pattern, linkTabChange);
        }
    }

    @Override
    public void onPatternChangedAndRestartBar(Rhythm pattern, boolean restartBar) {
        // Captures the playing state before stopping, so the delayed restart happens only if the
        // metronome was running and the caller asked for a bar restart.
        if (mSBService != null) {
            boolean wasPlaying = mSBService.isMetronomePlaying();
            play(false);
            mSBService.changeRhythm(pattern, true);
            if (restartBar && wasPlaying) {
                // The restart waits 200 ms after changeRhythm instead of following it immediately.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        play(true);
                    }
                }, 200);
            }

        }
    }

    @Override
    public void onAccentsChange(int beat, int accent) {
        if (mSBService != null) {
            mSBService.changeAccent(beat, accent, false);
        }
    }

    @Override
    public void onNextSongSuccessfullyChanged(String songName) {
        if (songName != null) {
            if (mSBService != null) {
                // The byte selects the notification type: 1 for the next song here and 2 for the
                // previous song below; a null name sends nothing.
                mSBService.sendUserNotification(songName, (byte) 1);
            }
        }
    }

    @Override
    public void onPreviousSongSuccessfullyChanged(String songName) {
        if (songName != null) {
            if (mSBService != null) {
                mSBService.sendUserNotification(songName, (byte) 2);
            }
        }
    }

    @Override
    public void onTimeSignatureChange(final int numerator, final int denominator) {
        // While the service is unbound, the call repeats itself every 200 ms until binding
        // completes, so a time signature set early during startup still reaches the service.
        if(mSBService == null){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTimeSignatureChange(numerator, denominator);
                }
            }, 200);
        }

        if (mSBService != null) {
            mSBService.changeTimeSignature(numerator, denominator, false);
        }
    }


    @Override
    public void onSubdivisionSet(final int division) {

        // Same retry as onTimeSignatureChange: it is posted again every 200 ms until mSBService is
        // set.
        if(mSBService == null){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSubdivisionSet(division);
                }
            }, 200);
        }

        if (mSBService != null) {
            mSBService.setSubdivision(division);
        }
    }

    @Override
    public void onDialogOpened(boolean showDialog) {

        // Dims the top bar while a dialog is open and restores it afterwards; the light theme
        // animates the whole toolbar, the dark theme only the preset navigation view inside it.
        Animation animation;
        if (showDialog)
            animation = AnimationUtils.loadAnimation(this, R.anim.half_alpha_out);
        else animation = AnimationUtils.loadAnimation(this, R.anim.half_alpha_in);
        if (lightTheme) {
            toolbar.startAnimation(animation);
        } else {
            LoadNavigationView nav = toolbar.findViewById(R.id.presetNavigationView);
            nav.startAnimation(animation);
        }
    }

    @Override
    public void onSetlistChanged(LoadedParseSetlist loadedSetlist) {
        if (mSBService != null) {
            mSBService.setPresetSetlist(loadedSetlist);
        }
    }

    @Override
    public void onPresetNavigation(boolean fromDevice) {
        if (mSBService != null) {
            mSBService.setPresetMode(fromDevice);
        }
    }

    /**
     * A null address opens the app settings screen, and a known address opens that device's
     * settings through onDevicePressed.
     */
    @Override
    public void onDeviceNavigation(String address) {
        if (address == null) {
            onFragmentInteraction(49);
        } else if (mSBService != null) {
            PulseDevice device = mSBService.getDevice(address);
            onDevicePressed(device);
        }
    }

    @Override
    public void onLoadPreset(Rhythm pattern) {
        if (mSBService != null) {
            mSBService.setLoadRhythm(pattern);
        }
    }

    @Override
    public void onLoadCustom(Rhythm pattern) {
        if (mSBService != null) {
            mSBService.setComposeRhythm(pattern);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch needs RESULT_OK; a cancelled request changes nothing, including the stored
        // pending device.
        if (resultCode == Activity.RESULT_OK) {
            // Request 2 comes from startSetupActivity; after setup, the metronome fragment
            // rebuilds its menu for the new device state.
            if (requestCode == 2) {
                if (resultCode == Activity.RESULT_OK) {
                    PulseDevice device = data.getParcelableExtra("com.fendebex.pulse.DEVICES");
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
                    if (fragment instanceof MetronomeBaseFragment) {
                        ((MetronomeBaseFragment) fragment).invalidateMenu();
                    }
                }
            } else if (requestCode == 0) {
                Uri uri = data.getData();
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
                fragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 3) {
                if (deviceAddress == null) {
                    startSetupActivity();
                } else if (mSBService != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            SBPermissionUtils.Companion.checkAllPermissionsForConnectingAPulseDevice(MainActivity.this);
                            mSBService._lambda$null$5$SBService(deviceAddress, deviceName, colorCode);
                            deviceAddress = null;
                            colorCode = 0;
                        }
                    }, 200);
                }
            }

            // Request 400 starts the update download once that request returns OK.
            if(requestCode == 400){
                AppUpdateUtils.getInstance().downloadFile(MainActivity.this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment;

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment candidate = fragmentManager.findFragmentByTag("discover_detail");
        if (candidate instanceof DiscoverDetailFragment) {
            navigateAwayFromFragment("discover_detail");
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
            if (fragment instanceof DeviceSettingsFragment) {
                onFragmentInteraction(49);
            } else if ("parent".equals(fragment.getTag()) && !(fragment instanceof MetronomeBaseFragment)) {
                onFragmentInteraction(0);
            } else {

                // The ACTION_ACTIVITY_EXITED start is sent before the activity finishes, so the
                // service hears about the exit.
                SbLog.log("Destroying service");
                Intent intent = new Intent(this, SBService.class);
                intent.setAction("com.fendebex.pulse.ACTION_ACTIVITY_EXITED");
                startService(intent);
                super.onBackPressed();
            }
        }

    }

    @Override
    public void onDeviceConnect(String deviceAddress, String deviceName, int colorCode) {
        // When Bluetooth is off, the device is stored and the enable dialog is shown with request
        // 3; onActivityResult connects once the user has turned Bluetooth on.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            this.deviceAddress = deviceAddress;
            this.deviceName = deviceName;
            this.colorCode = colorCode;

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            int RESULT_SETTINGS = 3;
            startActivityForResult(enableBtIntent, RESULT_SETTINGS);
        }else {

            // Permissions are checked before the connect call; with the service unbound the
            // request is dropped.
            if(mSBService != null) {
                SBPermissionUtils.Companion.checkAllPermissionsForConnectingAPulseDevice(this);

                mSBService._lambda$null$5$SBService(deviceAddress, deviceName, colorCode);
            }
        }
    }

    @Override
    public void onDeviceDisconnect(String deviceAddress) {
        if (mSBService != null) {
            mSBService.disconnectDevice(deviceAddress);
        }
    }

    @Override
    public void onConnectToLastUsedDevice() {
        if(mSBService != null)
            mSBService.connectToLastUsedDevice();
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress, boolean disconnectClosesSettings) {
        // Leaves device settings for the metronome only when the screen being shown belongs to the
        // device that disconnected.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        if (deviceAddress != null && fragment instanceof DeviceSettingsFragment && ((DeviceSettingsFragment) fragment).getDeviceAddress() != null) {
            if (((DeviceSettingsFragment) fragment).getDeviceAddress().equals(deviceAddress)) {
                onFragmentInteraction(0);
            }
        }
    }

    @Override
    public void onDevicePowerOff(String deviceId) {
        // Nothing is sent unless both the service and the id are present.
        if (mSBService == null || deviceId == null)
            return;
        mSBService.powerOffDevice(deviceId);
    }

    @Override
    public void onRGBSent(String deviceAddress, int rgb, int w, RevisionString revisionString) {
        if (mSBService != null) {
            mSBService.getBLEManager().setRgbwWithCode(deviceAddress, rgb, w, true, revisionString);
        }
    }

    @Override
    public void onDiscreetModeSet(String deviceAddress, boolean isDiscreet) {
        if (mSBService != null) {
            mSBService.setDiscreetMode(deviceAddress, isDiscreet);
        }
    }

    @Override
    public void onDevicePressed(PulseDevice device) {
        // Switching to the settings tab first loads app settings through onNavigationItemSelected;
        // onDeviceInteraction with 26 then clears the back stack and shows this device's settings
        // in its place.
        if (device != null ) {
            sbTabBarForBottomNavigationView.setSelectedItemId(R.id.action_settings);
            onDeviceInteraction(26, device);
        }
    }

    @Override
    public void onWaveformSet(String deviceAddress, int[] haptics, int previewPeriod) {
        if (mSBService != null) {
            mSBService.getBLEManager().setWaveformsWithPreview(deviceAddress, haptics, previewPeriod);
        }
    }

    @Override
    public void onNameSet(String deviceAddress, String deviceName) {
        if (mSBService != null) {
            mSBService.setDeviceName(deviceAddress, deviceName);
            // The confirmation toast appears only when the request was passed to the service.
            Toast.makeText(this, ContextUtils.getStringRes(this, R.string.DEVICE_SETTINGS_DEVICE_NAME_POPUP_NAME_UPDATED), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLogout(boolean showTostMessage) {
        // Marks the user as logged out at once; the login screen gets a delayed "login" UserEvent
        // only when the logout started from the user edit screen.
        setIsUserLoggedIn(false);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        if (fragment instanceof UserEditFragment) {

            final UserEvent userEvent = new UserEvent("login", showTostMessage);
            // Posting the event 100 ms later lets the transaction in onFragmentInteraction(0) run
            // before subscribers react.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(userEvent);
                }
            }, 100);
            onFragmentInteraction(0);
        }
    }


    @Override
    public void onMainSettingsItemSelected(int itemId) {

        // Item 2 needs a registered user and otherwise opens UserActivity with request 1; items
        // 56, 4, 50 and 51 open a web page, Bluetooth setup, the store page and contact support;
        // all other ids go to onFragmentInteraction.
        if (itemId == 2) {
            if (!ParseUtilities.INSTANCE.isRegistered()) {
                startActivityForResult(new Intent(this, UserActivity.class), 1);
            } else {
                onFragmentInteraction(itemId);
            }
        } else if (itemId == 56) {
            WebUtils.INSTANCE.openWebsiteInBrowser(getString(R.string.SB_HOLIDAYS_URL_SETTINGS), this, true);
        } else if (itemId == 4) {
            // Without a Bluetooth adapter, nothing opens; with Bluetooth off, the enable request
            // (code 3) has no pending device, so its result opens setup.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                SbLog.logw("Bluetooth Adapter is null!");
            } else if (!mBluetoothAdapter.isEnabled()){
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                int RESULT_SETTINGS = 3;
                startActivityForResult(enableBtIntent, RESULT_SETTINGS);
            } else {
                startSetupActivity();
            }
        } else if (itemId == 50) {
            onRateButtonClicked();
        } else if (itemId == 51) {
            zenDeskUtility.handleContactUs(isUserLoggedIn, this);
        } else {
            onFragmentInteraction(itemId);
        }
    }

    @Override
    public void onFragmentInteraction(int itemId) {
        Log.e("---------------","onFragmentInteraction:"+itemId);
        FragmentTransaction transaction;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        if (itemId == 0) {
            MetronomeBaseFragment metronomeFragment = MetronomeBaseFragment.newInstance(lightTheme);
            // The guard stops a loop: onNavigationItemSelected sets currentTabForNavigation before
            // calling back here, so the nested call does not select the tab again.
            if(currentTabForNavigation != 0)
                sbTabBarForBottomNavigationView.setSelectedItemId(R.id.action_player);
            transaction = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, metronomeFragment, "parent");
            // The "parent" tag is what onBackPressed checks to send back presses from these
            // screens to the metronome; commitAllowingStateLoss also works after the state has
            // been saved.
            transaction.commitAllowingStateLoss();
        } else if (itemId == 1) {
            // Opening the library stops the metronome; the tab is only synced when the service is
            // bound.
            if (mSBService != null) {
               mSBService.setMetronomeOnOff(false, false);
               if(currentTabForNavigation != 1)
                   sbTabBarForBottomNavigationView.setSelectedItemId(R.id.action_library);
            }

            LibraryFragment libFragment = LibraryFragment.newInstance();
            transaction = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, libFragment, "parent") ;
            transaction.commitAllowingStateLoss();
        } else if (itemId == 37) {
            AllSongsFragment songsFragment = AllSongsFragment.newInstance(false);
            transaction = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, songsFragment, "parent") ;
            transaction.commitAllowingStateLoss();
        } else if (itemId == 32) {
            AllSetlistsFragment setlistsFragment = AllSetlistsFragment.newInstance();

            transaction = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, setlistsFragment, "parent") ;
            transaction.commitAllowingStateLoss();
        } else if (itemId == 49) {
            AppSettingsFragment appSettingsFragment = AppSettingsFragment.newInstance();
            transaction = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, appSettingsFragment, "parent");
            transaction.commitAllowingStateLoss();
        } else if (itemId == 38) {
            MetronomeToneFragment metronomeToneFragment = MetronomeToneFragment.Companion.newInstance();
            transaction = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, metronomeToneFragment, "parent") ;
            transaction.commitAllowingStateLoss();
        } else if (itemId == 3) {
            // Main settings is the only screen here added to the back stack, and it is not rebuilt
            // if it is already showing.
            if (!(fragment instanceof MainSettingsFragment)) {
                MainSettingsFragment mainSettingsFragment = new MainSettingsFragment();
                if (currentTabForNavigation != 2)
                    sbTabBarForBottomNavigationView.setSelectedItemId(R.id.action_settings);
                transaction = getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out,R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                        .replace(R.id.mainFragmentContainer, mainSettingsFragment)
                        .addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        } else if (itemId == 48) {
            DiscoverFragment discoverFragment = new DiscoverFragment();
            transaction = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, discoverFragment, "parent");
            transaction.commitAllowingStateLoss();
        } else if (itemId == 44) {
            LatencySettingsFragment latencySettingsFragment = new LatencySettingsFragment();
            transaction = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, latencySettingsFragment, "parent");
            transaction.commitAllowingStateLoss();
        } else if (itemId == 46) {
            // Opens WebActivity with a page address and a title taken from these string extras; 53
            // below does the same with its own page.
            Bundle mBundle = new Bundle();
            mBundle.putString("EXTRA_URL", "http://policy.example/game/ysxy/yszc.html?appname=\u8282\u62cd\u5668\u8c03\u97f3\u5668Pro&company=ExampleCo");
            mBundle.putString("EXTRA_TITLE", "\u9690\u79c1\u653f\u7b56");
            Intent mIntent = new Intent();
            mIntent.putExtras(mBundle);
            mIntent.setClass(getApplicationContext(), WebActivity.class);
            startActivity(mIntent);
        } else if (itemId == 53) {
            Bundle mBundle = new Bundle();
            mBundle.putString("EXTRA_URL", "http://policy.example/game/ysxy/yhxy.html?appname=\u8282\u62cd\u5668\u8c03\u97f3\u5668Pro&company=ExampleCo");
            mBundle.putString("EXTRA_TITLE", "\u7528\u6237\u534f\u8bae");
            Intent mIntent = new Intent();
            mIntent.putExtras(mBundle);
            mIntent.setClass(getApplicationContext(), WebActivity.class);
            startActivity(mIntent);
        }
    }

    @Override
    public void onFullScreenOptionChanged(boolean flash) {
        // Only updates the field that the TICK handler reads; nothing is stored here.
        screenFlash = flash;
    }

    @Override
    public void onMetronomeToneSet(boolean useTone, int metronomeTone, int volume) {
        if (mSBService != null) {
            mSBService.setMetronomeTone(useTone, metronomeTone, volume);
        }
    }


    @Override
    public void onMetronomeMute(boolean mute) {
        if (mSBService != null) {
            mSBService.setMetronomeMute(mute);
        }
    }

    @Override
    public void onMetronomeCountInEnabled(boolean countInEnabled) {
        // The preference is saved even when the service is unbound; a running count-in flag is
        // only cleared when the service gets the disable.
        SharedPreferencesUtils.setBoolean(this, "metronome_count_in_enabled", countInEnabled);
        if (mSBService != null) {
            mSBService.setCountInEnabled(countInEnabled);

            if (!countInEnabled) {
                countInExecuting = false;
            }
        }
    }

    @Override
    public void onMetronomeCountInBarsChanged(int bars) {
        // The bar count is saved before the relay, so it survives while the service is unbound.
        SharedPreferencesUtils.setInt(this, "metronome_count_in_num_bars", bars);
        if (mSBService != null) {
            mSBService.setCountInNumBars(bars);
        }
    }

    @Override
    public void onMetronomeCountInVoiceEnabled(boolean countInVoiceEnabled) {
        SharedPreferencesUtils.setBoolean(this, "metronome_count_in_voice_enabled", countInVoiceEnabled);
        if (mSBService != null) {
            mSBService.setCountInVoiceEnabled(countInVoiceEnabled);
        }
    }

    @Override
    public void onFlashLedChanged(boolean flash) {
        if (mSBService != null) {
            mSBService.setFlashLedMode(flash);
        }

    }

    @Override
    public void onScreenAlwaysOn(boolean keepOn) {
        // On Marshmallow an incompatibility dialog is shown and the screen-on setting is not
        // applied; on other versions the flag is applied and saved.
        if (!VersionUtils.INSTANCE.isMarshmallow()) {
            keepScreenOn(keepOn);
        } else {
            screenOnDialog = new MaterialDialog.Builder(this)
                    .title(R.string.GENERAL_DEVICE_INCOMPATIBILITY_ALERT_TITLE)
                    .content(R.string.MIDI_SETTINGS_OS_COMPATIBILITY_ALERT_MESSAGE)
                    .positiveText(R.string.GENERAL_ACKNOWLEDGE)
                    .buttonRippleColor(ContextCompat.getColor(this, R.color.SBTeal))
                    .cancelable(true)
                    .show();
        }
    }

    @Override
    public void onDeviceInteraction(int requestCode, final PulseDevice device) {
        if (device != null) {
            Fragment fragment = null;
            boolean popDeviceSettings = false;
            switch (requestCode) {
                case 26:
                    fragment = DeviceSettingsFragment.Companion.newInstance(device);
                    popDeviceSettings = true;
                    break;

                case 27:
                    fragment = DeviceColorFragment.Companion.newInstance(device);
                    break;

                case 28:
                    fragment = DeviceHapticsFragment.Companion.newInstance(device);
                    break;

                case 29:
                    fragment = DeviceNameFragment.Companion.newInstance(device);
                    break;
                case 45:
                    fragment = DebugFragment.newInstance(device);
                    break;

                case 30:
                    fragment = DeviceFirmwareUpdateFragment.newInstance(device, false);
                    break;
            }
            if (fragment != null) {
                // Device settings becomes the new root: the whole back stack is popped right away
                // and the fragment is tagged "isFirst"; the sub-screens are pushed so back returns
                // to it.
                if (popDeviceSettings) {
                    // clear the whole back stack
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                            .replace(R.id.mainFragmentContainer, fragment, "isFirst")
                            .commit();
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                            .replace(R.id.mainFragmentContainer, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        }
    }

    @Override
    public void onInteractionLock(String deviceAddress, boolean isLocked, boolean showUserNotification) {
        if (mSBService != null) {
            mSBService.setInteractionLock(deviceAddress, isLocked, showUserNotification);
        }
    }

    @Override
    public void onModalitySet(String deviceAddress, int modality) {
        if (mSBService != null) {
            mSBService.setModality(deviceAddress, modality);
        }
    }

    @Override
    public void onPreListenRhythm(boolean preListen, float bpm, int beatPerMeasure, int subDivision, ArrayList<Integer> accentsCopy, ArrayList<Integer> subdivisionsCopy, boolean playAccent) {
        if (mSBService != null) {
            // Any running pre-listen is always stopped first, so a new request replaces the old
            // one and false only stops.
            mSBService.stopPreListen();
            if (preListen) {
                mSBService.preListenRhythm(bpm, beatPerMeasure, subDivision, accentsCopy, subdivisionsCopy, playAccent);
            }
        }
    }

    @Override
    public void onRetainPulseMetronomeSettings(boolean retain) {
        if (mSBService != null) {
            mSBService.setRetainPulseMetronomeSettings(retain);
        }
    }

    private String deviceAddress = null;
    private String deviceName = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 sets the app settings LED flash switch from the grant result; an empty result
        // array counts as denied. Code 9 starts the update download regardless of the result.
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted

                    Fragment fragment = getSupportFragmentManager()
                            .findFragmentById(R.id.mainFragmentContainer);
                    if (fragment instanceof AppSettingsFragment) {
                        ((AppSettingsFragment) fragment).changeLEDFlash(true);
                    }
                } else {
                    Fragment fragment = getSupportFragmentManager()
                            .findFragmentById(R.id.mainFragmentContainer);

                    if (fragment instanceof AppSettingsFragment) {
                        ((AppSettingsFragment) fragment).changeLEDFlash(false);
                    }
                }
                break;
            case 9:
                AppUpdateUtils.getInstance().downloadFile(MainActivity.this);
                break;
        }
    }


    @Override
    public void onAbletonLinkEnabled(boolean isAbletonLinkEnabled) {
        // setAbletonLinkEnabled and the related methods used here come from the base class; the
        // stored value is read back through isAbletonLinkEnabled() and saved.
        setAbletonLinkEnabled(isAbletonLinkEnabled);
        SharedPreferencesUtils.setBoolean(this, "ableton_link_enabled", isAbletonLinkEnabled());

        if (isAbletonLinkEnabled()) {
            // On enabling, the in-app notification setting is reloaded from preferences,
            // defaulting to true.
            this.setAbletonLinkInAppNotificationsEnabled(SharedPreferencesUtils.getBoolean(this, "ableton_link_in_app_notifications_enabled", true));
        }

        if (mSBService != null)
            mSBService.setAbletonLinkEnabled(isAbletonLinkEnabled);
    }

    @Override
    public void onAbletonLinkInAppNotificationsEnabled(boolean isInAppNotificationsEnabled) {
        setAbletonLinkInAppNotificationsEnabled(isInAppNotificationsEnabled);
        SharedPreferencesUtils.setBoolean(this, "ableton_link_in_app_notifications_enabled", isInAppNotificationsEnabled);

        // When notifications are turned on, a snackbar with the service's peer count is shown
        // right away.
        if (isAbletonLinkInAppNotificationsEnabled()) {
            new SnackbarUtils().abletonLinksConnected(parentLayout, mSBService.getAbletonLinkNumPeersConnected(), getResources());
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each tab sets currentTabForNavigation before calling onFragmentInteraction, so that the
        // selection guard there sees the new tab; settings opens app settings (49), and the bar
        // elevation is 0 only on the player.
        item.setChecked(true);
        switch (item.getItemId()) {
            case R.id.action_library:
                currentTabForNavigation = 1;
                onFragmentInteraction(1);
                sbTabBarForBottomNavigationView.setElevationInDp(8);
                return true;
            case R.id.action_player:
                currentTabForNavigation = 0;
                onFragmentInteraction(0);
                sbTabBarForBottomNavigationView.setElevationInDp(0);
                return true;
            case R.id.action_settings:
                currentTabForNavigation = 2;
                onFragmentInteraction(49);
                sbTabBarForBottomNavigationView.setElevationInDp(8);
                return true;
            default:
                return false;
        }
    }

    /**
     * Refreshes the discover badge and data. Every call in this class passes false for
     * showTabItemAlways, so the early return is never taken from here.
     */
    private void showHideDiscoverTabItem(boolean showTabItemAlways, boolean createBadge) {
        if (showTabItemAlways) {
            return;
        }

        int badgeId = 4;
        int tabId = 4;
        boolean isDiscoverSectionViewed = SharedPreferencesUtils.getBoolean(this, "discover_section_viewed", false);

        // The badge is added until the discover section has been viewed; reset() then redraws the
        // tab bar with it.
        if (!isDiscoverSectionViewed) {
            BottomNavigationViewUtils.addBadge(sbTabBarForBottomNavigationView, tabId, badgeId);
            sbTabBarForBottomNavigationView.reset();
        }

        int dummyDataVersion = SharedPreferencesUtils.getInt(this, "discover_section_dummy_data_version", 0);
        boolean saveDummyData = SharedPreferencesUtils.getBoolean(this, "discover_section_dummy_data_saved", false);

        // Campaign was going on and now it finished. Clean its data
        boolean cleanOldCampaignData = !SharedPreferencesUtils.getString(getApplicationContext(), "active_campaign_name").equals("")
                && !PromotionUtils.INSTANCE.isPromotionCampaignActive(getApplicationContext());

        if (cleanOldCampaignData) {
            PromotionUtils.INSTANCE.clearPromotionCampaignLocalData(getApplicationContext());
        }

        // The mock discover data is saved again when its stored version is below 5, the campaign
        // state changed, it was never saved, or old campaign data was just cleared. For example, a
        // stored version 4 always reloads.
        if (dummyDataVersion < 5
                || createBadge
                || !saveDummyData
                || cleanOldCampaignData) {
            new DiscoverMockDataSource(this).unpinAllSavedDataAndSaveAgain(createBadge);
        }
    }

    @Override
    public void onMidiEnabled(boolean isMidiEnabled) {
        // The MIDI enabled state and channel are saved before the relay; the clock sync and BLE
        // switches below are only sent to the service.
        SharedPreferencesUtils.setBoolean(this, "midi_enabled", isMidiEnabled);
        if (mSBService != null) {
            mSBService.setMidiEnabled(isMidiEnabled);
        }
    }

    @Override
    public void onMidiClockInputSyncEnabled(boolean isMidiClockInputSyncEnabled) {
        if (mSBService != null) {
            mSBService.setMidiClockInputSyncEnabled(isMidiClockInputSyncEnabled);
        }
    }

    @Override
    public void onMidiClockOutputSyncEnabled(boolean isMidiClockOutputSyncEnabled) {
        if (mSBService != null) {
            mSBService.setMidiClockOutputSyncEnabled(isMidiClockOutputSyncEnabled);
        }
    }

    @Override
    public void onRetrieveMidiDevices() {
        if (mSBService != null) {
            mSBService.retrieveMidiDevices();
        }
    }

    @Override
    public void onConnectToMidiDevice(boolean connect, SBMidiObject midiObject, SBMidiPortIoTypeEnum portIoTypeEnum) {
        if (mSBService != null) {
            mSBService.connectToMidiDevice(connect, midiObject, portIoTypeEnum);
        }
    }

    @Override
    public void onMidiChannelSelected(int midiChannel) {
        SharedPreferencesUtils.setInt(this, "midi_channel", midiChannel);
        if (mSBService != null) {
            mSBService.setMidiChannelSelected(midiChannel);
        }
    }

    @Override
    public void onMidiBleEnabled(boolean midiBleEnabled) {
        if (mSBService != null)
            mSBService.setMidiBleEnabled(midiBleEnabled);
    }

    /* helper methods */

    private void flashScreen(final int duration, final int color) {
        // Posted to the UI thread because the TICK broadcast and tapping callbacks may come from
        // elsewhere.
        runOnUiThread(new Runnable () {
            @Override public void run() {
                // -1000 means: use the theme's tick color
                if(color != -1000) {
                    fullScreenView.setBackgroundColor(color);
                } else {
                    fullScreenView.setBackgroundColor(tickColor);
                }
                // Every flash starts fully opaque and fades to transparent over the duration in
                // milliseconds; withLayer renders the fade on a hardware layer.
                fullScreenView.setAlpha(1f);
                fullScreenView.animate().alpha(0f)
                        .withLayer().setDuration(duration);
            };
        });
    }

    /**
     * Sets or clears the window flag and saves the choice as "screen_on", so onCreate restores it
     * on the next launch.
     */
    private void keepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        SharedPreferencesUtils.setBoolean(this, "screen_on", keepScreenOn);
    }

    private void startSetupActivity() {
        // Playback stops before setup opens, and the setup result comes back as request 2 in
        // onActivityResult.
        stopMetronomeIfNeeded();
        Intent intent = new Intent(this, OnboardingActivity.class);
        startActivityForResult(intent, 2);
    }

    @Subscribe(sticky = true)
    public void onEvent(UserEvent event) {
        // A sign-up always counts as logged in, a login only if the user is actually registered,
        // and any other state logs out.
        if(event.state.equals("sign_up") || (event.state.equals("login") && ParseUtilities.INSTANCE.isRegistered())) {
            setIsUserLoggedIn(true);
        } else {
            setIsUserLoggedIn(false);
        }
        // A sticky event is redelivered to each new subscriber, so it is removed once it has been
        // handled.
        EventBus.getDefault().removeStickyEvent(event);
        if(event.state.equals("login") && event.showToast){
            Toast.makeText(this, ParseUtilities.INSTANCE.isRegistered() ? getResources().getString(R.string.USER_LOGIN_POPUP_LOGIN) : getResources().getString(R.string.USER_POPUP_LOGOUT), Toast.LENGTH_SHORT).show();
        }

        // This disconnects all Pulse devices when the user is logged-out.
        if(!ParseUtilities.INSTANCE.isRegistered() && mSBService !=null)
            mSBService.disconnectAllDevices();

    }

    @Override
    @Subscribe
    public void onEvent(ConnectionEvent event){
        super.onEvent(event);

        // Every connection also starts a firmware check for that device, after the base handling.
        checkIfFirmwareUpdateIsNeeded(event.device);
    }

    @Override
    @Subscribe
    public void onEvent(ReconnectionFailedEvent event) {
        // The OK handler is set before calling the base handler; it opens app settings and retries
        // the connection with the event's address, name and color.
        reconnectionFailedDialogOkClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onFragmentInteraction(49);
                if (mSBService != null) {
                    mSBService.reconnectToDevice(event.address, event.name, event.colorCode);
                }
            }
        };
        super.onEvent(event);
    }

    @Override
    @Subscribe
    public void onEvent(DisconnectionEvent event) {
        if (mSBService != null) {
            // An unintended disconnect triggers an automatic reconnect; the color passed is this
            // activity's colorCode, not a value from the event.
            if (!event.intended) {
                mSBService.reconnectToDevice(event.address, event.name, colorCode);
            }
            // The stop handler lets the user cancel the reconnect by disconnecting that address.
            stopReconnectClickListener =  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSBService != null) {
                        mSBService.disconnectDevice(event.address);
                    }
                }
            };
        }
        super.onEvent(event);
    }

    @Subscribe
    public void onEvent(CountInExecutionEvent event) {
        // Updates the flag that makes ticks flash the screen during a count-in.
        countInExecuting = event.getCountInState();

        SbLog.log("SBP", "countInExecuting set to state: " + countInExecuting);
    }

    @Override
    @Subscribe
    public void onEvent(DisconnectionPowerOffEvent event) {
        if (mSBService != null) {
            // Marks the power-off as intended so the resulting disconnection does not start a
            // reconnect.
            mSBService.broadcastIntendedDisconnection(event.getAddress());
        }

        super.onEvent(event);
    }

    public void checkIfFirmwareUpdateIsNeeded(final PulseDevice pulseDevice) {
        FirmwareGetter firmwareGetter = new FirmwareGetter();
        firmwareGetter.setQueryListener(new FirmwareGetter.FirmwareQueryListener() {

            @Override
            public void onFirmwareQueried(ParseObject parseObject, int FOTAStatus) {
                // A reminder shown less than a week ago suppresses the check, so declining the
                // dialog keeps it quiet for at least a week.
                if (pulseDevice.getLastFirmwareUpdateReminderDate() != null &&
                        !SbTimeUtils.INSTANCE.isDateOlderThanAWeek(pulseDevice.getLastFirmwareUpdateReminderDate())) {
                    return;
                }

                // FOTA statuses that call for a firmware update reminder
                if(FOTAStatus == 3 || FOTAStatus == 2 || FOTAStatus == 1) {
                    showFirmwareUpdateReminderDialog(pulseDevice);
                }
            }

            @Override
            public void onInternetError(Exception e) {
                SbLog.log(e);
            }
        });
        firmwareGetter.query(pulseDevice);
    }

    public void showFirmwareUpdateReminderDialog(final PulseDevice pulseDevice) {

        // Both buttons store the reminder date and save the device locally; only the positive one
        // opens onboarding with the firmware check action and the device.
        MaterialDialog.SingleButtonCallback callback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                pulseDevice.setLastFirmwareUpdateReminderDate(new Date());
                ParseUtilities.INSTANCE.saveDeviceLocally(pulseDevice);
                // Start onboarding using device.
                Intent openOnboardingActivity = new Intent(getApplicationContext(), OnboardingActivity.class);
                openOnboardingActivity.setAction("com.fendebex.pulse.ACTION_SETUP_FIRMWARE_CHECK");
                openOnboardingActivity.putExtra("from_settings", true);
                openOnboardingActivity.putExtra("com.fendebex.pulse.DEVICES", pulseDevice);
                startActivity(openOnboardingActivity);

                dialog.dismiss();
            }
        };

        // Non-cancelable, so the dialog can only be closed by a button and the reminder date is
        // always recorded; the reference is kept so onDestroy can dismiss it.
        fotaUpdateDialog = new MaterialDialog.Builder(this)
                .title(R.string.FIRMWARE_UPDATE_AVAILABLE_PROMPT_TITLE)
                .content(R.string.FIRMWARE_UPDATE_AVAILABLE_PROMPT_MESSAGE)
                .positiveText(R.string.FIRMWARE_UPDATE_AVAILABLE_PROMPT_AFFIRMATIVE)
                .negativeText(R.string.FIRMWARE_UPDATE_AVAILABLE_PROMPT_DECLINE)
                .onPositive(callback)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        pulseDevice.setLastFirmwareUpdateReminderDate(new Date());
                        ParseUtilities.INSTANCE.saveDeviceLocally(pulseDevice);
                        dialog.dismiss();
                    }
                })
                .cancelable(false)
                .show();
    }


    // Dialogs

    private void showAppUpdatedDialogIfNeeded() {
        // Skipped on the first run, since there is no earlier version to compare against.
        if (isFirstTime)
            return;

        String currentVersion = Utils.Companion.getAppVersionName();
        String lastVersion = SharedPreferencesUtils.getString(this, "last_app_version_name");
        // The last version name is stored only when the update dialog is shown, so minor updates
        // keep comparing against the last major one.
        if (!currentVersion.equals(lastVersion)) {
            RevisionString currentVersionRS = new RevisionString(Utils.Companion.getAppVersionNameWithNumbersOnly(currentVersion));
            RevisionString lastVersionRS = new RevisionString(Utils.Companion.getAppVersionNameWithNumbersOnly(lastVersion));
            // The comparison uses only the numeric parts of both version names; a minor update
            // shows nothing.
            boolean isAMinorUpdate = currentVersionRS.isAMinorUpdateFrom(lastVersionRS);
            if (!isAMinorUpdate) {
                AppUpdateDialog appUpdateDialog = new AppUpdateDialog().newInstance(false, this);
                showAppUpdatedDialog = true;
                appUpdateDialog.show(getSupportFragmentManager(), "appUpdateDialog");
                // Reset app feedback prompt triggers
                appFeedbackUtil.resetAppReviewPromptTriggersAndEnableIt(this);
                SharedPreferencesUtils.setString(getApplicationContext(), "last_app_version_name", currentVersion);
            }
        }
    }


    @Override
    public void onDismiss() {

    }

    @Override
    public void onVideoClicked() {
        // Opens the video with the given id through the YouTube helper, which falls back to a
        // browser.
        Utils.Companion.openYouTubeVideoWithApiOrBrowser("MyOX7N3yI0", this);
    }


    @Override
    public void onRateButtonClicked() {
        // Opens the app's store listing with an ACTION_VIEW intent.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/apps/details?id=com.fendebex.pulse")));
    }

    private void showPromotionOverlayPromptDialogIfNeeded() {
        PromotionManager promotionManager = PromotionManager.INSTANCE;
        // Arguments: connectivity, whether this launch counts as new or updated (including the
        // update dialog just shown), this activity, true, and the name of the last shown campaign.
        promotionManager.fetchAllPromotionalContent(
                ContextUtils.isConnected(this),
                ContextUtils.wasAppUpdatedOrIsANewInstallation(this, Utils.Companion.getAppVersionName()) || showAppUpdatedDialog,
                this,
                true,
                SharedPreferencesUtils.getString(getApplicationContext(), "lastShownPromotionCampaign"));
    }

    private boolean isBluetoothEnabled() {
        // Requires a bound service with a BLE manager that reports Bluetooth as supported and
        // enabled; any missing piece gives false.
        if (mSBService != null && mSBService.getBLEManager() != null && mSBService.getBLEManager().isBluetoothSupportedAndEnabled()) {
            return true;
        } else {
            return false;
        }
    }

}
