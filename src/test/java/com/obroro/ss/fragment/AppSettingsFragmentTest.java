/*
 * Drives MainActivity end to end under Robolectric through AppHost, which starts the activity,
 * lets simulated time pass and hands back the current activity and services. Every test begins
 * with openSettings, which marks the privacy consent as given, copies each AudioTrack write into
 * the shared sound buffer and opens the settings tab. tap sends real down and up events to the
 * window, and row scrolls a list until the wanted row has a view, so rows are reached as a user
 * reaches them. Sound is read either after simulated time (sound) or as an exact frame count
 * (play), and pitch turns samples into a frequency by counting sign changes.
 */
package com.obroro.ss.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendebex.pulse.AppHost;
import com.fendebex.pulse.AppTestBase;
import com.fendebex.pulse.services.EngineTestHook;
import com.fendebex.pulse.services.SBService;
import com.fendebex.pulse.ui.metronome.MetronomeBaseFragment;
import com.fendebex.pulse.ui.settings.app.countin.CountInSettingsFragment;
import com.obroro.fendebex.R;
import com.obroro.ss.activity.MainActivity;
import com.obroro.ss.commons.audiomanager.AudioPropertiesKt;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings tab's rows, used as the user does from the app's start: each row's switch or text
 * is tapped and what the app then does is checked - stored settings, the metronome's sound (read
 * back from the AudioTrack the engine writes), the window and the screens shown.
 */
public class AppSettingsFragmentTest extends AppTestBase {

