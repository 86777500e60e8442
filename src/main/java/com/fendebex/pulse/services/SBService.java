/*
 * Runs the metronome as a started and bound Android service that owns the native audio engine, the
 * BLE device connections, optional MIDI and Link sync, flash ticks and the foreground player
 * notification. onStartCommand actions drive the lifecycle: prepare builds the BLE manager, then
 * the audio engine, then the metronome callback and MIDI, while the tracking and exit actions
 * either stop the service or hand over to a background timer. UI calls, device packets, MIDI
 * messages and JNI callbacks share BPM, isPlaying, isPreroll, both rhythms and the count-in flags,
 * and each change is pushed to the engine, devices and listeners.
 */
package com.fendebex.pulse.services;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.pojos.Rhythm;
import com.fendebex.pulse.data.model.pojos.SBMidiObject;
import com.fendebex.pulse.data.model.pojos.state.SBMidiStateEnum;
import com.fendebex.pulse.data.model.singleton.ConnectedDevicesLiveData;
import com.fendebex.pulse.data.model.singleton.SBMidiStateLiveData;
import com.fendebex.pulse.ui.abletonlink.AbletonLinkBPMCallbackEvent;
import com.fendebex.pulse.ui.abletonlink.AbletonLinkConnectedEvent;
import com.fendebex.pulse.ui.abletonlink.AbletonLinkNumPeersConnectedEvent;
import com.fendebex.pulse.ui.base.App;
import com.fendebex.pulse.ui.metronome.eventbus.CountInExecutionEvent;
import com.fendebex.pulse.ui.metronome.eventbus.KeepTappingSBPTapEvent;
import com.fendebex.pulse.ui.metronome.eventbus.MetronomeDataEvent;
import com.fendebex.pulse.ui.metronome.eventbus.SetPrerollPlayPauseState;
import com.fendebex.pulse.ui.metronome.eventbus.StartTapTimersEvent;
import com.fendebex.pulse.ui.midi.SBMidiPortIoTypeEnum;
import com.fendebex.pulse.utilities.BPMCallbackFromAbletonLinkJob;
import com.fendebex.pulse.utilities.ColorUtilities;
import com.fendebex.pulse.utilities.Constants;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.fendebex.pulse.utilities.Wave;
import com.fendebex.pulse.utilities.background.BackgroundServicesUtils;
import com.fendebex.pulse.utilities.background.eventbus.BackgroundTimerElapsedEvent;
import com.fendebex.pulse.utilities.bluetooth.SbCompanionRequest;
import com.fendebex.pulse.utilities.bluetooth.fota.FotaManager;
import com.fendebex.pulse.utilities.bluetooth.gatt.GattFramerListener;
import com.fendebex.pulse.utilities.bluetooth.gatt.GattManager;
import com.fendebex.pulse.utilities.bluetooth.gatt.GattManagerListener;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.fendebex.pulse.utilities.messages.NotificationUtils;
import com.fendebex.pulse.utilities.midi.SBMidiServiceManager;
import com.fendebex.pulse.utilities.permissions.SBPermissionUtils;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.fendebex.pulse.utilities.sbpulse.eventbus.ConnectionEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.DevicesEvent;
import com.fendebex.pulse.utilities.sbpulse.eventbus.ScannedDevicesEvent;
import com.fendebex.pulse.utilities.sensors.SBPhoneStateListener;
import com.obroro.ss.commons.audiomanager.SbAudioManager;
import com.obroro.ss.commons.util.ContextUtils;
import com.obroro.ss.commons.util.DeviceUtils;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.SharedPreferencesUtils;
import com.obroro.ss.commons.util.VersionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the BLE, frame, background-timer and MIDI listener interfaces so GattManager,
 * BackgroundServicesUtils and SBMidiServiceManager call straight back into this instance; as a
 * LifecycleService it is also the LifecycleOwner for its LiveData observers.
 */
