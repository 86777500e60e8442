/*
 * Status-text row model for the lights setting, inheriting the status-text layout.
 */
package com.fendebex.pulse.ui.settings.device.models

class DeviceSettingLights(override val labelText: String) : DeviceSettingStatusText(labelText)
