/*
 * Drives the whole app through AppHost. play starts MainActivity with the privacy flag already
 * set, presses the player's play button and returns the running SBService. Each test then changes
 * the phone's call state or the audio outputs through Robolectric shadows and lets host.pass run
 * the app. The track the engine last wrote to, kept in playingOn, shows which AudioTrack is in
 * use, and the play button's selected state shows what the UI believes.
 */
package com.fendebex.pulse.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.telephony.TelephonyManager;
import android.view.View;

import com.fendebex.pulse.AppHost;
import com.fendebex.pulse.AppTestBase;
import com.obroro.fendebex.R;
import com.obroro.ss.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;

/** What the playing metronome does when the phone rings or the sound goes to another output. */
public class SBServiceInterruptionsTest extends AppTestBase {

  private final AppHost host = new AppHost();
  /**
   * Written from the audio listener and read by the test thread, hence volatile; it holds the last
   * AudioTrack that received data.
   */
  private volatile AudioTrack playingOn;
  private View playButton;

  @Test
  public void aCallPausesTheMetronomeAndHangingUpResumesIt() {
    SBService service = play();
    TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);

    // Off-hook means a call is in progress, which must pause playback and deselect the play
    // button.
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    host.pass(100);
    assertFalse(service.isMetronomePlaying());
    assertFalse(playButton.isSelected());

    // Back to idle: hanging up must resume playback and reselect the button without any tap.
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
    host.pass(100);
    assertTrue(service.isMetronomePlaying());
    assertTrue(playButton.isSelected());
  }

  @Test
  public void headphonesPluggedInRebuildTheEngineForThemAndTheMetronomePlaysOn() {
    SBService service = play();
    AudioTrack speaker = playingOn;
    AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);

    // With an added output device, ShadowOutputLatency also reports 80 ms instead of the speaker's
    // 40 ms.
    shadowOf(audio).addOutputDevice(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), true);
    host.pass(300);

    assertTrue(service.isMetronomePlaying());
    // A different AudioTrack now receives the writes, so the engine was rebuilt instead of staying
    // on the speaker's track.
    assertNotSame(speaker, playingOn);
  }

  /** Starts the app past its privacy consent and presses play on the player. */
  private SBService play() {
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> playingOn = track);
    // The isAllowed flag in the "data" preferences skips the privacy consent, and commit writes it
    // before MainActivity reads it.
    host.app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("isAllowed", true).commit();
    playButton = host.start(new Intent(host.app, MainActivity.class)).findViewById(R.id.playButton);
    host.pass(500);
    // The button's selected state shows that playback started.
    playButton.performClick();
    host.pass(300);
    assertTrue(playButton.isSelected());
    return host.service(SBService.class);
  }
}
