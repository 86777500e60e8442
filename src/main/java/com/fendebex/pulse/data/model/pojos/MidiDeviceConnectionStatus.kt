/*
 * Lists the connection states a MIDI device can be in.
 */
package com.fendebex.pulse.data.model.pojos

enum class MidiDeviceConnectionStatus {
    UNKNOWN,
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
