/*
 * Wraps a DeviceSettingsFragment reference and declares no members of its own.
 */
package com.fendebex.pulse.ui.settings.device.fragments

internal class DeviceSettingsFragmentOnViewCreated2(private val fragment: DeviceSettingsFragment) {
}
