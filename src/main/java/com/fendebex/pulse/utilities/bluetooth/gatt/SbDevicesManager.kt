/*
 * Keeps PulseDevice objects by address in a private map and builds views from their integer state.
 * getConnected returns devices in state 4 and active returns those not in state 0, each as a fresh
 * HashMap. State changes go through updateStatus, which writes only when the state differs and
 * drops the device from newSync on state 0. remove clears both the map and newSync. The public
 * play, disconnect, power-off and scan lists are never read or changed here.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

class SbDevicesManager {
    // device addr as key
    private val devices = HashMap<String, PulseDevice>()

    // device addr as key
    val newSync = ConcurrentHashMap<String, PulseDevice>()

    // device addr as key
    val toPlay = ArrayList<String>()

    // device addr as key
    val toDisconnect = ArrayList<String>()

    val intentionallyDisconnected = ArrayList<String>()

    val toPowerOff = ArrayList<String>()

    val scanned = ArrayList<PulseDevice>()

    fun getConnected(): HashMap<String, PulseDevice> {
        val res = HashMap<String, PulseDevice>()
        for ((key, value) in devices) {
            // 4: connected state
            if (value.state == 4) {
                res[key] = value
            }
        }
        return res
    }

    val active: HashMap<String, PulseDevice>
        get() {
            val res = HashMap<String, PulseDevice>()
            for ((key, value) in devices) {
                // 0: disconnected state
                if (value.state != 0) {
                    res[key] = value
                }
            }
            return res
        }

    fun set(device: PulseDevice) {
        val devKey = device.address
        devices[devKey] = device
    }

    fun getDevice(address: String): PulseDevice? {
        return devices[address]
    }

    fun getDevicesCount(): Int {
        return devices.size
    }

    val allNewSyncDevices: Array<PulseDevice>
        get() {
            // Copies the values into a new array, so later changes to newSync don't show in the
            // result.
            return newSync.values.toTypedArray()
        }

    fun remove(address: String) {
        devices.remove(address)
        newSync.remove(address)
    }

    fun updateStatus(address: String, status: Int): Boolean {
        val d = getDevice(address)
        // Returns false for an unknown address or an unchanged state, so callers can tell whether
        // a transition happened.
        if (d != null && d.state != status) {
            d.state = status
            set(d)
            executeForState(address, status)
            return true
        }
        return false
    }

    private fun executeForState(addr: String, state: Int) {
        // 0: disconnected state
        if (state == 0) {
            newSync.remove(addr)
        }
    }

}
