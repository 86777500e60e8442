package com.fendebex.pulse.utilities.midi

import com.fendebex.pulse.utilities.sbpulse.PulseDevice

/**
 * Builds the MIDI messages the app sends (Start, Stop, Timing Clock and the wheel's Control
 * Change) and hands them to the listener's send.
 */
class SBMidiMessageBuilder(private val listener: Listener) {

    interface Listener {
        /** A timestamp of 0 sends at once; a positive one is a System.nanoTime() time to send at. */
        fun send(msg: ByteArray?, offset: Int, count: Int, timestamp: Long)
        /** 1 to 16. */
        fun getMidiChannelSelected(): Int
    }

    fun sendMidiStart() = sendNow(0xFA)

    fun sendMidiStop() = sendNow(0xFC)

    /**
     * Timing Clock at offsetMilliseconds on the monotonic clock that System.nanoTime() reads (the
     * engine's tick time), so the receiver can place it exactly; 0 sends it at once.
     */
    fun sendMidiClockMessageWithTimestamp(offsetMilliseconds: Double) {
        listener.send(byteArrayOf(0xF8.toByte()), 0, 1, (offsetMilliseconds * 1_000_000).toLong())
    }

    /**
     * Control Change on the selected channel for the device's wheel controller, as a relative
     * value: 1 for a step up (direction 1), 127 (-1) for a step down.
     */
    fun sendMidiCCWheelWithDirection(direction: Int, device: PulseDevice) {
        val channel = (listener.getMidiChannelSelected() - 1).coerceIn(0, 15)
        val value = if (direction == 1) 0x01 else 0x7F
        val msg = byteArrayOf((0xB0 or channel).toByte(), (device.midiWheelCCValueMapping and 0x7F).toByte(),
                value.toByte())
        listener.send(msg, 0, msg.size, 0)
    }

    private fun sendNow(status: Int) = listener.send(byteArrayOf(status.toByte()), 0, 1, 0)
}
