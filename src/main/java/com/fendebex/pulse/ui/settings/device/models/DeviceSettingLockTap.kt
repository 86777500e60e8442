/*
 * Switch row model for the tap lock setting, inheriting the switch layout.
 */
package com.fendebex.pulse.ui.settings.device.models

class DeviceSettingLockTap(override val labelText: String) : DeviceSettingSwitch(labelText)