  private final AppHost host = new AppHost();
  /**
   * The preference file the settings rows write to. Tests seed it before openSettings and read it
   * back after taps.
   */
  private final SharedPreferences prefs = host.app.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE);
  /**
   * Raw bytes of every AudioTrack write. sound() and play() reset it, so each read holds only what
   * was written since the last one.
   */
  private final ByteArrayOutputStream sound = new ByteArrayOutputStream();
  private Activity activity;

  @Test
  public void soundSwitchSilencesTheMetronome() {
    openSettings();
    tap(activity.findViewById(R.id.action_player));
    tap(activity.findViewById(R.id.playButton));
    // An absolute amplitude above 1000 proves the beat is audible before the mute, so the 0 at the
    // end is due to the switch.
    assertTrue(loudest(sound(700)) > 1000);

    tap(activity.findViewById(R.id.action_settings));
    // Row 1 of the settings list is the metronome mute switch.
    tap(row(1, R.id.switchView));
    sound(100); // written ahead before the tap

    assertTrue(prefs.getBoolean("metronome_mute", false));
    // 0 means every sample written in these 700 ms was silent.
    assertEquals(0, loudest(sound(700)));
  }

  @Test
  public void aToneChosenForAnAccentIsStoredLoadedAndPreviewed() {
    // Seeded before start, so the settings screen has to load the stored accent; id 1 shows as
    // Shaker and Tambourine.
    prefs.edit().putInt("metronome_accent_id_0", 1).commit();
    openSettings();
    assertEquals("Shaker and Tambourine", text(row(3, R.id.valueTextView)));

    tap(row(3, R.id.valueTextView));
    assertTrue(current() instanceof MetronomeToneFragment);
    assertTrue(((CheckBox) row(3, R.id.optionCheckBox)).isChecked());
    assertEquals("Shaker and Tambourine", text(row(3, R.id.optionTextView)));
    assertEquals("Escobilla", text(row(26, R.id.optionTextView)));
    tap(current().getView().findViewById(R.id.box2)); // the second accent
    // Drains what was written so far, so the next read holds only the preview started by choosing
    // the tone.
    sound(500);
    tap(row(26, R.id.optionTextView));

    // Box 2 selected the second accent, so choosing Escobilla stores id 20 under index 1, not 0.
    assertEquals(20, prefs.getInt("metronome_accent_id_1", 0));
    assertEquals(1047, pitch(sound(300)), 50); // Escobilla's second accent, previewed
  }

  @Test
  public void countInRowOpensItsPageAndTheChosenBarsAreCountedInBeforeTheBeat() {
    openSettings();
    assertEquals("Disabled", text(row(7, R.id.valueTextView)));
    tap(row(7, R.id.valueTextView));
    assertTrue(current() instanceof CountInSettingsFragment);
    tap(current().getView().findViewById(R.id.masterSwitchView));
    // The count-in page has its own list, so the three-argument row is used with that list's id.
    tap(row(R.id.countInSettingsRecyclerView, 2, R.id.checkBoxView)); // two bars
    assertTrue(prefs.getBoolean("metronome_count_in_enabled", false));
    assertEquals(2, prefs.getInt("metronome_count_in_num_bars", 0));

    activity.onBackPressed(); // to the player, as from the tone page
    host.pass(300);
    assertTrue(current() instanceof MetronomeBaseFragment);
    tap(activity.findViewById(R.id.action_settings));
    assertEquals("Enabled", text(row(7, R.id.valueTextView)));
    // Half a second of frames per beat. At 48000 Hz a beat is 24000 frames, and play(9 * beat)
    // covers eight counted-in beats plus beat one.
    int beat = AudioPropertiesKt.getSampleRate((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)) / 2;
    // two bars of the counted voice (n at 600 + 60n Hz), then beat one's accent (330 Hz)
    assertEquals(List.of(600L, 660L, 720L, 780L, 600L, 660L, 720L, 780L, 330L), pitches(play(9 * beat), beat));

    tap(row(7, R.id.valueTextView));
    tap(row(R.id.countInSettingsRecyclerView, 5, R.id.switchView)); // mute the voice
    assertFalse(prefs.getBoolean("metronome_count_in_voice_enabled", true));
    View master = current().getView().findViewById(R.id.masterSwitchView);
    tap(master);
    tap(master); // off and on again: the rows are bound anew, the voice stays muted
    // Called only for its side effect: scrolling to row 5 binds it again, and the check below
    // shows that this binding leaves the voice off.
    row(R.id.countInSettingsRecyclerView, 5, R.id.switchView);
    assertFalse(prefs.getBoolean("metronome_count_in_voice_enabled", true));
    // the count-in's own accent tone (440 Hz) instead of the voice
    assertEquals(List.of(440L, 440L, 440L, 440L, 440L, 440L, 440L, 440L, 330L), pitches(play(9 * beat), beat));
  }

  @Test
  public void displayFlashFlashesTheScreenOnEachTick() {
    openSettings();
    tap(row(5, R.id.switchView));
    assertTrue(prefs.getBoolean("screen_flash", false));
    View flash = activity.findViewById(R.id.fullScreenView);
    // There is no background until the metronome ticks, so the ColorDrawable checked below comes
    // from playing.
    assertNull(flash.getBackground());

    tap(activity.findViewById(R.id.action_player));
    tap(activity.findViewById(R.id.playButton));
    host.pass(700);

    assertTrue(flash.getBackground() instanceof ColorDrawable);
  }

  @Test
  public void screenAlwaysOnKeepsTheWindowOn() {
    openSettings();
    tap(row(13, R.id.switchView));

    assertTrue(prefs.getBoolean("screen_on", false));
    int flags = activity.getWindow().getAttributes().flags;
    // The keep-screen-on flag must be set on this activity's window, not only stored.
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  }

  @Test
  public void lightThemeRecreatesTheAppInTheLightTheme() {
    openSettings();
    // Read in the dark theme before the switch, for comparison with the recreated activity.
    int darkTick = tickColor(activity);
    tap(row(9, R.id.switchView));
    // The switch recreates the activity. Letting 100 ms pass lets that finish, and host.current()
    // then gives the new instance.
    host.pass(100);

    assertTrue(prefs.getBoolean("light_theme", false));
    Activity recreated = host.current();
    assertNotEquals(activity, recreated);
    assertNotEquals(darkTick, tickColor(recreated));
    // The expected colour is resolved from a fresh theme with LightTheme applied, independent of
    // how the activity set its own theme.
    Resources.Theme light = recreated.getResources().newTheme();
    light.applyStyle(R.style.LightTheme, true);
    TypedValue value = new TypedValue();
    light.resolveAttribute(R.attr.tickColor, value, true);
    assertEquals(value.data, tickColor(recreated));
  }

  @Test
  public void shakeToResetOffersToResetThePlayerTo120BpmInFourFour() {
    // Starting from 90 BPM and three beats makes the reset to 120 and four visible in every
    // assertion below.
    prefs.edit().putFloat("last_set_bpm", 90f).putInt("last_set_time_signature_numerator", 3).commit();
    SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
    // The shadow sensor manager is given an accelerometer, so getDefaultSensor below finds one for
    // the event's sensor.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    openSettings();
    tap(row(11, R.id.switchView));
    assertTrue(prefs.getBoolean("shake_to_reset", false));
    tap(activity.findViewById(R.id.action_player));
    host.pass(300);

    // 30 m/s² on one axis, about three times gravity, stands for a shake.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
        .setValues(new float[] {30, 0, 0}).build());
    // The shake shows a dialog, and its positive button confirms the reset.
    MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
    dialog.getActionButton(DialogAction.POSITIVE).performClick();
    host.pass(300);

    assertEquals(120f, prefs.getFloat("last_set_bpm", 0), 0);
    assertEquals(4, prefs.getInt("last_set_time_signature_numerator", 0));
    // The running service and the shown BPM value take the reset too, not only the stored
    // preferences.
    assertEquals(120f, host.service(SBService.class).BPM, 0);
    assertEquals(4, host.service(SBService.class).onRhythmAsked().getNumerator());
    assertEquals("120", text(activity.findViewById(R.id.bpmValueView)));
  }

  @Test
  public void contactRowWritesAnEmailWhereMidiIsSupportedAndTellsWhereItIsNot() {
    openSettings();
    tap(row(21, R.id.textView));
    // Without the MIDI system feature, the row starts no activity and shows a dialog instead.
    assertNull(host.nextStartedActivity());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());

    shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
    // The first dialog is closed before the second tap, which is made with MIDI now reported
    // present.
    ShadowDialog.getLatestDialog().dismiss();
    tap(row(21, R.id.textView));

    Intent chooser = host.nextStartedActivity();
    // The email is wrapped in a chooser; the ACTION_SEND intent sits in the chooser's
    // EXTRA_INTENT.
    Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, email.getAction());
    assertArrayEquals(new String[] {"contact@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
  }

  /** Starts the app past its privacy consent and opens the settings tab. */
  private void openSettings() {
    // commit() writes synchronously, so the flag is stored before the activity is started.
    host.app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("isAllowed", true).commit();
    // From here on, every buffer an AudioTrack writes is appended whole to sound.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound.write(data, 0, data.length));
    activity = host.start(new Intent(host.app, MainActivity.class));
    // 500 ms of simulated time lets startup finish before the first tap.
    host.pass(500);
    tap(activity.findViewById(R.id.action_settings));
    host.pass(300);
    assertTrue(current() instanceof AppSettingsFragment);
  }

  private androidx.fragment.app.Fragment current() {
    // The fragment in the main container is the page the user sees.
    return ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
  }

  /** The view with the given id in the shown list's row at the given position. */
  private View row(int position, int id) {
    return row(R.id.recyclerView, position, id);
  }

  private View row(int listId, int position, int id) {
    RecyclerView list = current().getView().findViewById(listId);
    // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list is
    // scrolled there and the main looper is idled for layout first.
    list.scrollToPosition(position);
    shadowOf(Looper.getMainLooper()).idle();
    return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
  }

  /** A finger's tap on the view's middle, delivered to its window as the screen does. */
  private void tap(View view) {
    // The tap lands at the view's centre in window coordinates and goes to the root view, so touch
    // dispatch picks the receiving view as it would for a real finger.
    int[] at = new int[2];
    view.getLocationInWindow(at);
    long now = SystemClock.uptimeMillis();
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      // Down and up share one time, so the press is a tap and not a long press.
      MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
      view.getRootView().dispatchTouchEvent(event);
      // Obtained events come from a pool and are returned to it.
      event.recycle();
    }
    // View posts its click handling on ACTION_UP, so the main looper is idled to let the click run
    // before the test goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  private static int tickColor(Activity activity) {
    TypedValue value = new TypedValue();
    activity.getTheme().resolveAttribute(R.attr.tickColor, value, true);
    // The resolved int colour of the theme's tickColor, so two themes can be compared.
    return value.data;
  }

  /** Lets the given time pass and takes the 16-bit samples the engine has written since last asked. */
  private short[] sound(long millis) {
    host.pass(millis);
    byte[] bytes = sound.toByteArray();
    sound.reset();
    // Two little-endian bytes make each 16-bit sample; an odd trailing byte would be dropped.
    short[] samples = new short[bytes.length / 2];
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
    // Fails the test when the engine wrote nothing in the given time.
    assertTrue(samples.length > 0);
    return samples;
  }

  private static int loudest(short[] samples) {
    int loudest = 0;
    for (short sample : samples) {
      // The sample is widened to int first, so the absolute value of -32768 is 32768 and does not
      // overflow.
      loudest = Math.max(loudest, Math.abs(sample));
    }
    return loudest;
  }

  /**
   * Plays the player, lets the engine write the given number of frames at once (not paced by the
   * clock), stops it and goes back to the settings tab.
   */
  private short[] play(int frames) {
    tap(activity.findViewById(R.id.action_player));
    // The budget is 0 while the play tap lands and the buffer is reset, so the frames counted are
    // those allowed after the reset.
    EngineTestHook.nativeSetFrameBudget(0);
    tap(activity.findViewById(R.id.playButton));
    sound.reset();
    EngineTestHook.nativeSetFrameBudget(frames);
    // Waits up to 100 steps of 50 ms, 5 s of simulated time, until frames * 2 bytes have arrived,
    // one 16-bit sample per frame.
    for (int wait = 0; wait < 100 && sound.size() < frames * 2; wait++) {
      host.pass(50);
    }
    tap(activity.findViewById(R.id.playButton));
    EngineTestHook.nativeSetFrameBudget(-1);
    // Cut to exactly frames samples; if fewer arrived, copyOf pads the rest with zeros.
    short[] samples = Arrays.copyOf(sound(0), frames);
    tap(activity.findViewById(R.id.action_settings));
    return samples;
  }

  /** The pitch of each beat's sound, to 10 Hz, the beats a given number of frames apart. */
  private List<Long> pitches(short[] samples, int beat) {
    int start = 0;
    // Leading silence is skipped, so every window starts at a beat's first non-zero sample.
    while (samples[start] == 0) {
      start++;
    }
    List<Long> pitches = new ArrayList<>();
    for (int at = start; at < samples.length; at += beat) {
      // Rounded to 10 Hz: 663.4 Hz gives 66.34, which rounds to 66, so 660.
      pitches.add(Math.round(pitch(Arrays.copyOfRange(samples, at, at + beat)) / 10) * 10);
    }
    return pitches;
  }

  /** The first sound's frequency, from its sign changes over 20 ms. */
  private double pitch(short[] samples) {
    int start = 0;
    while (samples[start] == 0) {
      start++;
    }
    int first = -1, last = -1, changes = 0;
    int rate = AudioPropertiesKt.getSampleRate((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
    // rate / 50 samples is 20 ms; a zero sample counts as positive in the sign test.
    for (int i = start + 1; i < start + rate / 50; i++) {
      if ((samples[i] < 0) != (samples[i - 1] < 0)) {
        first = first < 0 ? i : first;
        last = i;
        changes++;
      }
    }
    // changes - 1 half periods span last - first samples. For example, at 48000 Hz, 17 changes
    // over 873 samples give 16 * 48000 / 1746, about 440 Hz.
    return (changes - 1) * rate / (2.0 * (last - first));
  }
}
