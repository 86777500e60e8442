/*
 * Declares the callbacks that DeviceSettingsAdapter passes to its view holders; the adapter itself
 * calls onInteractionLock and onRetainPulseMetronomeSettings from its switch rows.
 */
package com.fendebex.pulse.ui.settings.device

interface DeviceSettingsListener {

    fun onHapticNavigation()

    fun onDeviceNameNavigation()

    fun onLightColorNavigation()

    fun onDiscreetMode(checked: Boolean?)

    /**
     * Receives both current lock flags after any lock switch changes.
     */
    fun onInteractionLock(isTapChecked: Boolean, isWheelChecked: Boolean)

    fun onRetainPulseMetronomeSettings(checked: Boolean)

    fun onDebugMenu()

    fun onDebugFirmware()

    fun onFalsePassword()

    fun onSoftwareUpdate()

    fun onDisconnect()

    fun onSetupTutorial()

    fun onMidiMapping()
}
