/*
 * Switch row model for the lock SbDevice setting, inheriting the switch layout.
 */
package com.fendebex.pulse.ui.settings.device.models

class DeviceSettingLockSbDevice(override val labelText: String) : DeviceSettingSwitch(labelText)
