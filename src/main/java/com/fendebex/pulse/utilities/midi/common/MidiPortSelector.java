/*
 * Keeps the list of selectable MIDI ports for one direction, plus a set of busy ports and the
 * current selection, and reports changes to a Listener. An output selector lists each device's
 * input ports; an input selector lists its output ports. The constructor registers this object for
 * device callbacks on the main looper and then replays every current device through onDeviceAdded,
 * so the list is filled before it returns. Added, removed and status-change callbacks update the
 * list and busy set; connectTo marks matching ports as current and passes them to the subclass
 * through onPortSelected. The app's own device is found by its name: it is kept out of the list,
 * and its port 0 state is reported as the app's connection state.
 */
package com.fendebex.pulse.utilities.midi.common;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.IntDef;

import com.fendebex.pulse.data.model.pojos.SBMidiObject;
import com.fendebex.pulse.data.model.pojos.state.SBMidiStateEnum;
import com.fendebex.pulse.ui.midi.SBMidiPortIoTypeEnum;
import com.obroro.ss.commons.util.SbLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

public abstract class MidiPortSelector extends MidiManager.DeviceCallback {

  @IntDef({MIDI_MANAGER_PORT_SELECTOR_TYPE_OUTPUT, MIDI_MANAGER_PORT_SELECTOR_TYPE_INPUT})
  @Retention(RetentionPolicy.SOURCE)
  public @interface MidiPortSelectorType {}

  public static final int MIDI_MANAGER_PORT_SELECTOR_TYPE_OUTPUT = 1;
  public static final int MIDI_MANAGER_PORT_SELECTOR_TYPE_INPUT = 2;

  public interface Listener {
    /**
     * Called when a MIDI device is added to the system.
     */
    void onDeviceAdded(MidiDeviceInfo info, SBMidiPortIoTypeEnum ioPortType);

    /**
     * Called when a MIDI device is removed from the system.
     */
    void onDeviceRemoved(MidiDeviceInfo info, SBMidiPortIoTypeEnum ioPortType);

    void onDeviceConnected(MidiDeviceInfo info, SBMidiPortIoTypeEnum ioPortType);

    void onConnectionFailed(MidiDeviceInfo info, SBMidiPortIoTypeEnum sbMidiPortIoTypeEnum);

    void onDeviceBusy(boolean shouldShowAlert, MidiDeviceInfo info, SBMidiPortIoTypeEnum ioPortType);

    void onAppMidiConnectionStatusChanged(SBMidiStateEnum SBMidiStateEnum);
  }

  MidiManager mMidiManager;

  private MidiPortWrapper mCurrentWrapper;
  private HashSet<MidiPortWrapper> mBusyPorts = new HashSet<>();

  Listener mListener = null;

  /**
   * Stays UNKNOWN if the constructor gets a selector type other than the two constants.
   */
  private SBMidiPortIoTypeEnum midiPortIoType = SBMidiPortIoTypeEnum.UNKNOWN;
  private int midiPortSelectorType = MIDI_MANAGER_PORT_SELECTOR_TYPE_INPUT;

  private ArrayList<MidiPortWrapper> midiPortWrappers = new ArrayList<>();

  public MidiPortSelector(MidiManager midiManager, @MidiPortSelectorType int midiPortSelectorType,
      Listener listener) {
    this.midiPortSelectorType = midiPortSelectorType;

    mMidiManager = midiManager;
    mListener = listener;

    if (this.midiPortSelectorType == MIDI_MANAGER_PORT_SELECTOR_TYPE_OUTPUT) {
      midiPortIoType = SBMidiPortIoTypeEnum.OUTPUT;
    } else if (this.midiPortSelectorType == MIDI_MANAGER_PORT_SELECTOR_TYPE_INPUT) {
      midiPortIoType = SBMidiPortIoTypeEnum.INPUT;
    }

    // Passing a main-looper Handler makes the add, remove and status callbacks run on the main
    // thread.
    mMidiManager.registerDeviceCallback(this, new Handler(Looper.getMainLooper()));

    // Devices that were already attached before registration produce no add callback, so they are
    // fed through the same path by hand.
    for (MidiDeviceInfo info : mMidiManager.getDevices()) {
      onDeviceAdded(info);
    }
  }

  public abstract void onPortSelected(MidiPortWrapper port);

  public void clearSelection() {
    mCurrentWrapper = null;
  }

  public abstract void onClose();

  /**
   * The direction is flipped because the app sends into a device's input port and reads from its
   * output port. For example, a device with 2 input ports and 1 output port yields 2 wrappers for
   * an output selector and 1 for an input selector.
   */
  private int getInfoPortCount(MidiDeviceInfo info) {
    return (midiPortSelectorType == MIDI_MANAGER_PORT_SELECTOR_TYPE_OUTPUT) ? info.getInputPortCount()
        : info.getOutputPortCount();
  }

  @Override
  public void onDeviceAdded(MidiDeviceInfo info) {
    int portCount = getInfoPortCount(info);
    // The Listener is told once per port, so a device with three matching ports produces three
    // onDeviceAdded calls.
    for (int i = 0; i < portCount; i++) {

      // Exclude app itself
      if (!Objects.equals(new SBMidiObject(info).getName(), "The Metronome by Fendebex")) {
        midiPortWrappers.add(new MidiPortWrapper(info, midiPortSelectorType, i));

        if (mListener != null) {
          mListener.onDeviceAdded(info, midiPortIoType);
        }
      }
    }
  }

