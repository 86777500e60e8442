package com.fendebex.pulse.ui.metronome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.fendebex.csjads.SpUtil;
import com.fendebex.csjads.TTAdManagerHolder;
import com.fendebex.csjads.TToast;
import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.data.model.pojos.Rhythm;
import com.fendebex.pulse.ui.abletonlink.AbletonLinkConnectedEvent;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.viewmodel.SBViewModel;
import com.fendebex.pulse.ui.common.views.SBPulseStatusView;
import com.fendebex.pulse.ui.metronome.dialogs.SubdivisionDialog;
import com.fendebex.pulse.ui.metronome.dialogs.TimeSignatureDialog;
import com.fendebex.pulse.ui.metronome.eventbus.KeepTappingSBPTapEvent;
import com.fendebex.pulse.ui.metronome.eventbus.LoadSetlistInPlayerEvent;
import com.fendebex.pulse.ui.metronome.eventbus.MetronomeDataEvent;
import com.fendebex.pulse.ui.metronome.eventbus.SetPrerollPlayPauseState;
import com.fendebex.pulse.ui.metronome.eventbus.StartTapTimersEvent;
import com.fendebex.pulse.ui.metronome.views.BPMEditText;
import com.fendebex.pulse.ui.metronome.views.SBExternalSyncCardView;
import com.fendebex.pulse.ui.metronome.views.SBWheelView;
import com.fendebex.pulse.ui.midi.eventbus.MidiShowExtSyncUIEvent;
import com.fendebex.pulse.utilities.Constants;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.fendebex.pulse.utilities.SimpleAnimationUtils;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.fendebex.pulse.utilities.permissions.SBPermissionUtils;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DevicesEvent;
import com.obroro.fendebex.R;
import com.obroro.ss.activity.MainActivity;
import com.obroro.ss.commons.util.ActivityUtils;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.SharedPreferencesUtils;
import com.obroro.ss.commons.util.VersionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The host activity must implement OnMetronomeBaseFragmentListener (cast in onAttach). The
 * fragment itself is the touch listener for the tap button and both arrow views, and onTouch tells
 * them apart by view id.
 */
public class MetronomeBaseFragment extends Fragment implements View.OnTouchListener {

    private static final String TAG = "MetronomeBaseFragment";
    /** dialog fragment constants **/
    public static final int DIALOG_FRAGMENT = 1;
    /**
     * Allowed tempo range before prescaling: 20..400 by default, and 30..300 while a connected
     * device reports no floating-point BPM support (see the DevicesEvent handler).
     */
    private int minimumBPM;
    private int maximumBPM;
    /**
     * Set true by the DevicesEvent handler when at least one device has state 4, false when none
     * does.
     */
    private boolean SBPulseConnected = false;
    /**
     * The attached activity, set in onAttach and cleared in onDetach, so delayed runnables and
     * async callbacks check it for null before use.
     */
    private OnMetronomeBaseFragmentListener mListener;

    //metronomecolor
    private int metronomeColor;

    /**
     * Theme toolbar colour; onCreateView paints metronomeColor on the activity's shared toolbar
     * and onDestroyView puts this value back.
     */
    private int toolBarColor;

    //Color management
    private int selectedColor;
    /**
     * Arrow tints: selectedColor while an arrow is pressed or the wheel turns toward it,
     * notSelectedColor otherwise.
     */
    private int notSelectedColor;

    //Operation
    private ImageView leftArrowView;
    private ImageView rightArrowView;
    private SBWheelView wheelView;
    private BPMEditText bpmView;
    private TextView bpmPrescalerView;
    private TextView keepTappingView;
    private ImageView tempBPMView;
    private ImageButton playButton;
    private Button tapButton;

