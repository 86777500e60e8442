package com.fendebex.pulse.ui.midi

/**
 * MIDI clock choices of MidiSettingsFragment; the ordinals are the positions of its clock dialog
 * entries.
 */
enum class MidiClockSync {
    SEND_AND_RECEIVE,
    SEND,
    RECEIVE,
    NONE
}
