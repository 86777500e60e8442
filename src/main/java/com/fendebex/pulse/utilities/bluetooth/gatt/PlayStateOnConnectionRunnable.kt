/*
 * When run, it calls setOnOff(false) unless no listener is set or the listener reports the
 * metronome as playing.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

class PlayStateOnConnectionRunnable(private val gattManager: GattManager) : Runnable {

    override fun run() {
        if (gattManager.listener != null && !gattManager.listener!!.isMetronomePlaying) {
            gattManager.setOnOff(false)
        }
    }
}
