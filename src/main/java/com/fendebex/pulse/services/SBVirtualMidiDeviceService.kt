/*
 * Exposes a virtual MIDI device through Android's MidiDeviceService, routing incoming data to an
 * SBMidiFramer.
 */
package com.fendebex.pulse.services

import android.media.midi.MidiDeviceService
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiReceiver
import com.fendebex.pulse.utilities.midi.SBMidiFramer
import com.obroro.ss.commons.util.SbLog

class SBVirtualMidiDeviceService : MidiDeviceService() {
    private val TAG: String = SBVirtualMidiDeviceService::class.java.simpleName!!

    override fun onCreate() {
        super.onCreate()
        SbLog.log(TAG, "onCreate()")
    }

    /**
     * The array holds one receiver per input port, so port 0 gets an SBMidiFramer.
     */
    override fun onGetInputPortReceivers(): Array<MidiReceiver>? {
        return arrayOf(
            SBMidiFramer()
        )
    }

    override fun onDeviceStatusChanged(status: MidiDeviceStatus?) {}
}
