/*
 * Switch row model for the wheel lock setting, inheriting the switch layout.
 */
package com.fendebex.pulse.ui.settings.device.models

class DeviceSettingLockWheel(override val labelText: String) : DeviceSettingSwitch(labelText)
