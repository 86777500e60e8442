package com.fendebex.pulse.utilities.bluetooth

import android.os.ParcelUuid

/**
 * Service UUIDs the app advertises.
 */
object BluetoothUuid {
    /** The BLE-MIDI service of the MIDI over Bluetooth Low Energy specification. */
    @JvmField
    val MIDI: ParcelUuid = ParcelUuid.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700")
}
