/*
 * Pauses the metronome when a phone call goes off-hook and restarts it when the call state returns
 * to idle. The constructor registers for call-state changes. The wasPreviouslyPlaying flag records
 * that this listener stopped playback, so only a pause it caused is undone. close unregisters the
 * listener and drops the service, after which every metronome call does nothing.
 */
package com.fendebex.pulse.utilities.sensors;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.fendebex.pulse.services.SBService;

import java.io.Closeable;

public final class SBPhoneStateListener extends PhoneStateListener implements Closeable {
  private SBService sbService;
  private boolean wasPreviouslyPlaying = false;

  public SBPhoneStateListener(SBService sbService) {
    super();
    // Initialize dependencies
    this.sbService = sbService;
    // Register listener
    TelephonyManager manager = sbService != null && sbService.getApplicationContext() != null ? (TelephonyManager) sbService.getApplicationContext()
        .getSystemService(Context.TELEPHONY_SERVICE) : null;
    // Without a service, context or telephony manager, the listener is never registered and
    // receives no call states.
    if (manager != null) {
      manager.listen(this, LISTEN_CALL_STATE);
    }
  }

  public final boolean getWasPreviouslyPlaying() {
    return wasPreviouslyPlaying;
  }

  public final void setWasPreviouslyPlaying(boolean wasPlaying) {
    wasPreviouslyPlaying = wasPlaying;
  }
  
  private final boolean isMetronomePlaying() {
    return (sbService != null && sbService.isMetronomePlaying());
  }

  private final void setMetronomeOnOff(final boolean isOn) {
    if (sbService != null) {
      sbService.setMetronomeOnOff(isOn, false);
    }
  }

  private final void stopMetronomeIfPlaying() {
    if (isMetronomePlaying()) {
      setMetronomeOnOff(false);
      wasPreviouslyPlaying = true;
    }
  }

  @Override
  public void onCallStateChanged(final int state, String incomingNumber) {
    super.onCallStateChanged(state, incomingNumber);
    switch (state) {
      case TelephonyManager.CALL_STATE_IDLE:
        // Restarts only a pause this listener caused, and skips it if playback has already been
        // started again by other means.
        if (wasPreviouslyPlaying && !isMetronomePlaying()) {
          setMetronomeOnOff(true);
          wasPreviouslyPlaying = false;
        }
        break;
      case TelephonyManager.CALL_STATE_OFFHOOK:
        // A repeated off-hook state does not touch the flag, so the pending restart is not lost.
        if (!wasPreviouslyPlaying) {
          stopMetronomeIfPlaying();
        }
        break;
      case TelephonyManager.CALL_STATE_RINGING:
        // A ringing phone leaves playback alone; it stops only once a call is off-hook.
        break;
    }
  }

  @Override
  public void close() {
    TelephonyManager manager = sbService != null && sbService.getApplicationContext() != null ? (TelephonyManager) sbService.getApplicationContext()
        .getSystemService(Context.TELEPHONY_SERVICE) : null;
    if (manager != null) {
      manager.listen(this, LISTEN_NONE);
    }
    // With the service cleared, any late callback finds nothing playing and changes nothing.
    this.sbService = null;
  }

}
