/*
 * Main screen of a metronome app that drives connected pulse devices. It hosts the metronome,
 * library and settings fragments in one container and implements every fragment listener,
 * forwarding each callback to the bound SBService or swapping fragments by integer id. onCreate
 * reads preferences, applies the theme and builds the UI; onStart starts and binds SBService and
 * ParseService and registers the broadcast receiver; onStop undoes those steps in the same pairs.
 * Until SBService's connection callback sets mSBService, most callbacks here do nothing. The
 * activity also flashes the screen on tick broadcasts, forwards shake gestures, shows a privacy
 * consent popup and can load a full-screen video ad.
 */
package com.obroro.ss.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.fendebex.csjads.SpUtil;
import com.fendebex.csjads.TTAdManagerHolder;
import com.fendebex.csjads.TToast;
import com.fendebex.privacy.AgreementDialog;
import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.pojos.RevisionString;
import com.fendebex.pulse.data.model.pojos.Rhythm;
import com.fendebex.pulse.data.model.pojos.SBMidiObject;
import com.fendebex.pulse.services.ParseService;
import com.fendebex.pulse.services.SBService;
import com.fendebex.pulse.ui.PrivacyPopupDialog;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.common.viewmodel.SBAppStateViewModel;
import com.fendebex.pulse.ui.common.viewmodel.SBViewModel;
import com.fendebex.pulse.ui.common.views.SBTabBarForBottomNavigationView;
import com.fendebex.pulse.ui.debug.DebugFragment;
import com.fendebex.pulse.ui.metronome.LoadNavigationView;
import com.fendebex.pulse.ui.metronome.MetronomeBaseFragment;
import com.fendebex.pulse.ui.metronome.eventbus.CountInExecutionEvent;
import com.fendebex.pulse.ui.midi.MidiSettingsFragment;
import com.fendebex.pulse.ui.midi.MidiViewModel;
import com.fendebex.pulse.ui.midi.SBMidiPortIoTypeEnum;
import com.fendebex.pulse.ui.settings.app.countin.CountInSettingsFragment;
import com.fendebex.pulse.ui.settings.device.fragments.DeviceColorFragment;
import com.fendebex.pulse.ui.settings.device.fragments.DeviceHapticsFragment;
import com.fendebex.pulse.ui.settings.device.fragments.DeviceNameFragment;
import com.fendebex.pulse.ui.settings.device.fragments.DeviceSettingsFragment;
import com.fendebex.pulse.ui.settings.main.MainSettingsFragment;
import com.fendebex.pulse.utilities.AppUpdateUtils;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.fendebex.pulse.utilities.Utils;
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
import com.obroro.ss.commons.fragment.FragmentNavListener;
import com.obroro.ss.commons.parse.OneParseObjectQueryResultListener;
import com.obroro.ss.commons.util.ActivityUtils;
import com.obroro.ss.commons.util.BottomNavigationViewUtils;
import com.obroro.ss.commons.util.ContextUtils;
import com.obroro.ss.commons.util.DateUtils;
import com.obroro.ss.commons.util.PromotionUtils;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.SbTimeUtils;
import com.obroro.ss.commons.util.SharedPreferencesUtils;
import com.obroro.ss.commons.util.VersionUtils;
import com.obroro.ss.commons.util.WebUtils;
import com.obroro.ss.discover.repository.datasource.DiscoverMockDataSource;
import com.obroro.ss.discover.ui.details.DiscoverDetailFragment;
import com.obroro.ss.fragment.AllSetlistsFragment;
import com.obroro.ss.fragment.AllSongsFragment;
import com.obroro.ss.fragment.AppSettingsFragment;
import com.obroro.ss.fragment.LibraryFragment;
import com.obroro.ss.fragment.MetronomeToneFragment;
import com.obroro.ss.fragment.SetlistFragment;

import org.jetbrains.annotations.NotNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the single listener for its fragments, the bottom tab bar and the MIDI and debug
 * screens, so each fragment talks to the service only through these overrides. Fragment switching
 * is centralised in onFragmentInteraction and onDeviceInteraction.
 */
