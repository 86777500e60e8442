/*
 * Answers audience questions about an integer bitmask, each check passing one named bit position
 * to IntUtils.contains; positions 0, 1 and 2 stand for not-registered, registered and owner
 * audiences, and one value may carry several.
 */
package com.fendebex.pulse.utilities.analytics.constants

import com.obroro.ss.commons.util.IntUtils

object SbAudience {
    /**
     * Bit positions in the audience bitmask.
     */
    const val NOT_REGISTERED_POSITION = 0
    const val REGISTERED_POSITION = 1
    const val PULSE_OWNER_POSITION = 2

    fun isNotRegisteredUserBitmask(audience: Int): Boolean {
        return IntUtils.contains(audience, NOT_REGISTERED_POSITION)
    }

    fun isRegisteredUserBitmask(audience: Int): Boolean {
        return IntUtils.contains(audience, REGISTERED_POSITION)
    }

    fun isPulseOwnerBitmask(audience: Int): Boolean {
        return IntUtils.contains(audience, PULSE_OWNER_POSITION)
    }

    /**
     * True when either the not-registered or the registered position is present; the owner
     * position is never consulted, so a value carrying both registered and owner bits passes here
     * and in isPulseOwnerBitmask.
     */
    fun isNonPulseOwnerBitmask(audience: Int): Boolean {
        return IntUtils.contains(audience, NOT_REGISTERED_POSITION) ||
            IntUtils.contains(audience, REGISTERED_POSITION)
    }
}
