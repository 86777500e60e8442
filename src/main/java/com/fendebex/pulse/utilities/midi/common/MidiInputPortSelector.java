package com.fendebex.pulse.utilities.midi.common;

import android.media.midi.MidiDevice;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;

import com.obroro.ss.commons.util.SbLog;

import java.io.IOException;

/**
 * Selects an input port of a device and opens it, so the app can send MIDI to that device through
 * getMidiSender(). It lists device input ports, so it reports itself as the OUTPUT direction.
 */
public class MidiInputPortSelector extends MidiPortSelector {

  private static final String TAG = "MidiInputPortSelector";

  private MidiDevice mOpenDevice;
  private MidiInputPort mInputPort;

  public MidiInputPortSelector(MidiManager midiManager, Listener listener) {
    super(midiManager, MIDI_MANAGER_PORT_SELECTOR_TYPE_OUTPUT, listener);
  }

  /** The open port, or null while nothing is connected. */
  public MidiInputPort getMidiSender() {
    return mInputPort;
  }

  @Override
  public void onPortSelected(final MidiPortWrapper wrapper) {
    onClose();
    mMidiManager.openDevice(wrapper.getDeviceInfo(), device -> {
      if (device == null) {
        reportConnectionFailed("could not open " + wrapper.getDeviceInfo(), wrapper.getDeviceInfo());
        return;
      }
      mOpenDevice = device;
      mInputPort = device.openInputPort(wrapper.getPortIndex());
      if (mInputPort == null) {
        reportConnectionFailed("could not open input port " + wrapper.getPortIndex(), wrapper.getDeviceInfo());
      }
    }, new Handler(Looper.getMainLooper()));
  }

  @Override
  public void onClose() {
    try {
      if (mInputPort != null) mInputPort.close();
      if (mOpenDevice != null) mOpenDevice.close();
    } catch (IOException e) {
      SbLog.loge(TAG, e.toString());
    }
    mInputPort = null;
    mOpenDevice = null;
  }
}
