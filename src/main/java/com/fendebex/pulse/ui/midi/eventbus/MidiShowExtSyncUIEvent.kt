/*
 * Carries one immutable flag, showUILocker, which is fixed when the event is constructed.
 */
package com.fendebex.pulse.ui.midi.eventbus

class MidiShowExtSyncUIEvent {

    /** Constants and Variables */
    val showUILocker: Boolean

    /** Constructors */
    constructor(showUILocker: Boolean) {
        this.showUILocker = showUILocker
    }
}
