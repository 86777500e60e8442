/*
 * Marker event with no fields; its type alone is the message.
 */
package com.fendebex.pulse.ui.metronome.eventbus

class KeepTappingSBPTapEvent
