package com.fendebex.pulse.utilities.midi.common;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;

/**
 * Selects an output port of a device and connects it to a fixed destination input port (the app's
 * own MIDI device), so what the device sends reaches the app. It lists device output ports, so it
 * reports itself as the INPUT direction.
 */
public class MidiOutputPortConnectionSelector extends MidiPortSelector {

  private final MidiDeviceInfo mDestinationDeviceInfo;
  private final int mDestinationPortIndex;
  private final MidiPortConnector.OnPortsConnectedListener mConnectedListener;
  private MidiPortConnector mConnector;

  public MidiOutputPortConnectionSelector(MidiManager midiManager,
      MidiDeviceInfo destinationDeviceInfo, int destinationPortIndex, Listener listener,
      MidiPortConnector.OnPortsConnectedListener connectedListener) {
    super(midiManager, MIDI_MANAGER_PORT_SELECTOR_TYPE_INPUT, listener);
    mDestinationDeviceInfo = destinationDeviceInfo;
    mDestinationPortIndex = destinationPortIndex;
    mConnectedListener = connectedListener;
  }

  @Override
  public void onPortSelected(MidiPortWrapper wrapper) {
    onClose();
    mConnector = new MidiPortConnector(mMidiManager);
    mConnector.connectToDevicePort(wrapper.getDeviceInfo(), wrapper.getPortIndex(),
        mDestinationDeviceInfo, mDestinationPortIndex, mConnectedListener);
  }

  @Override
  public void onClose() {
    if (mConnector != null) {
      mConnector.close();
      mConnector = null;
    }
  }
}
