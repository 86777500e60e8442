/*
 * Holds no data or behavior, so only its type tells this event apart from others.
 */
package com.fendebex.pulse.utilities.sbpulse.eventbus

class AppUpdateRequiredEvent
