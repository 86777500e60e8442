/*
 * Carries the round number of the background timer that elapsed.
 */
package com.fendebex.pulse.utilities.background.eventbus

class BackgroundTimerElapsedEvent(val round: Int){

}
