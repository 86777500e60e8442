/*
 * Starts MainActivity with an outside tempo source already in play and checks how the player
 * adapts. With Ableton Link enabled and a peer connected, a typed 700 is kept for the service but
 * shown and stored as 350 beside an "x 2" label, and a turn of the wheel keeps that factor. With
 * an external MIDI clock announced, the play, tap, wheel and bpm controls come up disabled.
 */
package com.fendebex.pulse.ui.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fendebex.pulse.AppHost;
import com.fendebex.pulse.AppTestBase;
import com.fendebex.pulse.services.SBService;
import com.fendebex.pulse.ui.abletonlink.AbletonLinkConnectedEvent;
import com.fendebex.pulse.ui.midi.eventbus.MidiShowExtSyncUIEvent;
import com.obroro.fendebex.R;
import com.obroro.ss.activity.MainActivity;
import com.obroro.ss.commons.util.SharedPreferencesUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The player under an outside tempo source: Ableton Link peers and a MIDI clock. */
public class ExternalTempoSourceTest extends AppTestBase {

  /**
   * JUnit builds a new test instance for each test method, so each test gets its own AppHost.
   */
  private final AppHost host = new AppHost();

  @Test
  public void aLinkSessionOpensTheTempoRangeTo999WithAPrescaler() {
    // Set before the activity starts, so the player comes up with Link enabled.
    SharedPreferencesUtils.setBoolean(host.app, "ableton_link_enabled", true);
    MainActivity activity = startPlayer();

    EventBus.getDefault().post(new AbletonLinkConnectedEvent(true));
    EditText bpm = activity.findViewById(R.id.bpmValueView);
    bpm.setText("700");
    bpm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    host.pass(300);

    // Worked through: 700 is typed, the wheel's ceiling is 999, the display shows 700 / 2 = 350
    // with "x 2", and last_set_bpm receives the shown 350.
    assertEquals(999, (int) ReflectionHelpers.getField(activity.findViewById(R.id.wheelView), "maximumBPM"));
    assertEquals("x 2", ((TextView) activity.findViewById(R.id.bpmPrescalerView)).getText().toString());
    assertEquals("350", bpm.getText().toString());
    assertEquals(350f, SharedPreferencesUtils.getFloat(activity, "last_set_bpm", 0), 0);

    // away and back: the player gives the session the tempo it had, not the stored half
    host.controller().pause().stop().restart().resume();
    host.pass(300);
    assertEquals(700f, host.service(SBService.class).BPM, 0f);
    assertEquals("350", bpm.getText().toString());

    // the wheel turned up: the service plays the prescaled tempo that the wheel shows
    View wheel = activity.findViewById(R.id.wheelView);
    // Half the width serves as both centre coordinates; the finger starts 100 px right of the
    // centre and follows a circle of radius 100 with a rising angle, which is a clockwise sweep on
    // a screen whose y grows downward.
    float c = wheel.getWidth() / 2f;
    long now = SystemClock.uptimeMillis();
    wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, c + 100, c, 0));
    for (double a = 0.2; a < 1.6; a += 0.2) {
      float x = c + 100 * (float) Math.cos(a);
      float y = c + 100 * (float) Math.sin(a);
      wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
    }
    host.pass(300);
    float shown = Float.parseFloat(bpm.getText().toString());
    assertTrue(shown > 350);
    // The service tempo is twice the displayed one, the same factor as the x 2 label.
    assertEquals(2 * shown, host.service(SBService.class).BPM, 0f);
  }

  @Test
  public void anExternalMidiClockLocksThePlayerControls() {
    // Posted as sticky before the activity exists, so subscribers that register while it starts
    // still receive it.
    EventBus.getDefault().postSticky(new MidiShowExtSyncUIEvent(true));
    MainActivity activity = startPlayer();

    for (int id : new int[] {R.id.playButton, R.id.tapButton, R.id.wheelView, R.id.bpmValueView}) {
      assertFalse(activity.findViewById(id).isEnabled());
    }
  }

  private MainActivity startPlayer() {
    // The isAllowed flag in the data preferences is written before start, as PlayerTest and
    // PulseDeviceTest also do.
    host.app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("isAllowed", true).commit();
    MainActivity activity = (MainActivity) host.start(new Intent(host.app, MainActivity.class));
    host.pass(500);
    return activity;
  }
}
