package com.fendebex.pulse.ui.midi

/**
 * Direction of a MIDI port as seen by the app: INPUT receives from a device, OUTPUT sends to it.
 * SBMidiObject stores the ordinal, so the declaration order must not change.
 */
enum class SBMidiPortIoTypeEnum {
    INPUT,
    OUTPUT,
    INPUT_AND_OUTPUT,
    UNKNOWN
}
