/*
 * Enumerates MIDI states, from UNKNOWN and NOT_SUPPORTED through CONNECTED_WITH_EXTERNAL_SYNC.
 */
package com.fendebex.pulse.data.model.pojos.state

enum class SBMidiStateEnum {
    UNKNOWN,

    NOT_SUPPORTED,

    DISABLED,

    ENABLED,

    CONNECTING,

    CONNECTED,

    CONNECTED_WITH_EXTERNAL_SYNC
}
