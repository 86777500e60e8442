/*
 * Drives MainActivity's player through its views, clicks, key presses and raw touch events. It
 * checks the results in three places: the view text, the bound SBService's state and the MY_PREFS
 * preferences. Each test begins with open(), which fills the host and activity fields that every
 * helper relies on, so calling a helper first fails on a null field. Waiting is done through
 * host.pass and Robolectric's main looper.
 */
package com.fendebex.pulse.ui.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fendebex.pulse.AppHost;
import com.fendebex.pulse.AppTestBase;
import com.fendebex.pulse.services.ParseService;
import com.fendebex.pulse.services.SBService;
import com.fendebex.pulse.ui.metronome.dialogs.SubdivisionDialog;
import com.fendebex.pulse.ui.metronome.dialogs.TimeSignatureDialog;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.obroro.fendebex.R;
import com.obroro.ss.activity.MainActivity;
import com.obroro.ss.commons.util.SharedPreferencesUtils;
import com.obroro.ss.fragment.AppSettingsFragment;
import com.obroro.ss.fragment.LibraryFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The player in MainActivity, driven as the user drives it, against the real SBService and engine. */
public class PlayerTest extends AppTestBase {

  /**
   * Both fields are set by open() and stay null until then.
   */
  private AppHost host;
  private MainActivity activity;

  /**
   * Marks isAllowed in the data preferences before start, runs host.pass(400) so the player and
   * its services can come up, and returns the SBService the host has bound.
   */
  private SBService open() {
    host = new AppHost();
    host.app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("isAllowed", true).commit();
    activity = (MainActivity) host.start(new Intent(host.app, MainActivity.class));
    host.pass(400);
    return host.service(SBService.class);
  }

