package com.fendebex.pulse.utilities.bluetooth.gatt

/**
 * Interface to handle the events that come from the device and we want to keep track of (not from the user, rather from the device)
 */
interface GattFramerListener {
    /**
     * Callbacks from GattFramer.parseData, which always returns early on a null address, so it
     * never passes one here.
     */
    fun onDisconnectPackageReceived(deviceAddress: String?)
    fun onBpmPackageReceived(deviceAddress: String?, data: ByteArray?)
    fun onPlayPausePackageReceived(deviceAddress: String?, onOff: Boolean)
    fun onTapPackageReceived(deviceAddress: String?)
    fun onWheelPackageReceived(deviceAddress: String?, direction: Int)
    /**
     * Receives the raw data[3] byte and no device address.
     */
    fun onSongSwitchPackageReceived(direction: Byte)
}
