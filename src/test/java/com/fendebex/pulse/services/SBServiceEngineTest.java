/*
 * Each test starts SBService with the prepare intent and uses a zero frame budget to stop the
 * native engine from writing. It then grants an exact number of frames and inspects every byte the
 * AudioTrack listener captured. The audio thread appends to the capture buffer while the test
 * thread reads it, so both synchronize on that buffer. Helpers turn the bytes into 16-bit samples,
 * find tick onsets after silence and estimate a tick's pitch from its zero crossings. Timing is
 * asserted in exact frame counts, not wall-clock time, with a beat at 120 BPM being half the
 * sample rate.
 */
package com.fendebex.pulse.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.fendebex.pulse.AppTestBase;
import com.fendebex.pulse.data.model.pojos.Rhythm;
import com.fendebex.pulse.ui.metronome.MetronomeBaseFragment;
import com.fendebex.pulse.ui.metronome.eventbus.CountInExecutionEvent;
import com.obroro.ss.commons.audiomanager.AudioPropertiesKt;
import com.obroro.ss.commons.util.SharedPreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The metronome engine (native-audio-jni) through SBService as the app drives it: what the audio
 * thread writes into the AudioTrack is read back through ShadowAudioTrack. Tones (sounds/): the
 * Woodblock accents are 220, 330 and 440 Hz, Cowbell's first accent 262 Hz, DVC voice n 600 + 60n Hz.
 */
public class SBServiceEngineTest extends AppTestBase {
  private static final String PREPARE = "com.fendebex.pulse.ACTION_PREPARE";
  /**
   * Every byte the engine writes to any AudioTrack, in write order, guarded by synchronizing on
   * the stream itself.
   */
  private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
  /**
   * CountInExecutionEvent states in arrival order; it is filled only when a test registers this
   * object on EventBus.
   */
  private final List<Boolean> countIn = new ArrayList<>();
  private ServiceController<SBService> controller;
  private SBService service;
  private int rate;
  private int beat; // frames per beat at 120 BPM