  /**
   * The preference file where the tests find last_set_bpm, last_set_time_signature_numerator and
   * last_set_subdivision.
   */
  private SharedPreferences prefs() {
    return host.app.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE);
  }

  /**
   * The cast to T is unchecked, so asking for the wrong view type fails with a ClassCastException
   * at the caller's assignment.
   */
  private <T extends View> T view(int id) {
    return activity.findViewById(id);
  }

  private Fragment shown() {
    return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
  }

  private void tab(int id) {
    view(id).performClick();
    host.pass(300);
  }

  private void touch(View v, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /**
   * Enter is dispatched as a key-down only, and that is what makes the bpm field take the typed
   * text.
   */
  private void typeBpm(String text) {
    TextView bpm = view(R.id.bpmValueView);
    bpm.setText(text);
    bpm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    host.pass(100);
  }

  /**
   * An interrupt becomes an AssertionError, so the test fails rather than carrying on after a
   * short wait.
   */
  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void mainScreenShowsThePlayerBindsTheServicesAndSwitchesTabs() {
    SBService service = open();
    assertTrue(shown() instanceof MetronomeBaseFragment);
    assertNotNull(service);
    assertNotNull(host.service(ParseService.class));
    view(R.id.playButton).performClick();
    assertTrue(service.isMetronomePlaying());
    tab(R.id.action_library);
    assertTrue(shown() instanceof LibraryFragment);
    assertFalse(service.isMetronomePlaying());
    tab(R.id.action_settings);
    assertTrue(shown() instanceof AppSettingsFragment);
    tab(R.id.action_player);
    assertTrue(shown() instanceof MetronomeBaseFragment);
    // the new player's compose/load switch replaces the old one in the activity's toolbar
    ViewGroup toolbar = view(R.id.toolbar);
    // Counts only the toolbar's direct LoadNavigationView children; exactly one means the switch
    // was replaced, not added again, when the player tab came back.
    int switches = 0;
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      switches += toolbar.getChildAt(i) instanceof LoadNavigationView ? 1 : 0;
    }
    assertEquals(1, switches);
  }

  @Test
  public void playButtonStartsAndStopsTheEngine() {
    SBService service = open();
    View play = view(R.id.playButton);
    play.performClick();
    host.pass(200);
    assertTrue(play.isSelected());
    assertTrue(service.isMetronomePlaying());
    assertTrue(MetronomeBaseFragment.nativeGetMetronomeState());
    play.performClick();
    host.pass(200);
    assertFalse(play.isSelected());
    assertFalse(service.isMetronomePlaying());
    assertFalse(MetronomeBaseFragment.nativeGetMetronomeState());
  }

  @Test
  public void bpmFollowsTheWheelTheArrowsAndTypedInput() {
    SBService service = open();
    TextView bpm = view(R.id.bpmValueView);
    assertEquals("120", bpm.getText().toString());
    assertEquals(120f, service.BPM, 0f);

    View wheel = view(R.id.wheelView);
    float c = wheel.getWidth() / 2f;
    touch(wheel, MotionEvent.ACTION_DOWN, c + 100, c);
    touch(wheel, MotionEvent.ACTION_MOVE, c + 100, c); // a finger still in the same millisecond
    host.pass(100);
    assertEquals("120", bpm.getText().toString());
    // Sweeps the finger clockwise on a circle of radius 100 around the wheel's centre, which must
    // raise the tempo above 120.
    for (double a = 0.2; a < 1.6; a += 0.2) {
      touch(wheel, MotionEvent.ACTION_MOVE, c + 100 * (float) Math.cos(a), c + 100 * (float) Math.sin(a));
    }
    host.pass(100);
    float turned = Float.parseFloat(bpm.getText().toString());
    assertTrue(turned > 120);
    assertEquals(turned, service.BPM, 0f);

    // Each arrow acts on ACTION_DOWN alone: right once gives turned + 1, and left twice then gives
    // turned + 1 - 2 = turned - 1.
    touch(view(R.id.rightArrowView), MotionEvent.ACTION_DOWN, 1, 1);
    assertEquals(turned + 1, service.BPM, 0f);
    touch(view(R.id.leftArrowView), MotionEvent.ACTION_DOWN, 1, 1);
    touch(view(R.id.leftArrowView), MotionEvent.ACTION_DOWN, 1, 1);
    assertEquals(turned - 1, service.BPM, 0f);
    // The text must be the integer turned - 1, so this passes only if the wheel landed on a whole
    // bpm.
    assertEquals(String.valueOf((int) turned - 1), bpm.getText().toString());

    typeBpm("150");
    assertEquals("150", bpm.getText().toString());
    assertEquals(150f, service.BPM, 0f);
    assertEquals(150f, prefs().getFloat("last_set_bpm", 0), 0f);
    // Out-of-range typing is clamped: 10 becomes 20 and 500 becomes 400, with the text showing the
    // clamped value.
    typeBpm("10");
    assertEquals(20f, service.BPM, 0f);
    typeBpm("500");
    assertEquals(400f, service.BPM, 0f);
    assertEquals("400", bpm.getText().toString());
  }

  @Test
  public void composeStripDialogsAndAccentsReachTheServiceAndAreStored() {
    SBService service = open();
    TextView timeSignature = view(R.id.composeTimeSignatureButton);
    timeSignature.performClick();
    // Only one picker step is taken, so the 5 asserted below lies one place from the numerator the
    // player started with.
    pickNext(R.id.numeratorPicker, TimeSignatureDialog.class);
    assertEquals(5, service.onRhythmAsked().getNumerator());
    assertEquals("5/4", timeSignature.getText().toString());
    assertEquals(5, prefs().getInt("last_set_time_signature_numerator", 0));

    TextView subdivisionButton = view(R.id.composeSubdivisionButton);
    subdivisionButton.performClick();
    pickNext(R.id.testId, SubdivisionDialog.class);
    // The default of 1 makes a missing key count as unchanged, so the next check also fails if
    // nothing was saved.
    int subdivision = prefs().getInt("last_set_subdivision", 1);
    assertTrue(subdivision != 1);
    assertEquals(subdivision, service.onRhythmAsked().getSubdivisions()[0]);
    // The label is looked up from RhythmUtilities with denominator 4 and the saved identifier.
    assertEquals(RhythmUtilities.getStringForDenominatorAndSubdivisionIdentifier(4, subdivision),
        subdivisionButton.getText().toString());

    ViewGroup accents = view(R.id.composeAccentView);
    accents.getChildAt(1).performClick();
    assertEquals(1, service.onRhythmAsked().getAccents()[1]);
    assertEquals(1, SharedPreferencesUtils.getAccents(activity)[1]);
  }

  /** Opens the dialog's picker one value further, as a press of the down key does, and closes it. */
  private void pickNext(int pickerId, Class<? extends DialogFragment> type) {
    // Gives the dialog time to show under the tag "dialog", which is how it is found next.
    host.pass(300);
    DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    assertTrue(type.isInstance(dialog));
    NumberPicker picker = dialog.getDialog().findViewById(pickerId);
    picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
    // Ten steps of 50 ms, 500 ms in all, with computeScroll called by hand after each so the
    // picker's scroll animation advances and settles on the next value.
    for (int frame = 0; frame < 10; frame++) {
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      picker.computeScroll();
    }
    host.pass(600);
    dialog.getDialog().findViewById(R.id.doneButton).performClick();
    host.pass(300);
  }

  @Test
  public void lastSettingsAreRestoredWhenThePlayerOpens() {
    // Written before open(), so the player starts from 90 bpm and a numerator of 3 instead of its
    // defaults.
    RuntimeEnvironment.getApplication().getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE).edit()
        .putFloat("last_set_bpm", 90f).putInt("last_set_time_signature_numerator", 3).commit();
    SBService service = open();
    assertEquals(90f, service.BPM, 0f);
    assertEquals(3, service.onRhythmAsked().getNumerator());
    assertEquals("90", ((TextView) view(R.id.bpmValueView)).getText().toString());
    assertEquals("3/4", ((TextView) view(R.id.composeTimeSignatureButton)).getText().toString());
  }

  @Test
  public void tapTempoShowsKeepTappingAndSetsTheBpm() {
    SBService service = open();
    // frames drawn meanwhile leave the clock alone, so the taps' timers see the gaps the taps had
    ShadowChoreographer.setPaused(true);
    View keepTapping = view(R.id.keepTappingView);
    // Sized 5 so that taps 1 to 4 index the arrays by their own number.
    long[] before = new long[5];
    long[] after = new long[5];
    for (int tap = 1; tap <= 4; tap++) {
      // the tap timers wait about two beats after the second tap before they start the metronome
      if (tap < 4) {
        assertFalse(service.isMetronomePlaying());
      }
      before[tap] = System.currentTimeMillis();
      touch(view(R.id.tapButton), MotionEvent.ACTION_DOWN, 1, 1);
      after[tap] = System.currentTimeMillis();
      assertEquals(tap < 4 ? View.VISIBLE : View.GONE, keepTapping.getVisibility());
      sleep(300);
      ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertTrue(service.isMetronomePlaying());
    // the tempo of the four taps, whose times lie between before and after
    assertTrue(service.BPM >= 180000f / (after[4] - before[1]) - 0.1f);
    // Four taps make three beats, so bpm = 3 × 60000 / span = 180000 / span. The widest span,
    // after[4] - before[1], gives the lower bound and the narrowest, before[4] - after[1], the
    // upper one, each with 0.1 slack; a 1800 ms span, for instance, gives 100 bpm.
    assertTrue(service.BPM <= 180000f / (before[4] - after[1]) + 0.1f);
    assertEquals(RhythmUtilities.getBpmAsPresentableString(service.BPM),
        ((TextView) view(R.id.bpmValueView)).getText().toString());
  }
}
