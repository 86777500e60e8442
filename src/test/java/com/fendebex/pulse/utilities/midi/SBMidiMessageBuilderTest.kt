/*
 * Checks the MIDI bytes and timestamps that SBMidiMessageBuilder hands to its listener. The
 * listener records each call's slice and timestamp in matching positions in sent and timestamps,
 * and it reports channel 3 as selected.
 */
package com.fendebex.pulse.utilities.midi

import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class SBMidiMessageBuilderTest {

    private val sent = ArrayList<ByteArray>()
    private val timestamps = ArrayList<Long>()

    private val builder = SBMidiMessageBuilder(object : SBMidiMessageBuilder.Listener {
        override fun send(msg: ByteArray?, offset: Int, count: Int, timestamp: Long) {
            // Keeps only the count bytes from offset, so the assertions compare just the message
            // even if msg is a larger buffer.
            sent.add(msg!!.copyOfRange(offset, offset + count))
            timestamps.add(timestamp)
        }
        override fun getMidiChannelSelected() = 3
    })

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun wheelSendsRelativeControlChangeOnSelectedChannel() {
        val device = PulseDevice("00:11")
        device.midiWheelCCValueMapping = 7
        builder.sendMidiCCWheelWithDirection(1, device)
        builder.sendMidiCCWheelWithDirection(0, device)
        // Channel 3 becomes status 0xB2 because MIDI puts the zero-based channel in the low nibble
        // of Control Change 0xB0. The 7 is the device's mapped controller, and direction 1 gives
        // relative value 0x01, meaning +1.
        assertArrayEquals(bytes(0xB2, 7, 0x01), sent[0])
        // Direction 0 gives 0x7F, which is -1 in seven-bit two's complement (127 - 128).
        assertArrayEquals(bytes(0xB2, 7, 0x7F), sent[1])
    }

    @Test
    fun clockCarriesTickTimeInNanoseconds() {
        builder.sendMidiClockMessageWithTimestamp(0.0)
        builder.sendMidiClockMessageWithTimestamp(1234.5)
        // 0xF8 is the one-byte MIDI Timing Clock status with no data bytes.
        assertArrayEquals(bytes(0xF8), sent[1])
        // Tick times go in as milliseconds in a double and come out as nanoseconds: 1234.5 ms ×
        // 1,000,000 = 1,234,500,000.
        assertEquals(listOf(0L, 1_234_500_000L), timestamps)
    }
}