public class SBService extends LifecycleService implements GattManagerListener,
    GattFramerListener, BackgroundServicesUtils.BackgroundServicesListener,
    SBMidiServiceManager.MidiMessagesListener {

  private static final int UPDATE_UNDERRUNS_EVERY_MS = 60000;

  /**
   * Current engine tempo, including the Link prescaler; -1 means no tempo is known yet, which
   * makes bpmCallback ignore native updates, and onDestroy sets it back to -1.
   */
  public float BPM = -1;
  private final String TAG = getClass().getSimpleName();

  /**
   * Created on the prepare action; until then setBpm and setBpmFromDevice skip the delayed beat
   * sync to devices.
   */
  private Handler bpmHandler;
  private Runnable bpmHandlerRunnable;

  private GattManager bleManager;

  private int abletonLinkNumPeersConnected = 0;
  private LoadedParseSetlist presetSetlist;

  private boolean alreadyStarted = false;
  private boolean autofocus = false;

  /**
   * Job id returned by BackgroundServicesUtils; -1 means no background timer is active, so
   * disableBackgroundTimer and restartBackgroundTimer then do nothing.
   */
  private int backgroundTimerJobId = -1;
  /**
   * Round counter of the background timer: set to 1 on start, incremented by
   * restartBackgroundTimer and overwritten with the round carried by each
   * BackgroundTimerElapsedEvent.
   */
  private int backgroundTimerRound = -1;
  private int beat = 0;

  /**
   * Divisor between the engine tempo and the tempo sent to devices; setBpmPrescaler picks it from
   * the tempo and the Link state.
   */
  private int bpmPrescaler = 1;
  private Rhythm composeRhythm = new Rhythm();

  /**
   * True while the native count-in runs; with count-in enabled, accent and subdivision updates to
   * devices are held back while it is true.
   */
  private boolean countInExecuting = false;

  /**
   * Rhythm whose bpm is reloaded into BPM when playback starts from a device or from the on/off
   * intent action; pointed at composeRhythm on prepare.
   */
  private Rhythm currentRhythm = composeRhythm;

  /**
   * Main handler created on prepare; flashLight uses it to switch the flash off 100 ms after
   * switching it on.
   */
  private Handler handler;
  private Runnable handlerRunnable;
  private boolean flashLed = false;

  /**
   * Legacy camera held open while flash-on-tick mode is active; null when released, and
   * startCamera opens it only when it is null.
   */
  private Camera cam;
  private Camera.Parameters parameters;
  public boolean isAbletonLinkConnected = false;

  /**
   * Used by blinkLed to switch the torch off 200 ms after switching it on.
   */
  private Handler torchModeHandler = new Handler();
  private Runnable torchModeHandlerRunnable;

  /**
   * Set by APP_VISIBLE and cleared by ACTION_TRACK_SESSIONS; while false, tempo and play changes
   * push the background timer to its next round and powerOffAllBackgroundServices may stop the
   * service.
   */
  private boolean isAppVisible = false;
  /**
   * True once initAudio has loaded all tones; cleared before every engine shutdown.
   * setCountInEnabled and the prelisten in loadFloatFile do nothing until it is set.
   */
  boolean isAudioSetup = false;
  private boolean isBluetoothAudioConnected = false;
  private boolean isCountInEnabled = false;
  private boolean isMetronomeRestored = false;
  /**
   * Mirrors the MIDI state CONNECTED_WITH_EXTERNAL_SYNC; while true, UI starts, device play/pause,
   * device tempo and device taps are ignored.
   */
  private boolean isMidiClockInputSyncConnected = false;
  private boolean isPlaying = false;
  private boolean isPreroll = false;
  boolean isSessionBPMTimerRunning = false;
  /**
   * null means no value has been applied yet, so the next setMidiClockInputSyncEnabled call always
   * goes through; reset to null when MIDI is disabled or the MIDI manager is missing.
   */
  private Boolean isMidiClockInputSyncEnabled;
  private Boolean isMidiClockOutputSyncEnabled;
  public float metronomePhase;

  /**
   * Timestamp of the previous clock tick passed to triggerMidiClockMessage; 0 marks that no tick
   * has been sent yet.
   */
  double lastMidiTimestamp = 0;

  /**
   * Rhythm used while presetMode is true; composeRhythm is used otherwise, as onRhythmAsked shows.
   */
  private Rhythm loadRhythm = new Rhythm();
  private final IBinder mBinder = new LocalBinder();
  private MutableLiveData<List<PulseDevice>> connectedDevicesLiveData;
  private FotaManager fotaManager;
  private boolean midiBleEnabled;
  private MutableLiveData<SBMidiStateEnum> sbMidiStateLiveData;
  private boolean presetMode = false;
  private SBPhoneStateListener sbPhoneStateListener;
  private SbAudioManager sbAudioManager = new SbAudioManager();
  private SBMidiServiceManager sbMidiServiceManager = null;
  Handler startHandler = new Handler();
  Runnable startHandlerRunnable;
  private AudioTrack audioTrack;

  // Tick colour per accent, -1000 when not set
  private int[] tickColors = new int[6];

  Handler tickHandler = new Handler();
  Runnable tickHandlerRunnable;

  /**
   * User latency adjustment; read from preferences in createAudioEngine and also used as the
   * millisecond delay before devices are told to start.
   */
  int userSelectedLatency = 0;

  static {
    // Loads the native library when the class is initialised, before any native method below can
    // be called; a missing library makes class loading fail.
    Log.e("---------------", "loadLibrary:");
    System.loadLibrary("native-audio-jni");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.e("---------------", "onCreate:");
    // Shared LiveData instance from ConnectedDevicesLiveData; sendDevicesSticky posts the device
    // list into it.
    connectedDevicesLiveData = ConnectedDevicesLiveData.Companion.get();
    // Create generic callback on speaker/headphones changes
    sbAudioManager.registerForDeviceCallback(
        this,
        latency -> {
          SbLog.log("Latency:", String.valueOf(latency));
          // A change of output device rebuilds the whole engine with the reported latency,
          // resuming playback if it was running.
          restartAudioEngine(latency);
        });
  }

  /**
   * Dispatches on the intent action; an intent without an action, or with an unknown one, changes
   * nothing and keeps the service sticky.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    if (connectedDevicesLiveData != null) {
      connectedDevicesLiveData.observe(this, new Observer<List<PulseDevice>>() {
        @Override
        public void onChanged(List<PulseDevice> pulseDevices) {

        }
      });
    }

    if (intent != null) {
      String action = intent.getAction();
      if (action == null) {
        return START_STICKY;
      }

      switch(action) {
        case "com.fendebex.pulse.ACTION_PREPARE":
          // The setup below runs once per service instance; repeated prepare intents only repost
          // the notification.
          if (!alreadyStarted) {
            // Create phone state listener
            sbPhoneStateListener = new SBPhoneStateListener(this);
            alreadyStarted = true;
            currentRhythm = composeRhythm;
            flashLed = SharedPreferencesUtils.getBoolean(this, "led_flash", false);
            boolean isMidiEnabled =
                SharedPreferencesUtils.getBoolean(this, "midi_enabled", false);
            // Handlers are created only here, so flashLight and the delayed device syncs depend on
            // a prepare having run first.
            handler = new Handler();
            bpmHandler = new Handler();

            // Marks every accent colour as not set; onTickColorChanged fills entries as devices
            // report colours, and broadcastTick skips coloured ticks for unset ones.
            for (int i = 0; i < tickColors.length; i++) {
              tickColors[i] = -1000;
            }

            setupBLEManager();

            // A failure while building the engine leaves isAudioSetup false, so metronome and MIDI
            // init below are skipped; powerOffAllBackgroundServices then stops the service only if
            // the app is hidden.
            try {
              if (!isAudioSetup) {
                int systemLatency = sbAudioManager.getSystemLatency();
                initAudio(systemLatency);
              }
            } catch (Exception e) {
              powerOffAllBackgroundServices();
            }

            if (isAudioSetup) {
              boolean isAbletonLinkEnabled =
                  SharedPreferencesUtils.getBoolean(this, "ableton_link_enabled", false);
              initMetronome(isAbletonLinkEnabled);
              // MIDI also needs API 23 or higher besides the saved preference.
              if (isMidiEnabled && VersionUtils.INSTANCE.isMarshmallowOrUp()) {
                initMidi();
              }
            }
          }

          // Posted on every prepare, which also puts the service in the foreground.
          showMetronomePlayerControlNotification((int) BPM, 0);

          break;
        case "com.fendebex.pulse.ACTION_ACTIVITY_EXITED":
          if (isPlaying) {
            return START_STICKY; // if the Metronome is playing, ignore this call
          }
          // Otherwise the same visibility-gated shutdown as ACTION_STOP_SERVICE.
          powerOffAllBackgroundServices();
          break;
        case "com.fendebex.pulse.ACTION_METRONOME_ON_OFF":
          // Toggles playback through the background variant, which reloads BPM from currentRhythm
          // when starting.
          setMetronomeOnOffFromBackground(!isPlaying);
          broadcastMetronomeOnOff(isPlaying);
          break;
        case "com.fendebex.pulse.ACTION_STOP_SERVICE":
          powerOffAllBackgroundServices();
          break;
        case "com.fendebex.pulse.APP_VISIBLE":
          // Coming to the foreground cancels any pending background shutdown timer.
          isAppVisible = true;
          disableBackgroundTimer();
          break;
        case "com.fendebex.pulse.ACTION_TRACK_SESSIONS":

          isAppVisible = false;

          // A tracking request before any prepare means nothing was started, so the service stops
          // directly.
          if (!alreadyStarted) {
            stopSelf();
          } else {
            // stop right away if nothing keeps the service busy, otherwise start the background timer
            if (!isPlaying && (bleManager == null || bleManager.getConnectionsCount()==0)
                && !isAbletonLinkConnected
                && (!VersionUtils.INSTANCE.isMarshmallowOrUp() || !isMidiEnabled())) {

              // send metronome session stats to the mix panel
              if (numberOfMetronomeSessions > 0) {
                sendMetronomeSessionToMixPanel();
              }

              stopSelf();
              return START_STICKY;
            }
            // Something is still active (playback, a BLE connection, Link or MIDI), so the stop
            // decision is left to the background timer rounds.
            startBackgroundTimer();
          }
          break;
      }
    }

    // Reports to Android that this service may be killed soon,
    // but should be recreated as soon as possible.
    return START_STICKY;
  }

  /**
   * Registers for EventBus only once, since greenrobot EventBus rejects registering the same
   * subscriber twice, then applies the Link setting and boots the native metronome callback;
   * onStartCommand calls it only after audio setup succeeded.
   */
  public void initMetronome(boolean isAbletonLinkEnabled) {
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

    setAbletonLinkEnabled(isAbletonLinkEnabled);

    nativeBootMetronomeCallback();
  }

  /**
   * Builds the engine and restores saved state in a fixed order: engine, mute, tempo if known,
   * numerator, count-in bars and voice, then the three accent tones. isAudioSetup is set only
   * after the tones are loaded, so the DVC structure is initialised and no prelisten plays during
   * loading, and setCountInEnabled below works only because the flag is set by then. Exceptions
   * reach the caller, which shuts the service down.
   */
  private void initAudio(int systemLatency) {
    int[] exclusiveCores = getExclusiveCores();

    AudioTrack audioTrack = createAudioEngine(exclusiveCores, systemLatency);
    this.audioTrack = audioTrack;

    boolean isMetronomeMuted =
        SharedPreferencesUtils.getBoolean(this, "metronome_mute", false);
    setMetronomeMute(isMetronomeMuted);

    // BPM is -1 on a first start; on an engine restart it still holds the previous tempo, which is
    // pushed back to the engine and devices.
    if (BPM != -1) {
      nativeSetBPM(BPM);
      setBpmToViewAndSbDevices(BPM);
    }

    Rhythm rhythm = onRhythmAsked();
    if (rhythm != null) {
      nativeSetNumerator(rhythm.getNumerator());
    }

    boolean isCountInEnabled =
        SharedPreferencesUtils.getBoolean(this, "metronome_count_in_enabled", false);
    int countInNumBars =
        SharedPreferencesUtils.getInt(this,"metronome_count_in_num_bars", 1);
    setCountInNumBars(countInNumBars);
    boolean isCountInVoiceEnabled = SharedPreferencesUtils.getBoolean(this,"metronome_count_in_voice_enabled", true);
    setCountInVoiceEnabled(isCountInVoiceEnabled);
    int[] toneIds = new int[3];
    toneIds[0] = SharedPreferencesUtils.getInt(
        this,
        "metronome_accent_id_0",
        0);
    toneIds[1] = SharedPreferencesUtils.getInt(
        this,
        "metronome_accent_id_1",
        0);
    toneIds[2] = SharedPreferencesUtils.getInt(
        this,
        "metronome_accent_id_2",
        0);

    // Tone id 4 goes through loadDVCFloatFilesToBuffer, which loads 16 per-beat files; any other
    // id loads one file into slot i + 1.
    for (int i = 0; i < toneIds.length; i++) {
      if (toneIds[i] != 4) {
        loadFloatFile(i, 0, toneIds[i]);
      } else {
        loadDVCFloatFilesToBuffer(i, false);
      }
    }
    isAudioSetup = true;

    setCountInEnabled(isCountInEnabled);
    // Leaves the engine stopped and reports isPlaying false to listeners.
    setMetronomeOnOff(false, false);
  }

  public AudioTrack createAudioEngine(int[] exclusiveCores, int latencyAdjustment) {
    int samplingRate = sbAudioManager.getOptimalSampleRate();
    int bufferSizeInFrames = sbAudioManager.getOptimalBufferSize();
    SbLog.log("SBP", "Optimal Sample Rate for Fast Audio Path: " + samplingRate);

    userSelectedLatency =
        SharedPreferencesUtils.getInt(this, "audio_latency_adjustment", 0);

    // Without the fast audio path, keep doubling the buffer while the doubled size
    // stays below samplingRate * 60 / 1600 frames.
    if (!DeviceUtils.deviceSupportsFastAudioPath(getApplicationContext())) {
      // At 48000 Hz the limit is 1800 frames: a 192-frame buffer doubles to 384, 768 and 1536,
      // then stops because 3072 is not below 1800.
      while (bufferSizeInFrames * 2 < samplingRate * 60f / 1600f) {
        bufferSizeInFrames *= 2;
        SbLog.log("SBP", "buffer size increased to: " + bufferSizeInFrames);
      }
    }
    // The false argument is the ultrasound latency-test flag of nativeCreateEngine.
    return nativeCreateEngine(Build.VERSION.SDK_INT,
        samplingRate,
        bufferSizeInFrames,
        latencyAdjustment,
        userSelectedLatency,
        false,
        exclusiveCores);
  }

  /**
   * Playing or prerolling counts as running; the metronome is stopped before shutdown and
   * restarted afterwards only if the new engine came up.
   */
  private void restartAudioEngine(int latencyAdjustmentInSamplingRate) {
    boolean shouldRestart = isPlaying || isPreroll;
    if (shouldRestart) {
      setMetronomeOnOff(false, false);
    }

    // The Link connected state is saved before Link is disabled for the shutdown; only a session
    // that was connected is re-enabled on the new engine.
    boolean isAbletonLinkConnected = this.isAbletonLinkConnected;
    nativeEnableAbletonLink(false);
    nativeShutdown();
    isAudioSetup = false;

    try {
      initAudio(latencyAdjustmentInSamplingRate);
    } catch (Exception e) {
      SbLog.logToCloudException(TAG,
          "restarting audio engine failed, bluetooth connected: " + isBluetoothAudioConnected);

      powerOffAllBackgroundServices();
    }

    if (isAudioSetup) {
      nativeEnableAbletonLink(isAbletonLinkConnected);
      nativeBootMetronomeCallback();
      if (shouldRestart) {
        setMetronomeOnOff(true, false);
      }
    }
  }

  /**
   * Adjusts UI and Pulse to a given bpm
   */
  private void setBpmToViewAndSbDevices(float bpm) {
    // UI listeners are told first, then devices receive the tempo divided by the prescaler.
    broadcastBPMChange(bpm);
    setPulseBpmFromNative(bpm);
  }

  /**
   * Before audio setup the native DVC structure for slot accent + 1 is initialised; then 16
   * per-beat files are pushed, each with its beat index, so loadFloatFile builds the per-beat file
   * name.
   */
  private void loadDVCFloatFilesToBuffer(int accent, boolean updateNative) {
    nativeIsDVCLoadedInMemory();

    if (!isAudioSetup) {
      nativeInitSBTickAudioStructureForDVCOnAppStart(
          accent + 1, Constants.sbToneIdentifier.DVC.ordinal());
    }

    for (int i = 0; i < 16; i++) {
      loadFloatFile(accent, i, Constants.sbToneIdentifier.DVC.ordinal());
    }
  }


  /**
   * Binder section
   **/
  @Override
  public IBinder onBind(Intent intent) {
    super.onBind(intent);
    return mBinder;

  }


  @Override
  public boolean onUnbind(Intent intent) {
    // A running device scan is stopped when clients unbind; returning true makes Android call
    // onRebind for later binds.
    if ((bleManager != null) && bleManager.isScanning()) {
      bleManager.stopScanSbDevices();
    }
    return true;
  }

  /**
   * Releases audio, camera, MIDI, BLE and handler resources when the service is destroyed.
   */
  @Override
  public void onDestroy() {
    // Playback stops and the camera is released before the MIDI and phone listeners close, and
    // devices are disconnected before Link and the engine shut down.
    sbAudioManager.cleanup();
    nativePlay(false);
    stopCamera();

    if (sbMidiServiceManager != null) {
      sbMidiServiceManager.close();
    }
    if (sbPhoneStateListener != null) {
      sbPhoneStateListener.close();
    }
    sbPhoneStateListener = null;
    // Dropping sticky events means later subscribers no longer receive this instance's last
    // metronome and device state.
    EventBus.getDefault().removeAllStickyEvents();
    if (bleManager != null) {
      // disconnectAllDevices first sends devices their normal rhythm when count-in is enabled.
      disconnectAllDevices();
    }

    nativeEnableAbletonLink(false);
    nativeShutdown();

    isAudioSetup = false;
    BPM=-1;

    // send metronome session stats to the mix panel
    if (numberOfMetronomeSessions > 0) {
      sendMetronomeSessionToMixPanel();
    }

    // Pending delayed runnables are removed so none runs after the service is gone.
    if (handler != null && handlerRunnable != null) {
      handler.removeCallbacks(handlerRunnable);
    }
    if (bpmHandler != null && bpmHandlerRunnable != null) {
      bpmHandler.removeCallbacks(bpmHandlerRunnable);
    }
    if (tickHandler != null && tickHandlerRunnable != null) {
      tickHandler.removeCallbacks(tickHandlerRunnable);
    }
    if (startHandler != null && startHandlerRunnable != null) {
      startHandler.removeCallbacks(startHandlerRunnable);
    }
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    super.onDestroy();
  }

  /**
   * stopForeground(true) also removes the player notification; APP_EXITED tells local receivers
   * the service is stopping.
   */
  private void stopSBService() {
    SbLog.log("BackgroundServices", "stopping SBService");
    stopForeground(true);

    stopSelf();

    broadcastAppExit();
  }

  public void setMetronomeRestored(boolean metronomeRestored) {
    this.isMetronomeRestored = metronomeRestored;
  }

  /**
   * broadcastPrerollState stores the flag in isPreroll. Only requests not coming from native start
   * the native preroll, since a native request reports a preroll the engine itself entered.
   */
  public void setMetronomePreroll(boolean isPreroll, boolean fromNative) {
    broadcastPrerollState(isPreroll);
    if (isPreroll && !fromNative) {
      nativePreroll();
    }
  }

  /**
   * Main play/stop path for the UI and for native callbacks (fromNative). UI starts are refused
   * while an external MIDI clock is connected and become stops during preroll. With Link connected
   * a UI start triggers a preroll and tells devices off; otherwise devices start after
   * userSelectedLatency ms, the camera opens, the engine plays and a session starts. Stopping
   * sends MIDI stop, cancels a pending device start and ends a running session. isPlaying takes
   * onOff in every branch that gets past the early return.
   */
  public boolean setMetronomeOnOff(boolean onOff, boolean fromNative) {
    // Native-driven changes while the app is hidden count as activity and move the background
    // timer to its next round.
    if (fromNative && !isAppVisible) {
      restartBackgroundTimer();
    }
    if (isMidiClockInputSyncConnected && !fromNative && onOff) {
      return isPlaying; // ignore all UI input if a midi device is connected to the app
    }

    if (onOff && isPreroll && !fromNative) {
      onOff = false;
    }

    if (onOff) {
      // MIDI start and stop go out only on API 23 or higher, with MIDI enabled and a MIDI manager
      // present.
      if (VersionUtils.INSTANCE.isMarshmallowOrUp() && isMidiEnabled() && sbMidiServiceManager != null) {
        sbMidiServiceManager.sendMidiStart();
      }

      if (isAbletonLinkConnected && !fromNative) {
        setMetronomePreroll(true, false);

        if (bleManager != null) {
          bleManager.setOnOff(false);
        }
      } else {

        startHandlerRunnable = new Runnable() {
          @Override
          public void run() {
            if (bleManager != null) {
              bleManager.setOnOff(true);
            }
          }
        };
        // The device start waits for the user latency setting in milliseconds; the stop branch
        // removes this runnable if it has not run yet.
        startHandler.postDelayed(startHandlerRunnable, userSelectedLatency);

        if (BPM == -1) {
          SbLog.logw(TAG, "Invalid BPM at play time");
        }

        startCamera();

        // A native caller has already changed the engine state, so nativePlay is called only for
        // other callers.
        if (!fromNative) {
          nativePlay(onOff);
        }
        informMetronomeSessionStart();
      }
      showMetronomePlayerControlNotification(BPM, 0);
    } else {
      if (VersionUtils.INSTANCE.isMarshmallowOrUp() && isMidiEnabled() && sbMidiServiceManager != null) {
        sbMidiServiceManager.sendMidiStop();
      }

      if (bleManager != null) {
        bleManager.setOnOff(onOff);
      }

      if (isAbletonLinkConnected) {
        setMetronomePreroll(false, false);
      }

      if (startHandlerRunnable != null) {
        startHandler.removeCallbacks(startHandlerRunnable);
      }

      stopCamera();

      if (!fromNative) {
        nativePlay(onOff);
      }

      // isPlaying still holds the previous state here, so a session ends only on a real
      // play-to-stop change.
      if (isPlaying) {
        informMetronomeSessionEnd();
      }
    }

    isPlaying = onOff;

    sendDataSticky();

    broadcastMetronomeOnOff(isPlaying);

    return isPlaying;
  }

  /**
   * Play/pause requested by the device at deviceAddress. Unlike setMetronomeOnOff, an external
   * MIDI clock blocks stops too, BPM is reloaded from currentRhythm, the start goes out through
   * setOnOffFromSbDevice with the device address, and a Link start leaves isPlaying false while
   * the preroll runs. Stopping during preroll sends setOff to that device only.
   */
  public boolean setMetronomeOnOffFromDevice(boolean onOff, String deviceAddress) {
    if (!isAppVisible) {
      restartBackgroundTimer();
    }
    if (isMidiClockInputSyncConnected ) {
      return isPlaying; // don't update the UI state if a midi device is connected to the app
    }

    // While in preroll, a play request is turned into a stop
    if (onOff && isPreroll) {
      onOff = false;
    }

    if (onOff) {
      if (VersionUtils.INSTANCE.isMarshmallowOrUp() && isMidiEnabled() && sbMidiServiceManager != null) {
        sbMidiServiceManager.sendMidiStart();
      }

      if (isAbletonLinkConnected) {
        onOff = false;
        setMetronomePreroll(true, false);

        if (bleManager != null) {
          bleManager.setOnOff(onOff);
        }
      } else {
        BPM = currentRhythm.getBpm();

        startHandlerRunnable = new Runnable() {
          @Override
          public void run() {
            if (bleManager != null) {
              bleManager.setOnOffFromSbDevice(true, deviceAddress);
            }
          }
        };
        startHandler.postDelayed(startHandlerRunnable, userSelectedLatency);

        startCamera();
        nativePlay(onOff);

        showMetronomePlayerControlNotification((int)BPM, 0);

        informMetronomeSessionStart();
      }
    } else {
      if (VersionUtils.INSTANCE.isMarshmallowOrUp() && isMidiEnabled() && sbMidiServiceManager != null) {
        sbMidiServiceManager.sendMidiStop();
      }

      if (bleManager != null) {
        if (isPreroll) {
          bleManager.setOff(deviceAddress);
        } else {
          bleManager.setOnOffFromSbDevice(onOff, deviceAddress);
        }
      }

      if (isAbletonLinkConnected) {
        setMetronomePreroll(false, false);
      }

      if (startHandlerRunnable != null) {
        startHandler.removeCallbacks(startHandlerRunnable);
      }

      nativePlay(onOff);
      stopCamera();

      if (isPlaying) {
        informMetronomeSessionEnd();
      }
    }

    isPlaying = onOff;

    sendDataSticky();

    broadcastMetronomeOnOff(isPlaying);

    return isPlaying;
  }

  /**
   * Same rules as the device variant, but start and stop go to all devices through setOnOff; the
   * ACTION_METRONOME_ON_OFF intent uses it to toggle playback.
   */
  public boolean setMetronomeOnOffFromBackground(boolean onOff) {
    if (!isAppVisible) {
      restartBackgroundTimer();
    }
    if (isMidiClockInputSyncConnected ) {
      return isPlaying; // ignore all UI input if a midi device is connected to the app
    }

    if (onOff && isPreroll) {
      // if pre rolling, don't switch to the preroll state
      onOff = false;
    }

    if (onOff) {
      if (VersionUtils.INSTANCE.isMarshmallowOrUp() && isMidiEnabled()  && sbMidiServiceManager != null) {
        sbMidiServiceManager.sendMidiStart();
      }

      if (isAbletonLinkConnected) {
        onOff = false;
        setMetronomePreroll(true, false);

        if (bleManager != null) {
          bleManager.setOnOff(onOff);
        }

      } else {
        BPM = currentRhythm.getBpm();

        startHandlerRunnable = new Runnable() {
          @Override
          public void run() {
            if (bleManager != null) {
              bleManager.setOnOff(true);
            }
          }
        };
        startHandler.postDelayed(startHandlerRunnable, userSelectedLatency);

        startCamera();
        nativePlay(onOff);
        informMetronomeSessionStart();
      }
    } else {
      if (VersionUtils.INSTANCE.isMarshmallowOrUp() && isMidiEnabled() && sbMidiServiceManager != null) {
        sbMidiServiceManager.sendMidiStop();
      }

      if (bleManager != null) {
        bleManager.setOnOff(onOff);
      }

      if (isAbletonLinkConnected) {
        setMetronomePreroll(false, false);
      }

      if (startHandlerRunnable != null) {
        startHandler.removeCallbacks(startHandlerRunnable);
      }

      nativePlay(onOff);
      stopCamera();

      if (isPlaying) {
        informMetronomeSessionEnd();
      }
    }

    isPlaying = onOff;

    sendDataSticky();

    broadcastMetronomeOnOff(isPlaying);

    return isPlaying;
  }


  public void setTappingFlag(boolean isTapping) {
    if (bleManager != null) {
      bleManager.sendTappingFlag(isTapping);
    }
  }

  /**
   * Does nothing, not even storing the flag, until audio is set up. Enabling loads the DVC buffers
   * when they are not in memory yet and stops the metronome. While stopped, devices get the
   * count-in pattern or their normal rhythm back; countInExecuting takes the new flag, so device
   * rhythm updates are held until the native count-in callback clears it.
   */
  public void setCountInEnabled(boolean isCountInEnabled) {
    if (isAudioSetup) {
      if (isCountInEnabled) {
        // check if DVC is loaded
        if (!nativeIsDVCLoadedInMemory()) {
          int accentID = SharedPreferencesUtils.getInt(
              this,
              "metronome_accent_id_0",
              0);

          // After the DVC files, the saved accent-0 tone is loaded again into the same slot (tone
          // 0 maps to slot 1).
          loadDVCFloatFilesToBuffer(0, true);
          loadFloatFile(0, 0, accentID);
        }
        setMetronomeOnOff(false, false);
      }

      this.isCountInEnabled = isCountInEnabled;

      nativeSetCountInEnabled(isCountInEnabled);

      if (!isPlaying) {
        if (isCountInEnabled) {
          sendSbDCountInConfigurationForAll();
        } else {
          restoreSbDConfigurationAfterCountInForAll();
        }
      }
      countInExecuting = isCountInEnabled;
    }
  }

  public void setCountInNumBars(int countInNumBars) {
    nativeSetCountInBars(countInNumBars);
  }

  public void setCountInVoiceEnabled(boolean isCountInVoiceEnabled) {
    nativeSetCountInVoiceEnabled(isCountInVoiceEnabled);
  }


  /**
   * Tempo from a device, in device units, multiplied by bpmPrescaler for the engine: a device
   * reporting 300 with prescaler 2 sets BPM to 600, while the active rhythm stores 300. Ignored
   * under an external MIDI clock; an unchanged value does nothing. The reporting device is told
   * through setBpmFromSbDevice, and 200 ms later a beat sync goes to all devices on behalf of that
   * address.
   */
  public void setBpmFromDevice(final String address, final int newBPM) {
    if(isMidiClockInputSyncConnected){
      return;
    }
    if (!isAppVisible) {
      restartBackgroundTimer();
    }
    final int prescaledBPM = newBPM * bpmPrescaler;

    if (BPM != prescaledBPM) {
      if(!presetMode){
        composeRhythm.setBpm(newBPM);
      } else {
        loadRhythm.setBpm(newBPM);
      }

      BPM = prescaledBPM;
      final int currentBeat = beat;

      if (bleManager != null) {
        bleManager.setBpmFromSbDevice(newBPM, address);
      }

      nativeSetBPM(prescaledBPM);
      broadcastBPMChange(prescaledBPM);
      sendDataSticky();

      if (bpmHandler != null) {
        // Cancels any sync still waiting, so a burst of tempo changes ends in a single sync 200 ms
        // after the last change.
        bpmHandler.removeCallbacksAndMessages(null);
        bpmHandlerRunnable = new Runnable() {
          @Override
          public void run() {
            bleManager.sendSyncToAllFromSbDevice(currentBeat, address);
          }
        };
        bpmHandler.postDelayed(bpmHandlerRunnable,200);
      }
    }
  }

  /**
   * Tempo from the app: reduced to one decimal by getBpmWithOnlyOneDecimalPoint, skipped when
   * unchanged, then sent to the engine. The prescaler is recomputed before dividing, so devices
   * receive BPM / prescaler (900 with Link connected gives 225). A beat sync follows 200 ms later.
   * When isMetronomeSettingsUpdateRequired is false, the device-scale tempo is also stored in the
   * active rhythm.
   */
  public void setBpm(float newBPM, boolean isMetronomeSettingsUpdateRequired) {
    float prescaledBPM = RhythmUtilities.getBpmWithOnlyOneDecimalPoint(newBPM);

    if (BPM != prescaledBPM) {
      BPM = prescaledBPM;

      nativeSetBPM(prescaledBPM);
      setBpmPrescaler(prescaledBPM);
      float devicesBPM = prescaledBPM / bpmPrescaler;

      final int currentBeat = beat;

      // send prescaled value to devices
      if (bleManager != null) {
        bleManager.setBpm(devicesBPM);
      }

      if (bpmHandler != null) {
        bpmHandler.removeCallbacksAndMessages(null);
        bpmHandlerRunnable = new Runnable() {
          @Override
          public void run() {
            if (bleManager != null) {
              bleManager.sendSyncToAll(currentBeat);
            }
          }
        };
        bpmHandler.postDelayed(bpmHandlerRunnable, 200);
      }

      if (!isMetronomeSettingsUpdateRequired) {
        if(!presetMode){
          composeRhythm.setBpm(devicesBPM);
        } else {
          loadRhythm.setBpm(devicesBPM);
        }
      }

      SbLog.log(TAG, "setBpm: " + prescaledBPM);
    }
  }

  // Prescaler applied to the bpm sent to the devices; only used while Ableton Link is connected:
  //
  // bpm       prescaler
  // <= 400       1
  // 401-800      2
  // > 800        4
  public void setBpmPrescaler(float bpm) {
    // The Link check comes after the 400 test, so a disconnected session keeps prescaler 1 at any
    // tempo: 900 gives 1 without Link and 4 with it.
    if (bpm <= 400) {
      bpmPrescaler = 1;
    } else if (!isAbletonLinkConnected) {
      bpmPrescaler = 1;
    } else if (bpm > 400 && bpm <= 800) {
      bpmPrescaler = 2;
    } else if (bpm > 800) {
      bpmPrescaler = 4;
    }

    SbLog.log(TAG, "setBpmPrescaler(bpm: " + bpm + ", prescaler: " + bpmPrescaler + ")");

  }



  /**
   * The tempo is truncated to int before dividing: 601.7 with prescaler 2 sends 300, while the log
   * shows the undivided-then-divided float 300.85.
   */
  public void setPulseBpmFromNative(float newBPM) {
    if (bleManager != null) {
      bleManager.setBpm((int)newBPM / bpmPrescaler);
      SbLog.log(TAG, "setPulseBpmFromNative: " + (newBPM / bpmPrescaler) + " (prescaled)");
    }
  }

  // called on AbletonLinkBPMCallbackEvent
  private void setBPMFromAbletonLinkNativeCallbackAfterDelay(float bpm) {
        // The service's current BPM takes precedence over the event value, so the UI and devices
        // always receive BPM; clearing isSessionBPMTimerRunning lets bpmCallback schedule its next
        // deferred job.
        float newBPM = bpm;

        if (BPM != newBPM)
            newBPM = BPM;

        setBpmToViewAndSbDevices(newBPM);

        SbLog.log(TAG, "bpmCallback: " + newBPM);

        isSessionBPMTimerRunning = false;
        bpmCallback(newBPM, true);

  }

  /**
   * Writes into composeRhythm even in preset mode; devices get the full subdivision array, held
   * back during an executing count-in as in setRhythm, and the engine gets only the first entry.
   */
  public void setSubdivision(int subdivision) {
    composeRhythm.setSubdivision(subdivision);

    if (isCountInEnabled) {
      if (!countInExecuting && isPlaying) {
          if (bleManager != null) {
            bleManager.sendSubdivisionArrayToAll(composeRhythm.getNumerator(),
                composeRhythm.getDenominator(), composeRhythm.getSubdivisions());
          }
      }
    } else {
        if (bleManager != null) {
          bleManager.sendSubdivisionArrayToAll(composeRhythm.getNumerator(),
              composeRhythm.getDenominator(), composeRhythm.getSubdivisions());
        }
    }
    nativeSetSubdivision(composeRhythm.getSubdivisions()[0]);
    sendDataSticky();
  }

  public void setDiscreetMode(String address, boolean value) {
    if (bleManager != null) {
      bleManager.setDiscreetMode(address, value);
    }
  }

  public void setDeviceName(String address, String name) {
    if (bleManager != null) {
      bleManager.setName(address, name);
    }
  }

  /**
   * Replaces the preset rhythm and resends the active rhythm with the native numerator; when
   * presetMode is false it is composeRhythm that gets resent.
   */
  public void setLoadRhythm(Rhythm loadRhythm) {
    this.loadRhythm = loadRhythm;
    setRhythm(true);
  }

  /**
   * Replaces the compose rhythm and resends the active rhythm with the native numerator; when
   * presetMode is true it is the preset rhythm that gets resent.
   */
  public void setComposeRhythm(Rhythm composeRhythm) {
    this.composeRhythm = composeRhythm;
    setRhythm(true);
  }

  /**
   * Tone id 4 loads all DVC files for this accent and starts a native prelisten of slot accent +
   * 1; other ids load one file, which prelistens itself once audio is set up. Only accents 0 to 2
   * are saved, and only when persist is true.
   */
  public void setMetronomeTone(boolean persist, int accent, int newId) {
    if (newId != 4) {
      loadFloatFile(accent, 0, newId);
    } else {
      loadDVCFloatFilesToBuffer(accent, true);
      nativePrelisten(accent + 1, true);
    }
    switch (accent) {
      case 0:
        if (persist) {
          SharedPreferencesUtils.setInt(this, "metronome_accent_id_0", newId);
        }
        break;
      case 1:
        if (persist) {
          SharedPreferencesUtils.setInt(this, "metronome_accent_id_1", newId);
        }
        break;
      case 2:
        if (persist) {
          SharedPreferencesUtils.setInt(this, "metronome_accent_id_2", newId);
        }
        break;
    }
  }


  public void setMetronomeMute(boolean isMetronomeMuted) {
    nativeSetMute(isMetronomeMuted);
  }


  public void setPresetMode(boolean presetMode) {
    this.presetMode = presetMode;
  }

  public void setPresetSetlist(LoadedParseSetlist presetSetlist) {
    this.presetSetlist = presetSetlist;
  }

  // Sends the active (preset or compose) rhythm to the devices and the native engine
  private void setRhythm(boolean isMetronomeSettingsUpdateRequired) {
    // presetMode picks the rhythm exactly as onRhythmAsked does; time signature and native rhythm
    // are always sent, accent and subdivision arrays only under the count-in rule below.
    Rhythm rhythm = null;
    if (presetMode) {
      rhythm = loadRhythm;
    } else {
      rhythm = composeRhythm;
    }

    if (bleManager != null) {
      bleManager.sendTimeSignatureToAll(rhythm.getNumerator(), rhythm.getDenominator());
    }

    nativeSetRhythm(rhythm.getNumerator(), rhythm.getAccents(),
        rhythm.getSubdivisions());

    // With count-in on, accents and subdivisions are sent only once the count-in has finished
    // during playback.
    if (isCountInEnabled) {
      // While count-in is enabled and the metronome is stopped, devices hold the count-in pattern
      // sent by setCountInEnabled, so sending the rhythm here would replace it.
      if (!countInExecuting && isPlaying) {
        if (bleManager != null) {
          bleManager.sendAccentsArrayToAll(rhythm.getNumerator(),
              rhythm.getDenominator(), rhythm.getAccents());
          bleManager.sendSubdivisionArrayToAll(rhythm.getNumerator(),
              rhythm.getDenominator(), rhythm.getSubdivisions());
        }
      }
    } else {
      if (bleManager != null) {
        bleManager.sendAccentsArrayToAll(rhythm.getNumerator(),
            rhythm.getDenominator(), rhythm.getAccents());
        bleManager.sendSubdivisionArrayToAll(rhythm.getNumerator(),
            rhythm.getDenominator(), rhythm.getSubdivisions());
      }
    }

    if (isMetronomeSettingsUpdateRequired) {
      nativeSetNumerator(rhythm.getNumerator());
    }

    sendDataSticky();
  }


  public void setInteractionLock(String address, boolean value, boolean immediate) {
    if (bleManager != null) {
      bleManager.setInteractionLock(address, value, immediate);
    }
  }

  public void setModality(String address, int modality) {
    if (bleManager != null) {
      bleManager.setModality(address, modality);
    }
  }

  public void setRetainPulseMetronomeSettings(boolean value) {
    if (bleManager != null) {
      bleManager.sendRetainMetronomeSettingsToAll(value);
    }
  }

  public void setAbletonLinkEnabled(boolean enabled) {
    nativeEnableAbletonLink(enabled);
  }

  public void setAbletonLinkConnected(boolean connected) {
    isAbletonLinkConnected = connected;
  }

  public void setAbletonLinkNumPeersConnected(int numPeers) {
    abletonLinkNumPeersConnected = numPeers;
  }

  @Override
  public void setSBPSyncInterval(float interval) {
    nativeSetSBPSyncInterval(interval);
  }


  /**
   * Posts the current metronome data as a sticky EventBus event, once the metronome has been
   * restored. If you change registered data, you must call sendDataSticky()
   */
  public void sendDataSticky() {
    if (isMetronomeRestored) {
      EventBus.getDefault().postSticky(new MetronomeDataEvent(presetSetlist, composeRhythm, loadRhythm, isPlaying, presetMode));
    }
  }

  /**
   * Builds a list from the active-device map for the LiveData and posts a sticky DevicesEvent with
   * getConnectedDevices(); with no BLE manager the list stays null.
   */
  private void sendDevicesSticky() {
    List<PulseDevice> pulseDevices = null;
      if (getConnectedDevices() != null) {
        pulseDevices = new ArrayList<>();
        Iterator it = getConnectedDevices().entrySet().iterator();
        while(it.hasNext()) {
          Map.Entry pair = (Map.Entry)it.next();
          pulseDevices.add((PulseDevice)pair.getValue());
          it.remove();
        }
      }

      // Reference comparison: a freshly built list never equals the stored value, so it is always
      // posted; a null list is posted only when the LiveData currently holds a value.
      if (connectedDevicesLiveData != null && connectedDevicesLiveData.getValue() != pulseDevices) {
        connectedDevicesLiveData.postValue(pulseDevices);
      } else {
        SbLog.log(TAG, "bluetoothDevices null get call");
      }
    EventBus.getDefault().postSticky(new DevicesEvent(getConnectedDevices()));
  }

  public void sendTimeStampRequestToAll() {
    if (bleManager != null) {
      bleManager.sendTimeStampRequestToAll();
    }
  }

  public void sendUserNotification(String address, byte notificationNumber) {
    if (bleManager != null) {
      bleManager.sendUserNotification(address, notificationNumber);
    }
  }


  @Override
  public boolean isMetronomePlaying() {
    return isPlaying;
  }

  @Override
  public boolean isMetronomeInPreroll() {
    return isPreroll;
  }

  @Override
  public boolean isMetronomePhaseAdjusting() {
    return nativeIsMetronomePhaseAdjusting();
  }

  /**
   * Callers must make sure bleManager is set, which is not the case between connectToFOTA and
   * disconnectFromFota.
   */
  public PulseDevice getDevice(String id) {
    return bleManager.getActiveDevices().get(id);
  }

  public float getTimestamp() {return nativeGetTimestamp();}

  public GattManager getBLEManager() {
    return bleManager;
  }

  /**
   * Returns null rather than an empty map when no BLE manager exists, for example during a
   * firmware update.
   */
  public HashMap<String, PulseDevice> getConnectedDevices() {
      if (bleManager != null) {
          return bleManager.getActiveDevices();
      } else {
          return null;
      }
  }

  public int getAbletonLinkNumPeersConnected(){
    return abletonLinkNumPeersConnected;
  }

  public boolean isBluetoothAudioConnected() {
    return isBluetoothAudioConnected;
  }

  private static int getIdForRequestedCamera(int facing) {
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
      Camera.getCameraInfo(i, cameraInfo);
      if (cameraInfo.facing == facing) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int getNumerator() {
    return composeRhythm.getNumerator();
  }

  /**
   * Returns an empty array before API 24 or when the platform call throws, so nativeCreateEngine
   * then receives no exclusive cores.
   */
  private int[] getExclusiveCores() {
    int[] exclusiveCores = new int[0];

    if (VersionUtils.INSTANCE.isNougatOrUp()) {
      try {
        exclusiveCores = android.os.Process.getExclusiveCores();
      } catch (RuntimeException e) {
        SbLog.loge("Exclusive Cores RuntimeException", e);
      } catch (Exception e) {
        SbLog.loge("Exclusive Cores " + e.getClass().getCanonicalName(), e);
      }

      for (int i : exclusiveCores) {
        SbLog.log(TAG,"Exclusive Core: " + i + " ");
      }
    } else {
      SbLog.log(TAG, "Cannot get exclusive cores. Only available on API 24+");
    }

    return exclusiveCores;
  }

  /*
    Sets the given rhythm as the active compose or preset rhythm
   */
  public void changeRhythm(Rhythm rhythm, boolean updateNativeNumerator) {
    // requiresSend compares object identity before the setter replaces the field, so passing the
    // active instance again skips the extra setRhythm; the setter itself already resends with the
    // native numerator updated.
    boolean requiresSend = false;

    if (!presetMode) {
      if (composeRhythm != rhythm) {
        requiresSend = true;
      }

      setComposeRhythm(rhythm);
    } else {
      if (loadRhythm != rhythm) {
        requiresSend = true;
      }

      setLoadRhythm(rhythm);
    }

    if (requiresSend) {
      setRhythm(updateNativeNumerator);
    }
  }

  /**
   * Calls from native only forward the change to devices and the engine; UI calls also store it in
   * the active rhythm. Device updates follow the same count-in hold as setRhythm.
   */
  public void changeAccent(int beat, int accent, boolean receivedFromNative) {
    if (!receivedFromNative) {
      sendDataSticky();
      if (!presetMode) {
        composeRhythm.setAccent(beat, accent);
      } else {
        loadRhythm.setAccent(beat, accent);
      }
    }

    if (isCountInEnabled) {
      if (!countInExecuting && isPlaying) {
          if (bleManager != null) {
            bleManager.setAccentChangeToAll(beat, accent);
          }

      }
    } else {
        if (bleManager != null) {
          bleManager.setAccentChangeToAll(beat, accent);
        }
    }

    nativeSetAccent(beat, accent);
  }

  /**
   * Stores into composeRhythm only, even in preset mode, and only for calls not from native; the
   * engine numerator and devices are updated in both cases.
   */
  public void changeTimeSignature(int numerator, int denominator, boolean receivedFromNative) {
    if (!receivedFromNative) {
      composeRhythm.setNumerator(numerator);
      composeRhythm.setDenominator(denominator);
      sendDataSticky();
    }
    nativeSetNumerator(numerator);

    if (bleManager != null) {
      bleManager.sendTimeSignatureToAll(numerator, denominator);
    }
  }


  /**
   * Any positive peer count marks Link connected and zero marks it disconnected; a negative count
   * leaves the flag as it was. Both connection state and peer count are then posted on EventBus.
   */
  public void changeAbletonLinkConnectionAndPeersStatus(int numPeers){
    setAbletonLinkNumPeersConnected(numPeers);

    if(numPeers == 0){
      setAbletonLinkConnected(false);
    } else if(numPeers > 0) {
      setAbletonLinkConnected(true);
    }
    broadcastAbletonLinkConnectedStatus();
    broadcastAbletonLinkNumPeersConnected();
  }

  /**
   * Plays a rhythm without touching composeRhythm, loadRhythm or the BPM field: the lists are
   * copied into fixed 16-slot arrays, missing entries stay 0 and entries past 16 are dropped, so 4
   * accents fill slots 0 to 3. stopPreListen later puts the active rhythm back.
   */
  public void preListenRhythm(float bpm, final int numerator, final int denominator, final ArrayList<Integer> subdivisions,
                              List<Integer> accentsList, boolean prePlay) {
    nativeSetBPM(bpm);

    int[] accentsArray = new int[16];
    int[] subdivisionArrayAdjusted = new int[16];

    for (int i = 0; i < 16; i++) {
      if (accentsList.size() > i) {
        int phase = accentsList.get(i);
        accentsArray[i] = phase;
      }
      if (subdivisions.size() > i) {
        subdivisionArrayAdjusted[i] = subdivisions.get(i);
      }
    }


    if (bleManager != null) {
      bleManager.setBpm(bpm);
      bleManager.sendTimeSignatureToAll(numerator, denominator);
      bleManager.sendAccentsArrayToAll(numerator, denominator, accentsArray);
      bleManager.sendSubdivisionArrayToAll(numerator, denominator, subdivisionArrayAdjusted);
    }

    nativeSetRhythm(numerator, accentsArray, subdivisionArrayAdjusted);

    // with Ableton Link connected, start with a preroll instead of playing right away
    if (prePlay) {
      if (isAbletonLinkConnected) {
        nativePreroll();
      } else {
        nativePlay(true);
      }

      if (bleManager != null) {
        bleManager.setOnOff(true);
      }
    }
  }

  /**
   * Repeats one subdivision for every beat, so numerator 4 with subdivision 2 gives [2, 2, 2, 2]
   * for devices, while the engine gets the single value.
   */
  public void preListenSubdivision(int numerator, int denominator, int subdivision) {
    int[] subdivisionArray = new int[numerator];
    for (int i = 0; i < subdivisionArray.length; i++) {
      subdivisionArray[i] = subdivision;
    }

    if (bleManager != null) {
      bleManager.sendSubdivisionArrayToAll(numerator, denominator, subdivisionArray);
    }
    nativeSetSubdivision(subdivision);
  }

  /**
   * Stops the engine and devices and resends the active rhythm, with its numerator, in place of
   * the prelistened one.
   */
  public void stopPreListen() {
    isPlaying = false;
    nativePlay(isPlaying);
    setRhythm(true);

    if (bleManager != null) {
      bleManager.setOnOff(isPlaying);
    }
  }

  /**
   * Carries the address under DEVICE_ADDRESS so receivers can tell which device was disconnected
   * on purpose.
   */
  public void broadcastIntendedDisconnection(String address) {
    Bundle extras = new Bundle();
    extras.putString("com.fendebex.pulse.DEVICE_ADDRESS", address);
    ContextUtils.createIntentAndBroadcastLocally(this, "com.fendebex.pulse.ACTION_GATT_INTENTIONALLY_DISCONNECTED", extras, null);
  }

  private void broadcastSearching(String address) {
    Bundle extras = new Bundle();
    extras.putString("com.fendebex.pulse.DEVICE_ADDRESS", address);
    ContextUtils.createIntentAndBroadcastLocally(this, "com.fendebex.pulse.ACTION_GATT_SEARCHING_STARTED", extras, null);
  }

  public void broadcastAbletonLinkNumPeersConnected(){
    EventBus.getDefault().post(new AbletonLinkNumPeersConnectedEvent(abletonLinkNumPeersConnected));
    SbLog.log("SBP num peers callback update in Java side: " + abletonLinkNumPeersConnected);
  }

  public void broadcastAbletonLinkConnectedStatus() {
    EventBus.getDefault().post(new AbletonLinkConnectedEvent(isAbletonLinkConnected));
  }

  public void broadcastKeepTappingOnSBPTap(){
    EventBus.getDefault().post(new KeepTappingSBPTapEvent());
  }


  /**
   * The only place isPreroll changes, so every preroll start or end goes through here.
   */
  public void broadcastPrerollState(boolean isPreroll) {
    this.isPreroll = isPreroll;
    EventBus.getDefault().post(new SetPrerollPlayPauseState(isPreroll));
  }

  public void broadcastStartTapTimers(int newBpm) {
    // The event carries the beat interval in ms, which the player's tap timers wait for.
    EventBus.getDefault().post(new StartTapTimersEvent(60000 / newBpm));
  }

  public void broadcastCountInState(boolean countInRunning) {
    EventBus.getDefault().post(new CountInExecutionEvent(countInRunning));
  }

  /**
   * For an accent with a known colour (index 0 to 5 and not -1000), a coloured TICK goes out with
   * accent 0's colour as DEFAULT_COLOR; an uncoloured TICK (COLOR -1000) follows for every beat.
   * Both wait delayMs. On measure 0 each runnable also sends the play position to newly connected
   * devices. A negative beat is only reported and then gets the uncoloured tick.
   */
  public void broadcastTick(int beat, int durationMs, int position, int measure, int delayMs) {
    if (beat < 0) {
      SbLog.logToCloudNonFatalIssue("accent is negative");
    }
    if (beat >= 0 && beat < tickColors.length && tickColors[beat] != -1000) {
      // tickColors holds indices into ColorUtilities.appColors, turned into colour values here.
      final int tickColor = ColorUtilities.appColors[tickColors[beat]];

      final int otherBeats = tickColors[0] != -1000 ? ColorUtilities.appColors[tickColors[0]] : -1000;
      tickHandler.postDelayed(tickHandlerRunnable = new Runnable() {
        @Override
        public void run() {
          if (measure == 0) {
            if (bleManager != null) {
              bleManager.sendPlayToNewlyConnected(position);
            }
          }

          Bundle bundle = new Bundle();
          bundle.putInt("com.fendebex.pulse.DURATION", durationMs);
          bundle.putInt("com.fendebex.pulse.MEASURE", measure);
          bundle.putInt("com.fendebex.pulse.COLOR", tickColor);
          bundle.putInt("com.fendebex.pulse.DEFAULT_COLOR", otherBeats);
          bundle.putInt("com.fendebex.pulse.ACCENT", beat);
          ContextUtils.createIntentAndBroadcastLocally(SBService.this, "com.fendebex.pulse.TICK", bundle, null);

        }}, delayMs);
    }
    tickHandler.postDelayed(tickHandlerRunnable = new Runnable() {
      @Override
      public void run() {
        if (measure == 0) {
          if (bleManager != null) {
            bleManager.sendPlayToNewlyConnected(position);
          }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("com.fendebex.pulse.DURATION", durationMs);
        bundle.putInt("com.fendebex.pulse.MEASURE", measure);
        bundle.putInt("com.fendebex.pulse.COLOR", -1000);
        bundle.putInt("com.fendebex.pulse.DEFAULT_COLOR", 0);
        bundle.putInt("com.fendebex.pulse.ACCENT", beat);
        ContextUtils.createIntentAndBroadcastLocally(SBService.this, "com.fendebex.pulse.TICK", bundle, null);

      }}, delayMs);
  }

  /**
   * Lights the torch of the first listed camera for 200 ms on Lollipop and up; any failure is
   * logged and the torch is left as it was.
   */
  public void blinkLed() {
    if (VersionUtils.INSTANCE.isLollipoOrUp()) {
      CameraManager cameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
      try {
        String cameraId = null;
        cameraId = cameraManager.getCameraIdList()[0];
        final String finalCameraId = cameraId;
        cameraManager.setTorchMode(cameraId, true);

        torchModeHandler.postDelayed(torchModeHandlerRunnable = new Runnable() {
          @Override
          public void run() {
            try {
              cameraManager.setTorchMode(finalCameraId, false);
            } catch (Exception e) {
            }
          }
        }, 200);
      } catch (Exception e) {
        SbLog.log(e);
      }
    }
  }
///////////////////////////////////////////////////////////////////////////////////////////////////
  /***  Interfaces ****/
  /** Broadcasters **/
  private void broadcastMetronomeOnOff(boolean metronomePlaying) {
    Bundle extras = new Bundle();
    extras.putBoolean("com.fendebex.pulse.METRONOME_ON_OFF", metronomePlaying);
    ContextUtils.createIntentAndBroadcastLocally(this, "com.fendebex.pulse.ACTION_METRONOME_ON_OFF", extras, null);
  }

  private void broadcastBPMChange(final float newBPM) {
    Bundle extras = new Bundle();
    extras.putFloat("com.fendebex.pulse.BPM_CHANGE", newBPM);
    ContextUtils.createIntentAndBroadcastLocally(this, "com.fendebex.pulse.BPM_RECEIVED", extras, null);
    SbLog.log(TAG, "broadcastBPMChange: " + newBPM);

  }

  public void broadcastSongSwitchChange(byte songSwitchValue) {
    Bundle extras = new Bundle();
    extras.putByte("com.fendebex.pulse.SONG_CHANGE", songSwitchValue);
    ContextUtils.createIntentAndBroadcastLocally(this, "com.fendebex.pulse.SONG_RECEIVED", extras, null);
  }

  private void broadcastAppExit() {
    ContextUtils.createIntentAndBroadcastLocally(this, "com.fendebex.pulse.APP_EXITED", null, null);
  }

  /**
   * Shows mText as a short toast when run; as with any Toast, it must run on a thread with a
   * Looper such as the main one.
   */
  private class ToastRunnable implements Runnable {
    String mText;
    String address;
    Context context;

    public ToastRunnable(Context context, String mText, String address) {
      this.mText = mText;
      this.address = address;
      this.context = context;
    }

    @Override
    public void run() {
      Toast.makeText(SBService.this.getApplicationContext(), mText, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Binder returned to bound clients
   */
  public class LocalBinder extends Binder {

    public SBService getService() {
      // Return this instance so clients can call public methods
      return SBService.this;
    }
  }

  /*************************************************************************************************
   ***** BLE code ****
   *************************************************************************************************/
  private void setupBLEManager() {
      // Takes the process-wide GattManager instance and registers this service as its listener;
      // does nothing while bleManager is set, and is called again after a firmware update to
      // rebuild it.
      if (bleManager == null) {
        bleManager = GattManager.Companion.getInstance(this);
        bleManager.setBLEListener(this);
      }
  }

  /**
   * The field is cleared before the singleton is destroyed, so every later BLE call in this
   * service sees null and skips its work.
   */
  private void destroyBleManager() {
    bleManager = null;
    GattManager.Companion.destroyInstance();
  }

  public void scanLEDevices() {
    if (bleManager != null) {
      bleManager.startScanSbDevices();
    }
  }

  @Override
  public void onDevicesScanned(ArrayList<PulseDevice> scannedDevices) {
    EventBus.getDefault().post(new ScannedDevicesEvent(scannedDevices));
  }

  @Override
  public void onDevicesUpdate() {
    sendDevicesSticky();
  }

  @Override
  public void onTickColorChanged(int id, int colorId) {
    // id indexes tickColors directly, so it has to be between 0 and 5.
    tickColors[id] = colorId;
  }

  /**
   * Flushes the session counters when a device disconnects while the metronome is stopped.
   */
  @Override
  public void onDisconnect() {
    if (!isPlaying) {
      sendMetronomeSessionToMixPanel();
    }
  }

  @Override
  public void onDeviceSaved(String address) {
    SharedPreferencesUtils.setBoolean(this, "device_added", true);
  }

  /**
   * Preset rhythm in presetMode, compose rhythm otherwise; the count-in helpers and the BLE
   * listener side read the active rhythm through this.
   */
  @Override
  public Rhythm onRhythmAsked() {
    if (presetMode) {
      return loadRhythm;
    } else {
      return composeRhythm;
    }
  }

  @Override
  public float onMetronomeTimeStampRequested(){ return nativeGetTimestamp() ;}

  @Override
  public boolean onCountInEnabledAsked() {
    return isCountInEnabled;
  }

  public boolean onMetronomeRestoredAsked() {
    return isMetronomeRestored;
  }

  @Subscribe
  public void onEvent(AbletonLinkBPMCallbackEvent event) {
    setBPMFromAbletonLinkNativeCallbackAfterDelay(event.getBpm());
  }

  /**
   * While an external MIDI clock is connected, a newly connected device gets mode 4, the same mode
   * listenToMidiStateChanges sends to all devices when the clock connects.
   */
  @Subscribe(sticky = false, priority = 0)
  public void onEvent(ConnectionEvent event) {
    if (isMidiClockInputSyncConnected) {
      if (bleManager != null) {
        bleManager.sendModeChange(event.address, 4);
      }
    }
    if (event != null && bleManager != null && bleManager.getConnectedDevices() != null) {
      bleManager.getConnectedDevices().size();
    }
  }

  /**
   * Callback called when a pulse speed is reported.
   */
  @Override
  public void onBpmPackageReceived(String address, byte[] bpmReceived) {
    // The payload starts at byte 3. Devices without float support send a big-endian 16-bit value
    // in bytes 3 and 4 (0x00, 0x78 gives 120); others use the parseBpmFromData format, whose
    // fraction is cut by the int cast (120.5 becomes 120). Unknown addresses are ignored.
    PulseDevice device = null;
    if (bleManager != null) {
      device = bleManager.getDevice(address);
    }

    if (device != null) {
      if (!device.supportsFloatingPointBPM()) {
        int bpm =
            ((bpmReceived[3] & 0xFF) << 8) |
            (bpmReceived[4] & 0xFF);
        setBpmFromDevice(address, bpm);
      } else {
        float bpm = parseBpmFromData(Arrays.copyOfRange(bpmReceived, 3, bpmReceived.length));
        setBpmFromDevice(address, (int) bpm);
      }
    }
  }

  /**
   * Callback called from long press disconnection
   */
  @Override
  public void onDisconnectPackageReceived(String address) {
    // Receivers are told first; disconnectDevice then restores the device's normal rhythm and
    // disconnects it.
    broadcastIntendedDisconnection(address);
    disconnectDevice(address);
  }

  @Override
  public void onPlayPausePackageReceived(String address, boolean play) {
    setMetronomeOnOffFromDevice(play, address);
  }

  @Override
  public void onSongSwitchPackageReceived(byte songSwitchValue) {
    broadcastSongSwitchChange(songSwitchValue);
  }

  // Called by other SBP on tap
  @Override
  public void onTapPackageReceived(String address) {
    // Taps are ignored under an external MIDI clock. The device's latency is set in the engine
    // before the tap, which is stamped with the current wall-clock time in ms and a period-to-skip
    // of 0.
    if (isMidiClockInputSyncConnected){
      return;
    }
    SbLog.log("SBP", "Tap Received from the SBP");

    broadcastKeepTappingOnSBPTap();

    long systemTime = System.currentTimeMillis();
    float latency = bleManager != null ? bleManager.getDevice(address).getLatency() : 0;
    nativeSetSBPTapLatency(latency);
    nativeTap(systemTime, 0);
  }

  @Override
  public void onWheelPackageReceived(String address, int data) {
    // Wheel turns become MIDI CC messages only when the device has wheel mapping on and an
    // external MIDI clock is connected; otherwise they are dropped.
    PulseDevice pulse = bleManager.getDevice(address);
    if(pulse!=null){
      if (pulse.midiMappingWheelEnabled && isMidiClockInputSyncConnected) {
        if (sbMidiServiceManager != null) {
          sbMidiServiceManager.sendMidiCCWheelWithDirection(data, pulse);
        }
      }
    }
  }

  /**
   * The true flag marks a reconnection, unlike connectToDeviceWithAddressNameAndShortCode which
   * passes false.
   */
  public void reconnectToDevice(final String address, final String name, final int colorCode) {
    if (bleManager != null) {
      bleManager.startConnectingToDevice(address, name, colorCode, true);
      broadcastSearching(address);
    }
  }

  /**
   * Connect to the device the user picked (not a reconnection)
   */
  public void connectToDeviceWithAddressNameAndShortCode(final String address, final String name, final int colorCode) {
    if (bleManager != null) {
      bleManager.startConnectingToDevice(address, name, colorCode, false);
      broadcastSearching(address);
    }
  }

  /**
   * Connect to last used sb device
   */
  public void connectToLastUsedDevice() {
    if (bleManager != null) {
      // A missing saved address means there is nothing to connect. The lookup runs in a posted
      // runnable; a device unknown to the BLE manager is built from stored data, and the connect
      // itself is posted 250 ms later.
      String lastDeviceConnectedAddress  = SharedPreferencesUtils.getString(this,"last_device_connected","");

      if (!lastDeviceConnectedAddress.isEmpty()) {
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            // check if device connected
            PulseDevice device = bleManager.getDevice(lastDeviceConnectedAddress);
            String lastDeviceName;
            int lastDeviceColorCode;

            // if not then fetch the data from parse and send it to connect
            if (device == null) {
             device = ParseUtilities.INSTANCE.getPulseDeviceWithNameAddressAndColorCode(lastDeviceConnectedAddress);
              lastDeviceName = device.getName();
              lastDeviceColorCode = device.getFirstColorCode();
            } else {
              lastDeviceName = device.getName();
              lastDeviceColorCode = device.getFirstColorCode();
            }

            // only connect when the device is disconnected
            if (device.getState() == 0) {
              final String connectToWithAddress = lastDeviceConnectedAddress;
              final String connectToWithName = lastDeviceName;
              final int connectToWithColorCode = lastDeviceColorCode;

              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (bleManager != null && connectToWithAddress != null && connectToWithName != null) {
                    bleManager.startConnectingToDevice(connectToWithAddress, connectToWithName, connectToWithColorCode, false);
                    broadcastSearching(connectToWithAddress);
                  }
                }
              }, 250);
            }
          }
        });
      }
    }
  }

  /**
   * Before disconnecting, the device gets the active rhythm's subdivisions and accents, replacing
   * any count-in pattern it holds.
   */
  public void disconnectDevice(String address) {
    restoreSbDConfigurationAfterCountIn(address);
    if (bleManager != null) {
      bleManager.disconnect(address);
    }
  }

  /**
   * Restoring matters only with count-in enabled, as only then can devices hold the count-in
   * pattern.
   */
  public void disconnectAllDevices() {
    if (isCountInEnabled) {
      restoreSbDConfigurationAfterCountInForAll();
    }
    if (bleManager != null) {
      bleManager.disconnectAll();
    }
  }

  public void powerOffDevice(String address) {
    if (bleManager != null) {
      bleManager.powerOff(address);
    }
  }


  public void restoreSbDConfigurationAfterCountIn(String address) {
    Rhythm rhythmConfiguration = onRhythmAsked();
    if (bleManager != null) {
      SbLog.log("SBP Count In", "Restore pulse config after Count In");

      bleManager.sendSubdivisionArray(address, rhythmConfiguration.getNumerator(),
          rhythmConfiguration.getDenominator(), rhythmConfiguration.getSubdivisions()
      );

      bleManager.sendAccentsArray(address, rhythmConfiguration.getNumerator(),
          rhythmConfiguration.getDenominator(),
          rhythmConfiguration.getAccents());
    }
  }

  public void restoreSbDConfigurationAfterCountInForAll() {
    Rhythm rhythmConfiguration = onRhythmAsked();
    if (bleManager != null) {
      SbLog.log("SBP Count In", "Restore pulse config after Count In");

      bleManager.sendSubdivisionArrayToAll(rhythmConfiguration.getNumerator(),
          rhythmConfiguration.getDenominator(), rhythmConfiguration.getSubdivisions()
      );

      bleManager.sendAccentsArrayToAll(rhythmConfiguration.getNumerator(),
          rhythmConfiguration.getDenominator(),
          rhythmConfiguration.getAccents()
      );
    }
  }

  /**
   * Count-in subdivisions and accents come from RhythmUtilities for the active rhythm's numerator
   * and are sent in the active rhythm's time signature.
   */
  private void sendSbDCountInConfigurationForAll() {
    if (bleManager != null) {

      SbLog.log("SBP Count In", "Send Count In Config to pulses");

      bleManager.sendSubdivisionArrayToAll(onRhythmAsked().getNumerator(),
          onRhythmAsked().getDenominator(),
          RhythmUtilities.getSubdivisionsForCountIn(onRhythmAsked().getNumerator())
      );

      bleManager.sendAccentsArrayToAll(onRhythmAsked().getNumerator(),
          onRhythmAsked().getDenominator(),
          RhythmUtilities.getAccentsForCountIn(onRhythmAsked().getNumerator())
      );
    }
  }

  public void sendSBPSingleVibration(){
    if(bleManager!=null){
      bleManager.sendSingleVibrationToAll(6, 0, 0);
    }
  }

  /** Timers **/
  /**
   * Starts the background timer that checks whether the service can be stopped
   */

  private void startBackgroundTimer() {
    // Round counting starts again at 1 for each new timer.
    backgroundTimerRound = 1;
    backgroundTimerJobId = BackgroundServicesUtils.Companion.startBackgroundTimers();
  }

  /**
   * Disables background timer when app becomes visible again
   */

  private void disableBackgroundTimer() {
    if (backgroundTimerJobId != -1) {
      BackgroundServicesUtils.Companion.disableBackgroundTimers(backgroundTimerJobId);

      SbLog.log("BackgroundServices", "timer disabled on round: " + backgroundTimerRound);

      backgroundTimerJobId = -1;
    }
  }

  /**
   * Restarts the background timer with the next round while the app is not visible.
   */

  private void restartBackgroundTimer() {
    // Only a running timer (job id not -1) moves to the next round, and only while the app is
    // hidden; the helper returns the new job id.
    if (!isAppVisible) {
      if (backgroundTimerJobId != -1) {

        backgroundTimerRound++;
        backgroundTimerJobId = BackgroundServicesUtils.Companion.restartBackgroundTimers(backgroundTimerJobId, backgroundTimerRound);
      }
    }
  }

  /**
   * Handle timer elapsed event using the round received from the event. Based on the
   * requirements, it fires events to appropriate interfaces.
   */
  @Subscribe
  public void onEvent(BackgroundTimerElapsedEvent timerElapsedEvent) {
    // The round from the event replaces the local count; processRequirementsForAppExit gets the
    // current activity (connections, visibility, playback, Link, MIDI) with this service as its
    // listener, and returns the job id to keep.
    backgroundTimerRound = timerElapsedEvent.getRound();
    // Check Requirements
    backgroundTimerJobId = BackgroundServicesUtils.Companion.processRequirementsForAppExit(
        backgroundTimerJobId, backgroundTimerRound, this,
        bleManager != null ? bleManager.getConnectionsCount() : 0,
        isAppVisible,
        isPlaying,
        isAbletonLinkConnected,
        VersionUtils.INSTANCE.isMarshmallowOrUp() && isMidiEnabled());
  }

  @Override
  public void powerOffAllConnectedPulses() {
    if (bleManager != null) {
      bleManager.powerOffAll();
    }
  }


  @Override
  public void powerOffAllBackgroundServices() {
    // A visible app keeps the service running, so ACTION_STOP_SERVICE and failed engine setups
    // stop it only while the app is hidden.
    if (!isAppVisible) {
      stopSBService();
    }
  }

  /**
   * Recalibrate methods
   **/
  public void recalibrateMotor(String address) {
    if (bleManager != null) {
      bleManager.sendDebugCommand(address, 1);
    }
  }

  public void recalibrateCapsense(String address) {
    if (bleManager != null) {
      bleManager.sendDebugCommand(address, 2);
    }
  }

  /**
   * Saved in preferences so the next prepare restores it; the camera is opened or released on the
   * next flashLight call.
   */
  public void setFlashLedMode(boolean isFlashing) {
    flashLed = isFlashing;
    SharedPreferencesUtils.setBoolean(this, "led_flash", flashLed);
  }

  /**
   * True only when the camera lists FOCUS_MODE_AUTO among its focus modes.
   */
  private boolean getFlashSupportsAutofocus(Camera cam) {

    List<String> flashSupportedAutofocusModes = cam.getParameters().getSupportedFocusModes();
    boolean flashSupportsAutofocus = (flashSupportedAutofocusModes != null
        && flashSupportedAutofocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO));
    return flashSupportsAutofocus;
  }

  /**
   * Prefers torch, then on, then auto; throws when the camera lists none of them, which flashLight
   * catches.
   */
  private String getFlashOnParameter() {
    List<String> flashSupportedFlashModes = cam.getParameters().getSupportedFlashModes();
    String flashOnFlashMode = "";
    if (flashSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
      flashOnFlashMode = Camera.Parameters.FLASH_MODE_TORCH;
      return flashOnFlashMode;
    } else if (flashSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
      flashOnFlashMode = Camera.Parameters.FLASH_MODE_ON;
      return flashOnFlashMode;
    } else if (flashSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
      flashOnFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
      return flashOnFlashMode;
    } else {
      throw new RuntimeException();
    }
  }

  /**
   * Prefers off, then auto, and throws when neither is listed.
   */
  private String getFlashOffParameter() {
    String flashOffFlashMode = "";
    List<String> flashSupportedFlashModes = cam.getParameters().getSupportedFlashModes();
    if (flashSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
      flashOffFlashMode = Camera.Parameters.FLASH_MODE_OFF;
      return flashOffFlashMode;
    } else if (flashSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
      flashOffFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
      return flashOffFlashMode;
    } else {
      throw new RuntimeException();
    }
  }


  /**
   * Opens the default camera only with flash mode on, no camera held and camera permission
   * granted. The preview runs on an unattached SurfaceTexture(0), so no view is needed; autofocus
   * is triggered when supported. Failures are logged and the camera is kept as far as opening got.
   */
  private void startCamera() {
    if(flashLed) {
      if (cam == null) {
        if (SBPermissionUtils.Companion.checkIfPermissionGranted(getApplicationContext(), Manifest.permission.CAMERA)) {
          try {
            cam = Camera.open();
            parameters = cam.getParameters();


            if (getFlashSupportsAutofocus(cam)) {
              parameters = cam.getParameters();

              try {
                cam.setPreviewTexture(new SurfaceTexture(0));
                cam.stopPreview();
                cam.startPreview();
                cam.autoFocus(new Camera.AutoFocusCallback() {
                  @Override
                  public void onAutoFocus(boolean success, Camera camera) {
                  }
                });
              }  catch (Exception e) {
                SbLog.loge("start camera WITH autofocus: " + e.getMessage());
              }
            }
            else {

              try {
                cam.setPreviewTexture(new SurfaceTexture(0));
                cam.stopPreview();
                cam.startPreview();
              } catch (Exception e) {
                SbLog.loge("start camera WITHOUT autofocus: " + e.getMessage());
              }
            }
          } catch (Exception e) {
            SbLog.loge("Cannot start camera " + e.getMessage());
          }
        }
      }
    }
  }

  public void stopCamera() {
    // Stops the preview and releases the camera so it can be opened again; cam is cleared so
    // startCamera reopens it next time.
    if (cam != null && parameters != null) {
      cam.stopPreview();
      cam.release();
      cam = null;
    }
  }

  /**
   * One flash per call: the first call with flash mode on only opens the camera; later calls set
   * the on mode and post a switch-off 100 ms later through handler, which exists only after
   * prepare. The switch-off applies only when the camera lists FLASH_MODE_OFF; with only AUTO the
   * flash mode is left as is.
   */
  public void flashLight() {
    if (!flashLed) {
      stopCamera();
    }
    else {
      if (cam == null) {
        startCamera();
      }
      else {
        try {
          parameters.setFlashMode(getFlashOnParameter());
          cam.setParameters(parameters);
        } catch (Exception e) {
        }

        handler.postDelayed(handlerRunnable = new Runnable() {
          @Override
          public void run() {
              if (parameters != null && cam != null) {
                  try {
                      String flashOff = getFlashOffParameter();
                      if (flashOff == Camera.Parameters.FLASH_MODE_OFF) {
                          parameters.setFlashMode(flashOff);
                          cam.setParameters(parameters);
                      }

                  } catch (Exception e) {
                  }
              }
          }
        }, 100);
      }
    }

  }

  /**
   * Updates the value used as the device start delay and the engine's latency; it is not saved to
   * preferences here.
   */
  public void adjustLatency(int progressChanged) {
    this.userSelectedLatency = progressChanged;
    nativeAdjustUserSelectedLatency(this.userSelectedLatency);
  }

  boolean isInLatencyTest;

  /**
   * Starts the metronome only if it was stopped and records that in isInLatencyTest, so ending the
   * test never stops playback the user started.
   */
  public void testLatency(boolean start) {
    if (start) {
      if (!isPlaying) {
        setMetronomeOnOff(true, false);
        isInLatencyTest = true;
      }
    } else {
      if (isInLatencyTest) {
        setMetronomeOnOff(false, false);
        isInLatencyTest = false;
      }
    }
  }

  /**
   * Disconnects all devices and tears down the BLE manager and its singleton before FotaManager
   * connects to the device; BLE methods of this service do nothing until disconnectFromFota
   * rebuilds the manager.
   */
  public void connectToFOTA(PulseDevice device, SbCompanionRequest companionRequest) {
      SbLog.log(TAG, "Firmware — connectToFota: " + device.getAddress());

    if (bleManager != null) {
      bleManager.disconnectAll();
      destroyBleManager();
    }

    fotaManager = new FotaManager(this, companionRequest);
    fotaManager.setDeviceToUpdate(device);
    fotaManager.connect(device.getAddress(), false);
  }

  /**
   * Drops the FotaManager even when none exists, recreates the BLE manager and reports the address
   * as intentionally disconnected.
   */
  public void disconnectFromFota(final String address) {
      SbLog.log(TAG, "Firmware — disconnectFromFota: " + address);
      // Destroy fotaManager
      if (fotaManager != null) {
        fotaManager.disconnect(address);
      }
      fotaManager = null;
      setupBLEManager();
      broadcastIntendedDisconnection(address);
  }


  /**
   * Sends mode 5 and disconnects the device 300 ms later, giving the mode command time to go out
   * first.
   */
  public void changeToFOTAMode(final String address){
    SbLog.log(TAG, "Firmware — changeToFOTAMode: " + address);
    if(bleManager!=null){
      bleManager.sendModeChange(address, 5);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
            if (bleManager != null) {
                bleManager.disconnect(address);
            }
        }
      },300);
    }
  }

  // region MIDI CODE

  /**
   * Initializes the listening of MIDI device changes, if the device supports MIDI
   */
  private void initMidi() {
    // Does nothing on devices without MIDI support, leaving sbMidiServiceManager null. Otherwise
    // it takes the shared manager, starts observing the MIDI state and applies the saved channel
    // (default 1) and both clock sync settings (default on).
    if (DeviceUtils.INSTANCE.deviceSupportsMidi( this )) {
      sbMidiServiceManager = SBMidiServiceManager.Companion.getInstance( this,this  );
      sbMidiStateLiveData = SBMidiStateLiveData.Companion.get();
      sbMidiServiceManager.setMidiEnabled( true );

      listenToMidiStateChanges();

      int selectedMidiChannel =
          SharedPreferencesUtils.getInt( this, "midi_channel", 1 );
      setMidiChannelSelected( selectedMidiChannel );

      boolean isMidiClockInputSyncEnabled =
          SharedPreferencesUtils.getBoolean( this,"midi_clock_input_sync_enabled", true );
      // The setter also saves the value and forwards it to the engine and the MIDI manager.
      setMidiClockInputSyncEnabled( isMidiClockInputSyncEnabled );

      boolean isMidiClockOutputSyncEnabled =
          SharedPreferencesUtils.getBoolean( this,"midi_clock_output_sync_enabled", true );
      setMidiClockOutputSyncEnabled( isMidiClockOutputSyncEnabled );
    }
  }

  /**
   * Observes (LiveData) changes in the MIDI state (SBMidiStateEnum), and responds to changes by
   * sending MIDI related messages to connected Pulse devices
   */
  private void listenToMidiStateChanges() {
    // Acts only on state edges: entering CONNECTED_WITH_EXTERNAL_SYNC refreshes the notification,
    // switches connected devices to mode 4 and turns input sync on; leaving it switches them to
    // mode 1. Repeated values within one state do nothing. The observer is tied to this service's
    // lifecycle.
    if (sbMidiStateLiveData != null) {
      sbMidiStateLiveData.observe( this, new Observer<SBMidiStateEnum>() {
        @Override
        public void onChanged(SBMidiStateEnum sbMidiStateEnum) {
          if (sbMidiStateEnum == SBMidiStateEnum.CONNECTED_WITH_EXTERNAL_SYNC) {
            if (!isMidiClockInputSyncConnected) {
              isMidiClockInputSyncConnected = true;

              refreshMetronomePlayerNotification(BPM, 0);

              // Switch already connected Pulses to MIDI sync mode
              if (bleManager != null && bleManager.getConnectionsCount() > 0) {
                bleManager.sendModeChangeToAll(4);
              }
              // check if clockInputSync is active and if not turn it on

              if (!isMidiClockInputSyncEnabled()) {
                setMidiClockInputSyncEnabled(true);
              }
            }
          } else if (isMidiClockInputSyncConnected) {
              isMidiClockInputSyncConnected = false;
              refreshMetronomePlayerNotification(BPM, 0);
            // Switch already connected Pulses back out of MIDI sync mode
            if (bleManager != null && bleManager.getConnectionsCount() > 0) {
              bleManager.sendModeChangeToAll(1);
            }
          }
        }   // sbMidiStateEnum change
      } );
    }            // sbMidiStateLiveData null check
  }

  /**
   * Enables MIDI, or disables it and releases the MIDI service manager
   * @param isMidiEnabled new value of isMidiEnabled
   */
  public void setMidiEnabled(boolean isMidiEnabled) {
    // Disabling resets the input sync flag to null, so the next initMidi applies the saved value
    // even if it equals the old one.
    if (isMidiEnabled) {
      initMidi();
    } else {
      if (sbMidiServiceManager != null) {
        sbMidiServiceManager.setMidiEnabled( false );
      }
      sbMidiServiceManager = null;
      isMidiClockInputSyncEnabled = null;
    }
  }

  /**
   * Sets the value of isMidiBleEnabled in SBMidiServiceManager
   * @param isMidiBleEnabled new value of isMidiBleEnabled
   */
  public void setMidiBleEnabled( boolean isMidiBleEnabled ) {
    if (sbMidiServiceManager != null) {
      sbMidiServiceManager.setMidiBleEnabled( isMidiBleEnabled, this );
    }
  }

  /**
   * Sets the selected MIDI channel in SBMidiServiceManager
   * @param midiChannel the new MIDI channel
   */
  public void setMidiChannelSelected( int midiChannel ) {
    if (sbMidiServiceManager != null) {
      sbMidiServiceManager.setMidiChannelSelected( midiChannel );
    }
  }

  /**
   * Sets isMidiClockInputSyncEnabled, stores it and passes it to the native engine and the
   * MIDI service manager
   * @param midiClockInputSyncEnabled new isMidiClockInputSyncEnabled value
   */
  public void setMidiClockInputSyncEnabled(boolean midiClockInputSyncEnabled) {
    // Applied only when the value changes or none is known. Without a manager the flag goes back
    // to null and initMidi is tried, which calls this method again with the just-saved value once
    // a manager exists; on devices without MIDI nothing more happens.
    if (isMidiClockInputSyncEnabled == null || isMidiClockInputSyncEnabled != midiClockInputSyncEnabled) {

      isMidiClockInputSyncEnabled = midiClockInputSyncEnabled;

      nativeSetMidiClockInputSyncEnabled(midiClockInputSyncEnabled);

        SharedPreferencesUtils.setBoolean( this,"midi_clock_input_sync_enabled", midiClockInputSyncEnabled );

      if (sbMidiServiceManager != null) {
        sbMidiServiceManager.setMidiClockInputSyncEnabled( midiClockInputSyncEnabled );
      } else {
        isMidiClockInputSyncEnabled = null;
        initMidi();
      }
    }
  }

  /**
   * Sets isMidiClockOutputSyncEnabled, stores it and passes it to the native engine
   * @param midiClockOutputSyncEnabled new isMidiClockOutputSyncEnabled value
   */
  public void setMidiClockOutputSyncEnabled(boolean midiClockOutputSyncEnabled) {
    // Same change check as input sync, but only the engine and preferences are updated.
    if (isMidiClockOutputSyncEnabled == null || isMidiClockOutputSyncEnabled != midiClockOutputSyncEnabled) {
      isMidiClockOutputSyncEnabled = midiClockOutputSyncEnabled;

      nativeSetMidiClockOutputSyncEnabled(midiClockOutputSyncEnabled);

        SharedPreferencesUtils.setBoolean( this,"midi_clock_output_sync_enabled", midiClockOutputSyncEnabled );
    }
  }

  /**
   * Sets vibration note value mapping for given Pulse and accent, if MIDI is enabled
   *
   * @param accent    given accent
   * @param noteValue given note value
   */
  public void setMidiVibrationNoteValueForAccentAndAddress( String address, int accent, int noteValue) {
    if (isMidiEnabled()) {
      if (bleManager != null) {
        bleManager.setMidiVibrationMappingNoteValueForAccent( address, accent, noteValue );
      }
    }
  }

  /**
   * Connects to or disconnects from a MIDI port as input or output.
   *
   * @param connect boolean (true == connect, false == disconnect)
   * @param midiObject MIDI port object
   * @param type SBMidiPortIoTypeEnum containing the MIDI IO port type (Input or Output)
   */
  public void connectToMidiDevice(boolean connect, SBMidiObject midiObject, SBMidiPortIoTypeEnum type) {
    if (isMidiEnabled()) {
      if (sbMidiServiceManager != null) {
        sbMidiServiceManager.connectToMidiDevice( connect, midiObject, type );
      }
    }
  }

  /**
   * Sends a MIDI note vibration to all Pulse devices
   *
   * @param midiNote MIDI note value received from external MIDI device
   */
  @Override
  public void sendVibrationToPulseForMidiNote( int midiNote ) {
    if (isMidiEnabled()) {
      if (bleManager != null) {
        bleManager.sendSingleVibrationForMidiNoteToAll( 0, midiNote );
      }
    }
  }

  /**
   * Passes the Song Position Pointer beat to the native metronome
   */
  @Override
  public void setMetronomePhaseFromSPP(float SPPBeat) {
    if (isMidiEnabled()) {
      nativeSetMetronomePhaseFromSPP(SPPBeat);
    }
  }

  /**
   * Called when a MIDI start message is received; resets the MIDI clock stream and starts the preroll
   **/
  @Override
  public void receivedMidiStart() {
    // Beat number and sync queues are cleared before the preroll, so the new MIDI run starts from
    // a fresh clock stream.
    if (isMidiEnabled()) {
      nativeResetMidiClockStreamBeatNumber();

      nativeClearMidiSyncQueues();
      setMetronomePreroll(true, false);
    }
  }

  /**
   * Called when a MIDI stop message is received
   **/

  @Override
  public void receivedMidiStop() {
    if (isMidiEnabled()) {
      // Stops as a non-native request, so the engine is told to stop as well.
      setMetronomeOnOff(false, false);

      nativeClearMidiSyncQueues();
    }
  }

  /**
   * Asks the MIDI service manager to retrieve MIDI devices
   */
  public void retrieveMidiDevices() {
    if (sbMidiServiceManager != null) {
      sbMidiServiceManager.retrieveMidiDevices();
    }
  }

  /**
   * Returns whether the MIDI state is at least ENABLED
   * (ENABLED, CONNECTED, CONNECTED_WITH_EXTERNAL_SYNC)
   * @return true if MIDI state is ENABLED or higher
   */
  private boolean isMidiEnabled() {
    // Relies on enum declaration order; any state declared after ENABLED counts as enabled.
    return sbMidiStateLiveData != null
        && sbMidiStateLiveData.getValue() != null
        && sbMidiStateLiveData.getValue().compareTo( SBMidiStateEnum.ENABLED ) >= 0;
  }

  /**
   * Returns whether the MIDI state is at least CONNECTED
   * @return true if MIDI state greater or equal than CONNECTED
   */
  private boolean isMidiConnected() {
    return sbMidiStateLiveData != null
        && sbMidiStateLiveData.getValue() != null
        && sbMidiStateLiveData.getValue().compareTo( SBMidiStateEnum.CONNECTED ) >= 0;

  }

  public boolean isMidiClockInputSyncEnabled() {
    if (isMidiClockInputSyncEnabled == null) return false;

    return isMidiClockInputSyncEnabled;
  }

  // endregion MIDI CODE

  // region Mix panel related methods

  /** Used to measure the metronome sessions **/
  private int numberOfMetronomeSessions;
  /**
   * Wall-clock start of the current playback session, set on each session start.
   */
  private long sessionStartMs;

  private long sessionTimeWithPulse;
  private long sessionTimeWithoutPulse;

  /**
   * Each start counts one session; the counters go back to zero when the stats are flushed.
   */
  private void informMetronomeSessionStart() {
    sessionStartMs = System.currentTimeMillis();

    numberOfMetronomeSessions++;
  }

  /**
   * Stats are flushed at session end only when no activity is in the foreground and no device is
   * connected; otherwise they wait for a later onDisconnect, ACTION_TRACK_SESSIONS or onDestroy.
   */
  private void informMetronomeSessionEnd() {
    int numberOfPulseConnected = 0;
    if (bleManager != null) {
      numberOfPulseConnected = bleManager.getConnectionsCount();
    }

    SbLog.log("Number of pulse connected = " + numberOfPulseConnected);

    sessionTimeWithoutPulse = System.currentTimeMillis() - sessionStartMs;

    boolean sbCompose = ((App) getApplication()).hasForegroundActivities();
    if (!sbCompose && numberOfPulseConnected == 0) {
      sendMetronomeSessionToMixPanel();
    }
  }

  private void sendMetronomeSessionToMixPanel() {
    if (numberOfMetronomeSessions > 0) {
      //Reset
      sessionTimeWithPulse = 0;
      sessionTimeWithoutPulse = 0;
      numberOfMetronomeSessions = 0;
    }
  }

  /**
   * Channels are created before the notification is built, then the service goes foreground with
   * id 101; isSoundPlaying is false while an external MIDI clock is connected, and nothing is
   * started if NotificationUtils returns null.
   */
  private void showMetronomePlayerControlNotification(float bpm, int numerator){
    NotificationUtils notificationUtils = new NotificationUtils(this);
    notificationUtils.createChannels();
    boolean isSoundPlaying = !isMidiClockInputSyncConnected;
    Notification notification = NotificationUtils.Companion.getMetronomePlayerControlNotification(this,isSoundPlaying);
    if (notification != null) {
      startForeground(101, notification);
    }
  }

  /**
   * Removing the foreground notification first lets the repost reflect the new MIDI clock state.
   */
  private void refreshMetronomePlayerNotification(float bpm, int nummerator){
    stopForeground(true);
    showMetronomePlayerControlNotification(bpm, nummerator);
  }


  // region -- Native Audio Methods/Callbacks ---------------------------------------------------------------------


  public static native int nativePlay(boolean play);

  /**
   * bufferIdentifier is the accent slot (tone + 1 in loadFloatFile), tone the tone id and beat the
   * per-beat DVC index; floatBuffer is null when DVC data is already in memory.
   */
  public static native void nativeSetFloatBuffer(float[] floatBuffer, float samplingRate,
                                                  int bufferIdentifier, int tone, int channels, int beat);

  /**
   * Returns the AudioTrack the engine plays through; createAudioEngine always passes false for the
   * ultrasound flag.
   */
  public native AudioTrack nativeCreateEngine(int version, int samplingRate,
                                              int bufferSizeInFrames, int latencyAdjustment,
                                              int uiLatencyAdjustment,
                                              boolean isUltrasoundLatencyTestRunning,
                                              int[] cores);

  public native void nativePrelisten(int accentPath, boolean play);

  public static native void nativeAdjustUserSelectedLatency(int latency);

  public static native float nativeGetTimestamp();

  public static native void nativeSetRhythm(int numerator, int[] accents, int[] subdivisions);

  public static native void nativeSetNumerator(int numerator);

  public static native void nativeSetSubdivision(int subdivision);

  public static native void nativeSetAccent(int beat, int accent);

  public static native void nativeSetCountInEnabled(boolean countInEnabled);

  public static native void nativeSetCountInBars(int countInBars);

  public static native void nativeSetCountInVoiceEnabled(boolean countInVoiceEnabled);

  public static native void nativeSetMute(boolean mute);

  public static native void nativeSetBPM(float bpm);

  public static native void nativeInitSBTickAudioStructureForDVCOnAppStart(
      int audioPathIndex, int index);

  public static native boolean nativeIsDVCLoadedInMemory();

  public native boolean nativeBootMetronomeCallback();

  public static native void nativePreroll();

  public static native void nativeShutdown();

  public static native void nativeTap(double timeMs, int periodToSkip);

  public static native void nativeSetSBPTapLatency(float latencyMs);

  public static native void nativeEnableAbletonLink(boolean enable);

  public static native int nativeNumPeersConnectedToLinkSession();

  public static native void nativeSetSBPSyncInterval(float interval);

  public static native boolean nativeIsMetronomePhaseAdjusting();

  public static native boolean nativeIsTapTimerActive();

  public static native void nativeSetMetronomePhaseFromSPP(float phase);

  public static native void nativeSetMidiClockInputSyncEnabled(boolean isMidiClockInputSyncEnabled);

  public static native void nativeSetMidiClockOutputSyncEnabled(boolean isMidiClockOutputSyncEnabled);

  public static native double nativeGetMetronomePhase();

  public static native void nativeResetMidiClockStreamBeatNumber();
  public static native void nativeClearMidiSyncQueues();


  // endregion

  // region Callbacks from native code

  /**
   * Turns the metronome preroll On and off (a preparation before play where it syncs to the bar)
   *
   * @param prerollOn true if turning preroll on, false if off
   */
  public void prerollCallback(boolean prerollOn) {
    // fromNative is true, so no new native preroll is started.
    setMetronomePreroll(prerollOn, true);
  }

  /**
   * Turns the metronome on and off
   *
   * @param playOn true if turning metronome on, false if off
   */
  public void playCallback(boolean playOn, boolean isPreroll) {
    // Equivalent to: no tap timer active, or the change comes with preroll; while a tap timer
    // runs, other native play changes are ignored.
    if (!nativeIsTapTimerActive() || (nativeIsTapTimerActive() && isPreroll)) {
      setMetronomeOnOff(playOn, true);
    }
  }

  /**
   * Starts the tap timers while the native tap timer is active
   *
   * @param newPeriod the new period
   */
  public void tapTimerCallback(float newPeriod) {
    // newPeriod is a beat period in ms: 500 gives 60 / 500 * 1000 = 120 bpm, which
    // broadcastStartTapTimers turns back into 60000 / 120 = 500 ms. Ignored when no tap timer is
    // active.
    if (nativeIsTapTimerActive()) {
      int newBpm = (int) (60f / newPeriod * 1000);
      broadcastStartTapTimers(newBpm);
    }
  }

  /**
   * Called from native code when the bpm changes
   *
   * @param newBPM the new bpm value
   */
  public void bpmCallback(final float newBPM, boolean receivedFromNative) {
    // Skips unchanged tempos and any update before a first tempo is set (BPM -1). Native changes
    // with devices connected are not pushed at once: one BPMCallbackFromAbletonLinkJob is
    // scheduled, and isSessionBPMTimerRunning blocks more jobs until
    // setBPMFromAbletonLinkNativeCallbackAfterDelay clears it. Otherwise UI and devices are
    // updated now and an AbletonLinkBPMCallbackEvent is posted, which this service also receives
    // through its own subscriber.
    if(BPM != newBPM && BPM != -1){
      BPM = newBPM;
      setBpmPrescaler(BPM);

      if (receivedFromNative && !isAppVisible) {
        restartBackgroundTimer();
      }


      HashMap<String, PulseDevice> connectedDevices = getConnectedDevices();
      if(receivedFromNative && connectedDevices!=null && connectedDevices.size()>0){
        if(!isSessionBPMTimerRunning) {
          isSessionBPMTimerRunning = true;
          BPMCallbackFromAbletonLinkJob.Companion.scheduleJob(BPM);
        }
      } else {
        setBpmToViewAndSbDevices(BPM);
        EventBus.getDefault().post(new AbletonLinkBPMCallbackEvent(newBPM));
        SbLog.log(TAG, "bpmCallback: " + BPM);
      }
    }
  }

  // Called from native code through JNI
  public void countInSBPCallback(final boolean executing) {
      // The work moves to the main looper after 30 ms. countInExecuting and the broadcast are
      // updated even without a BLE manager; only the device pattern switch needs one: count-in
      // pattern while executing, active rhythm afterwards.
      Handler handler = new Handler( Looper.getMainLooper() );
      handler.postDelayed( new Runnable() {
        @Override
        public void run() {
          broadcastCountInState( executing );
          countInExecuting = executing;

          SbLog.log("SBP",
              "countInCallback set the countinExecutingState to: " + countInExecuting);

          if (bleManager == null) return;

          if (executing) {
            sendSbDCountInConfigurationForAll();
          } else {
            restoreSbDConfigurationAfterCountInForAll();
          }
        }
      } , 30);
  }

  /**
   * Called from native code when the DVC tone files have finished loading.
   */
  public void dvcFinishedLoadingCallback() {
    SbLog.log(TAG, "DVC files finished loading!" );
  }

  /**
   * Raises the calling thread to maximum priority once. The first tick (lastMidiTimestamp 0) sends
   * a clock with timestamp 0; later ticks send only when the timestamp moved forward, so 10.0
   * after 9.5 sends and a repeated 9.5 does not, but the last timestamp is updated either way.
   */
  public void triggerMidiClockMessage(double currentTimestamp) {
    if (Thread.currentThread().getPriority() != Thread.MAX_PRIORITY) {
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    if (sbMidiServiceManager != null) {
      if (lastMidiTimestamp > 0 && ((currentTimestamp - lastMidiTimestamp) > 0)) {
        sbMidiServiceManager.sendMidiClockMessageWithTimestamp(currentTimestamp);
      } else if (lastMidiTimestamp == 0) {
        // if on first tick, always send a clock message with timestamp of 0
        sbMidiServiceManager.sendMidiClockMessageWithTimestamp(0);
      }

      lastMidiTimestamp = currentTimestamp;
    }
  }

  public void setMetronomePrerollFromJNI() {
    setMetronomePreroll(true, true);
  }

  public void setMetronomeStartFromJNI() {
    setMetronomeOnOff(true, true);
  }

  public void setMetronomeStopFromJNI() {
    setMetronomeOnOff(false, true);
  }

  // endregion


  // region data processing methods

  private float parseBpmFromData(byte[] data) {
    // Reads bytes 0 to 2 as a little-endian unsigned mantissa and byte 3 as a signed decimal
    // exponent: B0 04 00 with exponent FF (-1) gives 1200 × 10^-1 = 120.0.
    long mantissa = (long) (((0xFF & data[2]) << 16) | ((0xFF & data[0])) | (((0xFF & data[1]) << 8)));
    int exponent = data[3];
    double x = (mantissa * (Math.pow(10, exponent)));
    return (float) x;
  }
  // endregion

  // region codec methods



  private void loadFloatFile(int tone, final int beat, final int index) {
    // tone is the accent index, beat the per-beat index for DVC files and index the tone id; DVC
    // file names depend on beat, others on the accent. Tone id 4 is read from disk only when DVC
    // data is not in memory yet. The buffer holds frames × channels floats, so 4800 stereo frames
    // make 9600, and the native slot is tone + 1.
    String fileName = "";
    // DVC filename requires beat param
    String stringIndex = RhythmUtilities.getToneStringForId(index);

    if (index == Constants.sbToneIdentifier.DVC.ordinal()) {
      fileName = RhythmUtilities.getSoundFilename(stringIndex, beat);
    } else {
      fileName = RhythmUtilities.getSoundFilename(stringIndex, tone);
    }

    Wave.WavFile wavFile = null;
    int numberOfChannels = 0;
    float wavSamplingRate = 0;

    int beatToSet = tone + 1;

    float[] floatBuffer = null;

    if (index != 4 || !nativeIsDVCLoadedInMemory()) {
      try {
        wavFile = Wave.WavFile.openWavFile(this, fileName);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Wave.WavFileException e) {
        e.printStackTrace();
      }
      numberOfChannels = wavFile.getNumChannels();
      floatBuffer = new float[(int) wavFile.getNumFrames() * numberOfChannels];

      wavSamplingRate = wavFile.getSampleRate();
      try {
        wavFile.readFrames(floatBuffer, floatBuffer.length);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Wave.WavFileException e) {
        e.printStackTrace();
      }
    }

    // We need to set the Float Buffer even if it is null
    nativeSetFloatBuffer(floatBuffer, wavSamplingRate, beatToSet, index, numberOfChannels, beat);

    // No prelisten plays before audio setup; tone id 4 never prelistens here, setMetronomeTone
    // does that for the whole slot.
    if (isAudioSetup) {
      if(index!=4){
        nativePrelisten(beatToSet, false);
      }
    }
  }

  // endregion
}
