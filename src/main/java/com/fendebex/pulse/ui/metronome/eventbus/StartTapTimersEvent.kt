/*
 * Event carrying a single integer, timerInterval, for starting tap timers.
 */
package com.fendebex.pulse.ui.metronome.eventbus

class StartTapTimersEvent(val timerInterval: Int)
