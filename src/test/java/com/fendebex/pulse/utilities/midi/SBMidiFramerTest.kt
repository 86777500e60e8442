package com.fendebex.pulse.utilities.midi

import org.junit.Assert.assertEquals
import org.junit.Test

class SBMidiFramerTest {

    private val events = ArrayList<String>()

    private val framer = SBMidiFramer(object : SBMidiFramer.Listener {
        override fun receivedMidiStart() { events.add("start") }
        override fun receivedMidiStop() { events.add("stop") }
        override fun setMetronomePhaseFromSpp(phaseFromSpp: Float) { events.add("spp $phaseFromSpp") }
        override fun triggerSBPVibrationForMidiNote(type: Int) { events.add("note $type") }
        override fun getNumerator() = 4
        override fun getMidiChannelSelected() = 1
    })

    private fun feed(vararg bytes: Int) {
        framer.send(ByteArray(bytes.size) { bytes[it].toByte() }, 0, bytes.size)
    }

    @Test
    fun splitsStreamIntoMessages() {
        feed(0x90, 60) // note on, split across two sends, with a clock byte inside
        feed(0xF8, 100)
        feed(62, 0, 64, 90) // running status: velocity 0 is a note off, then note 64
        feed(0x91, 65, 100) // another channel
        feed(0xF0, 0x7E, 0x30, 0x30, 0xF7, 0x30, 0x30) // SysEx, then no running status
        feed(0xF2, 0x0A) // Song Position Pointer 138 sixteenths = 34.5 beats, split
        feed(0x01, 0xFA, 0xFC, 0xFB)
        assertEquals(listOf("note 60", "note 64", "spp 2.5", "start", "stop", "start"), events)
    }
}
