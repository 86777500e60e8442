/*
 * Decodes one incoming device packet per call: byte 2 selects the command, and each branch either
 * forwards the packet to the listener or updates the manager's device record, persists the setting
 * through ParseUtilities and broadcasts the change. Command 0xEF dispatches again on byte 3 to the
 * waveform, accent color, modality and interaction-light settings. Nothing is kept between calls
 * apart from the listener and manager given at construction.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.fendebex.pulse.utilities.ColorUtilities
import com.fendebex.pulse.utilities.datastore.ParseUtilities

/**
 * Class that only runs a gatt framer (no connection or anything else)
 */
class GattFramer(val listener: GattFramerListener?, private val bleManager: GattManager) {
    val TAG = javaClass.simpleName

    /**
     * Returns without doing anything when the address, data or listener is null, so device-setting
     * packets are also dropped when there is no listener. Indices 2 and 3 are read without a size
     * check, so callers must pass at least four bytes for most commands.
     */
    fun parseData(deviceAddress: String?, data: ByteArray?) {
        if (deviceAddress == null || data == null || listener == null) {
            return
        }

        // Masking turns the signed byte into 0..255 so it can match constants such as 0xEF: the
        // byte -17 becomes 239.
        val command = (data[2].toInt()) and 0xff
        // device is null for an unknown address, and the branches that change device state skip it
        // then.
        val device = bleManager.getDevice(deviceAddress)
        var onOff = false
        when (command) {
            0x01 -> {
                // set play state when received from device
                onOff = data[3].toInt() == 1
                listener?.onPlayPausePackageReceived(deviceAddress, onOff)
            }
            0x02 -> listener?.onBpmPackageReceived(deviceAddress, data)
            // Only a 0 in byte 3 counts as a disconnect; any other value does nothing.
            0x04 -> if (data[3].toInt() == 0) {
                listener?.onDisconnectPackageReceived(deviceAddress)
            }
            0xEF -> {
                when (data[3].toInt()) {
                    // A size above 6 guarantees indices 4 to 6; the bytes are widened signed, so
                    // values from 0x80 up are saved as negative numbers.
                    0x07 -> if (data.size > 6) {
                        val waveForms = intArrayOf(data[4].toInt(), data[5].toInt(), data[6].toInt())
                        device?.let { ParseUtilities.saveSbdWaveforms(it.address, waveForms) }
                    }
                    // A size above 8 guarantees indices 5 to 8; byte 4 names the LED and bytes 5
                    // to 8 hold its color.
                    0x08 -> if (data.size > 8) {
                        val colorBytes = byteArrayOf(data[5], data[6], data[7], data[8])
                        val led = data[4]
                        val color = ColorUtilities.getColorCodeFromByteArray(colorBytes)
                        // Legacy is true only when the device is known, its revision is two or
                        // higher and the color passes the legacy check.
                        val isDeviceLegacy = device != null && (device.hardwareRevisionString
                            ?.isRevisionTwoOrHigher() == true) && ColorUtilities
                            .isLegacyColorForHwTwoOrThree(colorBytes)

                        // TODO revisit that we should not use device.getHardwareRevisionString() but maybe rather just allow 3 and 8 translation

                        var index = -1
                        // LED bytes 3, 4 and 5 map to slots 0, 1 and 2, so 0x04 selects slot 1;
                        // any other byte leaves -1 and skips the device update.
                        when (led.toInt()) {
                            0x03 -> index = 0
                            0x04 -> index = 1
                            0x05 -> index = 2
                        }
                        if (index >= 0 && device != null) {
                            bleManager.setRgbwWithCode(device.address, index, color, isDeviceLegacy, device.hardwareRevisionString)
                            device.setColor(index, color)
                            bleManager.broadcastDevicesUpdatedFromGattFramer()
                        }

                        // Runs for any LED byte, even when the slot was not found or the device is
                        // null.
                        ParseUtilities.saveSbDAccentColor(device, led.toInt(), color)
                    }
                    0x6F -> {
                        val modality = data[4]
                        if (device != null) {
                            // Bit 0 sets discreet mode and bit 1 turns vibration off, so 0x02
                            // gives discreet false and vibrating false. Values outside 0 to 3
                            // leave both flags unchanged but are still saved below.
                            when (modality.toInt()) {
                                0x00 -> {
                                    device.setDiscreetMode(false)
                                    device.setVibrating(true)
                                }
                                0x01 -> {
                                    device.setDiscreetMode(true)
                                    device.setVibrating(true)
                                }
                                0x02 -> {
                                    device.setDiscreetMode(false)
                                    device.setVibrating(false)
                                }
                                0x03 -> {
                                    device.setDiscreetMode(true)
                                    device.setVibrating(false)
                                }
                            }
                            ParseUtilities.saveSbdModality(device.address, modality.toInt())
                        }
                    }
                    0x19 -> {
                        // Only 0xFF turns the lights setting on; the mask lets the signed byte -1
                        // compare equal to it.
                        val interactionLightsSuccess = data[4].toInt() and 0xFF
                        if (interactionLightsSuccess == 0xFF) {
                            onOff = true
                        }
                        if (device != null) {
                            device.setInteractionLightsOffSettings(onOff)
                            bleManager.broadcastDevicesUpdatedFromGattFramer()
                            ParseUtilities.saveSbdInteractionLights(device.address, onOff)
                        }
                    }
                }
            }
            0x12 -> listener?.onSongSwitchPackageReceived(data[3])
            0x7F -> {
                // direction is 1 when the orientation byte is 0
                val upDirection = data[1].toInt() == 0
                listener?.onWheelPackageReceived(deviceAddress, if (upDirection) 1 else 0)
            }
            // The round trip is parsed only for a device the manager knows.
            0x2F -> device?.let { bleManager.parseRoundTripFromData(it.address, data) }
            0x01 -> listener?.onTapPackageReceived(deviceAddress)
            0x02 -> {
                // charging
                onOff = data[3].toInt() == 1
                bleManager.setDeviceCharging(deviceAddress, onOff)
            }
            0x12 -> listener?.onDisconnectPackageReceived(deviceAddress)
        }
    }
}
