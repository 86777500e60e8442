/*
 * Wraps an ArrayList of PulseDevice objects; the property is var, so the list reference itself can
 * be swapped.
 */
package com.fendebex.pulse.utilities.sbpulse.eventbus

import com.fendebex.pulse.utilities.sbpulse.PulseDevice

import java.util.ArrayList

class ScannedDevicesEvent(var scannedDevices: ArrayList<PulseDevice>)
