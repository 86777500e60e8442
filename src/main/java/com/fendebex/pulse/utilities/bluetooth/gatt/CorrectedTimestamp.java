package com.fendebex.pulse.utilities.bluetooth.gatt;

/*
    This class decodes the IEEE754 float stored in bytes 3 to 6 of a packet
    and adds the needed correction of time to it
 */
public class CorrectedTimestamp {

    float value;

    public CorrectedTimestamp(byte [] bytes, float now, float bleDelay, int BPM) {
        correctTheTimestampAndSaveToMemory (bytes, now, bleDelay, BPM);
    }

    /**
     * Reads bytes 3 to 6 as one big-endian float, so the packet needs at least 7 bytes. Example:
     * 3F 80 00 00 gives sign 0, exponent 127-127=0, mantissa 0, so 1.0.
     */
    private void correctTheTimestampAndSaveToMemory(byte[] bytes, float now, float bleDelay, int BPM) {

        int value_zero = bytes[3] & 255; //Transform from a byte into an unsigned int
        int value_one = bytes[4] & 255;
        int value_two = bytes[5] & 255;
        int value_three = bytes[6] & 255;

        // Example: now=1000, bleDelay=120, BPM=120 gives 120000/7200000, about 0.0167. A BPM of 0
        // makes this infinite or NaN.
        float delay =  ((now - 0)*bleDelay) / (BPM*(60*1000.0f)); //(now - 0) = elapsed time, 60*1000 = 1 minute
        float timestamp_ms;

        float mantissa;
        int exponent,significant_exponent,sign_bit;

        /* Piece the 23 mantissa bits of the float back together */
        int bit_package = value_three << 0;
        bit_package = bit_package | (value_two << 8);
        bit_package = bit_package | ((value_one & 0x7F) << 16);

        /* Extract exponent */
        significant_exponent = (value_zero & 0x7F);
        significant_exponent = significant_exponent << 1;
        significant_exponent = significant_exponent | ((value_one >> 7) & 0x01);
        // An exponent field of 0 is not special-cased; the implicit leading 1 is always added.
        exponent = (significant_exponent & 0xFF) - 127;

        /* Extract sign bit */
        sign_bit = value_zero >> 7;

        /* Extract Mantissa value */
        mantissa = 0.0f;
        for(int i = 0; i < 23; i++)
        {
            if (((bit_package >> (22-i)) & 0x01) == 1)
            {
                mantissa = (float)(mantissa + Math.pow(2, -(i+1)));
            }
        }

        /* Push back together the float value */
        timestamp_ms = (float)(Math.pow(-1,sign_bit)*(mantissa+1)*(Math.pow(2,exponent)));

        value = timestamp_ms + delay;
    }
}
