/*
 * Immutable event pairing a device name with an address, both required non-null strings.
 */
package com.fendebex.pulse.utilities.sbpulse.eventbus

class DisconnectionPowerOffEvent(val name: String, val address: String)
