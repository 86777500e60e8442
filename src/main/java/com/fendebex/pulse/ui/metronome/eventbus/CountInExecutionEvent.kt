/*
 * Event payload holding one boolean, countInState, for count-in subscribers.
 */
package com.fendebex.pulse.ui.metronome.eventbus

class CountInExecutionEvent(val countInState: Boolean)
