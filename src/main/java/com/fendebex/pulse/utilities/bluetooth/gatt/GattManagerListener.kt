/*
 * Callbacks a GattManager uses to report scanned, updated, saved or disconnected devices, to read
 * the metronome's rhythm, count-in, play, phase and preroll state and timestamp, and to set the
 * sync interval.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.fendebex.pulse.data.model.pojos.Rhythm
import com.fendebex.pulse.utilities.sbpulse.PulseDevice

interface GattManagerListener {
    fun onDevicesScanned(devices: ArrayList<PulseDevice>)
    fun onRhythmAsked(): Rhythm
    fun onCountInEnabledAsked(): Boolean
    fun onTickColorChanged(accent: Int, color: Int)
    val isMetronomePlaying: Boolean
    val isMetronomePhaseAdjusting: Boolean
    fun isMetronomeInPreroll(): Boolean
    fun onMetronomeTimeStampRequested(): Float
    fun setSBPSyncInterval(syncInterval: Float)
    fun onDevicesUpdate()
    fun onDeviceSaved(address: String)
    fun onDisconnect()
}
