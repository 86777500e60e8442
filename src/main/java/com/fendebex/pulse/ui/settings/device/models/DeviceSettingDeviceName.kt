/*
 * Status-text row model for a device name, inheriting the status-text row layout.
 */
package com.fendebex.pulse.ui.settings.device.models

class DeviceSettingDeviceName(override val labelText: String) : DeviceSettingStatusText(labelText)
