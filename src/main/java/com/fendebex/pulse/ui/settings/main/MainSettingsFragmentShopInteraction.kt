/*
 * Wraps a MainSettingsFragment reference in a file-private class with no members.
 */
package com.fendebex.pulse.ui.settings.main

private class MainSettingsFragmentShopInteraction (private val fragment: MainSettingsFragment)
