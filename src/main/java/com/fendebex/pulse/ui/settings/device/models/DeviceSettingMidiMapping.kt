/*
 * Status-text row model for MIDI mapping, inheriting the status-text layout.
 */
package com.fendebex.pulse.ui.settings.device.models

class DeviceSettingMidiMapping(override val labelText: String) : DeviceSettingStatusText(labelText)
