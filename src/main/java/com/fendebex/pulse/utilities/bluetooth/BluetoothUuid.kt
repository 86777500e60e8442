package com.fendebex.pulse.utilities.bluetooth

import android.os.ParcelUuid

/**
 * Bluetooth service UUIDs the app advertises.
 */
object BluetoothUuid {
    /** The MIDI over Bluetooth LE service. */
    @JvmField
    val MIDI: ParcelUuid = ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")
}
