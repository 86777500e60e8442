/*
 * Keeps one app-wide LiveData of connected PulseDevice lists, created lazily by get() and written
 * through set(). Because set() uses setValue, callers must be on the main thread, and observers
 * get each new list there.
 */
package com.fendebex.pulse.data.model.singleton

import androidx.lifecycle.MutableLiveData
import com.fendebex.pulse.utilities.sbpulse.PulseDevice

/**
 * Singleton holding the list of connected Pulse devices.
 */
class ConnectedDevicesLiveData private constructor() : MutableLiveData<List<PulseDevice>?>() {

    private val mListener: ConnectedDevicesListener = object : ConnectedDevicesListener {
        override fun onDevicesChanged(devices: List<PulseDevice>) {
            setValue(devices)
        }
    }

    override fun onActive() {}
    override fun onInactive() {}

    fun set(connectedDevices: List<PulseDevice>?) {
        instance?.setValue(connectedDevices)
    }

    companion object {
        private var instance: ConnectedDevicesLiveData? = null
        fun get(): MutableLiveData<List<PulseDevice>> {
            if (instance == null) instance = ConnectedDevicesLiveData()
            // Unchecked cast: the declared type drops the nullable list, but value can still be
            // null, e.g. before the first set or after set(null).
            return instance as MutableLiveData<List<PulseDevice>>
        }
    }
}