public class MainActivity extends BaseActivity implements MainSettingsFragment.MainSettingsFragmentListener,
        MetronomeBaseFragment.OnMetronomeBaseFragmentListener, OnFragmentInteractionListener,
        SensorEventListener, DebugFragment.DebugInteractionListener,
        BottomNavigationView.OnNavigationItemSelectedListener, MidiSettingsFragment.MidiInteractionListener, FragmentNavListener {
    /**
     * 声明成员变量
     */
    private final String TAG = getClass().getSimpleName();

    //The tick color from the theme
    private int tickColor;
    /**
     * Kept for onDialogOpened, which animates either the whole toolbar or the preset navigation
     * view inside it, depending on the theme.
     */
    private Toolbar toolbar;
    /**
     * Overlay view that flashScreen paints with a colour and fades out on each tick when flashing
     * is on.
     */
    private View fullScreenView;
    /**
     * Tab bar whose selection is also set in code; each setSelectedItemId call re-enters
     * onNavigationItemSelected, which is how tab state and fragment changes stay in step.
     */
    private SBTabBarForBottomNavigationView sbTabBarForBottomNavigationView;
    /**
     * Shade code held while the Bluetooth-enable prompt is open, so onActivityResult can connect
     * with it; reset to 0 after that connect. DisconnectionEvent also reconnects with this value
     * rather than one from the event.
     */
    private int colorCode = 0;
    /**
     * Set by CountInExecutionEvent. While true the tick receiver flashes the screen even when
     * screenFlash is off, and onCountInStateAsked reports it to the fragment.
     */
    boolean countInExecuting = false;

    /**
     * Tag used to look up the metronome fragment when a BPM_RECEIVED broadcast arrives.
     */
    private static final String METRONOME_FRAGMENT = "metronome fragment";

    // The current position in the tab bar. The first one is the metronome fragment.
    private int currentTabForNavigation = 0;

    /**
     * A device connection waiting on the Bluetooth-enable prompt (request code 3). In
     * onActivityResult a null address means the prompt came from the settings setup item, and a
     * non-null one means a device should be connected.
     */
    private String deviceAddress = null;
    private String deviceName = null;

    /**
     * Accelerometer and shake detector; the detector is registered in onResume and removed in
     * onPause, so shakes are only seen while the activity is in front.
     */
    private Sensor mAccelerometer;
    private SensorManager mSensorManager;
    private ShakeDetector mShakeDetector;

    /**
     * Read from the "first_time" preference; while true, shouldUpdateSongLibrary always answers
     * false.
     */
    boolean isFirstTime = true;
    /**
     * Mirrors the SBViewModel's registered-user LiveData through isUserLoggedInObserver.
     */
    boolean isUserLoggedIn = false;
    /**
     * Chooses the light theme, the dark status bar icons in onResume, the metronome fragment
     * variant and which view onDialogOpened animates.
     */
    boolean lightTheme = false;

    /**
     * Read once from preferences in onCreate. The tick receiver checks screenFlash and ledFlash on
     * every tick; screenFlash is later changed only by onFullScreenOptionChanged.
     */
    boolean screenFlash, ledFlash, keepScreenOn;

    /**
     * True from onCreate until the first onMetronomeBaseFragmentLoaded, so the promotion prompt
     * runs at most once per activity instance.
     */
    boolean isMetronomeUIStarting;

    /**
     * Both are null until their ServiceConnection reports a connection; callbacks that use them
     * check for null first, except those noted below.
     */
    ParseService mParseService;
    SBService mSBService;

    /**
     * Created in onCreate from TTAdManagerHolder and used only by loadAd.
     */
    private TTAdNative mTTAdNative;

    /**
     * The listener from the latest loadAd call; showAd returns early while it is null.
     */
    private AdLoadListener mAdLoadListener;

    /**
     * Kept in fields so onDestroy can dismiss any that are still open.
     */
    MaterialDialog fotaUpdateDialog, screenOnDialog, updatingLibDialog;
    /**
     * Held in a field and observed with this activity as lifecycle owner, so updates stop when the
     * activity is destroyed.
     */
    Observer<Boolean> isUserLoggedInObserver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: preferences and the theme are read before setContentView,
        // because a theme set later would not apply to views that are already inflated.
        super.onCreate(savedInstanceState);
        // Cleared again by the first onMetronomeBaseFragmentLoaded call.
        isMetronomeUIStarting = true;

        // 获取TTAdNative对象
        mTTAdNative = TTAdManagerHolder.get().createAdNative(getApplicationContext());
        // Reset to false each time this activity is created.
        SharedPreferencesUtils.setBoolean(this,"another_activity_opened", false);
        isFirstTime = SharedPreferencesUtils.getBoolean(this,"first_time", true);
        lightTheme= SharedPreferencesUtils.getBoolean(this,"light_theme", false);
        screenFlash = SharedPreferencesUtils.getBoolean(this,"screen_flash", false);
        ledFlash = SharedPreferencesUtils.getBoolean(this,"led_flash", false);
        keepScreenOn = SharedPreferencesUtils.getBoolean(this,"screen_on", false);
        // Ableton Link state is kept in the base activity and restored from its stored flag here.
        setAbletonLinkConnected(SharedPreferencesUtils.getBoolean(this,"ableton_link_connected", false));

        if(lightTheme){
            // Must run before setContentView below so the inflated layout picks up the light
            // theme's attributes.
            setTheme(R.style.LightTheme);
        }

        // Server-side housekeeping started at each creation: sync the user's language and check
        // for an app update without forcing it.
        ParseUtilities.INSTANCE.updateParseUserLanguageIfChanged(this);
        AppUpdateUtils.getInstance().checkForUpdateOnSbServer(this, false);

        // Get the tick color
        TypedValue typedValue = new TypedValue();
        // Index 1 of this array is R.attr.tickColor, which is why getColor reads position 1; black
        // is used if the theme does not resolve it.
        int[] attribute = new int[]{R.attr.toolBarBackgroundColor, R.attr.tickColor};
        TypedArray array = obtainStyledAttributes(typedValue.data, attribute);
        tickColor = array.getColor(1, Color.BLACK);
        // TypedArray instances are pooled and must be recycled once the values are copied out.
        array.recycle();

        /** 以下为系统状态栏部分  */
        // 布局延伸到状态栏下方
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= 21) {
            // 设置状态栏颜色为透明色
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // The "data" file's "isAllowed" key is the consent flag; the popup listener writes it, and
        // the "close recommendation" dialog (view id 44) resets it to false.
        sharepre=getSharedPreferences("data",MODE_PRIVATE);//存储是否允许状态
        boolean isAllowed = sharepre.getBoolean("isAllowed",false);

        /** 以下为弹窗之类的请求部分  */
        // 判断是否显示用户协议提示
        if (!isAllowed){

            privacyPopupDialog= new PrivacyPopupDialog(this, onPopUpDialogClickListener,this);
            privacyPopupDialog.show();
        }

        setContentView(R.layout.activity_main);

        /** 以下方法为获取控件对象 **/
        toolbar =  (Toolbar) findViewById(R.id.toolbar);
        // parentLayout is the anchor view for the Ableton Link snackbar.
        parentLayout = (ViewGroup) findViewById(R.id.mainFragmentContainer);

        // Applies the window flag and writes the value back to "screen_on".
        keepScreenOn(keepScreenOn);


        // 加载进主界面的Fragment
        if (savedInstanceState == null) {
            loadMetronomeBaseFragment();
        }


        setSupportActionBar(toolbar);

        // set the main view for the full screen ticks
        fullScreenView = findViewById(R.id.fullScreenView);

        sbTabBarForBottomNavigationView = (SBTabBarForBottomNavigationView)findViewById(R.id.bottom_navigation);

        // The activity handles tab taps itself in onNavigationItemSelected.
        sbTabBarForBottomNavigationView.setOnNavigationItemSelectedListener(this);

        // 检查产品活动状态
        checkForProductCampaignState();

        //init accelerometer sensor and shake detector
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        //noinspection ConstantConditions
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The detector is built now but only gets sensor data after onResume registers it.
        mShakeDetector = new ShakeDetector();

        // Same forwarding as handleShaking: a shake only matters when the metronome fragment is
        // the one in the main container.
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

            @Override

            public void onShake(int count) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
                if (fragment instanceof MetronomeBaseFragment) {
                    ((MetronomeBaseFragment)fragment).handleShaking();
                }
            }

        });

        // Only copies the latest value into isUserLoggedIn.
        isUserLoggedInObserver = isUserLoggedInNew -> {
            isUserLoggedIn = isUserLoggedInNew;
        };
        // obtainSBViewModel scopes the view model to this activity, so fragments reading the same
        // model see the same login state.
        obtainSBViewModel().getObservableIsUserRegistered().observe(this, isUserLoggedInObserver);

    }

    @Override
    public void navigateToAnotherFragmentWithSharedTransition(@NotNull View sender, @NotNull String nextFragmentId,
                                                              String nextFragmentTag) {

        // The sender's transition name is read once and reused both as the argument for the next
        // fragment and as the shared element name.
        String transitionName = ViewCompat.getTransitionName(sender);
        Fragment nextFragment = null;
        // Only the "discover_detail" tag builds a fragment; it receives the item id and the
        // transition name so it can match the shared element on arrival.
        switch (nextFragmentTag) {
            case "discover_detail":
                nextFragment = new DiscoverDetailFragment();
                Bundle nextFragmentBundle = new Bundle();
                nextFragmentBundle.putString("id", nextFragmentId);
                nextFragmentBundle.putString("transitionName", ViewCompat.getTransitionName(sender));
                nextFragment.setArguments(nextFragmentBundle);
                break;
        }

        // Goes into the full-screen container, not the main one, and is added to the back stack so
        // Back can pop it.
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_bottom_fast, R.anim.slide_out_bottom_fast)
                        .replace(R.id.framelayout_fullscreen_fragment_container,  nextFragment, nextFragmentTag)
                        .addToBackStack(null);

        // Commits only when a fragment was built. On Lollipop and up the sender is paired with its
        // transition name as a shared element; below that only the slide animation is used.
        if (nextFragment != null) {
            if (VersionUtils.INSTANCE.isLollipoOrUp()) {
                fragmentTransaction.addSharedElement(sender, transitionName).commit();
            } else {
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    public void navigateAwayFromFragment(@NonNull String fragmentTag) {
        // Looks the fragment up by the tag it was added with in
        // navigateToAnotherFragmentWithSharedTransition.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment instanceof DiscoverDetailFragment) {
            // Removes the detail fragment with the slide-out animation and then pops the back
            // stack entry created when it was opened.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_bottom_fast, R.anim.slide_out_bottom_fast)
                    .remove(fragment)
                    .commit();
            getSupportFragmentManager().popBackStack();
        }
    }

    private void checkForProductCampaignState() {
        // The listener methods run when the query finishes. A null result does nothing at all,
        // while an error still refreshes the discover data with no state change.
        ParseUtilities.INSTANCE.getAppGlobalSettings(new OneParseObjectQueryResultListener() {
            @Override
            public void onSuccess(@Nullable ParseObject parseObject) {
                if (parseObject != null) {

                    int campaignState;
                    // Starts true, so a response without both dates counts as a change.
                    boolean campaignStateHasChanged = true;

                    boolean settingIsAvailableInBackEnd = false;
                    Date launchDate = parseObject.getDate("p02KickstarterLaunchDate");
                    Date endDate = parseObject.getDate("p02KickstarterEndDate");

                    if (launchDate != null && endDate != null) {
                        settingIsAvailableInBackEnd = true;
                    }

                    // Both dates must be present. If either is missing, the state stored is 2.
                    if (settingIsAvailableInBackEnd) {
                        Date nowDate = new Date();
                        if (!DateUtils.isBeforeOrOn(launchDate, nowDate)) {
                            campaignState = 0;
                        } else if (DateUtils.isBeforeOrOn(launchDate, nowDate) && DateUtils.isAfterOrOn(endDate, nowDate)) {
                            campaignState = 1;
                        } else {
                            campaignState = 0;
                        }

                        // Get previous state and compare with new one
                        int previousCampaignState = SharedPreferencesUtils.getInt(getApplicationContext(), "kickstarter_campaign_state", 2);
                        if (previousCampaignState == campaignState) {
                            campaignStateHasChanged = false;
                        }

                        // Save current state in Shared Prefs
                        SharedPreferencesUtils.setInt(getApplicationContext(), "kickstarter_campaign_state", campaignState);

                    } else {
                        // Without both dates the stored state becomes 2 and
                        // campaignStateHasChanged stays true.
                        SharedPreferencesUtils.setInt(getApplicationContext(), "kickstarter_campaign_state", 2);
                    }

                    // The flag decides whether showHideDiscoverTabItem reloads the discover data
                    // even when its version is current.
                    showHideDiscoverTabItem(false, campaignStateHasChanged);
                }
            }

            @Override
            public void onError(@Nullable ParseException e) {
                // On error the discover tab is still refreshed, but no campaign change is
                // reported.
                showHideDiscoverTabItem(false, false);
                SbLog.log(e);
            }
        });
    }

    @Override
    public void onMetronomeBaseFragmentLoaded() {
        // The fragment may report being loaded again later; the flag makes only the first report
        // after onCreate show the promotion prompt.
        if (isMetronomeUIStarting) { // check if metronome UI is still starting
            showPromotionOverlayPromptDialogIfNeeded();
            isMetronomeUIStarting = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Uses replace without a tag or back stack entry, so this first metronome fragment is the root
     * of the container.
     */
    private void loadMetronomeBaseFragment() {
        // ------------ Add the metronome base fragment at first time ------------
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.mainFragmentContainer, MetronomeBaseFragment.newInstance(lightTheme))
                .commit();
    }

    @Override
    public void onMetronomeRestored(boolean metronomeRestored) {
        // Ignored while the service is not bound.
        if (mSBService != null)
            mSBService.setMetronomeRestored(metronomeRestored);
    }

    @Override
    public void onStart() {
        // Called again at each return to the foreground: the service is started and bound, and the
        // receiver registered, in pairs that onStop undoes.
        super.onStart();

        // Start the service
        Intent intent = new Intent(this, SBService.class);
        // The PREPARE action tells SBService why it was started, as opposed to the ACTIVITY_EXITED
        // action sent from onBackPressed.
        intent.setAction("com.fendebex.pulse.ACTION_PREPARE");
        // From Android O on, a background app may not start a service with startService, so
        // startForegroundService is used; the service then has to call startForeground within the
        // system time limit.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // mPulseBound holds the result of bindService. onStop uses it to decide whether to unbind.
        mPulseBound = bindService(new Intent(this, SBService.class), mConnection, Context.BIND_AUTO_CREATE);
        // The same receiver is registered twice: once with the local broadcast bus for the app's
        // own actions, and once below with the system.
        ActivityUtils.registerToLocalReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // DownloadManager's completion is a system broadcast, which the local receiver never gets.
        registerReceiver(mGattUpdateReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The ParseService connection callback runs the song library migration and creates default
        // rhythms, so those happen after each bind, not in onCreate.
        mDatabaseBound = bindService(new Intent(this, ParseService.class), mDatabaseConnection, Context.BIND_AUTO_CREATE);

    }

    //region -- LifeCycle

    @Override
    public void onPause() {
        // Unregistering here and registering in onResume keeps the accelerometer off while the
        // activity is not in front.
        mSensorManager.unregisterListener(mShakeDetector);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // SENSOR_DELAY_UI is the rate used for shake detection.
        mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);

        // Resumes an app-update download that asked to be retried, for example after the
        // permission result for request code 9.
        if (AppUpdateUtils.getInstance().shouldRetryDownload()) {
            AppUpdateUtils.getInstance().downloadFile(this);
        }
        View decorView = getWindow().getDecorView();
        // Change to the dark status bar icons if device Marshmallow and light theme
        if (lightTheme && VersionUtils.INSTANCE.isMarshmallowOrUp()) {
            // Dark text and icons
            int uiOptions = decorView.getSystemUiVisibility();
            // OR-ing the flag keeps the fullscreen layout flags set in onCreate instead of
            // replacing them.
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onStop() {
        // Release the service when it's not needed anymore
        if (mPulseBound) {
            unbindService(mConnection);
            mPulseBound = false;
        }

        if (mDatabaseBound) {
            unbindService(mDatabaseConnection);
            mDatabaseBound = false;
        }

        // Both removals match the two registrations in onStart; the system one must be removed
        // before the activity stops.
        ActivityUtils.unregisterFromLocalReceiver(this, mGattUpdateReceiver);
        unregisterReceiver(mGattUpdateReceiver);
        // Also stops ParseService once this activity no longer needs it.
        if (mParseService != null) {
            mParseService.stopSelf();
        }
        super.onStop();
    }


    @Override
    public void onDestroy() {
        // If the dialog is still active - release it
        if (fotaUpdateDialog != null) {
            // Dismissing on destroy keeps a dialog from outliving its window; the field is cleared
            // so it is not dismissed twice.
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
    //endregion

    // Wraps the context so the app fonts are applied
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //Returns if the metronome is playing / ticking or not
    public boolean getMetronomePlayingFromSBService() {
        if (mSBService != null) {
            return mSBService.isMetronomePlaying();
        } else {
            return false;
        }
    }

    //Returns if at least one pulse peripheral is connected
    public boolean isAnyPulsePeripheralConnected() {
        if (mSBService != null) {
            HashMap<String, PulseDevice> connectedDevices = mSBService.getConnectedDevices();
            if (connectedDevices != null)
                if (connectedDevices.size() > 0)
                    return true;
        }
        return false;
    }

    /**
     * False while the service is not bound.
     */
    public boolean isMidiClockInputSyncEnabled() {
        if (mSBService != null) {
            return mSBService.isMidiClockInputSyncEnabled();
        } else {
            return false;
        }
    }

    /**
     * ViewModelProviders.of(activity) scopes the model to the activity, so every fragment that
     * asks with the same activity gets the same instance.
     */
    public <T extends ViewModel> T obtainViewModel(FragmentActivity activity, Class<T> sbViewModelClass) {
        return ViewModelProviders.of(activity).get(sbViewModelClass);
    }

    /**
     * Typed shortcuts for the three activity-scoped view models shared with the fragments.
     */
    public SBViewModel obtainSBViewModel() {
        return obtainViewModel(this,
                SBViewModel.class);
    }

    public MidiViewModel obtainMidiViewModel() {
        return obtainViewModel(this,
                MidiViewModel.class);
    }

    public SBAppStateViewModel obtainSBAppStateViewModel() {
        return obtainViewModel(this,
                SBAppStateViewModel.class);
    }

    /**
     * Stores the current date, formatted by SbTimeUtils, under "date_first_use" in the given
     * context's preferences.
     */
    public void SaveDateAppFirstUse(Context context) {
        String currentTime = SbTimeUtils.INSTANCE.currentDateAsString();
        SharedPreferencesUtils.setString(context, "date_first_use", currentTime);
    }

    /**
     * The recalibration and latency callbacks below call the service without a null check, so they
     * require that SBService is already bound.
     */
    @Override
    public void onMotorRecalibrated(String address) {
        mSBService.recalibrateMotor(address);
    }

    @Override
    public void onCapSenseRecalibrated(String address) {
        mSBService.recalibrateCapsense(address);
    }

    @Override
    public void onLatencyAdjustment(int latency) {
        mSBService.adjustLatency(latency);
    }

    @Override
    public void onLatencyTest(boolean start) {
        mSBService.testLatency(start);
    }

    //region -- FUNCTIONS

    private void handleShaking() {
        // Send the shaking event to MetronomeBaseFragment
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        if (fragment instanceof MetronomeBaseFragment) {
            ((MetronomeBaseFragment)fragment).handleShaking();
        }
    }

    /**
     * Null until mDatabaseConnection connects and after the activity's own flow stops the service.
     */
    public ParseService getParseService() {
        return mParseService;
    }

    //Checks if song library should be updated or not
    private boolean shouldUpdateSongLibrary() {
        // A first run or a finishing activity never triggers the migration.
        if (!isFirstTime && !isFinishing()) {
            if (!ContextUtils.isANewAppInstallation(this)) {
                // Get the last app version saved in sharedPref
                boolean isSetlistsUpdated = SharedPreferencesUtils.getBoolean(getApplicationContext(), "setlists_updated", false);
                if (!isSetlistsUpdated) {
                    RevisionString lastAppVersionCodeStored = new RevisionString(SharedPreferencesUtils.getString(this,
                            "last_app_version_name", Utils.Companion.getAppVersionName()));
                    RevisionString minimumVersionRequiredForUpdate = new RevisionString("1.1.5");
                    // Once the stored version reaches 1.1.5 the flag is saved, so later launches
                    // skip the comparison.
                    if (lastAppVersionCodeStored.compareTo(minimumVersionRequiredForUpdate) >= 0) {
                        isSetlistsUpdated = true;
                        SharedPreferencesUtils.setBoolean(getApplicationContext(), "setlists_updated", isSetlistsUpdated);
                    }
                }
                return !isSetlistsUpdated;
            }
        }
        return false;
    }

    //endregion

    //region -- implementation for BroadcastReceiver
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fendebex.pulse.TICK".equals(action)) {
                //Turn on flashing if the flag is set to true
                if ((screenFlash || countInExecuting) && !tapTimerActive)
                    flashScreen(intent.getIntExtra("com.fendebex.pulse.DURATION", 1), intent.getIntExtra("com.fendebex.pulse.COLOR", tickColor));
                // The LED flash is independent of the screen flash and only needs a bound service.
                if (ledFlash && mSBService != null)
                    mSBService.flashLight();
            } else if ("com.fendebex.pulse.APP_EXITED".equals(action)) {
                // finishAffinity closes this activity and every activity below it in the same
                // task.
                finishAffinity();
            } else {
                if ("com.fendebex.pulse.ACTION_GATT_CONNECTED".equals(action)) {
                    newInteraction();
                } else if ("com.fendebex.pulse.ACTION_GATT_DISCONNECTED".equals(action)) {
                    newInteraction();
                } else if ("com.fendebex.pulse.BPM_RECEIVED".equals(action)) {
                    // A BPM without its extra falls back to 120 before it is pushed to the
                    // metronome fragment.
                    int bpm = intent.getIntExtra("BPM", 120);
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(METRONOME_FRAGMENT);
                    if (fragment != null) {
                        ((MetronomeBaseFragment) fragment).setBPM(bpm, true);
                    }
                } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // The system download broadcast arrives through the registerReceiver
                    // registration; AppUpdateUtils handles the finished APK.
                    AppUpdateUtils.getInstance().onDownloadCompleted(MainActivity.this);
                } else if ("com.fendebex.pulse.SONG_CHANGED_SUCCESSFULLY".equals(action)) {
                }
            }
        }
    };

    /**
     * Filter for the local registration. ACTION_GATT_SERVICES_DISCOVERED is listed here but
     * matches no branch in the receiver, so it is received and ignored.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.fendebex.pulse.BPM_RECEIVED");
        intentFilter.addAction("com.fendebex.pulse.TICK");
        intentFilter.addAction("com.fendebex.pulse.APP_EXITED");
        // Listed here too; in onStart the system registration uses its own filter with only this
        // action.
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE); // Broadcast used for APK download
        return intentFilter;
    }
    //endregion

    /********************************************************
     *
     *                   S e r v i c e
     *
     ********************************************************/

    //Service connection
    private ServiceConnection mConnection = new ServiceConnection() {
        //On connected, service is linked
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast to SBService.LocalBinder works because the service runs in this process and
            // returns its local binder.
            mSBService = ((SBService.LocalBinder) service).getService();
            mPulseBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays registered, so the flag is kept for the unbind in onStop.
        }
    };

    /**
     * Holds the bindService result from onStart; onStop unbinds only when it is true and then
     * clears it.
     */
    boolean mPulseBound = false;

    //Service that deals with the database is linked
    boolean mDatabaseBound = false;
    /**
     * Runs each time ParseService binds, after each onStart. It first runs the one-time library
     * migration if needed, then creates the default rhythms on first use.
     */
    private ServiceConnection mDatabaseConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mParseService = ((ParseService.LocalBinder) service).getService();
            mDatabaseBound = true;

            if (shouldUpdateSongLibrary()) {
                // The progress dialog cannot be cancelled, so it stays until the migration reports
                // back through the update listener.
                updatingLibDialog = new MaterialDialog.Builder(MainActivity.this).content(R.string.APP_DELEGATE_FIXING_LDS_MESSAGE).cancelable(false).progress(true, 0).show();

                if (mParseService != null) {
                    // The listener runs when the conversion is done and is the only place the
                    // dialog is dismissed.
                    mParseService.convertOld2016SongsAndSetlists(new ParseService.UpdateListener() {
                        @Override
                        public void onUpdateFinished(boolean finished) {
                            updatingLibDialog.dismiss();
                        }
                    });
                }
            }

            //create new rhythms
            if (!SharedPreferencesUtils.getBoolean(getApplicationContext(), "rhythms_created", false)) {
                //add default rhythms to local
                ArrayList<Song> defaultRhythms = RhythmUtilities.createDefaultRhythms();
                // The rhythms are saved one by one to local storage through the service.
                for (int i = 0; i < defaultRhythms.size(); i++) {
                    mParseService.saveParseSongLocally(defaultRhythms.get(i));
                }
                // Set only after all default rhythms are saved, so they are created once per
                // install.
                SharedPreferencesUtils.setBoolean(getApplicationContext(), "rhythms_created", true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays registered, so the flag is kept for the unbind in onStop.
        }
    };

    //region -- OnFragmentInteractionListener
    @Override
    public void onLogout(boolean isUserOnlineCheckCall) {
    }

    @NotNull
    private final Intent buildEmailIntent( String email, String subject) {
        Intent emailIntent = null;
        emailIntent = new Intent(Intent.ACTION_SENDTO);
        // Uri.encode escapes the address and subject so characters such as spaces survive in the
        // URI; a subject "My App" becomes "My%20App".
        emailIntent.setData(Uri.parse("mailto:" + Uri.encode(email) + "?subject=" +
                Uri.encode(subject)));

        // Verify that the intent will resolve to an activity
        if(!getPackageManager().queryIntentActivities(emailIntent, 0).isEmpty()) {
            return emailIntent;

        } else {
            // fallback code if ACTION_SENDTO is not working as expected
            Intent fallbackEmailIntent = new Intent(Intent.ACTION_SEND);
            // The fallback carries the address and subject as extras, because ACTION_SEND with
            // text/plain does not read a mailto URI.
            fallbackEmailIntent.setType("text/plain");
            fallbackEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
            fallbackEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            return Intent.createChooser(fallbackEmailIntent, "Send Email");
        }
    }

    /**
     * Prepares the device setup by stopping the metronome if needed.
     */
    private void startSetupActivity() {
        // Only stops playback here; nothing further happens in this method.
        stopMetronomeIfNeeded();
    }

    /**
     * Stop currently playing metronome when switching to another page.
     */
    private void stopMetronomeIfNeeded() {
        // Both playing and pre-roll count; pre-roll covers a metronome that is counting in but not
        // yet ticking.
        if (mSBService != null) {
            boolean isMetronomePlaying = mSBService.isMetronomePlaying();
            boolean isMetronomeInPreroll = mSBService.isMetronomeInPreroll();

            if (isMetronomePlaying || isMetronomeInPreroll) {
                play(false);
                // The fragment keeps its own play state, so it is set to false as well to keep its
                // controls in step with the service.
                Fragment pulseRowViewFragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
                if (pulseRowViewFragment instanceof MetronomeBaseFragment) {
                    ((MetronomeBaseFragment) pulseRowViewFragment).setPlaying(false); // set internal play state of to false
                }
            }
        }
    }

    /********************************************************
     *
     *                   O v e r r i d e
     *
     ********************************************************/

    /**
     * Handles back navigation; exits the app on a second press within two seconds.
     */
    @Override
    public void onBackPressed() {

        // Checks run in order: the discover detail first, then any back stack entry, then the
        // device settings screen (back to app settings, 49), then any other "parent"-tagged
        // fragment except the metronome (back to the player, 0). Only on the metronome screen does
        // the two-press exit apply.
        if (getSupportFragmentManager().findFragmentByTag("discover_detail") instanceof DiscoverDetailFragment){
            navigateAwayFromFragment("discover_detail");
            Log.e("============","111");

        }else if (getSupportFragmentManager().getBackStackEntryCount() > 0){
            getSupportFragmentManager().popBackStack();
            Log.e("============","222");

        }else{
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
            if (f instanceof DeviceSettingsFragment) {
                onFragmentInteraction(49);
                Log.e("============","333");

            } else {
                if ("parent".equals(f.getTag()) && !(f instanceof MetronomeBaseFragment)) {
                    onFragmentInteraction(0);
                    Log.e("============","555");

                } else {
                    SbLog.log("Destroying service");

                    // Example: firstTime starts at 0, so the first press always shows the toast
                    // and stores its time t. A press at t + 1500 ms is within 2000 ms and exits; a
                    // press at t + 2500 ms shows the toast again and restarts the window.
                    long secondTime = System.currentTimeMillis();
                    if (secondTime - firstTime > 2000) {                                         //如果两次按键时间间隔大于2秒，则不退出
                        Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                        firstTime = secondTime;//更新firstTime
                        return;
                    } else {                                                    //两次按键小于2秒时，退出应用
                        // Exit
                        Intent intent = new Intent(this, SBService.class);
                        // The exit action is sent to the service before super.onBackPressed
                        // finishes the activity.
                        intent.setAction("com.fendebex.pulse.ACTION_ACTIVITY_EXITED");
                        startService(intent);

                        Log.e("============","444");

                        super.onBackPressed();
                    }
                }
            }
        }

    }

    /**
     * Sent with the promotion request to force the update prompt even when the app was not just
     * updated.
     */
    boolean showAppUpdatedDialog = false;
    /**
     * Holds the value returned by setMetronomeOnOff in play.
     */
    boolean started = false;
    /**
     * Mirrors the tap timer flag set through onTappingSetSBPTappingFlag; the tick receiver skips
     * screen flashes while it is true.
     */
    boolean tapTimerActive = false;
    /**
     * Time of the last Back press that showed the exit toast; 0 until the first press.
     */
    private long firstTime = 0L;

    @Override
    public void onDeviceConnect(final String address, String name, final int colorCode) {
        // With Bluetooth off, the target is stored and the enable prompt is started with request
        // code 3; onActivityResult finishes the connect if the user turns it on.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            deviceAddress = address;
            deviceName = name;
            this.colorCode = colorCode;
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 3);
        } else {
            if (mSBService != null) {

                    // Permissions are checked right before connecting; the connect call follows
                    // straight after.
                    SBPermissionUtils.Companion.checkAllPermissionsForConnectingAPulseDevice(this);
                    mSBService.connectToDeviceWithAddressNameAndShortCode(address, name, colorCode);

            }
        }
    }

    @Override
    public void onDeviceDisconnect(String address) {
        if (mSBService != null) {
            mSBService.disconnectDevice(address);
        }
    }

    @Override
    public void onConnectToLastUsedDevice() {
        if (mSBService != null) {
            mSBService.connectToLastUsedDevice();
        }
    }

    @Override
    public void onDeviceDisconnected(String address, boolean intended) {
        // Returns to the player only when the settings screen shown belongs to the address that
        // disconnected.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        // If disconnecting from the shown device, switch to Player screen.
        if (address != null && f instanceof DeviceSettingsFragment && ((DeviceSettingsFragment) f).getDeviceAddress() != null && ((DeviceSettingsFragment) f).getDeviceAddress().equals(address))
            onFragmentInteraction(0);
    }

    @Override
    public void onDevicePowerOff(String address) {
        // Requires both a bound service and an address.
        if (mSBService != null && address != null) {
            mSBService.powerOffDevice(address);
        }
    }

    @Override
    public void onRGBSent(String address, int value, int rgb, RevisionString version) {
        if (mSBService != null) {
            // Goes through the service's BLE manager, passing the device firmware version with the
            // colour values.
            mSBService.getBLEManager().setRgbwWithCode(address, value, rgb, true, version);
        }
    }

    @Override
    public void onDiscreetModeSet(String address, boolean isDiscreet) {
        if (mSBService != null) {
            mSBService.setDiscreetMode(address, isDiscreet);
        }
    }

    @Override
    public void onDevicePressed(PulseDevice device) {
        // Selecting the settings tab re-enters onNavigationItemSelected, which queues the app
        // settings fragment. The device settings fragment is queued afterwards, so its replace is
        // committed last and is the one shown.
        if (device != null) {
            sbTabBarForBottomNavigationView.setSelectedItemId(R.id.action_settings);
            onDeviceInteraction(26, device);
        }
    }

    @Override
    public void onWaveformSet(String address, int[] rythm, int divider) {
        if (mSBService != null) {
            mSBService.getBLEManager().setWaveformsWithPreview(address, rythm, divider);
        }
    }

    @Override
    public void onNameSet(String address, String name) {
        // The confirmation toast only appears when the name was actually passed to a bound
        // service.
        if (mSBService != null) {
            mSBService.setDeviceName(address, name);
            Toast.makeText(this, ContextUtils.getStringRes(this, R.string.DEVICE_SETTINGS_DEVICE_NAME_POPUP_NAME_UPDATED), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMainSettingsItemSelected(int itemId) {
        // Id 56 opens a website, 4 starts the Bluetooth setup path, 50 is ignored, and every other
        // id goes to onFragmentInteraction.
        if(itemId == 56){
            WebUtils.INSTANCE.openWebsiteInBrowser(getString(R.string.SB_HOLIDAYS_URL_SETTINGS), this, true);
        } else if (itemId == 4) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter means the device has no Bluetooth; it is only logged.
            if (bluetoothAdapter == null) {
                // Device does not support Bluetooth
                SbLog.logw("Bluetooth Adapter is null!");
            } else if (!bluetoothAdapter.isEnabled()) {
                // Prompt user to enable bluetooth
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // deviceAddress is null on this path, so a successful result runs the setup path
                // in onActivityResult rather than a device connect.
                startActivityForResult(enableIntent, 3);
            } else {
                startSetupActivity();
            }
        }
    else if (itemId != 50){
            onFragmentInteraction(itemId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                if (resultCode == RESULT_OK) {
                    PulseDevice device = data.getParcelableExtra("com.fendebex.pulse.DEVICES");
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
                    // After request code 2 the metronome fragment rebuilds its menu.
                    if (f instanceof MetronomeBaseFragment) {
                        ((MetronomeBaseFragment) f).invalidateMenu();
                    }
                }
            } else if (requestCode == 0) {
                Uri setPath = data.getData();//获取数据
                // Results for request code 0 are passed to whichever fragment is in the main
                // container.
                getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer).onActivityResult(requestCode, resultCode, data);
            }else if (requestCode == 3) {
                // Request code 3 is the Bluetooth-enable prompt; a null address means it came from
                // the settings setup item.
                if(deviceAddress == null) {
                    startSetupActivity();
                } else {
                    if (mSBService != null) {
                        // The connect is posted 200 ms later, after the adapter has been turned
                        // on; the pending address and shade are cleared once it runs.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                    SBPermissionUtils.Companion.checkAllPermissionsForConnectingAPulseDevice(MainActivity.this);
                                    mSBService.connectToDeviceWithAddressNameAndShortCode(deviceAddress, deviceName, colorCode);
                                deviceAddress = null;
                                colorCode = 0;
                            }
                        }, 200);
                    }
                }
            }

            // A separate check, not part of the chain above, so request code 400 starts the update
            // download whenever the result is OK.
            if (requestCode == 400) {
                AppUpdateUtils.getInstance().downloadFile(this);
            }
        }
    }

    //region -- MetronomeRowViewListener
    @Override
    public void play(boolean onOff) {
        if (mSBService != null) {
            // Ignored when the service is not bound; started then keeps its previous value.
            started = mSBService.setMetronomeOnOff(onOff, false);
        }
    }

    @Override
    public void onTappingSBPSingleVibration() {
        if (mSBService != null) {
            mSBService.sendSBPSingleVibration();
        }
    }

    @Override
    public void onTappingSetSBPTappingFlag(boolean flag) {
        if (mSBService != null) {
            mSBService.setTappingFlag(flag);
            // tapTimerActive changes only when the service is bound, so screen flash suppression
            // follows the service's tapping state.
            tapTimerActive = flag;
        }
    }

    @Override
    public void onTappingFlashScreen() {
        // Passes -1, which flashScreen does not treat as the sentinel; as an ARGB int -1 is
        // 0xFFFFFFFF, so the tap flash is opaque white rather than the tick colour.
        flashScreen(1, -1);
    }

    @Override
    public boolean onCountInStateAsked() {
        return countInExecuting;
    }

    @Override
    public boolean onMetronomeRestoredAsked() {
        // False while the service is not bound.
        return mSBService != null && mSBService.onMetronomeRestoredAsked();
    }

    /**
     * Sets the BPM in the metronome service.
     *
     * @param bpm
     */
    @Override
    public void onBpmSet(float bpm, boolean isGesture) {
        if (mSBService != null) {
            mSBService.setBpm(bpm, isGesture);
        }
    }

    /**
     * Change the rhythm, accents, subdivision etc..
     *
     * @param rhythm current Rhythm
     */
    @Override
    public void onPatternChanged(Rhythm rhythm, boolean startSong) {
        if (mSBService != null) {
            mSBService.changeRhythm(rhythm, startSong);
        }
    }

    @Override
    public void onPatternChangedAndRestartBar(@NotNull final Rhythm rhythm, final boolean play) {
        if (mSBService != null) {
            // The play state is captured before stopping, so the restart depends on whether the
            // metronome was playing before the change.
            boolean wasPlaying = mSBService.isMetronomePlaying();
            // set the rhythm to new rhythm
            play(false); // stop playing. Playing is restarted after 200ms
            mSBService.changeRhythm(rhythm, true); // set the changes
            // Start playing with a delay
            if (play && wasPlaying) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        play(true); // start playing now
                    }
                }, 200);
            }
        }
    }

    @Override
    public void onAccentsChange(int index, int accent) {
        if (mSBService != null) {
            mSBService.changeAccent(index, accent, false); // auto update = false
        }
    }

    @Override
    public void onNextSongSuccessfullyChanged(@Nullable String albumScanbotId) {
        if (albumScanbotId != null) {
            if (mSBService != null) {
                // Byte 1 marks a next-song change, and onPreviousSongSuccessfullyChanged sends 2
                // for the same notification.
                mSBService.sendUserNotification(albumScanbotId, (byte) 1);
            }
        }
    }

    @Override
    public void onPreviousSongSuccessfullyChanged(@Nullable String albumScanbotId) {
        if (albumScanbotId != null) {
            if (mSBService != null) {
                mSBService.sendUserNotification(albumScanbotId, (byte) 2);
            }
        }

    }

    @Override
    public void onTimeSignatureChange(final int beatsPerBar, final int beatUnit) {
        // Retry later if the service is not bound yet
        if (mSBService == null) {
            // While the service is unbound the call re-posts itself every 200 ms, and keeps doing
            // so for as long as it stays unbound.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTimeSignatureChange(beatsPerBar, beatUnit);
                }
            }, 200);
        }
        if (mSBService != null) {
            mSBService.changeTimeSignature(beatsPerBar, beatUnit, false);
        }
    }

    @Override
    public void onSubdivisionSet(final int subdivision) {
        // Retry later if the service is not bound yet
        if (mSBService == null) {
            // Same retry as onTimeSignatureChange: 200 ms steps until the service is bound.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSubdivisionSet(subdivision);
                }
            }, 200);
        }
        if (mSBService != null) {
            mSBService.setSubdivision(subdivision);
        }
    }

    @Override
    public void onDialogOpened(boolean opened) {
        Animation animation;
        // Fades to half opacity when a dialog opens and back when it closes.
        if (opened) {
            animation = AnimationUtils.loadAnimation(this, R.anim.half_alpha_out);
        } else {
            animation = AnimationUtils.loadAnimation(this, R.anim.half_alpha_in);
        }
        // In the light theme the whole toolbar fades; otherwise only the preset navigation view
        // inside it fades.
        if (lightTheme) {
            toolbar.startAnimation(animation);
        } else {
            ((LoadNavigationView) toolbar.findViewById(R.id.presetNavigationView)).startAnimation(animation);
        }
    }

    @Override
    public void onSetlistChanged(LoadedParseSetlist setlist) {
        if (mSBService != null) {
            mSBService.setPresetSetlist(setlist);
        }
    }

    @Override
    public void onPresetNavigation(boolean presetMode) {
        if (mSBService != null) {
            mSBService.setPresetMode(presetMode);
        }
    }

    @Override
    public void onDeviceNavigation(String address) {
        // A null address opens the app settings instead of a device screen.
        if (address == null) {
            onFragmentInteraction(49);
            return;
        }
        if (mSBService != null) {
            // onDevicePressed ignores a null device, so an unknown address does nothing.
            onDevicePressed(mSBService.getDevice(address));
        }
    }

    @Override
    public void onLoadPreset(Rhythm rhythm) {
        if (mSBService != null) {
            mSBService.setLoadRhythm(rhythm);
        }
    }

    @Override
    public void onLoadCustom(Rhythm rhythm) {
        if (mSBService != null) {
            mSBService.setComposeRhythm(rhythm);
        }
    }

    //endregion -- MetronomeRowViewListener

    @Override
    public void onFragmentInteraction(int viewId) {
        Log.e("---------------", "onFragmentInteraction:"+viewId);
        Fragment selectedFragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        FragmentTransaction fragmentTransaction;
        // Ids: 0 player, 1 library, 37 all songs, 32 all setlists, 49 app settings, 38 metronome
        // tone, 52 count-in, 36 setlist, 44 recommendation off, 46 agreement dialog, 53 email,
        // 3 main settings.
        if (viewId == 0) {
            MetronomeBaseFragment metronomeBaseFragment = null;
            // If another fragment is showing and a different tab is selected, the player tab is
            // selected first. That re-enters this method through onNavigationItemSelected with
            // currentTabForNavigation set to 0, and that nested call does the replace; this outer
            // call then returns.
            if (!(selectedFragment instanceof MetronomeBaseFragment) && mConnection != null) {
                metronomeBaseFragment = MetronomeBaseFragment.newInstance(lightTheme);
                if (currentTabForNavigation != 0) {
                    sbTabBarForBottomNavigationView.setSelectedItemId(R.id.action_player);
                    return;
                }
            }
            // No fragment was created when the metronome is already showing, so nothing is
            // replaced.
            if (metronomeBaseFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                        .replace(R.id.mainFragmentContainer, metronomeBaseFragment, "parent")
                        .commitAllowingStateLoss();
            }
        } else if (viewId == 1) {

            boolean fromTapTimer = false;
            // Leaving for the library stops the metronome first. When the library tab is not yet
            // selected, selecting it re-enters this method through onNavigationItemSelected before
            // the replace below runs.
            if (mSBService != null) {
                mSBService.setMetronomeOnOff(false, fromTapTimer);
                if (currentTabForNavigation != 1) {
                    sbTabBarForBottomNavigationView.setSelectedItemId(R.id.action_library);
                }
            }

            // These screens use the "parent" tag and no back stack entry; onBackPressed uses that
            // tag to send Back to the player.
            LibraryFragment libraryFragment = LibraryFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, libraryFragment, "parent")
                    .commitAllowingStateLoss();
        } else if (viewId == 37) {

            boolean isFromDiscover = false;

            AllSongsFragment allSongsFragment = AllSongsFragment.newInstance(isFromDiscover);

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, allSongsFragment, "parent")
                    .commitAllowingStateLoss();
        }else if (viewId == 32) {

            AllSetlistsFragment allSetlistsFragment = AllSetlistsFragment.newInstance();

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, allSetlistsFragment, "parent")
                    .commitAllowingStateLoss();
        } else if (viewId == 49) {

            // App settings is also what the settings tab shows, and where Back goes from a device
            // settings screen.
            AppSettingsFragment fragment = AppSettingsFragment.newInstance();

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, fragment, "parent")
                    .commitAllowingStateLoss();
        }else if (viewId == 38) {

            MetronomeToneFragment fragment = MetronomeToneFragment.Companion.newInstance();

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, fragment, "parent")
                    .commitAllowingStateLoss();
        }else if (viewId == 52) {

            CountInSettingsFragment fragment = CountInSettingsFragment.Companion.newInstance();

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, fragment, "parent")
                    .commitAllowingStateLoss();
        } else if (viewId == 36) {

            SetlistFragment fragment = SetlistFragment.newInstance();

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, fragment, "parent")
                    .commitAllowingStateLoss();
        } else if (viewId == 44){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Confirming writes isAllowed false to the same "data" preferences, so onCreate shows
            // the privacy popup again at the next launch. Cancel just closes the dialog.
            builder.setMessage("您确认要关闭推荐吗？");
            // 为对话框设置确定按钮
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedPreferences.Editor editor = getSharedPreferences("data",
                            MODE_PRIVATE).edit();// 获取编辑器
                    editor.putBoolean("isAllowed", false);// 存入boolean类型的数据
                    editor.commit();// 提交
                    Toast.makeText(MainActivity.this,"关闭成功,退出APP后需要重新授权！",Toast.LENGTH_SHORT).show();
                }
            });
            // 为对话框设置取消按钮
            builder.setNeutralButton("取消", null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }else if (viewId == 46){
            // The agreement text is passed unchanged to AgreementDialog.
            String message = "\n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u4e3a\u7ed9\u60a8\u63d0\u4f9b\u53d1\u5e03\u670d\u52a1\uff0c\u6211\u4eec\u4f1a\u7533\u8bf7\u624b\u673a\u5b58\u50a8\u6743\u9650, \u7528\u4e8e\u6570\u636e\u91c7\u96c6\u5b58\u50a8\u548c\u4fdd\u5b58\u7167\u7247\u3001\u56fe\u7247\u3002 \n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u4e3a\u4e86\u624b\u673a\u5728\u606f\u5c4f\u7684\u65f6\u5019\u8282\u62cd\u5668\u8fd8\u80fd\u6b63\u5e38\u8fd0\u884c\uff0c\u6211\u4eec\u4f7f\u7528\u4e86\u5173\u8054\u81ea\u542f\u52a8\u7684\u884c\u4e3a\u3002\n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u6211\u4eec\u4f1a\u7533\u8bf7\u7f51\u7edc\u6743\u9650\uff0c\u5305\u542b\u7f51\u7edc\u4fe1\u606f(IP\u5730\u5740\u3001GNSS\u4fe1\u606f\u3001WiFi\u72b6\u6001\u3001WiFi\u53c2\u6570\u3001WiFi\u5217\u8868\u3001SSID\u3001BSSID\u3001\u57fa\u7ad9\u4fe1\u606f),\u7528\u4e8eapp\u5e94\u7528\u6570\u636e\u66f4\u65b0\uff0c\u7528\u6237\u767b\u9646\u6ce8\u518c\u53ca\u63d0\u4ea4\u53cd\u9988\u4fe1\u606f\uff0c\u7528\u6237\u552f\u4e00\u6027\u9a8c\u8bc1\u548c\u8f85\u52a9\u5b9a\u4f4d\u3002\u672a\u7ecf\u7528\u6237\u540c\u610f\u6388\u6743\uff0c\u4e0d\u4f1a\u8fdb\u884c\u7f51\u7edc\u8bf7\u6c42\u64cd\u4f5c\uff0c\u8bf7\u653e\u5fc3\u4f7f\u7528\u3002 \n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u6211\u4eec\u4f1a\u7533\u8bf7\u76f8\u673a\u6743\u9650\uff0c\u7528\u4e8e\u5728\u672c\u8f6f\u4ef6\u4e2d\u6c34\u5370\u62cd\u7167\u529f\u80fd\u62cd\u7167\uff0c\u672a\u7ecf\u7528\u6237\u540c\u610f\u6388\u6743\uff0c\u4e0d\u4f1a\u8fdb\u884c\u64cd\u4f5c\uff0c\u8bf7\u653e\u5fc3\u4f7f\u7528\u3002 \n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u6211\u4eec\u4f1a\u7533\u8bf7\u5b58\u50a8\u6743\u9650\uff0c\u7528\u4e8e\u5728\u672c\u8f6f\u4ef6\u4e2d\u4fdd\u5b58\u9009\u5740\u3002\u672a\u7ecf\u7528\u6237\u540c\u610f\u6388\u6743\uff0c\u4e0d\u4f1a\u8fdb\u884c\u97f3\u9891\u5a92\u4f53\u6587\u4ef6\u626b\u63cf\u83b7\u53d6\u64cd\u4f5c\uff0c\u8bf7\u653e\u5fc3\u4f7f\u7528\u3002 \n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u6211\u4eec\u4f1a\u7533\u8bf7\u4f4d\u7f6e\u6743\u9650\uff0c\u7528\u4e8e\u6a21\u62df\u8def\u7ebf\uff0c\u672a\u7ecf\u7528\u6237\u540c\u610f\u6388\u6743\uff0c\u4e0d\u4f1a\u8fdb\u884c\u5a92\u4f53\u6587\u4ef6\u626b\u63cf\u83b7\u53d6\u64cd\u4f5c\uff0c\u8bf7\u653e\u5fc3\u4f7f\u7528\u3002 \n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u6211\u4eec\u4f1a\u6839\u636e\u4e1a\u52a1\u573a\u666f\u9700\u8981\u7533\u8bf7\u7cfb\u7edf\u8bbe\u5907\u6743\u9650\u6536\u96c6\u8bbe\u5907\u4fe1\u606f\u3001\u65e5\u5fd7\u4fe1\u606f\uff0c\u5176\u4e2d\u5305\u62ec\uff1a\u5b89\u5353ID\u3001IMEI\u3001\u8fd0\u8425\u5546\u4fe1\u606f\uff0c\u5e94\u7528\u5217\u8868\u3001\u79fb\u52a8\u8bbe\u5907\u578b\u53f7\u3001\u79fb\u52a8\u8bbe\u5907\u7cfb\u7edf\u7248\u672c\u3001APP\u7248\u672c\u53f7\u3001\u4e92\u8054\u7f51\u670d\u52a1\u63d0\u4f9b\u5546\u3001\u7f51\u7edc\u72b6\u6001\u3001IP\u5730\u5740\u3001WIFI\u5217\u8868\u3001SSID\u3001BSSID\u3001MAC\u5730\u5740\u3001IMEI\u3001SIM\u5361IMSI\u4fe1\u606f\u3001\u5730\u7406\u4f4d\u7f6e\u3002\u7528\u4e8e\u7edf\u8ba1APP\u7684\u4f7f\u7528\u60c5\u51b5\u3001\u5b9a\u4f4d\u9519\u8bef\u95ee\u9898\u548c\u4e0d\u65ad\u63d0\u4f9bAPP\u7a33\u5b9a\u6027\u3001\u5b89\u5168\u6027\u3002 \n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u6211\u4eec\u4f1a\u52aa\u529b\u91c7\u53d6\u5404\u79cd\u5b89\u5168\u6280\u672f\u4fdd\u62a4\u60a8\u7684\u4e2a\u4eba\u4fe1\u606f\uff0c\u672a\u7ecf\u60a8\u7684\u540c\u610f\uff0c\u6211\u4eec\u4e0d\u4f1a\u4ece\u7b2c\u4e09\u65b9\u83b7\u53d6\u3001\u5171\u4eab\u6216\u5bf9\u5916\u63d0\u4f9b\u60a8\u7684\u4fe1\u606f\u3002 \n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u60a8\u53ef\u4ee5\u8bbf\u95ee\u3001\u66f4\u6b63\u3001\u5220\u9664\u60a8\u7684\u4e2a\u4eba\u4fe1\u606f\uff0c\u6211\u4eec\u4e5f\u63d0\u4f9b\u6ce8\u9500\u3001\u6295\u8bc9\u3001\u5efa\u8bae\u65b9\u5f0f\u3002 \n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u96c6\u6210\u53cb\u76df+SDK(com.umeng.sdk)\uff0c\u7528\u4e8e\u66f4\u5feb\u901f\u89e3\u51b3\u7a0b\u5e8fbug\u3001\u4f18\u5316\u70ed\u70b9\u529f\u80fd\u3001\u7528\u6237\u552f\u4e00\u6807\u8bc6\u3001\u65b0\u589e\u548c\u5206\u5e03\u7edf\u8ba1\uff0c\u5728\u60a8\u540c\u610f\u9690\u79c1\u653f\u7b56\u540e\u65b9\u53ef\u751f\u6548\u3002\u8be5SDK\u5728\u4f7f\u7528\u8fc7\u7a0b\u6216\u8005\u540e\u53f0\u65f6\uff0c\u4f1a\u91c7\u96c6\u8bbe\u5907\u4fe1\u606f\uff08IMEI/MAC/Android ID/IDFA/OAID/OpenUDID/GUID/SIM\u5361IMSI/ICCID\uff09\u3001\u4f4d\u7f6e\u4fe1\u606f\u3001\u7f51\u7edc\u4fe1\u606f\u3002\u91c7\u96c6\u76ee\u7684\uff1a\u57fa\u4e8e\u8bbe\u5907\u4fe1\u606f\u7528\u4e8e\u751f\u6210\u8131\u654f\u7684\u7ec8\u7aef\u7528\u6237\u8bbe\u5907\u552f\u4e00\u6027\u6807\u8bc6\uff0c\u4ee5\u786e\u4fdd\u63d0\u4f9b SDK \u670d\u52a1\uff1b\u4f4d\u7f6e\u4fe1\u606f\uff1a\u57fa\u4e8e\u7c97\u7565\u4f4d\u7f6e\u7528\u4e8e\u533a\u57df\u7ef4\u5ea6\u7684\u5e94\u7528\u5206\u6790\uff0c\u63d0\u4f9b\u5f00\u53d1\u8005\u533a\u57df\u7edf\u8ba1\u548c\u62a5\u8868\u5c55\u793a\uff0c\u4ee5\u4fbf\u5f00\u53d1\u8005\u5206\u6790\u5e76\u4f18\u5316\u5176\u79fb\u52a8\u5e94\u7528\u7a0b\u5e8f\u529f\u80fd\u548c\u4f53\u9a8c\uff0c\u540c\u65f6\u77eb\u6b63\u7528\u6237\u7684\u5730\u57df\u5206\u5e03\uff0c\u63d0\u5347\u62a5\u8868\u6570\u636e\u51c6\u786e\u6027\u3002\u7edf\u8ba1\u5206\u6790\u670d\u52a1\u5177\u5907\u57fa\u7840\u7684\u53cd\u4f5c\u5f0a\u529f\u80fd\uff0c\u901a\u8fc7\u83b7\u53d6\u7528\u6237\u4f4d\u7f6e\u4fe1\u606f\u53caIP\u5730\u5740\uff0c\u5254\u9664\u4f5c\u5f0a\u8bbe\u5907\uff0c\u540c\u65f6\u77eb\u6b63\u7528\u6237\u7684\u5730\u57df\u5206\u5e03\u6570\u636e\uff0c\u63d0\u9ad8\u62a5\u8868\u6570\u636e\u7684\u51c6\u786e\u6027\u3002\u5378\u8f7d\u5206\u6790\u529f\u80fd:\u57fa\u4e8e\u5e94\u7528\u5217\u8868\u5b9e\u73b0\u5e94\u7528\u5b89\u88c5\u4e0e\u5378\u8f7d\u7edf\u8ba1\u3002 \n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u96c6\u6210\u7a7f\u5c71\u7532SDK(com.bvtedance)\uff0c\u7528\u4e8e\u4ea7\u54c1\u8fd0\u8425\u7b56\u7565\u4f18\u5316\uff0c\u5e7f\u544a\u6295\u653e\u53ca\u5e7f\u544a\u76d1\u6d4b\u5f52\u56e0\u3001\u53cd\u4f5c\u5f0a\u548c\u5e7f\u544a\u5b9a\u5411\u6295\u653e\u3002\u5728\u60a8\u540c\u610f\u9690\u79c1\u653f\u7b56\u540e\u65b9\u53ef\u751f\u6548\uff0c\u8be5SDK\u5728\u4f7f\u7528\u8fc7\u7a0b\u6216\u8005\u540e\u53f0\u65f6\uff0c\u4f1a\u6d89\u53ca\u91c7\u96c6\u624b\u673a\u57fa\u672c\u4fe1\u606f(\u5982\u673a\u578b\u3001\u54c1\u724c\u3001\u8bbe\u5907\u4fe1\u606f\u3001\u5e8f\u5217\u53f7\u3001ANDROID_ID\u3001OAID\u7b49)\u3001\u65e0\u7ebf\u7f51SSID\u540d\u79f0\u3001WiFi\u8def\u7531\u5668MAC\u5730\u5740\uff08BSSID\uff09\u3001IP\u3001MEID\u3001\u8bbe\u5907\u7684MAC\u5730\u5740\u3001\u8bbe\u5907\u6807\u8bc6\u7b26\uff08\u5982IMEI\u3001SN\u3001IMSI\u3001ICCID\u3001GAID\uff08\u4ec5GMS\u670d\u52a1\uff09\u3001MEID\u3001\u8bbe\u5907\u5e8f\u5217\u53f7build_serial\uff0c\u5177\u4f53\u5b57\u6bb5\u56e0\u8f6f\u786c\u4ef6\u7248\u672c\u4e0d\u540c\u800c\u5b58\u5728\u5dee\u5f02\uff09\u3001\u8fd0\u8425\u5546\u4fe1\u606f\u3001\u8bbe\u5907\u65f6\u533a\u3001sim\u5361\u4fe1\u606f\u3001\u8f6f\u4ef6\u5217\u8868\u4fe1\u606f\uff0c\u7528\u4e8e\u5e7f\u544a\u6295\u653e\u53ca\u5e7f\u544a\u76d1\u6d4b\u5f52\u56e0\u3001\u53cd\u4f5c\u5f0a\uff1b\u4f20\u611f\u5668(\u52a0\u901f\u5ea6\u4f20\u611f\u5668\u3001\u9640\u87ba\u4eea\u4f20\u611f\u5668\u3001\u7ebf\u6027\u52a0\u901f\u5ea6\u4f20\u611f\u5668\u3001\u78c1\u573a\u4f20\u611f\u5668\u3001\u65cb\u8f6c\u77e2\u91cf\u4f20\u611f\u5668),\u7528\u4e8e\u6447\u4e00\u6447\u3001\u626d\u4e00\u626d\u7b49\u5e7f\u544a\u6295\u653e\uff1b\u4f4d\u7f6e\u4fe1\u606f\u7528\u4e8e \u5e7f\u544a\u6295\u653e\u6548\u679c\u4f18\u5316\u7684\u76ee\u7684\uff0c\u5b9a\u5411\u6295\u653e\uff1b\u8be6\u60c5\u8bf7\u5728\u9690\u79c1\u653f\u7b56\u67e5\u770b\u8be5SDK\u7684\u9690\u79c1\u8bf4\u660e\u3002 \n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u96c6\u6210\u9ad8\u5fb7\uff08com.amap\uff09SDK\uff0c\u7528\u4e8e\u83b7\u53d6\u4f4d\u7f6e\u4fe1\u606f(\u7ecf\u7eac\u5ea6\u3001\u7cbe\u786e\u4f4d\u7f6e\u3001\u7c97\u7565\u4f4d\u7f6e)\u4ee5\u53ca\u57fa\u4e8e\u4f4d\u7f6e\u7684\u5929\u6c14\u4fe1\u606f\uff0c\u5728\u83b7\u53d6\u5230\u4f4d\u7f6e\u548c\u5929\u6c14\u540e\uff0c\u4f1a\u505c\u6b62\u5b9a\u4f4d\uff0c\u5728\u60a8\u540c\u610f\u9690\u79c1\u653f\u7b56\u540e\u65b9\u53ef\u751f\u6548\uff0c\u8be5SDK\u5728\u4f7f\u7528\u8fc7\u7a0b\u6216\u8005\u540e\u53f0\u65f6\uff0c\u4f1a\u8fd4\u56de\u7528\u6237\u4f4d\u7f6e\u4fe1\u606f\uff0c\u5e76\u4f9b\u5f00\u53d1\u8005\u57fa\u4e8e\u7528\u6237\u7684\u4f4d\u7f6e\u4fe1\u606f\u63d0\u4f9b\u76f8\u5e94\u670d\u52a1\u3002\u4f4d\u7f6e\u4fe1\u606f\uff08\u7ecf\u7eac\u5ea6\u3001\u7cbe\u786e\u4f4d\u7f6e\u3001\u7c97\u7565\u4f4d\u7f6e\uff09\uff0c\u7528\u4e8e\u8fd4\u56de\u7528\u6237\u4f4d\u7f6e\u4fe1\u606f\uff0c\u5e76\u4f9b\u5f00\u53d1\u8005\u57fa\u4e8e\u7528\u6237\u7684\u4f4d\u7f6e\u4fe1\u606f\u63d0\u4f9b\u76f8\u5e94\u670d\u52a1\uff1b\u8bbe\u5907\u4fe1\u606f\uff08\u5982IP \u5730\u5740\u3001GNSS\u4fe1\u606f\u3001WiFi\u72b6\u6001\u3001WiFi\u53c2\u6570\u3001WiFi\u5217\u8868\u3001SSID\u3001BSSID\u3001\u57fa\u7ad9\u4fe1\u606f\u3001WiFi\u4fe1\u53f7\u5f3a\u5ea6\u7684\u4fe1\u606f\u3001\u84dd\u7259\u4fe1\u606f\u3001\u4f20\u611f\u5668\u4fe1\u606f\uff08\u77e2\u91cf\u3001\u52a0\u901f\u5ea6\u3001\u538b\u529b\uff09\u3001\u8bbe\u5907\u4fe1\u53f7\u5f3a\u5ea6\u4fe1\u606f\u3001\u5916\u90e8\u5b58\u50a8\u76ee\u5f55\uff09\uff0c\u7528\u4e8e\u8f85\u52a9\u5b9a\u4f4d\uff0c\u63d0\u4f9b\u66f4\u7cbe\u786e\u7684\u4f4d\u7f6e\u4fe1\uff1b\u8bbe\u5907\u6807\u8bc6\u4fe1\u606f\uff08IDFA\u3001OAID\uff09\u3001\u5f53\u524d\u5e94\u7528\u4fe1\u606f\uff08\u5e94\u7528\u540d\u3001\u5e94\u7528\u7248\u672c\u53f7\uff09\u3001\u8bbe\u5907\u53c2\u6570\u53ca\u7cfb\u7edf\u4fe1\u606f\uff08\u7cfb\u7edf\u5c5e\u6027\u3001\u8bbe\u5907\u578b\u53f7\u3001\u64cd\u4f5c\u7cfb\u7edf\u3001\u8fd0\u8425\u5546\u4fe1\u606f\uff09\uff0c\u7528\u4e8e\u63d0\u4f9b\u5b9a\u4f4d\u670d\u52a1\u51c6\u786e\u6027\u548c\u6210\u529f\u7387\uff0c\u8ffd\u8e2a\u3001\u6392\u67e5\u3001\u8bca\u65ad\u3001\u7edf\u8ba1\u670d\u52a1\u4e2d\u7684\u5404\u7c7b\u95ee\u9898\uff1b\u540e\u53f0\u5b9a\u4f4d\uff0c\u7528\u4e8e\u5728\u540e\u53f0\u573a\u666f\u4e0b\u7ed9\u5e94\u7528\u8fd4\u56de\u7528\u6237\u7684\u4f4d\u7f6e\u4fe1\u606f\uff0c\u8bf7\u77e5\u6089\u3002 \n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u96c6\u6210\u817e\u8baf\u516c\u53f8\u7684\u5fae\u4fe1SDK,\u7528\u4e8e\u7528\u6237\u767b\u5f55\u548c\u5206\u4eab\u4fe1\u606f\u4ee5\u53ca\u5fae\u4fe1\u652f\u4ed8\uff0c\u5728\u60a8\u540c\u610f\u9690\u79c1\u653f\u7b56\u540e\u65b9\u53ef\u751f\u6548\uff0c\u8be5SDK\u5728\u4f7f\u7528\u8fc7\u7a0b\u65f6\uff0c\u53ef\u80fd\u4f1a\u6d89\u53ca\u4f7f\u7528\u7528\u6237\u7684\u5934\u50cf\u3001\u7528\u6237\u6635\u79f0\uff0c\u4e3b\u8981\u7528\u4e8e\u672cAPP\u7684\u76f8\u5173\u7528\u6237\u767b\u5f55\uff0c\u8be6\u60c5\u8bf7\u5728\u9690\u79c1\u653f\u7b56\u67e5\u770b\u8be5SDK\u7684\u9690\u79c1\u8bf4\u660e\u3002 \n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u96c6\u6210\u817e\u8baf\u516c\u53f8\u63d0\u4f9b\u7684QQ SDK\uff0c\u7528\u4e8e\u7528\u6237\u767b\u5f55\u548c\u5206\u4eab\u4fe1\u606f\uff0c\u5728\u60a8\u540c\u610f\u9690\u79c1\u653f\u7b56\u540e\u65b9\u53ef\u751f\u6548\uff0c\u8be5SDK\u5728\u4f7f\u7528\u8fc7\u7a0b\u65f6\uff0c\u53ef\u80fd\u4f1a\u6d89\u53ca\u4f7f\u7528\u7528\u6237\u7684\u5934\u50cf\u3001\u7528\u6237\u6635\u79f0\uff0c\u4f1a\u68c0\u6d4b\u662f\u5426\u5b89\u88c5qq\uff0c\u4ee5\u53ca\u7533\u8bf7\u6743\u9650\u5b58\u50a8\u76f8\u5173\u767b\u5f55\u4fe1\u606f\uff0c\u4e3b\u8981\u7528\u4e8e\u672cAPP\u7684\u76f8\u5173\u7528\u6237\u767b\u5f55\uff0c\u8be6\u60c5\u8bf7\u5728\u9690\u79c1\u653f\u7b56\u67e5\u770b\u8be5SDK\u7684\u9690\u79c1\u8bf4\u660e\u3002 \\n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u96c6\u6210\u817e\u8baf\u516c\u53f8\u63d0\u4f9b\u7684MMKV SDK\uff0c\u7528\u4e8e\u5b58\u50a8\u7528\u6237\u662f\u5426\u540c\u610f\u9690\u79c1\u534f\u8bae\uff0c\u4ee5\u53ca\u7528\u6237\u7684\u767b\u5f55\u548c\u4f1a\u5458\u4fe1\u606f\uff0c\u5728\u60a8\u540c\u610f\u9690\u79c1\u653f\u7b56\u540e\u65b9\u53ef\u751f\u6548\uff0c\u8be5SDK\u521d\u59cb\u5316\u4f1a\u6d89\u53ca\u521b\u5efa\u76ee\u5f55\u6765\u5b58\u50a8\u4e0a\u8ff0\u4fe1\u606f\uff0c\u5b58\u50a8\u7684\u7528\u6237\u4fe1\u606f(\u670d\u52a1\u5668\u5206\u914d\u7684id\u3001token\u3001\u624b\u673a\u578b\u53f7)\u53ea\u4f1a\u5728\u672c\u5730\u53ca\u8c03\u7528\u76f8\u5173\u529f\u80fd\u63a5\u53e3\u65f6\uff0c\u4f5c\u4e3a\u7528\u6237\u9274\u5b9a\uff0c\u9632\u6b62\u6076\u610f\u8c03\u7528\u63a5\u53e3\u4f7f\u7528\uff0c\u4e0d\u4f1a\u6709\u5176\u4ed6\u4f7f\u7528\u60c5\u51b5\uff0c\u8bf7\u77e5\u6089\u3002 \\n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u96c6\u6210\u8682\u8681\u91d1\u670d\u516c\u53f8\u63d0\u4f9b\u7684\u652f\u4ed8\u5b9dSDK\uff0c\u7528\u4e8e\u7528\u6237\u5f00\u901a\u67d0\u4e9b\u529f\u80fd\u65f6\uff0c\u4f7f\u7528\u652f\u4ed8\u5b9d\u652f\u4ed8\uff0c\u5728\u60a8\u540c\u610f\u9690\u79c1\u653f\u7b56\u540e\u65b9\u53ef\u751f\u6548\uff0c\u8be5SDK\u5728\u4f7f\u7528\u8fc7\u7a0b\u65f6\uff0c\u4f1a\u6d89\u53ca\u6536\u96c6 Android ID\u3001OAID\u3001SSID\u3001BSSID\uff1b\u7cfb\u7edf\u8bbe\u7f6e\u3001\u7cfb\u7edf\u5c5e\u6027\u3001\u8bbe\u5907\u578b\u53f7\u3001\u8bbe\u5907\u54c1\u724c\u3001\u64cd\u4f5c\u7cfb\u7edf\uff1bIP \u5730\u5740\u3001\u7f51\u7edc\u7c7b\u578b\u3001\u8fd0\u8425\u5546\u4fe1\u606f\u3001Wi-Fi \u72b6\u6001\u3001Wi-Fi \u53c2\u6570\u3001Wi-Fi \u5217\u8868\u3002\u4e3b\u8981\u7528\u4e8e\u5b9e\u73b0\u7f51\u7edc\u94fe\u8def\u7684\u9009\u62e9\u548c\u4f18\u5316\uff0c\u4ee5\u63d0\u5347\u7528\u6237\u4f53\u9a8c\uff1b\u4fdd\u969c\u7528\u6237\u8d26\u6237\u548c\u8d44\u91d1\u5b89\u5168\u4ee5\u53ca\u652f\u4ed8\u670d\u52a1\u7684\u5b89\u5168\u7a33\u5b9a\u8fd0\u884c\uff1b\u5c65\u884c\u53cd\u6d17\u94b1\u3001\u53cd\u6050\u6016\u878d\u8d44\u3001\u53cd\u7535\u4fe1\u7f51\u7edc\u8bc8\u9a97\u7b49\u6cd5\u5b9a\u4e49\u52a1\u3002\u8be6\u60c5\u8bf7\u5728\u9690\u79c1\u653f\u7b56\u67e5\u770b\u8be5SDK\u7684\u9690\u79c1\u8bf4\u660e\u3002 \n" +
                    "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u5982\u60a8\u5df2\u9605\u8bfb\u5e76\u540c\u610f\u653f\u7b56\uff0c\u8bf7\u70b9\u51fb\u201c\u540c\u610f\u201d\uff0c\u5f00\u59cb\u4f7f\u7528\u6211\u4eec\u7684\u4ea7\u54c1\u548c\u670d\u52a1\u3002\u4e0a\u8ff0\u6743\u9650\u4ee5\u53ca\u6444\u50cf\u5934\u3001\u76f8\u518c\u3001\u5b58\u50a8\u7a7a\u95f4\u3001 GPS \u3001\u4f4d\u7f6e\u7b49\u654f\u611f\u6743\u9650\u5747\u4e0d\u4f1a\u9ed8\u8ba4\u6216\u5f3a\u5236\u5f00\u542f\u6536\u96c6\u4fe1\u606f\u3002"
                    ;
            final AgreementDialog agreement = new AgreementDialog(this,message);
            // Both button callbacks are empty, so nothing is recorded here whichever button is
            // pressed; the dialog's own handling applies.
            agreement.setOkClick(new AgreementDialog.OnBtnClickListener() {
                @Override
                public void onOkClick() {
                }
                @Override
                public void onUnOKClick() {
                }
            });

            // 显示弹窗
            agreement.show();
        }
        else if (viewId == 53) {
            // The send activity is started; if no app can take it, the ActivityNotFoundException
            // is caught and nothing else happens.
            try {
                startActivity(buildEmailIntent("contact@mail.example", getString(R.string.app_name)));
            } catch (ActivityNotFoundException e) {
                // No app available to send the e-mail
            }
        } else if (viewId == 3 && !(selectedFragment instanceof MainSettingsFragment)) {

            // Unlike the other screens, main settings goes on the back stack and has no tag, so
            // Back pops back to the previous fragment. It is skipped when it is already showing.
            MainSettingsFragment fragment = new MainSettingsFragment();
            if (currentTabForNavigation != 2) {
                sbTabBarForBottomNavigationView.setSelectedItemId(R.id.action_settings);
            }

            fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                    .replace(R.id.mainFragmentContainer, fragment)
                    .addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();

        }
    }

    @Override
    public void onFullScreenOptionChanged(boolean fullScreenOn) {
        // Only changes the in-memory flag read by the tick receiver.
        screenFlash = fullScreenOn;
    }

    @Override
    public void onMetronomeToneSet(boolean toneEnabled, int toneId, int tonePitch) {
        if (mSBService != null)
            mSBService.setMetronomeTone(toneEnabled, toneId, tonePitch);
    }

    @Override
    public void onMetronomeMute(boolean mute) {
        if (mSBService != null)
            mSBService.setMetronomeMute(mute);
    }

    @Override
    public void onMetronomeCountInEnabled(boolean enabled) {
        // Count-in settings are saved to preferences even when the service is not bound; only the
        // live update needs it.
        SharedPreferencesUtils.setBoolean(this, "metronome_count_in_enabled", enabled);
        if (mSBService != null) {
            mSBService.setCountInEnabled(enabled);
            // Without this, a count-in that was running when it was disabled would keep the flash
            // flag on.
            if (!enabled) { // clear countInExecuting state when count-in is disabled
                countInExecuting = false;
            }
        }
    }

    @Override
    public void onMetronomeCountInBarsChanged(int numBars) {
        SharedPreferencesUtils.setInt(this, "metronome_count_in_num_bars", numBars);
        if (mSBService != null) {
            mSBService.setCountInNumBars(numBars);
        }
    }

    @Override
    public void onMetronomeCountInVoiceEnabled(boolean enabled) {
        SharedPreferencesUtils.setBoolean(this, "metronome_count_in_voice_enabled", enabled);
        if (mSBService != null) {
            mSBService.setCountInVoiceEnabled(enabled);
        }
    }

    @Override
    public void onFlashLedChanged(boolean enabled) {
        if (mSBService != null) {
            mSBService.setFlashLedMode(enabled);
        }
    }

    @Override
    public void onScreenAlwaysOn(boolean keepOn) {
        // On Marshmallow specifically an incompatibility dialog is shown instead of changing the
        // flag; every other version applies the setting.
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
    public void onDeviceInteraction(int viewId, PulseDevice device) {
        if (device != null) {
            Fragment fragment = null;
            boolean shouldPopBackStack = false;
            // Id 26 opens device settings, 27 colour, 28 haptics, 29 name and 45 debug; any other
            // id, or a null device, does nothing.
            switch (viewId) {
                case 26:
                    fragment = DeviceSettingsFragment.Companion.newInstance(device);
                    shouldPopBackStack = true;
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
                default:
                    break;
            }

            if (fragment != null) {
                if (shouldPopBackStack) {
                    // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back
                    // stack, so device settings becomes a new root with no back entry.
                    getSupportFragmentManager().popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                            .replace( R.id.mainFragmentContainer, fragment,"isFirst").commit();
                } else {
                    // Sub-screens are pushed on the back stack, so Back returns to the device
                    // settings screen.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out,R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                            .replace( R.id.mainFragmentContainer,fragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        }
    }

    @Override
    public void onInteractionLock(@NotNull String address, boolean setAll, boolean enabled) {
        if (mSBService != null) {
            mSBService.setInteractionLock(address, setAll, enabled);
        }
    }

    @Override
    public void onModalitySet(@NotNull String address, int modality) {
        if (mSBService != null) {
            mSBService.setModality(address, modality);
        }
    }

    @Override
    public void onPreListenRhythm(boolean preListen, float bpmParam, int beatsPerBarParam, int beatUnitParam, @NotNull ArrayList<Integer> accentsParam, @NotNull ArrayList<Integer> subdivisionParam, boolean loopPreListen) {
        if (mSBService != null) {
            // Any running pre-listen is stopped first, so a new one never overlaps it and a false
            // flag simply stops playback.
            mSBService.stopPreListen();
            if (preListen) {
                mSBService.preListenRhythm(bpmParam, beatsPerBarParam, beatUnitParam, accentsParam, subdivisionParam, loopPreListen);
            }
        }
    }

    @Override
    public void onRetainPulseMetronomeSettings(boolean toRetain) {
        if (mSBService != null) {
            mSBService.setRetainPulseMetronomeSettings(toRetain);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Request code 2 is the LED flash permission; an empty result array, as after a
                // cancelled request, counts as denied and turns the option off.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
                    if (fragment instanceof AppSettingsFragment) {
                        ((AppSettingsFragment) fragment).changeLEDFlash(true);
                    }
                } else {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
                    if (fragment instanceof AppSettingsFragment) {
                        ((AppSettingsFragment) fragment).changeLEDFlash(false);
                    }
                }
                break;
            case 9:
                // Request code 9 starts the update download whatever the grant result.
                AppUpdateUtils.getInstance().downloadFile(this);
                break;
        }
    }

    @Override
    public void onAbletonLinkEnabled(boolean enabled) {
        setAbletonLinkEnabled(enabled);

        // Stores the value read back from the base activity, not the raw argument.
        SharedPreferencesUtils.setBoolean(this, "ableton_link_enabled", isAbletonLinkEnabled());

        // When Link is on, the in-app notification setting is restored from preferences,
        // defaulting to true.
        if (isAbletonLinkEnabled()) {
            setAbletonLinkInAppNotificationsEnabled(SharedPreferencesUtils.getBoolean(this, "ableton_link_in_app_notifications_enabled", true));
        }

        if (mSBService != null) {
            mSBService.setAbletonLinkEnabled(enabled);
        }
    }

    @Override
    public void onAbletonLinkInAppNotificationsEnabled(boolean enabled) {
        setAbletonLinkInAppNotificationsEnabled(enabled);

        SharedPreferencesUtils.setBoolean(this, "ableton_link_in_app_notifications_enabled", enabled);

        if (isAbletonLinkInAppNotificationsEnabled()) {
            SnackbarUtils snackbarUtils = new SnackbarUtils();
            // Uses the service without a null check, so it requires that SBService is bound when
            // notifications are switched on.
            snackbarUtils.abletonLinksConnected(parentLayout, mSBService.getAbletonLinkNumPeersConnected(), getResources());
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning true below keeps the item shown as selected; unknown ids return false.
        item.setChecked(true);
        switch (item.getItemId()) {
            case R.id.action_player:
                currentTabForNavigation = 0;
                onFragmentInteraction(0);
                // Remove the elevation when switching to Player tab
                sbTabBarForBottomNavigationView.setElevationInDp(0);
                return true;
            case R.id.action_library:
                currentTabForNavigation = 1;
                onFragmentInteraction(1);
                sbTabBarForBottomNavigationView.setElevationInDp(8);
                return true;
            case R.id.action_settings:
                currentTabForNavigation = 2;
                // The settings tab shows the app settings screen (49), not main settings (3).
                onFragmentInteraction(49);
                sbTabBarForBottomNavigationView.setElevationInDp(8);
                return true;
        }

        return false;
    }

    private void showHideDiscoverTabItem(boolean fromSubActivity, boolean campaignStateHasChanged) {
        // Show a badge until the discover section has been viewed
        if (!SharedPreferencesUtils.getBoolean(this, "discover_section_viewed", false)) {
            // The badge is added until the discover section has been marked as viewed.
            BottomNavigationViewUtils.addBadge(sbTabBarForBottomNavigationView, 4, 4);
            sbTabBarForBottomNavigationView.reset();
        }

        int dummyData = SharedPreferencesUtils.getInt(this, "discover_section_dummy_data_version", 0);
        boolean dummyDataSaved = SharedPreferencesUtils.getBoolean(this, "discover_section_dummy_data_saved", false);

        boolean campaignEnded = false;
        // A campaign counts as ended when a campaign name is stored but PromotionUtils no longer
        // reports it active; its local data is then cleared.
        if (!SharedPreferencesUtils.getString(getApplicationContext(), "active_campaign_name").equals("") && !PromotionUtils.INSTANCE.isPromotionCampaignActive(getApplicationContext())) {
            campaignEnded = true;
        }

        if (campaignEnded) {PromotionUtils.INSTANCE.clearPromotionCampaignLocalData(getApplicationContext());}

        // Example: stored data version 3 reloads; version 5, saved, unchanged and not ended, skips
        // the reload.
        if (dummyData < 5 || campaignStateHasChanged || !dummyDataSaved || campaignEnded) { // reload when data is outdated or the campaign state changed
            new DiscoverMockDataSource(this).unpinAllSavedDataAndSaveAgain(campaignStateHasChanged);
        }
    }

    //region Midi

    @Override
    public void onMidiEnabled(boolean enabled) {
        // The MIDI on/off state and channel are saved to preferences; the sync and BLE flags below
        // are only sent to the service.
        SharedPreferencesUtils.setBoolean(this, "midi_enabled", enabled);
        if (mSBService != null) {
            mSBService.setMidiEnabled(enabled);
        }
    }

    @Override
    public void onMidiClockInputSyncEnabled(boolean enabled) {
        if (mSBService != null) {
            mSBService.setMidiClockInputSyncEnabled(enabled);
        }
    }

    @Override
    public void onMidiClockOutputSyncEnabled(boolean enabled) {
        if (mSBService != null) {
            mSBService.setMidiClockOutputSyncEnabled(enabled);
        }
    }

    @Override
    public void onRetrieveMidiDevices() {
        if (mSBService != null) {
            mSBService.retrieveMidiDevices();
        }
    }

    @Override
    public void onConnectToMidiDevice(boolean connect, @NotNull SBMidiObject sbMidiObject, @NotNull SBMidiPortIoTypeEnum ioTypeEnum) {
        if (mSBService != null) {
            mSBService.connectToMidiDevice(connect, sbMidiObject, ioTypeEnum);
        }
    }

    @Override
    public void onMidiChannelSelected(int channelIndex) {
        SharedPreferencesUtils.setInt(this, "midi_channel", channelIndex);
        if (mSBService != null) {
            mSBService.setMidiChannelSelected(channelIndex);
        }
    }

    @Override
    public void onMidiBleEnabled(boolean enabled) {
        if (mSBService != null) {
            mSBService.setMidiBleEnabled(enabled);
        }
    }
    //endregion Midi

    /********************************************************
     *
     *                   P R I V A T E -  F U N C T I O N S
     *
     ********************************************************/

    /**
     * Flashes the screen with the given color and then fades to transparent
     * @param duration - Duration of fade out
     * @param color - Color override (the tick color is used if -1000)
     */
    private void flashScreen(final int duration, final int color) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // -1000 is the sentinel for "use the theme tick colour"; any other value,
                // including -1, is used as an ARGB colour.
                if (color != -1000) {
                    fullScreenView.setBackgroundColor(color);
                }else{
                fullScreenView.setBackgroundColor(tickColor);
                }
                // The view is made fully opaque and then faded to transparent over duration
                // milliseconds; the hardware layer is used only while the fade runs.
                fullScreenView.setAlpha(1.0f);
                //Quick fade-out
                fullScreenView.animate().alpha(0.0f).withLayer().setDuration(duration);
            }
        });
    }

    private void keepScreenOn(boolean keepOn) {
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Saved so the next onCreate applies the same flag.
        SharedPreferencesUtils.setBoolean(this,"screen_on", keepOn);
    }

    //region -- EventBus Constants

    /**
     * Event received when device has been connected
     * @param connectionEvent
     */
    @Override
    @Subscribe
    public void onEvent(@NotNull ConnectionEvent connectionEvent) {
        super.onEvent(connectionEvent);
    }

    /**
     * Event called when reconnection attempt has failed and the peripheral is still disconnected
     * @param reconnectionFailedEvent
     */
    @Override
    @Subscribe
    public void onEvent(final ReconnectionFailedEvent reconnectionFailedEvent) {
        // The listener is assigned before handing the event to the base class, so it is in place
        // if the base handler uses it. OK opens app settings and then retries with the address,
        // name and shade code carried in the event.
        reconnectionFailedDialogOkClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onFragmentInteraction(49);
                    if (mSBService != null) {
                        mSBService.reconnectToDevice(reconnectionFailedEvent.address, reconnectionFailedEvent.name, reconnectionFailedEvent.colorCode);
                    }
            }
        };

        super.onEvent(reconnectionFailedEvent);
    }

    /**
     * Event called when peripheral is disconnected
     * @param disconnectionEvent
     */
    @Override
    @Subscribe
    public void onEvent(final DisconnectionEvent disconnectionEvent) {
        if (mSBService != null) {
            // Unintended disconnects trigger an immediate reconnect; the shade passed is this
            // activity's colorCode field, not a value from the event.
            if (!disconnectionEvent.intended) {
                mSBService.reconnectToDevice(disconnectionEvent.address, disconnectionEvent.name, colorCode);
            }
            // Set only when the service is bound; clicking disconnects the device, which stops
            // further reconnect attempts.
            stopReconnectClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSBService != null) {
                        mSBService.disconnectDevice(disconnectionEvent.address);
                    }
                }
            };
        }
        super.onEvent(disconnectionEvent);
    }

    //CountInExecutionEvent
    @Subscribe
    public void onEvent(@NonNull CountInExecutionEvent event) {
        // Read by the tick receiver and by onCountInStateAsked.
        countInExecuting = event.getCountInState();
        SbLog.log("SBP", "countInExecuting set to state: " + countInExecuting);
    }

    /**
     * Event is received when Pulse is powered off
     * @param event
     */
    @Override
    @Subscribe
    public void onEvent(DisconnectionPowerOffEvent event) {
        if (mSBService != null) {
            // The service is told about the power-off for this address before the base handler
            // runs.
            mSBService.broadcastIntendedDisconnection(event.getAddress());
        }
        super.onEvent(event);
    }
    //endregion

    /**
     * 隐私协议弹窗
     */
    public PrivacyPopupDialog privacyPopupDialog;

    /**
     * 判断是否同意用户协议的Share Flag
     */
    SharedPreferences sharepre ;


    /**
     * 弹窗里面的按钮的点击事件监听器
     */
    View.OnClickListener onPopUpDialogClickListener = new View.OnClickListener() {

        // Only the "agree" and "disagree" tags are handled: each dismisses the popup and writes
        // the matching isAllowed value, and any other tag is ignored.
        @Override
        public void onClick(View v) {
            /**
             * v.getTag()表达的含义就是按钮上面的接收的值，可以进行自定义调整
             */
            if (v.getTag().equals("disagree")) { // 不同意
                privacyPopupDialog.dismiss();
                SharedPreferences.Editor editor = getSharedPreferences("data",
                        MODE_PRIVATE).edit();// 获取编辑器
                editor.putBoolean("isAllowed", false);// 存入boolean类型的数据
                editor.commit();// 提交
            } else if (v.getTag().equals("agree")) { // 同意
                privacyPopupDialog.dismiss();
                SharedPreferences.Editor editor = getSharedPreferences("data",
                        MODE_PRIVATE).edit();// 获取编辑器
                editor.putBoolean("isAllowed", true);// 存入boolean类型的数据
                editor.commit();// 提交
            }
        }
    };

    //region -- Promotion/Campaign Logic
    /**
     * Fetches the promotional content and shows the overlay prompt if needed
     */
    private void showPromotionOverlayPromptDialogIfNeeded(){
        // Passes the connection state, whether the app was just updated or installed (or
        // showAppUpdatedDialog forces it), and the last shown campaign name so the manager can
        // skip one already shown.
        PromotionManager.INSTANCE.fetchAllPromotionalContent(ContextUtils.isConnected(this),
                ContextUtils.wasAppUpdatedOrIsANewInstallation(this, Utils.Companion.getAppVersionName()) || showAppUpdatedDialog,
                this, true, SharedPreferencesUtils.getString(getApplicationContext(),
                "lastShownPromotionCampaign"));
    }

    /**
     * Returns if Bluetooth is supported and enabled
     */
    private boolean isBluetoothEnabled(){
        // False while the service or its BLE manager is missing.
        if (mSBService != null && mSBService.getBLEManager() != null) {
            return mSBService.getBLEManager().isBluetoothSupportedAndEnabled();
        }
        return false;
    }

    private void loadAd(String codeId) {
        // Ads load only when SpUtil reports them as enabled. Each call makes a new listener,
        // replacing the one showAd would use.
        if (SpUtil.getAd(this)) {
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .build();
            mAdLoadListener = new AdLoadListener(this);
            mTTAdNative.loadFullScreenVideoAd(adSlot, mAdLoadListener);
        }
    }

    private void showAd() {
        if (mAdLoadListener == null) {
            return;
        }
        // The listener shows nothing unless it already holds a loaded ad.
        mAdLoadListener.showAd(TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
    }

    /**
     * Holds at most one loaded ad. handleAd keeps the first ad it gets and ignores later ones
     * until showAd shows it and clears the slot, so each stored ad is shown once.
     */
    private static class AdLoadListener implements TTAdNative.FullScreenVideoAdListener {

        private TTFullScreenVideoAd mAd;

        private final Activity mActivity;

        public AdLoadListener(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onError(int code, String message) {
            Log.e("=====", "Callback --> onError: " + code + ", " + message);
            TToast.show(mActivity, message);
        }

        @Override
        public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
            Log.e("===========", "Callback --> onFullScreenVideoAdLoad");
            TToast.show(mActivity, "FullVideoAd loaded  广告类型：" + getAdType(ad.getFullVideoAdType()));
            // The ad is stored and shown straight away on load, before the cached callback.
            handleAd(ad);
            showAd(TTAdConstant.RitScenes.CUSTOMIZE_SCENES,"scenes_test");
        }

        @Override
        public void onFullScreenVideoCached() {
        }

        @Override
        public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
            Log.e("=========", "Callback --> onFullScreenVideoCached");
            TToast.show(mActivity, "FullVideoAd video cached");
            // The cached callback also calls handleAd, but it is ignored while an ad is still
            // stored.
            handleAd(ad);
        }

        public void handleAd(TTFullScreenVideoAd ad) {
            if (mAd != null) {
                return;
            }
            mAd = ad;

            // 设置全屏视频广告交互回调
            mAd.setFullScreenVideoAdInteractionListener(new AdLifeListener(mActivity));

            // 设置下载状态回调，用于可下载广告的下载监听
            mAd.setDownloadListener(new DownloadStatusListener());
        }

        public void showAd(TTAdConstant.RitScenes scenes, String sceneDescription) {
            // A toast is shown instead when no ad is stored, for example when a second show
            // follows one that already used the ad.
            if (mAd == null) {
                TToast.show(mActivity, "当前广告未加载好，请先点击加载广告");
                return;
            }

            // 展示广告，展示后释放
            mAd.showFullScreenVideoAd(mActivity, scenes, sceneDescription);
            mAd = null;
        }
    }

    /**
     * Builds the label for the load toast from the SDK's ad type code; codes outside 0 to 3 get
     * the default label, and the code is always appended.
     */
    private static String getAdType(int type) {
        switch (type) {
            case 0:
                return "普通全屏视频，type=" + type;
            case 1:
                return "Playable全屏视频，type=" + type;
            case 2:
                return "纯Playable，type=" + type;
            case 3:
                return "直播流，type=" + type;
            default:
                return "未知类型+type=" + type;
        }
    }

    /**
     * 广告下载状态监听器
     * <p>
     * DML --> Download Media Listener
     */
    private static class DownloadStatusListener implements TTAppDownloadListener {

        /**
         * Logs the download progress for downloadable ads under the "DML" tag; no state changes.
         */
        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d("DML", "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            Log.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);
        }

        @Override
        public void onIdle() {

        }

        @Override
        public void onInstalled(String fileName, String appName) {
            Log.d("DML", "onInstalled==,fileName=" + fileName + ",appName=" + appName);
        }
    }

    /**
     * 穿山甲广告生命周期监听对象
     */
    private static class AdLifeListener implements TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
        /**
         * A weak reference, so a listener held by the ad does not keep the activity alive after it
         * is gone.
         */
        private final WeakReference<Context> mContextRef;

        public AdLifeListener(Context context) {
            mContextRef = new WeakReference<>(context);
        }

        @Override
        public void onAdShow() {
            Log.d("==========", "Callback --> FullVideoAd show");
            TToast.show(mContextRef.get(), "FullVideoAd show");
        }

        @Override
        public void onAdVideoBarClick() {
            Log.d("==========", "Callback --> FullVideoAd bar click");
            TToast.show(mContextRef.get(), "FullVideoAd bar click");
        }

        @Override
        public void onAdClose() {
            Log.d("==========", "Callback --> FullVideoAd close");
            TToast.show(mContextRef.get(), "FullVideoAd close");
        }

        @Override
        public void onVideoComplete() {
            Log.d("==========", "Callback --> FullVideoAd complete");
            TToast.show(mContextRef.get(), "FullVideoAd complete");
        }

        @Override
        public void onSkippedVideo() {
            Log.d("==========", "Callback --> FullVideoAd skipped");
            TToast.show(mContextRef.get(), "FullVideoAd skipped");
        }
    }

    private void newInteraction() {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

}
