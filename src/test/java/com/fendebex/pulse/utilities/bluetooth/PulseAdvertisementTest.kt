package com.fendebex.pulse.utilities.bluetooth

import android.os.ParcelUuid
import com.fendebex.pulse.data.model.pojos.RevisionString
import com.fendebex.pulse.utilities.ColorUtilities
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/** What GattManager's discovery reads from an advertisement, and the LED colour rules. */
@RunWith(RobolectricTestRunner::class)
class PulseAdvertisementTest : com.fendebex.pulse.AppTestBase() {

    private val pulseService = UUID.fromString("ccb2986e-1b2d-4c29-9cf8-25cdf8fe44fc")

    @Test
    fun advertisementGivesServiceAndColorCode() {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(pulseService.leastSignificantBits).putLong(pulseService.mostSignificantBits).array()
        val green = ColorUtilities.getPulseRgbwColors(1, null)
        val advertisement = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf(3, 0x03, 0x0F, 0x18) +
            byteArrayOf(7, 0xFF.toByte(), 0x59, 0x00) + green + byteArrayOf(0, 0)

        val record = MyScanRecord.parseFromBytes(advertisement)

        assertEquals(listOf(ParcelUuid(pulseService), ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb")),
            record.serviceUuids)
        assertEquals(0x59, record.manufacturerSpecificData.keyAt(0))
        assertEquals(1, ColorUtilities.getColorCodeFromByteArray(record.manufacturerSpecificData.valueAt(0)))
        // a structure that runs past the end is dropped
        assertNull(MyScanRecord.parseFromBytes(byteArrayOf(5, 0x03, 0x0F)).serviceUuids)
    }

    @Test
    fun legacyColorsAreTranslatedForNewHardware() {
        val hwTwo = RevisionString("2.0.1")
        for (code in 0..5) {
            val legacy = ColorUtilities.getPulseRgbwColors(code, RevisionString("1.0.3"))
            val current = ColorUtilities.getPulseRgbwColors(code, hwTwo)
            assertEquals(code, ColorUtilities.getColorCodeFromByteArray(legacy))
            assertEquals(code, ColorUtilities.getColorCodeFromByteArray(current))
            assertFalse(ColorUtilities.isLegacyColorForHwTwoOrThree(current))
            // only "no color" looks the same on both
            assertEquals(code != 4, ColorUtilities.isLegacyColorForHwTwoOrThree(legacy))
        }
        assertArrayEquals(ColorUtilities.getPulseRgbwColors(0, null), ColorUtilities.getPulseRgbwColors(42, null))
        assertTrue(ColorUtilities.getStatusColorIdentifier(hwTwo) != ColorUtilities.getStatusColorIdentifier(null))
    }
}
