package com.fendebex.pulse;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Robolectric's AudioManager with the one answer it lacks: Android reports the output latency of
 * the current route, where Robolectric answers 0 for all. Here the built-in speaker has 40 ms and
 * a route through an added output device (headphones, Bluetooth...) 80 ms. Registered for every
 * test in robolectric.properties.
 */
@Implements(AudioManager.class)
public class ShadowOutputLatency extends ShadowAudioManager {

  @Implementation
  protected int getOutputLatency(int streamType) {
    return getDevices(AudioManager.GET_DEVICES_OUTPUTS).length == 0 ? 40 : 80;
  }
}