  @Override
  public void onDeviceRemoved(MidiDeviceInfo info) {
    int portCount = getInfoPortCount(info);
    for (int i = 0; i < portCount; i++) {
      // A fresh wrapper for the same device, type and port index is built so that removal and the
      // selection check can match by the wrapper's equals.
      MidiPortWrapper wrapper = new MidiPortWrapper(info, midiPortSelectorType, i);
      MidiPortWrapper currentWrapper = mCurrentWrapper;

      midiPortWrappers.remove(wrapper);

      if (mListener != null) {
        mListener.onDeviceRemoved(info, midiPortIoType);
      }

      // If the removed port was selected, the selection is dropped so connectTo has to pick again.
      if (wrapper.equals(currentWrapper)) {
        clearSelection();
      }
    }
  }

  /**
   * Called when a MIDI device changes state.
   * Note that this will be called when a device is opened or closed,
   * so it should avoid calling {@link MidiManager#openDevice} from within this call.
   *
   * @param status MidiDeviceStatus object indicating which ports are open.
   */
  @Override
  public void onDeviceStatusChanged(MidiDeviceStatus status) {

    if (status == null || status.getDeviceInfo() == null) {
      return;
    }

    // For the app's own device, port 0 state maps to the app's connection state. An open input
    // means external sync. Handling then returns, so the app's own device is never tracked as
    // busy.
    if (Objects.equals(new SBMidiObject(status.getDeviceInfo()).getName(), "The Metronome by Fendebex")) {
      if (mListener == null) { return; }
      try {
        // An open input port is checked first, so it wins over open output ports. An
        // ArrayIndexOutOfBoundsException is logged and no state is reported.
        if (status.isInputPortOpen(0)) {
          this.mListener.onAppMidiConnectionStatusChanged(SBMidiStateEnum.CONNECTED_WITH_EXTERNAL_SYNC);
        } else if (status.getOutputPortOpenCount(0) > 0) {
          this.mListener.onAppMidiConnectionStatusChanged(SBMidiStateEnum.CONNECTED);
        } else {
          this.mListener.onAppMidiConnectionStatusChanged(SBMidiStateEnum.UNKNOWN);
        }
      } catch (ArrayIndexOutOfBoundsException e) {
        SbLog.log("MidiPortSelector", e.toString());
        return;
      }
      return;
    }

    MidiDeviceInfo info = status.getDeviceInfo();

    // Busy tracking runs only for output selectors. Input selectors act here only on the app's own
    // device.
    if (midiPortSelectorType == MIDI_MANAGER_PORT_SELECTOR_TYPE_OUTPUT) {
      int portCount = info.getInputPortCount();
      for (int i = 0; i < portCount; i++) {
        MidiPortWrapper wrapper = new MidiPortWrapper(info, midiPortSelectorType, i);
        if (status.isInputPortOpen(i)) {
          // A port already marked busy is skipped, so the Listener is told only on the change from
          // closed to open.
          if (mBusyPorts.contains(wrapper)) {
            continue;
          }
          mBusyPorts.add(wrapper);
          midiPortWrappers.remove(wrapper);
          // An opened port that is the current selection counts as this app's connection
          // succeeding. Any other opened port is shown to the user as busy.
          if (!wrapper.equals(mCurrentWrapper)) {
            if (mListener != null) {
              mListener.onDeviceBusy(true, info, midiPortIoType);
            }
          } else {
            if (mListener != null) {
              mListener.onDeviceConnected(info, midiPortIoType);
            }
          }
        } else {
          // A closed port matters only if it was marked busy: it goes back into the list and the
          // busy alert is cleared.
          if (mBusyPorts.remove(wrapper)) {

            // If not itself
            if (!Objects.equals(new SBMidiObject(info).getName(), "The Metronome by Fendebex")) {
              midiPortWrappers.add(wrapper);

              if (mListener != null) {
                mListener.onDeviceBusy(false, info, midiPortIoType);
              }
            }
          }
        }
      }
    }
  }


  /**
   * Ports are matched by device name and selector type, not by object identity. Each match becomes
   * current in turn, so a device with two matching ports triggers onPortSelected twice and leaves
   * the last one, in list order, selected. A null info matches nothing.
   */
  public void connectTo(MidiDeviceInfo info) {
    for (MidiPortWrapper wrapper : midiPortWrappers) {
      if (info == null
          || !Objects.equals(new SBMidiObject(wrapper.getDeviceInfo()).getName(),
          new SBMidiObject(info).getName())
          || wrapper.getType() != midiPortSelectorType) {
        continue;
      }

      mCurrentWrapper = wrapper;
      onPortSelected(wrapper);
    }
  }

  /**
   * The failure is logged and reported to the Listener, tagged with this selector's direction.
   */
  public void reportConnectionFailed(String message, MidiDeviceInfo info) {
    SbLog.loge("MidiTools", message);
    if (mListener != null) {
      mListener.onConnectionFailed(info, midiPortIoType);
    }
  }

  /**
   * Delegates only to the subclass's onClose; what gets released is up to the subclass.
   */
  public void close() {
    onClose();
  }
}
