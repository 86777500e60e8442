package com.fendebex.pulse.utilities.midi.common;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;

import com.obroro.ss.commons.util.SbLog;

import java.io.IOException;

/**
 * Wires an output port of a source device to an input port of a destination device. The listener
 * gets the connection, or null when a device or port could not be opened.
 */
public class MidiPortConnector {

  public interface OnPortsConnectedListener {
    void onPortsConnected(MidiDevice.MidiConnection connection, MidiDeviceInfo sourceDeviceInfo);
  }

  private static final String TAG = "MidiPortConnector";

  private final MidiManager mMidiManager;
  private MidiDevice mSourceDevice;
  private MidiDevice mDestinationDevice;
  private MidiInputPort mDestinationInputPort;
  private MidiDevice.MidiConnection mConnection;

  public MidiPortConnector(MidiManager midiManager) {
    mMidiManager = midiManager;
  }

  /**
   * Opens the destination device and its input port, then the source device, and connects the
   * source's output port to it. Callbacks arrive on the main thread.
   */
  public void connectToDevicePort(final MidiDeviceInfo sourceDeviceInfo, final int sourcePortIndex,
      final MidiDeviceInfo destinationDeviceInfo, final int destinationPortIndex,
      final OnPortsConnectedListener listener) {
    final Handler handler = new Handler(Looper.getMainLooper());
    if (destinationDeviceInfo == null) {
      fail(listener, sourceDeviceInfo, "no destination device");
      return;
    }
    mMidiManager.openDevice(destinationDeviceInfo, destination -> {
      mDestinationDevice = destination;
      mDestinationInputPort = destination == null ? null : destination.openInputPort(destinationPortIndex);
      if (mDestinationInputPort == null) {
        fail(listener, sourceDeviceInfo, "could not open input port " + destinationPortIndex);
        return;
      }
      mMidiManager.openDevice(sourceDeviceInfo, source -> {
        mSourceDevice = source;
        mConnection = source == null ? null : source.connectPorts(mDestinationInputPort, sourcePortIndex);
        if (mConnection == null) {
          fail(listener, sourceDeviceInfo, "could not connect output port " + sourcePortIndex);
        } else if (listener != null) {
          listener.onPortsConnected(mConnection, sourceDeviceInfo);
        }
      }, handler);
    }, handler);
  }

  private void fail(OnPortsConnectedListener listener, MidiDeviceInfo sourceDeviceInfo, String message) {
    SbLog.loge(TAG, message);
    close();
    if (listener != null) {
      listener.onPortsConnected(null, sourceDeviceInfo);
    }
  }

  /** Closes the connection, the port and both devices; safe to call more than once. */
  public void close() {
    try {
      if (mConnection != null) mConnection.close();
      if (mDestinationInputPort != null) mDestinationInputPort.close();
      if (mSourceDevice != null) mSourceDevice.close();
      if (mDestinationDevice != null) mDestinationDevice.close();
    } catch (IOException e) {
      SbLog.loge(TAG, e.toString());
    }
    mConnection = null;
    mDestinationInputPort = null;
    mSourceDevice = null;
    mDestinationDevice = null;
  }
}
