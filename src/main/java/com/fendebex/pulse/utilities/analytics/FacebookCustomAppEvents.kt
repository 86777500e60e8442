/*
 * Gives callers one lazily created shared instance whose tracking methods take profile and usage
 * values but leave every body empty. Any method can be called at any time with any argument,
 * including null, and nothing is recorded or changed.
 */
package com.fendebex.pulse.utilities.analytics

import android.os.Bundle
import java.util.Date

/**
 * Custom event tracking; every call is currently a no-op
 */
@Suppress("unused", "UNUSED_PARAMETER")
class FacebookCustomAppEvents private constructor() {

    private val TAG = "FacebookCustomAppEvents"

    // region Public Instance Methods

    fun trackCompletedRegistration() {

    }

    fun trackAppInstall() {

    }

    fun trackAppOpen() {}

    fun trackCompletedTutorial() {}

    fun trackGenderChange(gender: String?) {}

    fun trackBirthdayChange(date: Date?) {}

    fun trackCountryChange(country: String?) {}

    fun trackLevelOfExpertiseChange(level: String?) {}

    fun trackInstrumentChange(instrument: String?) {}

    fun trackMusicTeacherChange(teacher: String?) {}

    fun trackMemberOfGroupChange(group: String?) {}

    fun trackMusicStyleChange(musicStyle: String?) {}

    fun trackUserLevelChange(level: Int?) {}

    fun trackSBPOwner(count: String?) {}

    fun trackFendebexPulseFirstUse() {}

    fun trackEmailChange(email: String?) {}

    fun trackNameChange(name: String?) {}

    /**
     * Takes a duration and an optional bundle, but neither is read.
     */
    fun trackMetronomeSessionWithDuration(time: Double?, bundle: Bundle?) {}

    // endregion

    // region Getters
    companion object {
        /**
         * The lazy delegate reads Holder.INSTANCE on first access, and Holder's object initializer
         * builds the constructor-private instance exactly once, so every caller receives the same
         * object.
         */
        val instance: FacebookCustomAppEvents by lazy { Holder.INSTANCE }
    }
    // endregion

    // region Inner Classes

    /**
     * Holds the single instance
     */
    private object Holder {
        val INSTANCE = FacebookCustomAppEvents()
    }
    // endregion

}
