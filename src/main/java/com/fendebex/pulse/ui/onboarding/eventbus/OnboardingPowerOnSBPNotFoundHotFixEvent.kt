/*
 * Event-bus payload holding only an immutable integer round value.
 */
package com.fendebex.pulse.ui.onboarding.eventbus

class OnboardingPowerOnSBPNotFoundHotFixEvent(val round: Int)
