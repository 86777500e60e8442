/*
 * Event carrying one boolean preroll flag for the play/pause state.
 */
package com.fendebex.pulse.ui.metronome.eventbus

class SetPrerollPlayPauseState(val preroll: Boolean)
