/*
 * Status-text row model that also carries whether the device is vibrating.
 */
package com.fendebex.pulse.ui.settings.device.models

class DeviceSettingVibrations(override val labelText: String, val isVibrating: Boolean) : DeviceSettingStatusText(labelText)