  @Before
  public void setUp() {
    // Registered before the service is built, so the engine's very first write is captured too.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
      synchronized (pcm) {
        pcm.write(data, 0, data.length);
      }
    });
    EngineTestHook.nativeSetFrameBudget(0); // nothing is written until a test asks for frames
    Context context = RuntimeEnvironment.getApplication();
    rate = AudioPropertiesKt.getSampleRate((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    // 120 BPM is two beats a second, so a beat is rate / 2 frames; for example, 48000 Hz gives
    // 24000.
    beat = rate / 2;
    // Start id 1 with PREPARE runs onStartCommand as the app does before play. The last test sends
    // start id 2 to check a repeated prepare.
    controller = Robolectric.buildService(SBService.class, new Intent(PREPARE))
        .create().startCommand(0, 1);
    service = controller.get();
    // The engine outlives a service; the app's player pushes its rhythm and tempo the same way.
    service.setComposeRhythm(new Rhythm());
    // Every test starts at 120 BPM, so ticks are a beat apart unless the test changes the tempo.
    service.setBpm(120, false);
  }

  @After
  public void tearDown() {
    controller.destroy();
    EngineTestHook.nativeSetFrameBudget(-1); // back to real-time pacing for the app's other tests
  }

  /**
   * Only the count-in test subscribes, and it expects exactly true and then false.
   */
  @Subscribe
  public void onEvent(CountInExecutionEvent event) {
    countIn.add(event.getCountInState());
  }

  @Test
  public void playWritesATickEveryBeatWithTheAccentedToneOnBeatOneAndStopEndsTheWrites()
      throws Exception {
    // setMetronomeOnOff returns the resulting playing state: true here and false at the stop
    // below.
    assertTrue(service.setMetronomeOnOff(true, false));
    // Four beats at 120 BPM is two seconds of frames.
    short[] audio = frames(4L * beat);

    List<Integer> onsets = onsets(audio);
    // Offsets are measured from the first tick, so the check holds wherever playback began in the
    // first buffer.
    assertEquals(List.of(0, beat, 2 * beat, 3 * beat), relative(onsets));
    // The first tick must start within the first 256 frames written, so playback begins at once
    // rather than after a lead-in.
    assertTrue(onsets.get(0) < 256);
    // Beat one carries the 330 Hz Woodblock accent and beat two the 220 Hz one, each within 15 Hz
    // of the zero-crossing estimate.
    assertEquals(330, pitch(audio, onsets.get(0)), 15);
    assertEquals(220, pitch(audio, onsets.get(1)), 15);

    assertFalse(service.setMetronomeOnOff(false, false));
    // The buffer is cleared before a fresh beat of frames is granted, so any byte that arrives now
    // was written after the stop.
    synchronized (pcm) {
      pcm.reset();
    }
    EngineTestHook.nativeSetFrameBudget(beat);
    // There is nothing to poll for once playback has stopped, so the engine is simply given 200 ms
    // in which it could write.
    Thread.sleep(200);
    assertEquals(0, size());
  }

  @Test
  public void halvingTheTempoDoublesTheTickSpacing() throws Exception {
    // At 60 BPM a beat is rate frames, one second.
    service.setBpm(60, false);
    // onRhythmAsked already reports the new tempo before playback starts.
    assertEquals(60f, service.onRhythmAsked().getBpm(), 0);
    service.setMetronomeOnOff(true, false);
    // Three seconds holds three ticks at 60 BPM and six at 120.
    List<Integer> slow = relative(onsets(frames(3L * rate)));
    // Playback stops before the tempo changes back, so the second capture begins with a fresh
    // first tick.
    service.setMetronomeOnOff(false, false);

    service.setBpm(120, false);
    service.setMetronomeOnOff(true, false);
    List<Integer> fast = relative(onsets(frames(3L * rate)));

    assertEquals(List.of(0, rate, 2 * rate), slow);
    assertEquals(List.of(0, beat, 2 * beat, 3 * beat, 4 * beat, 5 * beat), fast);
  }

  @Test
  public void tapsHalfASecondApartSetAndBroadcast120Bpm() {
    // Collects the BPM_CHANGE extra of every BPM_RECEIVED broadcast; 0 would mean an intent
    // without that extra.
    List<Float> broadcast = new ArrayList<>();
    LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcast.add(intent.getFloatExtra("com.fendebex.pulse.BPM_CHANGE", 0));
      }
    }, new IntentFilter("com.fendebex.pulse.BPM_RECEIVED"));
    // The tempo starts at 100, so a reading of 120 can only come from the taps.
    service.setBpm(100, false);

    // Tap times are in milliseconds, 500 ms apart: 60000 / 500 = 120 BPM.
    MetronomeBaseFragment.nativeTap(100_000, 1);
    MetronomeBaseFragment.nativeTap(100_500, 1);
    MetronomeBaseFragment.nativeTap(101_000, 1);
    // Runs whatever the taps queued on the main looper before the broadcasts are checked.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(120f, service.BPM, 0);
    assertTrue(SBService.nativeIsTapTimerActive());
    assertFalse(broadcast.isEmpty());
    // Every broadcast must carry 120, not only the last, so no intermediate tempo was sent out.
    assertTrue(broadcast.stream().allMatch(bpm -> bpm == 120f));
  }

  @Test
  public void threeFourPutsTheAccentEveryThreeBeatsSubdivisionsDoubleTheTicksAndARestIsSilent()
      throws Exception {
    // In 3/4 time the accent pattern repeats every three beats.
    service.changeTimeSignature(3, 4, false);
    service.changeAccent(1, 3, false); // the second beat becomes a rest
    // Two ticks per beat, half a beat apart.
    service.setSubdivision(2);
    service.setMetronomeOnOff(true, false);
    // Six beats make two bars of 3/4.
    short[] audio = frames(6L * beat);

    List<Integer> onsets = onsets(audio);
    int half = beat / 2;
    // In half-beat units, bar one ticks at 0 and 1, is silent at 2 and 3 for the rest, and ticks
    // at 4 and 5. Bar two repeats this from 6, giving 6, 7, 10 and 11.
    assertEquals(List.of(0, half, 4 * half, 5 * half, 6 * half, 7 * half, 10 * half, 11 * half),
        relative(onsets));
    // Onsets 0 and 4 are the two bars' first beats (halves 0 and 6) with the 330 Hz accent. Onset
    // 2 is beat three (half 4) with 220 Hz.
    assertEquals(330, pitch(audio, onsets.get(0)), 15);
    assertEquals(220, pitch(audio, onsets.get(2)), 15);
    assertEquals(330, pitch(audio, onsets.get(4)), 15);
  }

  @Test
  public void countInPlaysOneBarOfCountedVoicesBeforeTheRhythm() throws Exception {
    // Registers on the default EventBus, which AppTestBase clears after the test.
    EventBus.getDefault().register(this);
    service.setCountInEnabled(true);
    service.setMetronomeOnOff(true, false);
    // One bar of count-in plus one bar of the rhythm, four beats each.
    short[] audio = frames(8L * beat);
    // Advances the main looper so events queued on it reach onEvent before the list is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

    List<Integer> onsets = onsets(audio);
    assertEquals(List.of(0, beat, 2 * beat, 3 * beat, 4 * beat, 5 * beat, 6 * beat, 7 * beat),
        relative(onsets));
    // Count-in beats two and four are voices 1 and 3: 600 + 60 × 1 = 660 Hz and 600 + 60 × 3 = 780
    // Hz, checked with a wider 25 Hz tolerance.
    assertEquals(660, pitch(audio, onsets.get(1)), 25);
    assertEquals(780, pitch(audio, onsets.get(3)), 25);
    // Onset 4 is the rhythm's own first beat, with the 330 Hz accent.
    assertEquals(330, pitch(audio, onsets.get(4)), 15);
    assertEquals(List.of(true, false), countIn);
  }

  @Test
  public void muteWritesSilenceWhilePlaying() throws Exception {
    service.setMetronomeOnOff(true, false);
    // Two ticks in two beats prove the engine is playing before it is muted.
    assertEquals(2, onsets(frames(2L * beat)).size());

    service.setMetronomeMute(true);
    short[] muted = frames(2L * beat);

    assertTrue(service.isMetronomePlaying());
    // While muted, the engine still writes the full budget, only as zeros, and keeps reporting
    // that it is playing.
    assertEquals(2L * beat, muted.length);
    for (short sample : muted) {
      assertEquals(0, sample);
    }
  }

  @Test
  public void aToneChosenForAnAccentIsPreviewedThenPlayedOnThatAccent() throws Exception {
    // Choosing the tone stores its id under the slot's preference key and plays it once as a
    // preview.
    service.setMetronomeTone(true, 0, 3); // Cowbell on the first accent slot
    assertEquals(3, SharedPreferencesUtils.getInt(service, "metronome_accent_id_0", 0));
    // The preview is a single tick of unknown length, so frames are granted until the output stops
    // growing.
    short[] preview = framesUntilQuiet();
    assertEquals(1, onsets(preview).size());
    assertEquals(262, pitch(preview, onsets(preview).get(0)), 15);

    service.setMetronomeOnOff(true, false);
    short[] audio = frames(2L * beat);
    List<Integer> onsets = onsets(audio);
    // Beat one stays at 330 Hz, while beat two, 220 Hz with the default tones, now plays the 262
    // Hz Cowbell.
    assertEquals(330, pitch(audio, onsets.get(0)), 15);
    assertEquals(262, pitch(audio, onsets.get(1)), 15);
  }

  @Test
  public void aPauseLongerThanTwoSecondsStartsANewTapSeries() {
    service.setBpm(100, false);
    // The first two taps, 500 ms apart, would mean 120. The 2500 ms gap to the third starts a new
    // series, whose 1000 ms to the fourth gives 60000 / 1000 = 60 BPM.
    MetronomeBaseFragment.nativeTap(200_000, 1);
    MetronomeBaseFragment.nativeTap(200_500, 1);
    MetronomeBaseFragment.nativeTap(203_000, 1);
    MetronomeBaseFragment.nativeTap(204_000, 1);

    assertEquals(60f, service.BPM, 0);
  }

  @Test
  public void prepareShowsThePlayerNotificationAndASecondPrepareKeepsTheRunningEngine()
      throws Exception {
    // The prepare intent alone puts the service in the foreground as notification 101, whose two
    // actions stop the service and toggle the metronome.
    assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(2, notification.actions.length);
    assertEquals("com.fendebex.pulse.ACTION_STOP_SERVICE",
        shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
    assertEquals("com.fendebex.pulse.ACTION_METRONOME_ON_OFF",
        shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

    service.setMetronomeOnOff(true, false);
    // A second start command with the same PREPARE intent must leave the running engine alone:
    // playback goes on with a tick every beat.
    controller.startCommand(0, 2);

    assertTrue(service.isMetronomePlaying());
    assertEquals(2, onsets(frames(2L * beat)).size());
  }

  /** Lets the engine write the given number of frames and returns them. */
  private short[] frames(long count) throws InterruptedException {
    // Clearing first means the returned samples hold only this budget's frames.
    synchronized (pcm) {
      pcm.reset();
    }
    // The engine writes exactly count frames and then waits; at two bytes per mono 16-bit frame,
    // the loop waits for count * 2 bytes.
    EngineTestHook.nativeSetFrameBudget(count);
    // A 10 s limit turns a stalled engine into a failed assertion that reports how far it got.
    long deadline = System.currentTimeMillis() + 10_000;
    while (size() < count * 2) {
      assertTrue("engine wrote " + size() / 2 + " of " + count + " frames",
          System.currentTimeMillis() < deadline);
      Thread.sleep(2);
    }
    return samples();
  }

  /** Lets the engine write until it has nothing left to play (a prelisten). */
  private short[] framesUntilQuiet() throws InterruptedException {
    synchronized (pcm) {
      pcm.reset();
    }
    // One second of budget is ample for a preview tick; the loop ends once the byte count has not
    // changed for 200 ms.
    EngineTestHook.nativeSetFrameBudget(rate);
    for (int last = -1; last != size(); ) {
      last = size();
      Thread.sleep(200);
    }
    // The budget goes back to zero, so nothing more is written until the next frames call.
    EngineTestHook.nativeSetFrameBudget(0);
    return samples();
  }

  private int size() {
    synchronized (pcm) {
      return pcm.size();
    }
  }

  private short[] samples() {
    byte[] bytes;
    synchronized (pcm) {
      bytes = pcm.toByteArray();
    }
    // Two bytes per 16-bit sample; an odd trailing byte would be dropped.
    short[] samples = new short[bytes.length / 2];
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
    return samples;
  }

  /** Where sound starts after at least 100 silent frames. */
  private static List<Integer> onsets(short[] audio) {
    List<Integer> onsets = new ArrayList<>();
    // Starting at 100 lets a sound in the very first sample count as an onset.
    int silent = 100;
    for (int i = 0; i < audio.length; i++) {
      // A nonzero sample after at least 100 zeros marks a new tick, so the short zero runs inside
      // a tone do not split it.
      if (audio[i] != 0 && silent >= 100) {
        onsets.add(i);
      }
      // Counts consecutive zero samples; any sound resets the count.
      silent = audio[i] == 0 ? silent + 1 : 0;
    }
    return onsets;
  }

  private static List<Integer> relative(List<Integer> onsets) {
    List<Integer> relative = new ArrayList<>();
    for (int onset : onsets) {
      // For example, onsets 130, 24130 and 48130 become 0, 24000 and 48000.
      relative.add(onset - onsets.get(0));
    }
    return relative;
  }

  /** The tone's frequency from its sign changes over its first 25 ms. */
  private double pitch(short[] audio, int onset) {
    int first = -1, last = -1, changes = 0;
    // Scans rate / 40 frames (25 ms) after the onset, stopping early at the end of the audio.
    for (int i = onset + 1; i < onset + rate / 40 && i < audio.length; i++) {
      // A sign change between neighbouring samples is a zero crossing, and a tone crosses zero
      // twice per cycle.
      if ((audio[i] < 0) != (audio[i - 1] < 0)) {
        if (first < 0) first = i;
        last = i;
        changes++;
      }
    }
    // The changes - 1 half-cycles between the first and last crossings span last - first frames.
    // For example, 24 crossings over 1150 frames at 48000 Hz give 23 × 48000 / 2300 = 480 Hz.
    return (changes - 1) * rate / (2.0 * (last - first));
  }
}