    /**
     * Swaps the BPM text for the keep-tapping hint (true) or back (false). On the load tab nothing
     * changes until a preset is loaded, so an empty load page stays blank. The swap is posted to
     * the UI thread because callers include EventBus handlers that run on the posting thread.
     */
    public void showKeepTappingMessage(boolean bool) {
        if ((isOnLoadTab && aPresetIsLoaded) || !isOnLoadTab) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bool) {
                        keepTappingView.setVisibility(View.VISIBLE);
                        bpmView.setVisibility(View.INVISIBLE);
                    } else {
                        keepTappingView.setVisibility(View.GONE);
                        bpmView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Handles a tap from a device event or a single tap on the wheel: counts it, and from the
     * second tap updates the hint and reset timer using the device rules (type 0).
     */
    public void showKeepTappingSBPTap() {
        updateTapCounter(true);
        if (tapCounter > 1) {
            SbLog.log("SBP", "Tap received from pulse, showUiLocker keep tapping");
            manageKeepTappingText(0);
        }
    }

    /**
     * true adds one tap, false resets the count to zero. From the fourth tap tick visuals are
     * muted and the tapping flag is sent once. The screen flash fires from tap 4 while playing but
     * only from tap 5 while stopped. Any count of 3 or less clears the mute.
     */
    public void updateTapCounter(boolean bool) {
        if (bool) {
            tapCounter++;
        } else {
            tapCounter = 0;
        }

        if (tapCounter > 3) {
            if (!muteMetronomeBeatVisualsOnTapping) {
                muteMetronomeBeatVisualsOnTapping = true;
                mListener.onTappingSetSBPTappingFlag(true);
            }

            if ((tapCounter > 3 && isPlaying) || (tapCounter > 4 && !isPlaying)) {
                mListener.onTappingFlashScreen();
            }
        } else {
            muteMetronomeBeatVisualsOnTapping = false;
        }
    }

    /**
     * type 1 is the on-screen tap button and type 0 a device or wheel tap. Each call restarts the
     * reset timer. Once three taps are in, the wait is one beat at the current tab's stored tempo
     * times 1.25: at 120 BPM, 60/120*1000 = 500 ms, so mResetTapTask fires after 625 ms without a
     * tap. Before that the wait is 2000*1.25 = 2500 ms.
     */
    public void manageKeepTappingText(int type) {

        if (type == 1) { // Tap from UI button.
            // Button taps show the hint while tapCounter is 1 to 3 and hide it from the fourth
            // tap.
            showKeepTappingMessage(tapCounter > 3 ? false : true);
        } else if (type == 0) { // Tap from the pulse.
            // Device taps show the hint only while tapCounter is exactly 3.
            showKeepTappingMessage((tapCounter > 2 && tapCounter < 4));
        }

        nativeUpdateTapTimerState(true);
        tapHandler.removeCallbacks(mResetTapTask); // Remove the handler if a tap event is pending.

        if (tapCounter > 2) {
            // The interval is computed from the value stored for the tab (already divided by
            // bpmPrescaler), not from the full tempo.
            tapTimerInterval = (long) ((60d / (isOnLoadTab ? loadBpm : composeBpm)) * 1000l);
        } else {
            tapTimerInterval = WAITING_TIME; // Reset tapTimerInterval to default.
        }

        // Set the reset tap task.
        tapHandler.postDelayed(mResetTapTask, (long)((double)tapTimerInterval * 1.25));
    }

    /**
     * Returns tapping to idle: zeroes the counter, unmutes tick visuals, hides the hint, tells
     * native code that tapping stopped, and removes all three pending runnables, including a
     * queued auto-start. Called when the play button is pressed and when a broadcast reports that
     * playback stopped.
     */
    public void resetTappingParameters() {
        updateTapCounter(false);
        muteMetronomeBeatVisualsOnTapping = false;
        showKeepTappingMessage(false);
        nativeUpdateTapTimerState(false);
        tapHandler.removeCallbacks(mResetTapTask); // Remove the reset tap task.
        blinkHandler.removeCallbacks(mBlinkBeforeStart);
        metronomeExecutionHandler.removeCallbacks(mStartMetronomeExecution);
        SbLog.log("SBP", "SBP SET SBP MODALITY TO NORMAL MODE");
    }

    /**
     * Forwards one beat to the wheel and to the visible tab's page. A colour of -1000 sends
     * default_color_to_deprecate to the wheel and the theme tickColor to the page. Any other
     * colour goes to both unchanged.
     */
    public void tick(int duration, int measure, int color, int default_color_to_deprecate) {
        if (color == -1000) {
            color = tickColor;
            wheelView.tick(duration, default_color_to_deprecate);
        } else {
            wheelView.tick(duration, color);
        }
        if (!isOnLoadTab) {
            // Pager page 0 is a ComposeFragment and page 1 a LoadFragment. Either lookup returns
            // null before the adapter has created that page.
            ComposeFragment composeFragment = (ComposeFragment) getFragmentFromNonSwipeableViewPagerAdapter(0);
            if (composeFragment != null) {
                composeFragment.tick(measure,duration,color);
            }
        } else {
            LoadFragment loadFragment = (LoadFragment) getFragmentFromNonSwipeableViewPagerAdapter(1);
            if (loadFragment != null) {
                loadFragment.tick(measure,duration,color);
            }
        }
    }

    /**
     * Base delay for mResetTapTask, recomputed on each tap by manageKeepTappingText.
     */
    private long tapTimerInterval = WAITING_TIME;

    /**
     * Created in onCreateView on the main thread, so their runnables run on the UI thread. Tap,
     * wheel and lifecycle code that uses them assumes the view has been created.
     */
    private Handler tapHandler;
    private Handler blinkHandler;
    private Handler metronomeExecutionHandler;

    /**
     * Animated by dialogOpened only when not null.
     */
    View home;
    SBPulseStatusView statusView;

    /**
     * Filled by the DevicesEvent handler and read when the options menu is prepared and when the
     * status view is clicked.
     */
    int deviceCount;
    boolean isConnecting;

    boolean dialogIsShowing;
    /**
     * Taken from the last state-4 device seen in a DevicesEvent and shown on the status view when
     * exactly one such device exists.
     */
    boolean isCharging;

    int batteryLevel = 0;

    /**
     * Set from StartTapTimersEvent: the event interval minus 60 ms.
     */
    private long blinkInterval = WAITING_TIME;

    /**
     * Posted by the StartTapTimersEvent handler to give a screen flash, one vibration and the
     * tapping flag one interval before the auto-start runs.
     */
    Runnable mBlinkBeforeStart = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onTappingFlashScreen();
                mListener.onTappingSBPSingleVibration();
                mListener.onTappingSetSBPTappingFlag(true);
            }
        }
    };

    /**
     * Runs when no tap arrives within the timeout set by manageKeepTappingText. It puts the
     * current tab's stored tempo back in the text (on the load tab it also asks for the temp icon,
     * shown only if a preset is loaded) and clears the hint, the native tap-timer state, the
     * counter and the tapping flag.
     */
    Runnable mResetTapTask = new Runnable() {
        @Override
        public void run() {
            if (isOnLoadTab) {
                setTempMode(true);
                setBPMViewText(loadBpm);
            } else {
                setBPMViewText(composeBpm);
            }

            showKeepTappingMessage(false);
            nativeUpdateTapTimerState(false);
            updateTapCounter(false);
            if (mListener != null) {
                mListener.onTappingSetSBPTappingFlag(false);
            }
            SbLog.log("SBP", "Tap timer elapsed");
        }
    };

    /**
     * Auto-start posted by StartTapTimersEvent at twice the blink delay. It starts playback only
     * when nativeGetMetronomeState() returns false, and it marks the button as playing only when a
     * listener exists to start playback.
     */
    Runnable mStartMetronomeExecution = new Runnable() {
        @Override
        public void run() {
            if (!nativeGetMetronomeState()) {
                if (mListener != null) {
                    mListener.play(true);
                    setPlaying(true);
                }

            }
            SbLog.log("SBP", "START THE METRONOME !!!!!!!!!!! ON TAPPING");
        }
    };

    /**
     * Delay for mStartMetronomeExecution, set to twice blinkInterval by StartTapTimersEvent.
     */
    private long metronomeExecutionInterval = WAITING_TIME;

    /**
     * From the "light_theme" argument. Chooses the preroll and play icons and whether the light
     * status-bar flag is set.
     */
    private boolean lightTheme;
    /**
     * While true, TICK broadcasts are not drawn. Set from the fourth tap and cleared by the reset
     * paths.
     */
    private boolean muteMetronomeBeatVisualsOnTapping = false;
    /**
     * Default wait in milliseconds for the tap reset timer before three taps are counted.
     */
    private static final int WAITING_TIME = 2000;

    //Tabs
    private ImageButton previousButton;
    private ImageButton nextButton;
    /**
     * Its current page decides isOnLoadTab through onPageChangeListener. Page changes are made by
     * loadNavigationView and informSongsAreLoaded through setCurrentItem.
     */
    private NonSwipeableViewPager pager;
    private MetronomeBaseTabsPagerAdapter adapter;

    /**
     * Pager positions: 0 is the compose page and 1 the load page.
     */
    private final int pagerOnComposeIndex = 0;
    private final int pagerOnLoadIndex = 1;

    /**
     * Chooses which of composeBpm/loadBpm, and which preference key, the shared tempo code reads
     * and writes. Kept in step with the pager by onPageSelected.
     */
    private boolean isOnLoadTab = false;

    private ImageButton externalSyncCardImageButton;
    private SBExternalSyncCardView externalSyncCardView;

    private Toolbar toolbar;
    private LoadNavigationView loadNavigationView;

    /**
     * Read from the "shake_to_reset" preference in onCreate. handleShaking does nothing while it
     * is false.
     */
    private boolean shakeToReset = false;
    /**
     * Number of taps in the current tapping run; zeroed by the reset task, resetTappingParameters
     * and cancelAllTapTimers.
     */
    private int tapCounter = 0;

    /**
     * Native tap entry point. It gets the wall-clock time in milliseconds, and both callers here
     * pass callSource 1.
     */
    public static native void nativeTap(double inputTime, int callSource);
    public static native void nativeUpdateTapTimerState(boolean isTapping);
    /**
     * Read only by mStartMetronomeExecution, which skips starting playback when it returns true.
     */
    public static native boolean nativeGetMetronomeState();

    /**
     * Address of the last state-4 device in a DevicesEvent. Sent with device navigation and with
     * the song-change acknowledgements.
     */
    String deviceAddress;

    /**
     * Tick colour from the theme attribute R.attr.tickColor, used when a TICK arrives with colour
     * -1000.
     */
    private int tickColor = 0;
    /**
     * True while a delayed check from setBPMFromWheelDelayedIfSBPisConnected is pending. Until it
     * runs, wheel turns only change local state.
     */
    private boolean wheelTimerIsRunning = false;

    /**
     * The theme flag travels in the arguments and is read in onCreateView with getArguments(), so
     * the fragment must be built through this factory or that read fails on null arguments.
     */
    public static MetronomeBaseFragment newInstance(boolean lightTheme) {
        MetronomeBaseFragment fragment = new MetronomeBaseFragment();
        Bundle args = new Bundle();
        args.putBoolean("light_theme", lightTheme);
        fragment.setArguments(args);
        return fragment;
    }

    public MetronomeBaseFragment() {
    }

    /**
     * Runs once per fragment instance, before onCreateView. It sets the 20..400 range, restores
     * both tabs' tempos (defaults 120 and 30) and reads the theme colours that onCreateView
     * applies.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        minimumBPM = 20;
        maximumBPM = 400;
        composeRhythm = new Rhythm();
        composeBpm = SharedPreferencesUtils.getFloat(getContext(), "last_set_bpm", 120);
        loadRhythm = null;
        loadBpm = SharedPreferencesUtils.getFloat(getContext(), "last_set_bpm_preset", 30);
        // The getColor indices 0 to 4 below follow the order of this attribute array. recycle()
        // must come after the last read.
        final TypedArray styledAttributes = getActivity().obtainStyledAttributes(new int[] {
                R.attr.SBArrowColorOn,
                R.attr.SBArrowColorOff,
                R.attr.toolBarBackgroundColor,
                R.attr.SBMetronomeBackgroundColor,
                R.attr.tickColor
        });
        selectedColor = styledAttributes.getColor(0, Color.BLACK);
        notSelectedColor = styledAttributes.getColor(1, Color.BLACK);
        toolBarColor = styledAttributes.getColor(2, Color.BLACK);
        metronomeColor = styledAttributes.getColor(3, Color.BLACK);
        tickColor = styledAttributes.getColor(4, Color.BLACK);
        styledAttributes.recycle();

        // Whether a device was ever added, from the "device_added" preference. It controls the
        // status view's visibility in onPrepareOptionsMenu.
        hasDevice = SharedPreferencesUtils.getBoolean(getContext(), "device_added", false);
        shakeToReset = SharedPreferencesUtils.getBoolean(getContext(), "shake_to_reset", false);

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Marks a device as known and rebuilds the options menu, so the status view becomes visible.
     */
    public void invalidateMenu() {
        hasDevice = true;
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    private boolean hasDevice = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Runs each time the menu is prepared. It looks up the status view inside the menu item's
     * action view again, rebinds its click handler, and shows the device state the DevicesEvent
     * handler last stored.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {


        MenuItem item  = menu.findItem(R.id.menu_status);
        FrameLayout menuView = (FrameLayout)item.getActionView();
        statusView = menuView.findViewById(R.id.statusView);
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts records in the local-datastore "devices" class. In the callback the live
                // deviceCount decides first: one connected device opens its page by deviceAddress
                // and several open the device list (null). With none connected, the list opens
                // when nothing is stored; otherwise the last used device is reconnected.
                ParseQuery getDevice = ParseQuery.getQuery("devices");
                getDevice.fromLocalDatastore();
                getDevice.countInBackground(new CountCallback() {
                    public void done(int count, ParseException e) {
                        // The count finishes in the background and may arrive after onDetach has
                        // cleared mListener.
                        if(mListener == null){
                            return;
                        }
                        if (deviceCount == 1) {
                            mListener.onDeviceNavigation(deviceAddress);
                        } else if(deviceCount > 1){
                            mListener.onDeviceNavigation(null);
                        }else {
                            if(count == 0) {
                                mListener.onDeviceNavigation(null);
                            } else {
                                ConnectToLastUsedDevice();
                            }
                        }
                    }
                });
            }
        });
        // Hidden until a device is known. Exactly one connected device shows charge and battery,
        // several show a count, then a connecting state, then disconnected.
        if(hasDevice){
            statusView.setVisibility(View.VISIBLE);
            if (deviceCount > 0) {
                    if(deviceCount ==1) {
                        statusView.setConnected(true, isCharging, batteryLevel);
                    }
                    if(deviceCount>1) {
                        statusView.setConnectedToMultiple(deviceCount);
                    }
            } else if(isConnecting){
                statusView.setConnecting();
            } else {
                statusView.setConnected(false, false,0);
            }

        } else {
            statusView.setVisibility(View.GONE);
        }
    }



    /**
     * No item is handled here; every selection goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean mIsExpress = false;

    /**
     * Limits the download-active toast to one showing until onIdle clears the flag again.
     */
    private boolean mHasShowDownloadActive = false;


    /**
     * Builds the view and wires every control. Handlers are created here, so code that posts to
     * tapHandler, blinkHandler or metronomeExecutionHandler runs only after this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read again because onCreateView runs each time the view is rebuilt, while onCreate runs
        // once per instance.
        composeBpm = SharedPreferencesUtils.getFloat(getContext(), "last_set_bpm", 120);
        /** Setting the UI **/
        final View rootView = inflater.inflate(R.layout.fragment_metronome_base, container, false);
        ActionBar actionBar = null;
        if(getActivity() != null) {
            actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
        }

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        /*Ad*/
        if (SpUtil.getAd(getContext())) {
            // The ad SDK is set up only when SpUtil.getAd is true. Otherwise mTTAdNative stays
            // null, and loadAd uses it without a check.
            TTAdManagerHolder.init(getContext());
            mTTAdNative = TTAdManagerHolder.get().createAdNative(getContext());
        }
        // The toolbar belongs to the activity layout, so the host must contain R.id.toolbar. It
        // outlives this view, which is why onDestroyView undoes every change made to it here.
        toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);

        leftArrowView = (ImageView) rootView.findViewById(R.id.leftArrowView);
        rightArrowView = (ImageView) rootView.findViewById(R.id.rightArrowView);
        wheelView = (SBWheelView) rootView.findViewById(R.id.wheelView);
        bpmView = (BPMEditText) rootView.findViewById(R.id.bpmValueView);
        bpmPrescalerView =  (TextView) rootView.findViewById(R.id.bpmPrescalerView);
        keepTappingView = (TextView) rootView.findViewById(R.id.keepTappingView);
        tempBPMView = (ImageView) rootView.findViewById(R.id.tempBPMView);
        playButton = (ImageButton) rootView.findViewById(R.id.playButton);
        tapButton = (Button) rootView.findViewById(R.id.tapButton);

        // Only for Android Marshmallow and Newer Versions
        if (VersionUtils.INSTANCE.isMarshmallowOrUp()) {
            // Below API 23 both fields stay null, and later uses check them for null.
            externalSyncCardView = (SBExternalSyncCardView) rootView.findViewById(R.id.externalSyncCardView);
            externalSyncCardImageButton = (ImageButton) rootView.findViewById(R.id.externalSyncCardImageButton);
        }

        //COLORmanagement
        toolbar.setBackgroundColor(metronomeColor);

        // Inflated without a parent, then added to the toolbar with MATCH_PARENT size and centred.
        // onDestroyView removes it again.
        loadNavigationView = (LoadNavigationView) inflater.inflate(R.layout.preset_navigation, null);
        Toolbar.LayoutParams layoutParams= new Toolbar.LayoutParams(
                Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity= Gravity.CENTER;
        loadNavigationView.setLayoutParams(layoutParams);
        toolbar.addView(loadNavigationView);

        lightTheme = getArguments().getBoolean("light_theme");
        if (lightTheme && VersionUtils.INSTANCE.isMarshmallowOrUp()) {
            // Dark status-bar icons for the light theme. onDestroyView clears the same flag.
            rootView.setSystemUiVisibility(rootView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // API 23 required
        }

        loadNavigationView.setVisibility(View.VISIBLE);

        // Selecting a tab in the navigation view scrolls the pager, which then fires
        // onPageSelected.
        loadNavigationView.setPresetNavigationListener(new LoadNavigationView.OnPresetNavigationListener() {
            @Override
            public void onNavigation(int position) {
                pager.setCurrentItem(position, true);
            }
        });

        leftArrowView.setColorFilter(notSelectedColor);
        rightArrowView.setColorFilter(notSelectedColor);

        // Arrow presses go to onTouch, which steps the tempo by one BPM.
        leftArrowView.setOnTouchListener(this);
        rightArrowView.setOnTouchListener(this);

        // Initial wheel range. The DevicesEvent handler and setAbletonLinkConnected change it
        // later.
        wheelView.setMaximumBPM(maximumBPM);
        wheelView.setMinimumBPM(minimumBPM);

        wheelView.setKnobListener(new SBWheelView.OnWheelListener() {
            @Override
            public void onWheelTurned(int direction) {
                setArrows(direction);
            }

            @Override
            public void onBpmSet(int newBPM) {

                if (newBPM <= minimumBPM) {
                    newBPM = minimumBPM;
                    SbLog.log(TAG, "bpm adjustment for the wheelView: "+newBPM);
                }
                else if (newBPM >= maximumBPM &&
                        !((MainActivity)getActivity()).isAbletonLinkConnected()) {
                    newBPM = maximumBPM;
                    SbLog.log(TAG, "bpm adjustment for the wheelView: "+newBPM);
                }
                else if (newBPM >= 999) {
                    newBPM = 999;
                    SbLog.log(TAG, "bpm adjustment for the wheelView: "+newBPM);
                }
                onSessionTempoChanged(newBPM);
                newBPM = newBPM / bpmPrescaler;
                if (!isOnLoadTab) {
                    float saveBpm = composeBpm;
                    int savePrescaler = bpmPrescaler;

                    composeBpm = newBPM;
                    SharedPreferencesUtils.setFloat(getContext(), "last_set_bpm", composeBpm);
                } else {
                    float saveBpm = loadBpm;

                    int savePrescaler = bpmPrescaler;

                    loadBpm = newBPM;

                    // On the load tab a wheel change marks the preset as edited and shows the temp
                    // icon.
                    aPresetIsChanged = true;
                    setTempMode(true);

                    SharedPreferencesUtils.setFloat(getContext(), "last_set_bpm_preset", loadBpm);
                }
                setBPMViewText(newBPM);
                // While a delayed check is pending, only the stored tempo and text change. The
                // check picks up the latest stored value when it runs.
                if (!wheelTimerIsRunning) {
                    setBPMFromWheelDelayedIfSBPisConnected(newBPM * bpmPrescaler);

                }


            }

            @Override
            public void onWheelStopped() {
                // Both arrows go back to notSelectedColor when the wheel stops.
                resetArrows();
            }

            @Override
            public void onDoubleTap() {
                if (mListener != null) {
                    mListener.play(!playButton.isSelected());
                }
                setPlaying(!playButton.isSelected());

                if (isOnLoadTab) {
                    setTempMode(true);
                    setBPMViewText(loadBpm);
                } else {
                    setBPMViewText(composeBpm);
                }

                showKeepTappingMessage(false);
                nativeUpdateTapTimerState(false);
                updateTapCounter(false);
                mListener.onTappingSetSBPTappingFlag(false);

                SbLog.log("SBP", "Tap timer elapsed");
            }

            @Override
            public void onSingleTap() {
                showKeepTappingSBPTap();
                nativeTap(System.currentTimeMillis(), 1);
            }

            @Override
            public void cancelAllTapTimers() {
                tapHandler.removeCallbacks(mResetTapTask);
                blinkHandler.removeCallbacks(mBlinkBeforeStart);
                metronomeExecutionHandler.removeCallbacks(mStartMetronomeExecution);
                nativeUpdateTapTimerState(false);
                tapCounter = 0;
            }
        });

        previousButton = (ImageButton) rootView.findViewById(R.id.previousButton);
        nextButton = (ImageButton) rootView.findViewById(R.id.nextButton);

        // Start invisible because the compose page is shown first. onPageScrolled fades them in
        // toward the load page.
        previousButton.setAlpha(0.0f);
        nextButton.setAlpha(0.0f);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPreviousSong();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextSong();
            }
        });

        // When the keyboard closes, focus moves to the root view and the text goes back to the
        // current tab's stored tempo, dropping unconfirmed input.
        bpmView.setOnKeyboardListener(new BPMEditText.KeyboardListener() {
            @Override
            public void onStateChanged(BPMEditText bpmEditText, boolean focus) {
                if (!focus) {
                    rootView.requestFocus();
                    if (isOnLoadTab) {
                        bpmView.setVisibility(View.VISIBLE);
                        setBPMViewText(loadBpm);
                    } else {
                        bpmView.setVisibility(View.VISIBLE);
                        setBPMViewText(composeBpm);
                    }
                }
            }
        });

        // Enter on key-down parses the text as a float and applies it through setBPM. It returns
        // false, so the EditText also handles the key.
        bpmView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                        String view = bpmView.getText().toString();
                        if (view != null) {
                            try {
                                float newBpm = Float.parseFloat(view);
                                // With range 20..400 and no Link session, typing 10 gives 20 and
                                // 500 gives 400, both with a bounce animation. With Link
                                // connected, 1200 gives 999, and 500 goes to setBPM unchanged,
                                // where prescaler 2 stores 250.
                                if (newBpm <= minimumBPM) {
                                    newBpm = minimumBPM;
                                    Animation bounceAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_anim);
                                    bpmView.startAnimation(bounceAnimation);
                                    setBPM(newBpm, false);
                                    hideSoftwareKeyboard();
                                } else if (newBpm >= maximumBPM &&
                                        !((MainActivity)getActivity()).isAbletonLinkConnected()) {
                                    newBpm = maximumBPM;
                                    Animation bounceAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_anim);
                                    bpmView.startAnimation(bounceAnimation);
                                    setBPM(newBpm, false);
                                    hideSoftwareKeyboard();
                                } else if (newBpm >= 999) {
                                    Animation bounceAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_anim);
                                    bpmView.startAnimation(bounceAnimation);
                                    setBPM(999, false);
                                    hideSoftwareKeyboard();
                                }
                                else {
                                    setBPM(newBpm, false);
                                    hideSoftwareKeyboard();
                                    if (isOnLoadTab) {
                                        setTempMode(true);
                                    }
                                }
                            } catch (NumberFormatException e) {
                                SbLog.logToCloudNonFatalIssue("bpmView NumberFormatException: " + e.toString());
                            }

                        }
                        return false;
                    }
                }
                return false;
            }
        });

        // Losing focus puts the current tab's stored tempo back in the field.
        bpmView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (isOnLoadTab) {
                        setBPMViewText(loadBpm);
                    } else {
                        setBPMViewText(composeBpm);
                    }
                }
            }
        });

        pager = (NonSwipeableViewPager) rootView.findViewById(R.id.presetPager);
        // The adapter gets both rhythms. loadRhythm is null here after onCreate unless a
        // MetronomeDataEvent supplied one.
        adapter = new MetronomeBaseTabsPagerAdapter(getChildFragmentManager(), composeRhythm, loadRhythm);

        pager.setAdapter(adapter);

        // On the load tab, tapping the temp icon offers to save the edited loadRhythm through
        // LoadFragment.saveChanges. Confirming hides the icon even when the LoadFragment lookup
        // returns null.
        tempBPMView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnLoadTab) {
                    AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getContext());
                    builder.setTitle(getResources().getString(R.string.METRONOME_LOAD_ALERT_TITLE_SAVE_RHYTHM_CHANGES));
                    builder.setMessage(getResources().getString(R.string.METRONOME_LOAD_ALERT_MESSAGE_SAVE_RHYTHM));
                    builder.setPositiveButton(R.string.METRONOME_LOAD_ALERT_SAVE_RHYTHM_AFFIRMATIVE, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            LoadFragment loadFragment = (LoadFragment)getFragmentFromNonSwipeableViewPagerAdapter(1);
                            if (loadFragment != null) {
                                loadFragment.saveChanges(loadRhythm);

                            }

                            setTempMode(false);
                        }
                    });
                    builder.setNegativeButton(R.string.METRONOME_LOAD_ALERT_SAVE_RHYTHM_DECLINE, null);
                    builder.create().show();
                }
            }
        });
        // The tap button shares onTouch with the arrows. Only its ACTION_DOWN counts as a tap.
        tapButton.setOnTouchListener(this);

        tapHandler = new Handler();
        blinkHandler = new Handler();
        metronomeExecutionHandler = new Handler();

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plb(v);

            }


        });

        // When not playing, setBPM is run on the stored tempo so the text, the prescaler, the
        // wheel and the listener start in step.
        if (isPlaying) {
            playButton.setSelected(true);
        } else {
            if (!isOnLoadTab) {
                setBPM(composeBpm, false);
            } else {
                setBPM(loadBpm, false);
            }
        }
        return rootView;
    }

    /**
     * Returns null when the pager or its adapter is missing, so callers must handle null as well
     * as a page that is not created yet.
     */
    private Fragment getFragmentFromNonSwipeableViewPagerAdapter(int index) {
        if (pager != null && pager.getAdapter() != null) {
            return ((MetronomeBaseTabsPagerAdapter)pager.getAdapter()).getFragment(index, pager.getId());
        } else {
            return null;
        }

    }

    private void setMixpanelTrackingForNumberOfSongsSelected() {
        if (!isOnLoadTab) return;
        LoadFragment loadFragment = (LoadFragment)getFragmentFromNonSwipeableViewPagerAdapter(1);
    }

    /**
     * Shows the page and stored tempo for the current tab, then sets initialised before
     * registering with EventBus. A sticky MetronomeDataEvent delivered at that registration
     * therefore only replaces loadRhythm.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isOnLoadTab) {
            pager.setCurrentItem(pagerOnLoadIndex);
            loadNavigationView.setPosition(pagerOnLoadIndex);
            setTempMode(true);
            setBPMViewText(loadBpm);
            wheelView.setBPM(loadBpm);
        } else {
            pager.setCurrentItem(pagerOnComposeIndex);
            loadNavigationView.setPosition(pagerOnComposeIndex);

            tempBPMView.setVisibility(View.INVISIBLE);
            setBPMViewText(composeBpm);
            wheelView.setBPM(composeBpm);
        }


        initialised = true;

        // The listener learns the fragment is loaded only after the page, text and wheel have been
        // set.
        if (mListener != null) {
            mListener.onMetronomeBaseFragmentLoaded();
        }
        EventBus.getDefault().register(this);
    }


    /**
     * The activity must be a MainActivity, which provides the shared SBViewModel.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Subscribe the BaseFragment to the model so that we can get
        // notified when an another fragment triggers the model to update.
        SBViewModel model = ((MainActivity)getActivity()).obtainSBViewModel();
        this.subscribeToModel(model);
    }

    /**
     * Observes the connected PulseDevices with this fragment as LifecycleOwner, so updates stop
     * when the fragment is destroyed.
     */
    private void subscribeToModel(final SBViewModel model) {
        // Observe the connected Pulse devices.
        model.getObservableConnectedPulseDevices().observe(this, new Observer<List<PulseDevice>>() {
            @Override
            public void onChanged(@Nullable final List<PulseDevice> pulseDevices) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pulseDevices != null) {
                            final HashMap<String, PulseDevice> tempDevices = new HashMap<>();
                            for (int i=0; i<pulseDevices.size(); i++) {
                                PulseDevice tempDevice = pulseDevices.get(i);
                                tempDevices.put(tempDevice.getAddress(), pulseDevices.get(i));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Registers with EventBus again if onStop removed the registration, starts the local broadcast
     * receiver, restores the current tab's settings, and takes the play state and the wheel cap
     * from MainActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        ActivityUtils.registerToLocalReceiver(getActivity(), bReceiver, makeIntentFilter());
        restoreMetronomeSettings();
        setPlaying(((MainActivity)getActivity()).getMetronomePlayingFromSBService());
        setAbletonLinkConnected(((MainActivity)getActivity()).isAbletonLinkConnected());
    }
    private boolean aPresetIsChanged = false;

    private boolean aPresetIsLoaded = false;

    private Rhythm composeRhythm;

    private Rhythm loadRhythm;

    private boolean initialised = false;

    private boolean isPlaying = false;


    @Override
    public void onResume(){
        super.onResume();
        // Page events are received only between onResume and onPause.
        pager.addOnPageChangeListener(onPageChangeListener);
        if(ParseUtilities.INSTANCE.isRegistered()) {
            int level = ParseUtilities.INSTANCE.getCurrentUser().getInt("userLevel");
            // The wheel is enabled only for a registered user with userLevel 2 or more and the
            // "fendebex_wheel" setting on, which defaults to true. Unregistered users keep the
            // wheel's current state.
            boolean canUseWheel = SharedPreferencesUtils.getBoolean(getActivity(), "fendebex_wheel", true) && level >= 2;
            wheelView.setConnected(canUseWheel);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        pager.removeOnPageChangeListener(onPageChangeListener);
    }

    /**
     * EventBus and the broadcast receiver are both removed here, so ticks and events are ignored
     * while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        ActivityUtils.unregisterFromLocalReceiver(getActivity(), bReceiver);
    }

    @Override
    public void onDestroyView() {
        // Done first, while the fragment is still attached, because hideSoftwareKeyboard does
        // nothing once isAdded() is false.
        hideSoftwareKeyboard();

        // The toolbar belongs to the activity and outlives this view. The navigation view is
        // hidden and removed and the toolbar colour set back so other screens do not inherit them.
        loadNavigationView.setVisibility(View.GONE);
        loadNavigationView.setAlpha(0.0f);
        toolbar.removeView(loadNavigationView);

        toolbar.setBackgroundColor(toolBarColor);




        //Status bar management.
        if (VersionUtils.INSTANCE.isMarshmallowOrUp()) {
            // Clears the light status-bar flag that onCreateView may have set.
            getView().setSystemUiVisibility(getView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }


        // Shows the title again that onCreateView hid.
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(true);

        super.onDestroyView();
    }

    /**
     * Unregisters with EventBus as well, in case a registration survived onStop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Cancels queued tap runnables so none run without a listener. The handlers are created in
     * onCreateView, so this assumes a view was created.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        tapHandler.removeCallbacks(mResetTapTask);
        blinkHandler.removeCallbacks(mBlinkBeforeStart);
        metronomeExecutionHandler.removeCallbacks(mStartMetronomeExecution);
        mListener = null;
    }

    /**
     * Casts the hosting activity to the listener interface. A failed cast is handed to
     * Utils.throwClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnMetronomeBaseFragmentListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(), "must implement OnMetronomeBaseFragmentListener");
        }
    }

    /**
     * Per-tab tempo, stored divided by bpmPrescaler. The -1 start values are replaced in onCreate.
     */
    private float composeBpm = -1f;
    private float loadBpm = -1f;


    /**
     * Actions the local receiver listens for. Its switch handles BPM_RECEIVED, SONG_RECEIVED, TICK
     * and ACTION_METRONOME_ON_OFF, and the rest reach the default case.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.fendebex.pulse.ACTION_METRONOME_ON_OFF");

        intentFilter.addAction("com.fendebex.pulse.TICK");
        intentFilter.addAction("com.fendebex.pulse.BPM_RECEIVED");
        intentFilter.addAction("com.fendebex.pulse.SONG_RECEIVED");
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_SEARCHING_STARTED");
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_SETTING_UP");
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_DEVICE_CONNECTING");

        intentFilter.addAction("com.fendebex.pulse.ACTION_GATT_POWER_STATUS_CHANGED");
        return intentFilter;
    }


    /**
     * Registered in onStart and unregistered in onStop through ActivityUtils.
     */
    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.fendebex.pulse.BPM_RECEIVED":
                    // An incoming tempo (default 120) is applied with suppression on, so the
                    // listener's onBpmSet is not called for it.
                    final float requestedBpm = (float) intent.getFloatExtra("com.fendebex.pulse.BPM_CHANGE", 120);
                    setBPM(requestedBpm, true);
                    break;
                case "com.fendebex.pulse.SONG_RECEIVED":
                    final byte request = intent.getByteExtra("com.fendebex.pulse.SONG_CHANGE", (byte) 0);
                    // Remote song changes apply only on the load tab with a listener. Playback
                    // stops, then request 1 loads the next song and 2 the previous one, each
                    // confirmed to the listener with deviceAddress. Any other value only stops
                    // playback.
                    if (isOnLoadTab && mListener != null) {
                        mListener.play(false);
                        playButton.setActivated(false);
                        if (request == 1) {
                            loadNextSong();
                            mListener.onNextSongSuccessfullyChanged(deviceAddress);
                        } else if (request == 2) {
                            loadPreviousSong();
                            mListener.onPreviousSongSuccessfullyChanged(deviceAddress);
                        }
                    }
                    break;
                case "com.fendebex.pulse.TICK":
                    // Missing extras default to duration 1, measure 1 and colour 3.
                    int duration = intent.getIntExtra("com.fendebex.pulse.DURATION", 1);
                    int measure = intent.getIntExtra("com.fendebex.pulse.MEASURE", 1);
                    int color = intent.getIntExtra("com.fendebex.pulse.COLOR", 3);
                    int defaultColor = intent.getIntExtra("com.fendebex.pulse.DEFAULT_COLOR", 3);
                    // Beats are not drawn while tapping has muted visuals or while the listener
                    // reports an active count-in.
                    if (!muteMetronomeBeatVisualsOnTapping && !mListener.onCountInStateAsked()) {
                        tick(duration, measure, color, defaultColor);
                    }
                    break;
                case "com.fendebex.pulse.ACTION_METRONOME_ON_OFF":
                    // This local shadows the field. setPlaying updates the field, and a stop also
                    // clears the tap state.
                    final boolean isPlaying = intent.getBooleanExtra("com.fendebex.pulse.METRONOME_ON_OFF", false);
                    setPlaying(isPlaying);
                    if (!isPlaying) {
                        resetTappingParameters();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    //player
    private int bpmPrescaler = 1;
    /**
     * Last value from MidiShowExtSyncUIEvent. setIsPlayerInTheForeground changes the sync card
     * only while it is true.
     */
    private boolean isMidiClockInputSyncConnected = false;

    /**
     * Shows the time-signature dialog for composeRhythm and dims the toolbar items while it is
     * open. Its result is saved to preferences and pushed to the compose page, composeRhythm and
     * the listener.
     */
    public void openTimeSignatureDialog() {
        hideSoftwareKeyboard();
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Any fragment still tagged "dialog" is removed, and that removal is committed before
            // the new dialog is shown under the same tag.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment previous = fragmentManager.findFragmentByTag("dialog");
            if (previous != null) {
                transaction.remove(previous);
            }
            transaction.addToBackStack(null);
            transaction.commit();

            // The dialog gets the compose numerator and denominator and a height of this
            // fragment's view minus the pager. getView() must not be null here.
            TimeSignatureDialog dialog = TimeSignatureDialog.newInstance(composeRhythm.getNumerator(),
                    composeRhythm.getDenominator(), getView().getHeight() - pager.getHeight());
            dialog.setOnDialogClosedListener(new TimeSignatureDialog.OnTimeSignatureDismissedListener() {
                @Override
                public void onDismiss() {
                    ComposeFragment composeFragment = (ComposeFragment) getFragmentFromNonSwipeableViewPagerAdapter(0);
                    if (composeFragment != null) {
                        composeFragment.informDialogIsClosed(1);
                    }
                    dialogOpened(false);
                }

                @Override
                public void onTimeSignatureSet(int numerator, int denominator) {
                    // The stored denominator is read before it is overwritten. Using the new value
                    // as the default makes a missing key count as unchanged.
                    boolean denominatorChanged = SharedPreferencesUtils.getInt(getContext(), "last_set_time_signature_denominator", denominator) != denominator;
                    SharedPreferencesUtils.setInt(getContext(), "last_set_time_signature_numerator", numerator);
                    SharedPreferencesUtils.setInt(getContext(), "last_set_time_signature_denominator", denominator);
                    setTimeSignature(numerator, denominator);
                    // The subdivision label depends on the denominator, so it is redrawn when the
                    // denominator changes.
                    if (denominatorChanged) {
                        setSubdivisionUI(SharedPreferencesUtils.getInt(getContext(), "last_set_subdivision", 1), denominator);
                    }
                }
            });
            dialog.setTargetFragment(this, DIALOG_FRAGMENT);
            dialog.show(fragmentManager.beginTransaction(), "dialog");
            dialogOpened(true);
        }
    }

    /**
     * Same flow as the time-signature dialog, opened with composeRhythm's first subdivision and
     * its denominator.
     */
    public void openSubdivisionDialog() {
        hideSoftwareKeyboard();
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment previous = fragmentManager.findFragmentByTag("dialog");
            if (previous != null) {
                transaction.remove(previous);
            }
            transaction.addToBackStack(null);
            transaction.commit();

            SubdivisionDialog dialog = SubdivisionDialog.newInstance(composeRhythm.getSubdivisions()[0],
                    getView().getHeight() - pager.getHeight(), composeRhythm.getDenominator());
            dialog.setOnDialogClosedListener(new SubdivisionDialog.OnSubdivisionSetListener() {
                @Override
                public void onDismiss() {
                    ComposeFragment composeFragment = (ComposeFragment) ((MetronomeBaseTabsPagerAdapter) pager.getAdapter()).getFragment(0, pager.getId());
                    if (composeFragment != null) {
                        composeFragment.informDialogIsClosed(0);
                    }
                    dialogOpened(false);
                }

                @Override
                public void onSubdivisionSet(int subdivision) {
                    // Only subdivisions 0..15 are saved and applied. restoreCustomSettings
                    // enforces the same range on the stored value.
                    if (subdivision >= 0 && subdivision <= 15) {
                        SharedPreferencesUtils.setInt(getContext(), "last_set_subdivision", subdivision);
                        setSubdivision(subdivision);
                    }
                }
            });
            dialog.setTargetFragment(this, DIALOG_FRAGMENT);
            dialog.show(fragmentManager.beginTransaction(), "dialog");
            dialogOpened(true);
        }
    }

    /**
     * Fades the toolbar items to half opacity while a dialog is open and back when it closes. Does
     * nothing when not added, because the animations load from the activity.
     */
    private void dialogOpened(boolean open) {
        if (isAdded()) {
            Animation animation;
            if (open) {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.half_alpha_out);
            } else {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.half_alpha_in);
            }
            if (loadNavigationView != null) {
                loadNavigationView.startAnimation(animation);
            }
            if (statusView != null) {
                statusView.startAnimation(animation);
            }
            if (home != null) {
                home.startAnimation(animation);
            }
        }
    }

    /**
     * Switches the play icon between the preroll and plain drawables for the current theme. Posted
     * to the UI thread because this subscriber runs on the posting thread.
     */
    @Subscribe
    public void onEvent(final SetPrerollPlayPauseState setPrerollPlayPauseState) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (setPrerollPlayPauseState.getPreroll()) {
                    if (lightTheme) {
                        playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_play_preroll_light));
                    } else {
                        playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_play_preroll_dark));
                    }
                } else {
                    if (lightTheme) {
                        playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.play_button_light));
                    } else {
                        playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.play_button_dark));
                    }
                }
            }}
        );
    }

    @Subscribe
    public void onEvent(final KeepTappingSBPTapEvent keepTappingSBPTapEvent) {
        showKeepTappingSBPTap();
    }

    /**
     * Example: an interval of 500 ms gives a blink after 440 ms and an auto-start after 880 ms.
     * Nothing is scheduled when the interval is 60 ms or less, or after the third tap.
     */
    @Subscribe
    public void onEvent(final StartTapTimersEvent startTapTimersEvent) {
        blinkInterval = startTapTimersEvent.getTimerInterval() - 60;
        metronomeExecutionInterval = blinkInterval * 2;

        SbLog.log("SBP", "start tap timer event broadcast received on metronome fragment, with interval: " + blinkInterval);
        SbLog.log("SBP", "start tap timer event broadcast received on metronome fragment, with execution: " + metronomeExecutionInterval);

        if (blinkInterval > 0 && tapCounter <= 3) {
            blinkHandler.postDelayed(mBlinkBeforeStart, blinkInterval);
            metronomeExecutionHandler.postDelayed(mStartMetronomeExecution, metronomeExecutionInterval);

        }
    }

    /**
     * Sticky and delivered on the main thread, so the latest sync state is applied again on each
     * registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final MidiShowExtSyncUIEvent midiShowExtSyncUIEvent) {
        isMidiClockInputSyncConnected = midiShowExtSyncUIEvent.getShowUILocker();
        setExternalSyncCardViewVisible(midiShowExtSyncUIEvent.getShowUILocker());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Stops the parent from intercepting the gesture, so presses on these views are not taken
        // as pager or scroll moves.
        v.getParent().requestDisallowInterceptTouchEvent(true);

        if(v.getId() == R.id.tapButton) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    nativeTap(System.currentTimeMillis(), 1);
                    updateTapCounter(true);
                    manageKeepTappingText(1);
            }
        } else {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Any other view here is one of the two arrow ImageViews, the only other views
                // given this listener.
                ImageView view = (ImageView) v;
                view.setColorFilter(selectedColor);


                float newBPM = -1;
                if (v.getId() == R.id.leftArrowView) {
                    if (isOnLoadTab && aPresetIsLoaded) {
                        // On the load tab with a preset loaded the arrows step loadBpm and show
                        // the temp icon. Otherwise they step the full compose tempo. Example:
                        // stored 300 with prescaler 2 gives 601, and setBPM keeps prescaler 2 and
                        // stores 300.5.
                        newBPM = loadBpm - 1;
                        setTempMode(true);
                    } else {
                        newBPM = (composeBpm * bpmPrescaler) - 1;
                        onSessionTempoChanged(newBPM);

                    }
                } else if (v.getId() == R.id.rightArrowView) {

                    if (isOnLoadTab && aPresetIsLoaded) {
                        newBPM = loadBpm + 1;
                        setTempMode(true);
                    } else {
                        newBPM = (composeBpm * bpmPrescaler) + 1;
                        onSessionTempoChanged(newBPM);

                    }

                }
                if (newBPM != -1) {
                    setBPM(newBPM, false);
                }
                // Consuming ACTION_DOWN makes the view receive the later ACTION_UP, which restores
                // the tint.
                return true;
            } else if(action == MotionEvent.ACTION_UP) {
                ImageView view = (ImageView) v;
                view.setColorFilter(notSelectedColor);
            }
        }
        return false;
    }
    /**
     * Devices by address: added for state 4 and other non-zero states, removed for state 0.
     */
    private HashMap<String, PulseDevice> connectedAddresses = new HashMap<>();
    /**
     * Sticky start-up data. loadRhythm is always replaced, while play state, tab and both rhythms
     * are taken only before initialised is set. Until then the event must carry non-null compose
     * and load rhythms.
     */
    @Subscribe(sticky = true)
    public void onEvent(MetronomeDataEvent metronomeDataEvent) {
        // Setting stuff
        loadRhythm = metronomeDataEvent.loadRhythm;

        if (!initialised) {
            isPlaying = metronomeDataEvent.isPlaying;
            if (playButton != null) playButton.setSelected(isPlaying);

            isOnLoadTab = metronomeDataEvent.isOnPreset;

            composeRhythm = metronomeDataEvent.composeRhythm;
            loadRhythm = metronomeDataEvent.loadRhythm;

            composeBpm = composeRhythm.getBpm();
            loadBpm = loadRhythm.getBpm();
            initialised = true;
        }
    }



    @Subscribe(sticky = true)
    public void onEvent(DevicesEvent devicesEvent) {
        // Counts are rebuilt from scratch on each event. State 4 adds to deviceCount and records
        // that device's address, charge and battery. State 0 removes the device. Any other state
        // sets isConnecting.
        deviceCount = 0;
        isConnecting = false;
        boolean isOldDevice = false;

        for (String key : devicesEvent.devices.keySet()) {
            if (devicesEvent.devices.get(key).getState() == 4) {
                deviceCount++;
                deviceAddress = devicesEvent.devices.get(key).getAddress();
                isCharging = devicesEvent.devices.get(key).isCharging();
                batteryLevel = devicesEvent.devices.get(key).getBatteryPercentage();
                if (!devicesEvent.devices.get(key).supportsFloatingPointBPM()) {
                    isOldDevice = true;
                }
                connectedAddresses.put(devicesEvent.devices.get(key).getAddress(), devicesEvent.devices.get(key));
            } else if (devicesEvent.devices.get(key).getState() == 0) {
                connectedAddresses.remove(devicesEvent.devices.get(key).getAddress());
            }else {
                isConnecting = true;
                connectedAddresses.put(devicesEvent.devices.get(key).getAddress(), devicesEvent.devices.get(key));
            }
        }
        if (deviceCount == 0) {
            SBPulseConnected = false;
        }
        // Status updates are posted to the UI thread. A connecting device takes priority over
        // connected ones in the display.
        if(isConnecting) {
            //STATE CHANGING
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(statusView != null) statusView.setConnecting();
                }
            });
        }else if(!isConnecting && deviceCount == 0){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(statusView != null) statusView.setConnected(false, false, 0);
                }
            });
        }else if(deviceCount > 0){
            SBPulseConnected = true;
            if(deviceCount==1){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(statusView != null) statusView.setConnected(true, isCharging, batteryLevel);
                    }
                });
            }else if(deviceCount>1){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(statusView != null) statusView.setConnectedToMultiple(deviceCount);
                    }
                });
            }
        }
        // Any state-4 device without floating-point BPM support narrows the range for all devices
        // to 30..300.
        if(isOldDevice) {
            minimumBPM = 30;
            maximumBPM = 300;
        } else {
            minimumBPM = 20;
            maximumBPM = 400;
        }
        // The wheel gets the new minimum here and its maximum through setAbletonLinkConnected.
        // setBPM is then run on the current tempo so it is clamped to the new range.
        if(wheelView != null) {
            wheelView.setMinimumBPM(minimumBPM);
            setAbletonLinkConnected(((MainActivity)getActivity()).isAbletonLinkConnected());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isOnLoadTab) {
                        setBPM(loadBpm, false);
                    } else {
                        setBPM(composeBpm, false);
                    }
                }
            });
        }
    }

    /**
     * The setlist is applied 600 ms later. A sticky event with a null setlist is then posted in
     * its place, so a later registration does not load it again.
     */
    @Subscribe(sticky = true)
    public void onEvent(final LoadSetlistInPlayerEvent loadSetlistInPlayerEvent) {
        if (loadSetlistInPlayerEvent.getSetlist() != null) {
            SbLog.log(TAG, "valid LoadSetlistInPlayerEvent received");
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (loadSetlistInPlayerEvent.getSetlist() != null ) {
                    onSongSelected(loadSetlistInPlayerEvent.getSetlist());
                    EventBus.getDefault().postSticky(new LoadSetlistInPlayerEvent(null));
                }
            }
        }, 600);
    }


    @Subscribe
    public void onEvent(final AbletonLinkConnectedEvent abletonLinkConnectedEvent) {
        // A plain subscriber runs on the posting thread, and setAbletonLinkConnected only changes
        // the wheel's maximum.
        setAbletonLinkConnected(abletonLinkConnectedEvent.getConnected());
    }

    /**
     * While connected the wheel allows up to 999; otherwise it goes back to maximumBPM.
     */
    private void setAbletonLinkConnected(boolean isConnected){
        if(wheelView == null){
            return;
        }
        if(isConnected){
            wheelView.setMaximumBPM(999);
        }else{
            wheelView.setMaximumBPM(maximumBPM);
        }

    }

    /**
     * Keeps the play button's selected state and the isPlaying field in step. Needs playButton, so
     * it must run after onCreateView.
     */
    public void setPlaying(boolean isPlaying) {
        playButton.setSelected(isPlaying);
        this.isPlaying = isPlaying;
    }

    /**
     * The temp icon is visible only when requested and a preset is loaded.
     */
    public void setTempMode(boolean showTempIcon) {
        if (showTempIcon && aPresetIsLoaded) {
            tempBPMView.setVisibility(View.VISIBLE);
        } else {
            tempBPMView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds loadRhythm from the song's first section after fetching it from the local datastore,
     * pushes it to the listener and saves its tempo. The song must have at least one section. Any
     * exception is logged and the remaining steps are skipped.
     */
    public void setPresetRhythm(Song song) {
        SongSection section = song.getSections().get(0);
        try {
            section.fetchFromLocalDatastore();
            float bpm = section.getBpm();
            Rhythm rhythm = new Rhythm(bpm, section.getNumerator(), section.getDenominator(), section.getAccentsArray(), section.getSubdivisionsArray());
            loadBpm = bpm;
            loadRhythm = rhythm;
            if(mListener != null) mListener.onLoadPreset(rhythm);
            SharedPreferencesUtils.setFloat(getContext(), "last_set_bpm_preset", loadBpm);
            informPresetIsLoaded();
        }
        catch (Exception e){
            SbLog.loge("Error while fetching section");
        }

    }

    /**
     * Applies a full tempo to the current tab. onSessionTempoChanged runs first so the division
     * uses the new prescaler. Examples with range 20..400: 15 stores 20; 450 without Link stores
     * 400; 900 with Link gets prescaler 4 and stores 225, while the listener receives 225*4 = 900
     * unless suppressed.
     */
    public void setBPM(float newBPM, boolean shouldSuppressNotifyingTheListener) {
        onSessionTempoChanged(newBPM);

        if (!isOnLoadTab) {
            if (newBPM <= minimumBPM) {
                composeBpm = minimumBPM;
            } else if (newBPM < maximumBPM || getActivity() == null || ((MainActivity)getActivity()).isAbletonLinkConnected()) {
                composeBpm = (newBPM / bpmPrescaler);

            } else {
                composeBpm = maximumBPM;
            }

            setBPMViewText(composeBpm);
            if (!shouldSuppressNotifyingTheListener && mListener != null) {
            mListener.onBpmSet((composeBpm*bpmPrescaler), false);
            }
            SharedPreferencesUtils.setFloat(getContext(), "last_set_bpm", composeBpm);

        } else {
            if (newBPM <= minimumBPM) {
                loadBpm = minimumBPM;
            } else if (newBPM < maximumBPM || ((MainActivity)getActivity()).isAbletonLinkConnected()) {
                loadBpm = (newBPM / bpmPrescaler);
            } else {
                loadBpm = maximumBPM;
            }

            setBPMViewText(loadBpm);
            if (!shouldSuppressNotifyingTheListener && mListener != null) {
                mListener.onBpmSet((loadBpm*bpmPrescaler), false);
            }
            SharedPreferencesUtils.setFloat(getContext(), "last_set_bpm_preset", loadBpm);
        }

        // Moves focus to the root view so the BPM field loses it.
        if (getView() != null) {
            getView().requestFocus();
        }
    }

    /**
     * Shows the tempo rounded to one decimal through RhythmUtilities. Does nothing before the view
     * exists or when not added.
     */
    public void setBPMViewText(float bpm) {
        if (bpmView != null && isAdded()) {
            float convertedBPM = RhythmUtilities.getBpmWithOnlyOneDecimalPoint(bpm);
            String presentableString = RhythmUtilities.getBpmAsPresentableString(convertedBPM);
            bpmView.setText(presentableString);
            SbLog.log (TAG, "setBPMViewText: " + bpm);
        }
    }

    /**
     * With a peripheral connected, the listener is not called right away. After 500 ms it is
     * called only if the stored tempo times the prescaler now differs from newBPM, and the check
     * then re-arms with that value. Without a peripheral the listener gets newBPM at once.
     */
    public void setBPMFromWheelDelayedIfSBPisConnected(float newBPM) {
        if (((MainActivity)getActivity()).isAnyPulsePeripheralConnected()) {
            wheelTimerIsRunning = true;
            boolean storeFragment = isOnLoadTab;
            int prescaler = bpmPrescaler;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared at the start of every run, so a re-arm below sets it again and
                    // otherwise the next wheel change can start a new timer.
                    wheelTimerIsRunning = false;
                    // A tab change during the wait drops the check.
                    if (storeFragment == isOnLoadTab) {
                        float scaledBPM = ((isOnLoadTab ? loadBpm :  composeBpm)* bpmPrescaler);
                        if (scaledBPM != newBPM) {
                            if (mListener != null) {
                                mListener.onBpmSet(scaledBPM, false);
                            }
                            setBPMFromWheelDelayedIfSBPisConnected(scaledBPM);
                        }
                    }
                }
            }, 500);
        } else {
            if (mListener != null) {
                mListener.onBpmSet(newBPM, false);
            }
        }

    }

    /**
     * Applies a subdivision to the compose page, composeRhythm and the listener. If the page's
     * subdivision button is not ready it retries every 200 ms. If the compose page is null it does
     * nothing.
     */
    public void setSubdivision(final int subdivision) {
        ComposeFragment composeFragment = (ComposeFragment)getFragmentFromNonSwipeableViewPagerAdapter(0);

        if (composeFragment != null) {
            if (composeFragment.getSubdivisionButton() != null) {
                composeFragment.setSubdivisionText(subdivision, SharedPreferencesUtils.getInt(getContext(), "last_set_time_signature_denominator", 4));

                if (composeRhythm != null) {
                    composeRhythm.setSubdivision(subdivision);
                }
                if (mListener != null) {
                    mListener.onSubdivisionSet(subdivision);
                }
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSubdivision(subdivision);
                    }
                }, 200);
            }
        }

    }

    /**
     * Updates only the subdivision label, retrying every 200 ms until the compose page and its
     * subdivision button both exist.
     */
    private void setSubdivisionUI(final int subdivision, final int denominator) {
        ComposeFragment composeFragment = (ComposeFragment)getFragmentFromNonSwipeableViewPagerAdapter(0);

        if (composeFragment == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSubdivisionUI(subdivision, denominator);
                }
            }, 200);
        } else {
            if (composeFragment.getSubdivisionButton() != null) {
                composeFragment.setSubdivisionText(subdivision, denominator);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSubdivisionUI(subdivision, denominator);
                    }
                }, 200);
            }
        }
    }

    /**
     * Applies a time signature to the compose page, composeRhythm and the listener, retrying every
     * 200 ms while the compose page is null.
     */
    private void setTimeSignature(final int numerator, final int denominator) {
        ComposeFragment composeFragment = (ComposeFragment)getFragmentFromNonSwipeableViewPagerAdapter(0);

        if (composeFragment == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTimeSignature(numerator, denominator);
                }
            }, 200);
        } else {
            composeFragment.setTimeSignature(numerator, denominator);
            if (composeRhythm != null) {
                composeRhythm.setNumerator(numerator);
                composeRhythm.setDenominator(denominator);
            }
            if (mListener != null) {
                mListener.onTimeSignatureChange(numerator, denominator);
            }
        }


    }

    /**
     * Updates only the compose page's time signature and subdivision label, retrying every 200 ms
     * until the page and its subdivision button exist.
     */
    private void setTimeSignatureUI(final int numerator, final int denominator, final int subdivision) {
        ComposeFragment composeFragment = (ComposeFragment)getFragmentFromNonSwipeableViewPagerAdapter(0);
        if (composeFragment != null && composeFragment.getSubdivisionButton() != null) {
            composeFragment.setTimeSignature(numerator, denominator);
            composeFragment.setSubdivisionText(subdivision, denominator);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTimeSignatureUI(numerator, denominator, subdivision);
                }
            }, 200);
        }
    }

    /**
     * Direction 1 highlights the left arrow; any other direction highlights the right one.
     */
    private void setArrows(int direction) {
        if (direction == 1) {
            leftArrowView.setColorFilter(selectedColor);
            rightArrowView.setColorFilter(notSelectedColor);
        } else {
            rightArrowView.setColorFilter(selectedColor);
            leftArrowView.setColorFilter(notSelectedColor);
        }
    }

    /**
     * Shows or hides the external sync card with the player's foreground state, but only while
     * MIDI clock sync is connected.
     */
    public void setIsPlayerInTheForeground(final boolean tempPlayerIsInTheForeground) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isMidiClockInputSyncConnected) {
                        setExternalSyncCardViewVisible(tempPlayerIsInTheForeground);
                    }
                }
            });
        }

    }

    private void setExternalSyncCardViewVisible(boolean bool) {
        // Disable all the metronome controls while the sync card is shown.
        boolean _bool = !bool;
        if (bpmView != null) {
            bpmView.setEnabled(_bool);
        }

        if (wheelView != null) {
            wheelView.setEnabled(_bool);
        }

        if (tapButton != null) {
            tapButton.setEnabled(_bool);
        }

        if (playButton != null) {
            playButton.setEnabled(_bool);
        }

        if (tempBPMView != null) {
            tempBPMView.setEnabled(_bool);
        }

        if (leftArrowView != null) {
            leftArrowView.setEnabled(_bool);
        }

        if (rightArrowView != null) {
            rightArrowView.setEnabled(_bool);
        }

        // Card animations run only while attached and when BaseActivity.parentLayout is not null.
        if (getActivity() != null && isAdded()) {
            if (bool) {
                if (externalSyncCardImageButton != null) {
                    // The card's button forwards the click to MainActivity.onFragmentInteraction
                    // with code 53.
                    externalSyncCardImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity)getActivity()).onFragmentInteraction(53);
                        }
                    });
                }
                if (externalSyncCardView != null && getActivity() != null && ((BaseActivity)getActivity()).parentLayout != null) {
                    SimpleAnimationUtils.Companion.slideInUpwards(externalSyncCardView);
                }
            } else {
                if (externalSyncCardView != null && ((BaseActivity)getActivity()).parentLayout != null) {
                    SimpleAnimationUtils.Companion.slideOutDownwards(externalSyncCardView);
                }
            }
        }
    }

    /**
     * Null when the pager or the compose page does not exist yet.
     */
    private ComposeFragment getComposeFragment() {
        if (pager != null) {
            return (ComposeFragment)getFragmentFromNonSwipeableViewPagerAdapter(0);
        }
        return null;
    }

    /**
     * Offers a reset only when shake-to-reset is on, the compose page is showing and no reset
     * dialog is already open.
     */
    public void handleShaking() {
        if (shakeToReset && pager.getCurrentItem() == 0 && !dialogIsShowing) {
            AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.METRONOME_ALERT_TITLE_RESET_SHAKE));
            builder.setMessage(getResources().getString(R.string.METRONOME_ALERT_MESSAGE_RESET_SHAKE));
            builder.setPositiveButton(R.string.METRONOME_ALERT_RESET_SHAKE_AFFIRMATIVE, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming resets the compose rhythm to 120 BPM, 4/4, subdivision 1 and the
                    // default accents, saves each value to preferences, and sends the tempo and
                    // pattern to the listener.
                    ComposeFragment composeFragment = getComposeFragment();
                    int[] defaultAccents = Constants.DEFAULT_ACCENTS;
                    composeRhythm.setAccents(defaultAccents);
                    composeBpm = 120f;
                    composeRhythm.setSubdivision(1);
                    composeRhythm.setNumerator(4);
                    composeRhythm.setDenominator(4);
                    if (composeFragment != null) {
                        composeFragment.setTimeSignature(4, 4);
                        composeFragment.setSubdivisionText(1, 4);
                        composeFragment.setAccents(defaultAccents);
                    }
                    SharedPreferencesUtils.setAccents(getContext(), defaultAccents);
                    SharedPreferencesUtils.setFloat(getContext(), "last_set_bpm", composeBpm);
                    SharedPreferencesUtils.setInt(getContext(), "last_set_subdivision", 1);
                    SharedPreferencesUtils.setInt(getContext(), "last_set_time_signature_numerator", 4);
                    SharedPreferencesUtils.setInt(getContext(), "last_set_time_signature_denominator", 4);
                    wheelView.setBPM(120f);
                    bpmView.setVisibility(View.VISIBLE);
                    // The text is written directly as "120" instead of through setBPMViewText.
                    bpmView.setText("120");
                    if (mListener != null) {
                        mListener.onBpmSet(120f, false);
                        mListener.onPatternChanged(composeRhythm, false);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // dialogIsShowing follows the dialog's show and dismiss, so further shakes are ignored
            // while it is open.
            builder.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    dialogIsShowing = true;
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogIsShowing = false;
                }
            });
            builder.create().show();
        }
    }

    /**
     * Callbacks to the host activity. Tempo values passed to onBpmSet are full tempos (stored
     * value times prescaler), and every call from this class passes fromExternalSet false.
     */
    public interface OnMetronomeBaseFragmentListener{
        void onBpmSet(float newBpm, boolean fromExternalSet);

        void onSubdivisionSet(int newSubdivision);

        void onTimeSignatureChange(int numerator, int denominator);

        void onDialogOpened(boolean open);

        void onPatternChanged(Rhythm rhythm, boolean isDivision);

        void onAccentsChange(int beat, int intensity);

        void play(boolean playState);


        void onTappingFlashScreen();
        void onTappingSBPSingleVibration();
        void onTappingSetSBPTappingFlag(boolean enabled);

        void onPreviousSongSuccessfullyChanged(String peripheralId);
        void onNextSongSuccessfullyChanged(String peripheralId);

        void onLoadCustom(Rhythm composeRhythm);
        void onLoadPreset(Rhythm loadRhythm);

        void onDeviceConnect(String string1, String string2, int nr);

        void onPatternChangedAndRestartBar(Rhythm rhythm, boolean bar);

        void onPresetNavigation(boolean bool);

        void onDeviceNavigation(String deviceId);

        void onConnectToLastUsedDevice();

        void onMetronomeRestored(boolean cool);

        void onMetronomeBaseFragmentLoaded();

        boolean onMetronomeRestoredAsked();

        boolean onCountInStateAsked();

        void onSetlistChanged(LoadedParseSetlist loadedParseSetlist);

    }

    /**
     * After a preset loads, the temp icon is hidden until the preset is edited.
     */
    public void informPresetIsLoaded() {
        aPresetIsLoaded = true;
        aPresetIsChanged = false;
        setTempMode(false);
    }

    /**
     * Switches to the load page. setCurrentItem fires onPageSelected when the page actually
     * changes.
     */
    public void informSongsAreLoaded() {
        isOnLoadTab = true;
        pager.setCurrentItem(pagerOnLoadIndex);
        loadNavigationView.setPosition(pagerOnLoadIndex);
    }

    /**
     * Delegates to the LoadFragment. Does nothing while that page does not exist.
     */
    private void loadNextSong() {
        LoadFragment loadFragment = (LoadFragment)getFragmentFromNonSwipeableViewPagerAdapter(1);
        if (loadFragment != null) {
            loadFragment.onNextButtonPressed();
        }
    }

    private void loadPreviousSong() {

        LoadFragment loadFragment = (LoadFragment)getFragmentFromNonSwipeableViewPagerAdapter(1);
        if (loadFragment != null) {
            loadFragment.onPreviousButtonPressed();
        }
    }

    /**
     * Clears the edited state, tells the listener about the new setlist, then loads its selected
     * song.
     */
    private void loadSetlist(LoadedParseSetlist setlist) {
        setTempMode(false);
        if (mListener != null) {
            mListener.onSetlistChanged(setlist);
        }

        loadSong(setlist);
    }

    /**
     * Copies the first section of the song at the setlist's selected index into loadRhythm
     * (creating it if null) and saves the tempo. The index must be valid and the song must have a
     * section.
     */
    private void onSongSelected(LoadedParseSetlist setlist) {

        aPresetIsChanged = false;
        aPresetIsLoaded = true;

        ArrayList<SongSection> sections = setlist.getSongs().get(setlist.getSelectedIndex()).getSections();

        if (loadRhythm == null) {
            loadRhythm = new Rhythm();
        }
        loadRhythm.setBpm(sections.get(0).getBpm());
        loadBpm = loadRhythm.getBpm();
        SbLog.log (TAG, "onSongSelected with a BPM of: "+loadBpm);
        SharedPreferencesUtils.setFloat(getActivity(), "last_set_bpm_preset", loadBpm);
        loadRhythm.setNumerator(sections.get(0).getNumerator());
        loadRhythm.setDenominator(sections.get(0).getDenominator());
        loadRhythm.setSubdivisions(sections.get(0).getSubdivisionsArray());
        loadRhythm.setAccents(sections.get(0).getAccentsArray());


        loadSetlist(setlist);
    }

    /**
     * Needs a listener and a non-null loadRhythm. Marks the preset as edited and shows the temp
     * icon.
     */
    public void onPresetAccentChanged(int beat, int intensity) {
        mListener.onAccentsChange(beat, intensity);
        aPresetIsChanged = true;
        setTempMode(true);
        loadRhythm.setAccent(beat, intensity);
    }

    /**
     * A compose accent change goes to the listener and composeRhythm, then to preferences so
     * restoreCustomAccents can replay it.
     */
    public void onComposeAccentChanged(int beat, int intensity) {
        setAccentToMemoryAndMetronome(beat, intensity);

        SharedPreferencesUtils.setAccent(getContext(), beat, intensity);
    }

    /**
     * The wheel gets the full tempo. Up to 400 the prescaler is 1. Above 400 with Link connected
     * it is 2 up to 800 and 4 beyond; without Link it is 1. Example: 600 gives "x 2" on the label,
     * and callers divide by it, so 300 is stored.
     */
    public void onSessionTempoChanged(float bpm){
        wheelView.setBPM(bpm);
        if(bpm <= 400d){
            bpmPrescaler = 1;
            bpmPrescalerView.setVisibility(View.GONE);
        } else if(((MainActivity)getActivity()).isAbletonLinkConnected()){
            if(bpm > 400d && bpm <= 800){
                bpmPrescaler = 2;
            }else if(bpm > 800){
                bpmPrescaler = 4;
            }
            bpmPrescalerView.setVisibility(View.VISIBLE);
            bpmPrescalerView.setText(String.format("x %d", bpmPrescaler));
        }else{
            bpmPrescaler = 1;
            bpmPrescalerView.setVisibility(View.GONE);
        }

        SbLog.log("MetronomeBaseFragment", "onSessionTempoChanged, prescaler: "+bpmPrescaler);
    }

    /**
     * Loads the selected song's first section: tempo to the listener and wheel, then a restarted
     * pattern and the BPM text. A song with no sections leaves the BPM text empty.
     */
    private void loadSong(LoadedParseSetlist setlist) {
        if (setlist != null) {
            aPresetIsLoaded = true;
            aPresetIsChanged = false;
            bpmView.setVisibility(View.VISIBLE);
            Song song = setlist.getSelectedSong();
            if (song != null && song.getSections().size() > 0) {
                SongSection section = song.getSections().get(0);

                if (section != null) {
                    loadBpm = section.getBpm();
                    int numerator = section.getNumerator();
                    int denominator = section.getDenominator();

                    ArrayList<Integer> accents = section.getAccents();
                    ArrayList<Integer> startBeats = section.getSubdivisions();

                    if (mListener != null) {
                        mListener.onBpmSet(loadBpm, false);
                    }
                    wheelView.setBPM(loadBpm);

                    // Fixed 16-entry arrays. The section must have at most 16 accents and at least
                    // as many subdivisions as accents.
                    int[] accentsInt = new int[16];
                    int[] subdivisionsInt = new int[16];
                    for (int a = 0; a < accents.size(); a++) {
                        accentsInt[a] = accents.get(a);
                        subdivisionsInt[a] = startBeats.get(a);
                    }

                    Rhythm rhythm = new Rhythm(loadBpm, numerator, denominator, accentsInt, subdivisionsInt);
                    if (mListener != null) {
                        mListener.onPatternChangedAndRestartBar(rhythm, true);
                    }
                    bpmView.setVisibility(View.VISIBLE);
                    setBPMViewText(loadBpm);
                }
            } else {
                bpmView.setVisibility(View.VISIBLE);
                bpmView.setText("");
            }
        }
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Fades the load-only controls with the scroll: at position 0 with offset 0.3 the
            // alpha is 0.3, and from position 1 it is 1 minus the offset.
            if (position == 0) {
                previousButton.setAlpha(positionOffset);
                nextButton.setAlpha(positionOffset);
                tempBPMView.setAlpha(positionOffset);
            } else {
                previousButton.setAlpha(1.0f - positionOffset);
                nextButton.setAlpha(1.0f - positionOffset);
                tempBPMView.setAlpha(1.0f - positionOffset);
            }
        }

        // Switching tabs stops playback, toggles the song buttons and reloads the new tab's rhythm
        // and tempo. All of it is skipped while no listener is attached.
        @Override
        public void onPageSelected(int position) {

            hideSoftwareKeyboard();

            isOnLoadTab = position == pagerOnLoadIndex;

            setMixpanelTrackingForNumberOfSongsSelected();

            if (mListener != null) {

                pager.setCurrentItem(position);
                loadNavigationView.setPosition(position);

                if (playButton.isSelected()) {
                    playButton.setSelected(false);
                    if (mListener != null) {
                        mListener.play(false);
                    }
                }


                if ((isOnLoadTab)) {
                    if (mListener != null) {
                        mListener.onPresetNavigation(true);
                    }

                    isOnLoadTab = true;
                    previousButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    // An empty load page hides both the BPM text and the hint.
                    if (!aPresetIsLoaded) {
                        bpmView.setVisibility(View.INVISIBLE);
                        keepTappingView.setVisibility(View.GONE);
                    }

                } else {
                    if (mListener != null) {
                        mListener.onPresetNavigation(false);
                    }

                    isOnLoadTab = false;
                    previousButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    bpmView.setVisibility(View.VISIBLE);
                }

                // The prescaler belongs to the tab left, so the new tab's stored tempo is taken as
                // it stands.
                bpmPrescaler = 1;
                restoreMetronomeSettings();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The song buttons are usable only when scrolling has settled on the load page.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                previousButton.setEnabled(isOnLoadTab);
                nextButton.setEnabled(isOnLoadTab);
            } else {
                previousButton.setEnabled(false);
                nextButton.setEnabled(false);
            }
        }
    };

    /**
     * The keyboard helper needs the activity, so nothing happens when the fragment is not added.
     */
    private void hideSoftwareKeyboard() {
        if (isAdded()) {
            ActivityUtils.hideSoftKeyboard((AppCompatActivity) getActivity());
        }
    }

    private void resetArrows() {
        leftArrowView.setColorFilter(notSelectedColor);
        rightArrowView.setColorFilter(notSelectedColor);
    }

    /**
     * Waits until the fragment is added, polling every 200 ms. It then pushes the current tab's
     * rhythm and tempo, stored value times prescaler, to the listener after 100 ms.
     */
    private void restoreMetronomeSettings() {
        if (isAdded()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        if (isOnLoadTab) {
                            if (loadRhythm != null) {
                                // restorePresetSettings first resets loadRhythm's tempo to the
                                // saved preset tempo (default 30) before the pattern is sent.
                                restorePresetSettings();
                                mListener.onPatternChanged(loadRhythm, true);
                                // setBPM gets the stored value times the prescaler, so it works
                                // out the prescaler again and stores the same tab value.
                                setBPM(loadBpm * bpmPrescaler, false);
                            } else {
                                SbLog.logToCloudNonFatalIssue("null object on restoreMetronomeSettings");
                            }
                        } else {
                            if (composeRhythm != null) {
                                restoreCustomSettings();
                                mListener.onPatternChanged(composeRhythm, true);
                                setBPM(composeBpm * bpmPrescaler, false);
                            } else {
                                SbLog.logToCloudNonFatalIssue("null object on restoreMetronomeSettings");
                            }
                        }
                        mListener.onMetronomeRestored(true);
                    }
                }
            }, 100);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreMetronomeSettings();
                }
            }, 200);
        }
    }

    /**
     * Rebuilds composeRhythm from preferences (subdivision outside 0..15 becomes 1, and 4/4 and
     * 120 BPM are the defaults), hands it to the listener and refreshes the compose page.
     */
    private void restoreCustomSettings() {
        SbLog.log("MetronomeBaseFragment", "restoreCustomSettings");

        int subdivision = SharedPreferencesUtils.getInt(getContext(), "last_set_subdivision", 1);
        if (subdivision < 0 || subdivision > 15) {
            subdivision = 1;
        }
        final int numerator = SharedPreferencesUtils.getInt(getContext(), "last_set_time_signature_numerator", 4);
        final int denominator = SharedPreferencesUtils.getInt(getContext(), "last_set_time_signature_denominator", 4);
        composeBpm = SharedPreferencesUtils.getFloat(getContext(), "last_set_bpm", 120);

        composeRhythm.setNumerator(numerator);
        composeRhythm.setDenominator(denominator);
        composeRhythm.setSubdivision(subdivision);
        composeRhythm.setBpm(composeBpm);


        if(mListener != null){
            mListener.onLoadCustom(composeRhythm);
        }
        setSubdivisionUI(subdivision, denominator);
        setTimeSignatureUI(numerator, denominator, subdivision);

        // Only when the listener reports the metronome as not yet restored are subdivision, time
        // signature, tempo and accents pushed again, 100 ms later.
        if(mListener != null && !mListener.onMetronomeRestoredAsked()) {
            final int finalSubdivision = subdivision;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onSubdivisionSet(finalSubdivision);
                        mListener.onTimeSignatureChange(numerator, denominator);
                        mListener.onBpmSet(composeBpm, false);
                        restoreCustomAccents();
                    }
                }
            }, 100);
        }

    }

    /**
     * Assumes loadRhythm is not null. restoreMetronomeSettings checks that before calling.
     */
    private void restorePresetSettings() {
        SbLog.log("MetronomeBaseFragment", "restorePresetSettings");

        loadRhythm.setBpm(SharedPreferencesUtils.getFloat(getContext(), "last_set_bpm_preset", 30));

        if(mListener != null){
            mListener.onLoadPreset(loadRhythm);
        }
    }

    /**
     * Replays every stored accent, beat by beat, but only on the compose tab.
     */
    private void restoreCustomAccents() {
        if (!isOnLoadTab) {
            SbLog.log("MetronomeBaseFragment", "restoreCustomAccents");
            int[] accents = SharedPreferencesUtils.getAccents(getContext());

            for (int i = 0; i < accents.length; i++) {
                setAccentToMemoryAndMetronome(i, accents[i]);
            }
        }
    }

    /**
     * Sends the accent to the listener (or logs when it is null) and stores it in composeRhythm.
     */
    private void setAccentToMemoryAndMetronome(int beat, int accent) {
        if (mListener != null) {
            mListener.onAccentsChange(beat, accent);
        } else {
            SbLog.logToCloudNonFatalIssue(TAG, "failed to set accents to the metronome, listener is null");
        }

        if (composeRhythm != null) {
            composeRhythm.setAccent(beat, accent);
        }
    }

    /**
     * Runs the permission check for connecting a device, then asks the listener to connect to the
     * last used one.
     */
    private void ConnectToLastUsedDevice() {
        SBPermissionUtils.Companion.checkAllPermissionsForConnectingAPulseDevice(getActivity());
        if(mListener != null){
            mListener.onConnectToLastUsedDevice();
        }
    }

    /**
     * Play button handler: ignored on the load tab until a preset is loaded. Otherwise it toggles
     * the button and isPlaying, tells the listener, and always ends by clearing the tap state,
     * which also cancels a pending auto-start.
     */
    private void plb(View v) {
        if (!aPresetIsLoaded && isOnLoadTab) return;
        if (v.isSelected()) {
            v.setSelected(false);
            isPlaying = false;
            if (mListener != null) {
                mListener.play(false);
            }
        } else {
            v.setSelected(true);
            isPlaying = true;
            if (mListener != null) {
                mListener.play(true);
            }
            if (aPresetIsLoaded) {
            }
        }


        resetTappingParameters();
    }

    /*TOUTIAO_REWARD_AD*/


    private TTAdNative mTTAdNative;
    private TTRewardVideoAd mttRewardVideoAd;
    /**
     * Code ids for the two ad orientations.
     */
    private String mHorizontalCodeId;
    private String mVerticalCodeId;
    /**
     * Set false when an ad loads and true when the video is cached.
     */
    private boolean mIsLoaded = false;

    /**
     * Requests a reward video for codeId with load type LOAD and an accepted express size of
     * 500x500, then shows it as soon as it loads. mTTAdNative must have been created in
     * onCreateView.
     */
    private void loadAd(String codeId, String orientation, View v) {
        AdSlot adSlot;
            adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .setExpressViewAcceptedSize(500,500)
                    .build();

        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "Callback --> onError: " + code + ", " + String.valueOf(message));
                TToast.show(getActivity(), message);
                // A load error still toggles playback through plb.
                plb(v);
            }

            @Override
            public void onRewardVideoCached() {
                Log.e(TAG, "Callback --> onRewardVideoCached");
                mIsLoaded = true;
                TToast.show(getActivity(), "Callback --> rewardVideoAd video cached");
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
                Log.e(TAG, "Callback --> onRewardVideoCached");
                mIsLoaded = true;
                TToast.show(getActivity(), "Callback --> rewardVideoAd video cached");
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                Log.e(TAG, "Callback --> onRewardVideoAdLoad");

                TToast.show(getActivity(), "rewardVideoAd loaded 广告类型：" + getAdType(ad.getRewardVideoAdType()));
                // The loaded ad is kept, given its listeners and shown at the end of this
                // callback.
                mIsLoaded = false;
                mttRewardVideoAd = ad;
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {


                    @Override
                    public void onAdShow() {
                        Log.d(TAG, "Callback --> rewardVideoAd show");
                        TToast.show(getActivity(), "rewardVideoAd show");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.d(TAG, "Callback --> rewardVideoAd bar click");
                        TToast.show(getActivity(), "rewardVideoAd bar click");
                    }

                    @Override
                    public void onAdClose() {
                        Log.d(TAG, "Callback --> rewardVideoAd close");
                        TToast.show(getActivity(), "rewardVideoAd close");
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d(TAG, "Callback --> rewardVideoAd complete");
                        TToast.show(getActivity(), "rewardVideoAd complete");
                    }

                    @Override
                    public void onVideoError() {
                        Log.e(TAG, "Callback --> rewardVideoAd error");
                        TToast.show(getActivity(), "rewardVideoAd error");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                        String toast = "verify:" + rewardVerify + " amount:" + rewardAmount +
                                " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
                        Log.e(TAG, "Callback --> " + toast);
                        TToast.show(getActivity(), toast);
                        // A verified reward toggles playback, then saves orientation under
                        // "adTime" in the "data" preferences. commit() writes synchronously.
                        plb(v);

                        SharedPreferences sp = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("adTime", orientation);
                        edit.commit();
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.e(TAG, "Callback --> rewardVideoAd has onSkippedVideo");
                        TToast.show(getActivity(), "rewardVideoAd has onSkippedVideo");
                    }

                    @Override
                    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {

                    }
                });

                // The play-again listener only logs and shows toasts.
                mttRewardVideoAd.setRewardPlayAgainInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        Log.d(TAG, "Callback --> rewardPlayAgain show");
                        TToast.show(getActivity(), "rewardVideoAd show");

                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.d(TAG, "Callback --> rewardPlayAgain bar click");
                        TToast.show(getActivity(), "rewardVideoAd bar click");
                    }

                    @Override
                    public void onAdClose() {
                        Log.d(TAG, "Callback --> rewardPlayAgain close");
                        TToast.show(getActivity(), "rewardVideoAd close");
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d(TAG, "Callback --> rewardPlayAgain complete");
                        TToast.show(getActivity(), "rewardVideoAd complete");

                    }

                    @Override
                    public void onVideoError() {
                        Log.e(TAG, "Callback --> rewardPlayAgain error");
                        TToast.show(getActivity(), "rewardVideoAd error");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                        String toast = "rewardPlayAgain verify:" + rewardVerify + " amount:" + rewardAmount +
                                " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
                        Log.e(TAG, "Callback --> " + toast);
                        TToast.show(getActivity(), toast);
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.e(TAG, "Callback --> rewardPlayAgain has onSkippedVideo");
                        TToast.show(getActivity(), "rewardVideoAd has onSkippedVideo");
                    }

                    @Override
                    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {

                    }
                });

                // Download callbacks only log progress and show toasts. mHasShowDownloadActive
                // limits the active-download toast to one showing.
                mttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        mHasShowDownloadActive = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

                        if (!mHasShowDownloadActive) {
                            mHasShowDownloadActive = true;

                            TToast.show(getActivity(), "下载中，点击下载区域暂停", Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                        TToast.show(getActivity(), "下载暂停，点击下载区域继续", Toast.LENGTH_LONG);

                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

                        TToast.show(getActivity(), "下载失败，点击下载区域重新下载", Toast.LENGTH_LONG);

                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);

                        TToast.show(getActivity(), "下载完成，点击下载区域重新下载", Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                        Log.d("DML", "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);

                        TToast.show(getActivity(), "安装完成，点击下载区域打开", Toast.LENGTH_LONG);

                    }
                });

                if (mttRewardVideoAd != null) {
                    // The ad is shown at once and the reference dropped, so each loaded ad is
                    // shown once.
                    mttRewardVideoAd.showRewardVideoAd(getActivity(), TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
                    mttRewardVideoAd = null;
                } else {
                    TToast.show(getActivity(), "请先加载广告");
                }

            }

        });
    }


    /**
     * Returns a label for reward-video types 0 to 3 and a generic label with the number for any
     * other type.
     */
    private String getAdType(int type) {
        switch (type) {
            case 0:
                return "普通激励视频，type=" + type;
            case 1:
                return "Playable激励视频，type=" + type;
            case 2:
                return "纯Playable，type=" + type;
            case 3:
                return "直播流，type=" + type;
            default:
                return "未知类型+type=" + type;
        }
    }

}
