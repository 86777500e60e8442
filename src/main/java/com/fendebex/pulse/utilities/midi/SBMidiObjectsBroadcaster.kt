/*
 * Keeps a shared live-data list of MIDI objects in step with device events. add inserts a device
 * or overwrites equal entries, remove drops the last equal entry, and updateStatus sets a port's
 * connection status before storing or adding the device. Every lookup uses equals on SBMidiObject,
 * so equality decides what counts as the same device. With a null live data nothing is stored.
 */
package com.fendebex.pulse.utilities.midi

import com.fendebex.pulse.data.model.pojos.MidiDeviceConnectionStatus
import com.fendebex.pulse.data.model.pojos.SBMidiObject
import com.fendebex.pulse.data.model.singleton.SBMidiObjectsLiveData
import com.fendebex.pulse.ui.midi.SBMidiPortIoTypeEnum
import com.obroro.ss.commons.util.MiscUtils

class SBMidiObjectsBroadcaster(private val sbMidiObjectsLiveData: SBMidiObjectsLiveData?) {

    val TAG = this::class.java.simpleName

    fun add(newMidiDevice: SBMidiObject) {
        // Devices with this exact name are skipped and never enter the list.
        if (newMidiDevice.name != "The Metronome by Fendebex") {
            //OTHER MIDI DEVICE
            if (sbMidiObjectsLiveData?.value == null) {
                // A missing list is replaced by a new one holding only this device.
                val sbMidiObjectsArrayList = ArrayList<SBMidiObject>()
                sbMidiObjectsArrayList.add(newMidiDevice)
                sbMidiObjectsLiveData?.set(sbMidiObjectsArrayList)
            } else {
                var isMidiObjectPresent = false

                // Each equal entry is overwritten in place, so the device keeps its position
                // instead of being appended again.
                sbMidiObjectsLiveData?.value?.forEachIndexed { index, midiObject ->
                    if (midiObject == newMidiDevice) {
                        sbMidiObjectsLiveData?.setAt(index, newMidiDevice)
                        isMidiObjectPresent = true
                    }
                }

                // Appends only when no equal entry exists; off the main thread the background
                // variant is used.
                if (!isMidiObjectPresent) {
                    if (MiscUtils.isMainThread()) {
                        sbMidiObjectsLiveData?.add(newMidiDevice)
                    } else {
                        sbMidiObjectsLiveData?.addInBackground(newMidiDevice)
                    }
                }
            }
        }
    }

    fun remove(removedMidiDevice: SBMidiObject) {
        // Only the last equal entry is removed; -1 covers both a null list and an absent device.
        val removedObjectIndex: Int = sbMidiObjectsLiveData?.value?.indexOfLast {
            it == removedMidiDevice
        } ?: -1

        if (removedObjectIndex >= 0) {
            sbMidiObjectsLiveData?.removeAt(removedObjectIndex)
        }
    }

    fun updateStatus(updatedMidiDevice: SBMidiObject, newConnectionStatus: MidiDeviceConnectionStatus, portIoType: SBMidiPortIoTypeEnum) {
        // A null live data or list counts as not containing the device, which add then handles.
        val containsMidiObject = sbMidiObjectsLiveData?.value?.contains(updatedMidiDevice) ?: false

        if (!containsMidiObject) {
            // The status is set before add so that a newly stored entry already carries it.
            updatedMidiDevice.setConnectionStatusForPortIoType(portIoType, newConnectionStatus)
            add(updatedMidiDevice)

            return
        }

        // The stored entry, not the incoming object, is updated and set again at the same index so
        // observers are notified of the change.
        sbMidiObjectsLiveData?.value?.forEachIndexed { index, midiObject ->
            if (midiObject == updatedMidiDevice) {
                midiObject.setConnectionStatusForPortIoType(portIoType, newConnectionStatus)

                if (MiscUtils.isMainThread()) {
                    sbMidiObjectsLiveData?.setAt(index, midiObject)
                } else {
                    sbMidiObjectsLiveData?.setAtInBackground(index, midiObject)
                }
            }
        }
    }

}
