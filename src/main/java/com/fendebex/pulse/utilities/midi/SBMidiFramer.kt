package com.fendebex.pulse.utilities.midi

import android.media.midi.MidiReceiver

/**
 * Receives a raw MIDI byte stream, which may split or join messages at any point, and hands each
 * complete message to the listener: Start/Continue, Stop, Song Position Pointer and Note On on
 * the selected channel. Running status is honoured, real-time bytes may sit inside other messages
 * and SysEx data is skipped.
 *
 * Without a listener (as the port of SBVirtualMidiDeviceService), the messages go to the running
 * SBMidiServiceManager, if there is one.
 */
class SBMidiFramer(private val listener: Listener? = null) : MidiReceiver() {

    interface Listener {
        fun receivedMidiStart()
        fun receivedMidiStop()
        /** Position in beats (quarter notes) within the bar. */
        fun setMetronomePhaseFromSpp(phaseFromSpp: Float)
        fun triggerSBPVibrationForMidiNote(type: Int)
        fun getNumerator(): Int
        /** 1 to 16. */
        fun getMidiChannelSelected(): Int
    }

    private val message = ByteArray(3)
    private var count = 0
    private var needed = 0
    private var runningStatus = 0
    private var inSysEx = false

    @Synchronized
    override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
        for (i in offset until offset + count) {
            val b = msg[i].toInt() and 0xFF
            when {
                b >= 0xF8 -> dispatch(byteArrayOf(b.toByte()), 1)
                b == 0xF0 -> { inSysEx = true; runningStatus = 0; this.count = 0 }
                b == 0xF7 -> { inSysEx = false; runningStatus = 0; this.count = 0 }
                b >= 0x80 -> {
                    inSysEx = false
                    // Only channel messages set running status; system common messages clear it.
                    runningStatus = if (b < 0xF0) b else 0
                    message[0] = b.toByte()
                    this.count = 1
                    needed = lengthOf(b)
                    if (needed == 1) complete()
                }
                inSysEx -> {}
                else -> {
                    if (this.count == 0) {
                        if (runningStatus == 0) continue
                        message[0] = runningStatus.toByte()
                        this.count = 1
                        needed = lengthOf(runningStatus)
                    }
                    message[this.count++] = b.toByte()
                    if (this.count == needed) complete()
                }
            }
        }
    }

    private fun complete() {
        dispatch(message, needed)
        count = 0
    }

    private fun lengthOf(status: Int): Int = when (status and 0xF0) {
        0xC0, 0xD0 -> 2
        0xF0 -> when (status) {
            0xF1, 0xF3 -> 2
            0xF2 -> 3
            else -> 1
        }
        else -> 3
    }

    private fun dispatch(msg: ByteArray, length: Int) {
        val target = listener ?: SBMidiServiceManager.getInstanceForVirtualMidiService() ?: return
        val status = msg[0].toInt() and 0xFF
        when {
            status == 0xFA || status == 0xFB -> target.receivedMidiStart()
            status == 0xFC -> target.receivedMidiStop()
            status == 0xF2 && length == 3 -> {
                // The pointer counts sixteenth notes: LSB then MSB, 7 bits each.
                val sixteenths = (msg[1].toInt() and 0x7F) or ((msg[2].toInt() and 0x7F) shl 7)
                val numerator = target.getNumerator()
                val beat = sixteenths / 4f
                target.setMetronomePhaseFromSpp(if (numerator > 0) beat % numerator else beat)
            }
            (status and 0xF0) == 0x90 && length == 3 && msg[2].toInt() != 0
                    && (status and 0x0F) == target.getMidiChannelSelected() - 1 ->
                target.triggerSBPVibrationForMidiNote(msg[1].toInt())
        }
    }
}
