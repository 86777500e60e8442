package com.fendebex.pulse.utilities.midi.common;

import android.media.midi.MidiDeviceInfo;

import java.util.Objects;

/**
 * One port of a MIDI device, as listed by MidiPortSelector. Two wrappers are equal when they name
 * the same device, selector type and port index.
 */
public class MidiPortWrapper {

  private final MidiDeviceInfo mInfo;
  private final int mType;
  private final int mPortIndex;

  /**
   * @param info      device that owns the port
   * @param type      MidiPortSelector.MIDI_MANAGER_PORT_SELECTOR_TYPE_OUTPUT or _INPUT
   * @param portIndex index of the port on the device
   */
  public MidiPortWrapper(MidiDeviceInfo info, int type, int portIndex) {
    mInfo = info;
    mType = type;
    mPortIndex = portIndex;
  }

  public MidiDeviceInfo getDeviceInfo() {
    return mInfo;
  }

  public int getType() {
    return mType;
  }

  public int getPortIndex() {
    return mPortIndex;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof MidiPortWrapper)) {
      return false;
    }
    MidiPortWrapper wrapper = (MidiPortWrapper) other;
    return mType == wrapper.mType
        && mPortIndex == wrapper.mPortIndex
        && Objects.equals(mInfo, wrapper.mInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mInfo, mType, mPortIndex);
  }
}
