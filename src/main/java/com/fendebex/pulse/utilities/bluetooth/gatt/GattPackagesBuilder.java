package com.fendebex.pulse.utilities.bluetooth.gatt;

import com.fendebex.pulse.data.model.pojos.RevisionString;
import com.fendebex.pulse.utilities.ColorUtilities;
import com.fendebex.pulse.utilities.Constants;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.ss.commons.util.SbLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/*
	GattPackagesBuilder: It's a tool to create all the gatt payloads
*/
public class GattPackagesBuilder {
    private static String TAG = "GattPackagesBuilder";


    /**
     * Package-private with no state; every builder is static.
     */
    GattPackagesBuilder() {
    }

    /* this function converts a float value into a 7 byte package: header, type byte and the 4 IEEE754 bytes, sign bit first */
    static byte[] buildIEEE754DataWithFloat(float inputFloatValue) {

        // Output is 01 00 5F, then sign, exponent and mantissa big-endian. Example: 1.5 normalises
        // to exponent 0 and fraction .5, so mantissa 0x400000 and bytes 3F C0 00 00.
        int j = 1, mantissa, exponent;
        byte[] value = null;

        float significand;

        exponent = 0;

        byte sign;
        byte ieee754_data_zero,
                ieee754_data_one,
                ieee754_data_two,
                ieee754_data_three;

        value = new byte[(j * 7)]; // 7 bytes output package

        value[0] = 1;
        value[1] = 0;
        value[2] = 95; // 0x5F, type: FLOAT

        /* Bring the value to the range 1 <= x < 2 */
        abcBreakExponent:
        {
            do {
                // Halves or doubles the magnitude until it lies in [1, 2); the sign is applied
                // separately.
                significand = ((float) Math.abs(inputFloatValue) / (float) (Math.pow(2, exponent)));
                if (significand >= 1f && significand < 2f) {
                    break abcBreakExponent;
                }

                if (Math.abs(inputFloatValue) < 1) {
                    exponent--;
                } else {
                    exponent++;
                }
                // keep the exponent within a signed byte
                exponent = (byte) ((byte) exponent & (byte) 0xFF);
            } while (!(significand < 2f && significand >= 1f));
        } // end abcBreakExponent:

        mantissa = 0;

        // The integer part is always 1 here. Mantissa bits beyond 23 are dropped, so the result
        // truncates rather than rounds.
        significand = significand - (int) significand; /* Get fractional part */
        for(int i = 0; i < 23; i++)  /* Compute mantissa */
        {
            significand = significand * 2;
            if(significand >= 1f)
            {
                significand = significand - 1f;
                mantissa = mantissa | (1<<(22-i)); // set the mantissa bit for this position
            }
        }

        if(mantissa > 0x007fffff) // mantissa is larger than 23 bits
        {
            return null;
        }

		/* extract sign bit */
        if(inputFloatValue >= 0)
        	{sign = 0x00;}
        else
           { sign = 0x01;
		}

		/* from float to bytes */
        exponent = exponent + 127;
        // Top seven exponent bits go under the sign bit; the low exponent bit becomes bit 7 of the
        // next byte after the byte cast.
        ieee754_data_one = (byte) ((byte) (sign) << 7 | ((byte) (exponent >> 1) & (byte) 0x7f));
        ieee754_data_two = (byte) (((exponent << 7) | ((mantissa >> 16) & 0x7f)));
        ieee754_data_three = (byte) ((mantissa >> 8) & 0xFF);
        // Despite its name this is the lowest mantissa byte and is sent last.
        ieee754_data_zero = (byte) ((mantissa >> 0) & 0xFF);

        value[3] = ieee754_data_one;
        value[4] = ieee754_data_two;
        value[5] = ieee754_data_three;
        value[6] = ieee754_data_zero;

        return value;
    }


    /* build data informations with three parameters	*/
    static byte[] buildWaveformTriggerDataWithWaveformID(int waveformCode, int lengthInSeconds, int intensityPercent) {
        // Only the low 16 bits are sent, big-endian, so up to 65 s encodes as unsigned
        // milliseconds. Example: 33 s gives 33000, bytes 80 E8.
        short lengthInMilliSeconds = (short)Math.round(1000.0 * lengthInSeconds);

        return new byte[]{
                        1, 0,
                        31,	//Gatt service control byte value
                        (byte)waveformCode,
                        ((byte)intensityPercent),

                /*Bitshift the MSB to the LSB - & prevents FF (255) from being
                 added to the byte due to inherent negative in the conversion */
                        ((byte)(lengthInMilliSeconds >> 8 & 0xFF)),
                        ((byte)(lengthInMilliSeconds & 0xFF)) };

            }

            /**
             * Packet length varies: 4 bytes when unmuted, 5 with the modality byte when muted.
             */
            static byte [] buildMetronomeMuteModalityData(boolean muteTones, int modality) {
                ArrayList<Byte> package_ = initDataPackage();

                package_.add((byte)0x18);
            if (muteTones)
            {
                package_.add((byte)0x01);
                package_.add((byte)modality);
            }
            else
            {
                package_.add((byte)0x00);
            }
            return getByteArrayFromArrayList(package_);
            }

        // function written for supporting _RGBW values
        static byte[] buildRgbwValue(int local_hands, int hex_integer_value, boolean hasMoreLeds, RevisionString deviceHardwareRevision) {
            // The hands byte is offset by 3 here and hasMoreLeds maps to 0x00, while
            // buildRgbwValueFromColorArray sends local_hands as is and maps hasMoreLeds to 0x02.
            // The colour array must hold at least 4 entries.
            int j = 1;
            byte data[] = null;

            byte[] _RGBW = ColorUtilities.getPulseRgbwColors(hex_integer_value, deviceHardwareRevision);

            data = new byte[(j * 10)];

            data[0] = (byte) 0x01; //
            data[1] = (byte) 0x00;
            data[2] = (byte) 0xDF; // function control byte value
            data[3] = (byte) 0x08; // commandID function control value

            data[4] = (byte)(local_hands+3);
            data[5] = (byte)(_RGBW[0] & 0xFF);
            data[6] = (byte)(_RGBW[1] & 0xFF);
            data[7] = (byte)(_RGBW[2] & 0xFF);
            data[8] = (byte)(_RGBW[3] & 0xFF);
            if (hasMoreLeds) {
                data[9] = 0x00;
            } else {
                data[9] = 0x02;
            }


            return data;
        }


        // Function extension to support direct raw rgbw color values
        static byte[] buildRgbwValueFromColorArray(int local_hands, int[] color, boolean hasMoreLeds) {
            // color needs at least 4 entries, red, green, blue, white; each is cut to its low
            // byte.
            int j = 1;
            byte data[] = null;

            data = new byte[(j * 10)];
            data[0] = (byte) 0x01; //
            data[1] = (byte) 0x00;
            data[2] = (byte) 0xDF; // function control byte value
            data[3] = (byte) 0x08; // commandID function control value

            data[4] = (byte) local_hands;

            data[5] = (byte) (color[0] & 0xFF);
            data[6] = (byte) (color[1] & 0xFF);
            data[7] = (byte) (color[2] & 0xFF);
            data[8] = (byte) (color[3] & 0xFF);

            if (hasMoreLeds) {
                data[9] = 0x02;
            } else {
                data[9] = 0x00;
            }

            return data;
        }

        /**
         * Build bpm data information with given bpm value
         */
        static byte[] buildBpmValue(float bpmValue, PulseDevice connectedDevice) {

            // Returns null when no device is connected.
            if (connectedDevice == null) {
                return null;
            } else {
                if (!connectedDevice.supportsFloatingPointBPM()) {
                    // Integer path: the fraction is truncated and the value sent as 16-bit
                    // big-endian. Example: 120.5 gives 00 78.
                    return new byte[]{
                            1, 0, 2,	//	--	control byte

                            // --	MSB (max 255), bpm value (16-bit)
                            (byte)((((int) (bpmValue) & 0xFF00) >> 8)),

                            // LSB (max 255)
                            (byte)((((int) (bpmValue) & 0x00FF) >> 0) & 0xFF), 0
                    };

                }
                else
                {
                    // the bpm value is sent multiplied by 10000

                    if (bpmValue == 400.0f)    bpmValue =	399.999f;

                    // Scaled value goes out little-endian in 3 bytes. Example: 120.5 gives 1205000
                    // = 0x126308, bytes 08 63 12.
                    int float_value	= (int)(bpmValue * 10000.0f);

                    return new byte[] {
                            1, 0,
                            2,
                    /*Bitshift to the LSB first - & prevents FF (255) from being
                     added to the byte due to inherent negative in the conversion */
                            (byte)((float_value >> 0) & 0xFF),
                            (byte)((float_value >> 8) & 0xFF),
                            (byte)(float_value >> 16),
                            -4,
                            0
                    };

                }


            }
        }


        /* build waveform data with array */
        static byte[] buildWaveformsValues(int waveform_values[]) {
            // Needs exactly 3 values, else logs and returns null. Byte 6 repeats the first value.
            int j = 1;
            byte data[] = null;
            if (waveform_values.length != 3) {
                SbLog.logi(TAG, "wrong waveforms size");
                return null;
            }

            data = new byte[(j * 7)];
            data[0] = 1;
            data[1] = 0;
            data[2] = 0x07; //wavesets data all 3

            for (int i = 0; i < waveform_values.length; i++) {
                data[i + 3] = (byte) waveform_values[i];
            }
            data[6] = (byte) waveform_values[0];

            return data;
        }

        /* build Tap or Instead configuration data */
        static byte[] buildTapInsteadBpmTempoTap() {

            return new byte[]{
                    1, 0,
                    -33, //0xDF function control byte
                    23, // sub command value for Tap Instead of BPM
                    1
            };

        }

        /* Build device name information */
        static byte[] buildNameValues(String device_name) {
            // getBytes() uses the platform default charset, so non-ASCII names take more bytes
            // than characters; no length limit is applied.
            int j = 1;
            byte data[] = null;

            byte[] name_table = device_name.getBytes();
            data = new byte[(j * (name_table.length + 3))];
            data[0] = 1;
            data[1] = 0;
            data[2] = -97; //0x9F device info byte value Device Information
            for (int i = 0; i < name_table.length; i++) {
                data[i + 3] = name_table[i];
            }

            return data;
        }


        /* Build play specific waveform information */
        static byte[] buildPlayWaveform(int waveformCode) {
            int j = 1;
            byte value[] = null;

            value = new byte[(j * 4)]; // bytes

            value[0] = 1;
            value[1] = 0;
            value[2] = 0x1F;
            int code =  Constants.waveformCodes.get(waveformCode);

            value[3] = (byte)code ; // waveform value

            return value;
        }



        /*
    function for Time signature with latency compensation
*/
        static byte[] buildTimeSignatureChangeWithLatency(int time_signature_numerator, int time_signature_denominator, float latencyCompensation) {

            // Bytes 4 to 7 carry latencyCompensation in the same layout as
            // buildIEEE754DataWithFloat, without the type byte.
            int exponent;
            float significand;
            int mantissa;
            byte sign = 0;
            int j = 1;
            byte timeSignature = 0, ieee754_data_zero, ieee754_data_one, ieee754_data_two, ieee754_data_three;
            byte[] value = null;

            // High nibble is numerator - 1, low nibble denominator, so numerator 1 to 16 and
            // denominator 0 to 15. Example: 7/8 gives 0x68.
            timeSignature = (byte) (((time_signature_numerator - 1) & 0x000F) << 4 | (time_signature_denominator & 0x000F));

            value = new byte[(j * 8)];

            value[0] = (byte)0x01; //
            value[1] = (byte)0x00;
            value[2] = (byte)0xCF; // GATT_SERVICE_TIME_SIGNATURE

            value[3] = timeSignature; // both numerator and denominator

            exponent = 0;

            /* Bring the value to the range 1 <= x < 2 */
            do {
                significand = (float) Math.abs(latencyCompensation)	/ (float) (Math.pow(2, exponent));

                if ((significand < 1f) || (significand >= 2f)) {
                    if (Math.abs(latencyCompensation) < 1) {
                        exponent--;
                    } else {
                        exponent++;
                    }
                    // keep the exponent within a signed byte
                    exponent = (byte) ((byte) exponent & (byte) 0xFF);
                }
            } while ((significand < 1f) || (significand >= 2f));

            mantissa = 0;

            /* Compute mantissa */
            significand = significand - (int) (significand);/* Get fractional part */
            for(int i = 0; i < 23; i++)
            {
                significand = significand * 2;
                if (significand >= 1f) {
                    significand = significand - 1f;
                    mantissa = mantissa | (1 << (22 - i));
                }
            }

            if (mantissa > 0x007fffff) // mantissa is larger than 23 bits
            {
                System.out.println("WARNING: Mantissa out of range!");
                return null;
            }

            /* extract sign bit */
            if (latencyCompensation >= 0) {
                sign = 0x00;
            } else {
                sign = 0x01;
            }

            /* from float to bytes */
            exponent = exponent + 127;

            ieee754_data_one = (byte) ((byte) (sign) << 7 | ((byte) (exponent >>> 1) & (byte) 0x7f));
            ieee754_data_two = (byte) (((exponent << 7) | ((mantissa >> 16) & 0x7f)));
            ieee754_data_three = (byte) ((mantissa >> 8) & 0xFF);
            ieee754_data_zero = (byte) ((mantissa >> 0) & 0xFF);

            value[4] = (byte) (ieee754_data_one & 0xFF);
            value[5] = (byte) (ieee754_data_two & 0xFF);
            value[6] = ieee754_data_three;
            value[7] = ieee754_data_zero;




            return value;
        }

        /* Function to request synchronisation request with timestamp */
        static  byte[] buildSynchronisationRequestWithTimeStamp() {
            return new byte[]{
                    1, 0,
                    0x2F
            };
        }

        /* Build the subdivisions changes data with background */
        static byte[] buildSubdivisionChangeData(int numerator, int denominator, int[] subdivptr) {
            // Byte 3 uses the same nibble layout as the time signature. Subdivisions start at byte
            // 4, two per byte, first in the high nibble. Example: numerator 3, [1,2,3] gives 0x12,
            // 0x30.
            int j, i;
            byte data[] = null;

            j = 1;
            int size = (int) Math.ceil(numerator / 2.0f);

            data = new byte[(j * (size + 4))];

            // numerator||denominator
            data[0] = 1;
            data[1] = 0;
            data[2] = -65; //0xBF: Subdivision modus
            data[3] = (byte)(((numerator - 1) & 0x0F) << 4 | (denominator & 0x0F));

            // two subdivisions per byte, 4 bits each
            for (i = 0; i < numerator && i < subdivptr.length; i++) {

                // Each value must be 0 to 15, or it spills into the neighbouring nibble. Slots
                // beyond subdivptr.length stay 0.
                data[(i / 2) + 4] |= (subdivptr[i] << (4 - (i % 2) * 4)) & 0xFF;
            }

            return data;
        }

        /* Build accent change with array values */
        static byte[] buildAccentsChangeDataWithArray(int numerator, int denominator, int[] accents) {
            // Accents pack four per byte from the high bits, starting at byte 5. Example:
            // [3,1,2,0] gives 0xD8. Bytes beyond ceil(numerator/4) stay 0.
            int i, j = 1;

            byte data[] = null;

            float size = ((float) numerator / 2);

            data = new byte[(j * (5 + ((int) Math.ceil(size))))];
            // numerator||denominator
            data[0] = (byte) 0x01;
            data[1] = (byte) 0x00;
            data[2] = (byte) 0xAF;  		//0xAF value for Accent modus
            data[3] = 0x00; 				//Empty or Volume
            data[4] = (byte) (((numerator - 1) & 0x0F) << 4 | (denominator & 0x0F));

            // four accents per byte, 2 bits each
            for (i = 0; i < numerator; i++) {
                try {
                    // Accent values must be 0 to 3. A short accents array is logged per missing
                    // index, and those slots stay 0.
                    data[5 + (i / 4)] |= (accents[i] << (6 - (i % 4) * 2)) & 0xFF;
                }
                catch(ArrayIndexOutOfBoundsException e) {
                    SbLog.logToCloudNonFatalIssue(TAG, "buildAccentsChangeDataWithArray() " + e.getMessage() + " numerator: " + numerator + " accents: " + Arrays.toString(accents));
                }
            }
            return data;
        }

        /**
         * Shares control byte 0x04 with buildPowerOffData; only the last byte differs, 0 here and
         * 1 there.
         */
        static byte[] buildBeforeDisconnection()
    	{
    		return new byte[]{
                    1, 0,
                    0x04,
                    0
            };
    	}	
    	static byte[] buildPowerOffData()
    	{
    		return new byte[]{
                    1, 0,
                    0x04,
                    1
            };
    	}

    	//----  method for sending any BLE packages via ArrayList   ---//

        private static  ArrayList<Byte> initDataPackage() {

            // Every packet starts 01 00: packet type, then service type.
            ArrayList<Byte> data = new ArrayList<Byte>(2);

            data.add((byte)0x01); 						// Packet Type - data
            data.add((byte)0x00); 						// Service Type - Data Push Service

            return data;
        }

    	/*
    	* Helper function returns the array list as byte array
    	*/
        private static byte[] getByteArrayFromArrayList(ArrayList<Byte> byteList){

            // Copies exactly size() elements in list order.
            byte[] value = new byte[byteList.size()];

            int i = 0;
            Iterator<Byte> byteIterator = byteList.iterator();
            while(i < value.length){
                value[i++] = byteIterator.next().byteValue();
            }

            return value;
        }

        static byte[] buildReadRequestwithBLEIdentifier(int BLEIdentifier)
        {

            return new byte[]{
                    1, 0,
                    -17,
                    (byte)BLEIdentifier
            };
        }

        /**
         * Same 0xEF read request as buildReadRequestwithBLEIdentifier, with identifier 8 followed
         * by the colour selector.
         */
        static byte[] buildReadRequestDataWithColorIdentifier(int colorIdentifier)
        {

            return new byte[]{
                    1, 0,
                    -17,
                    8,
                    (byte)colorIdentifier
            };
        }
	    
        /*
    	 * Build metronome on/off data
    	 */
        static byte[] buildOnOffValue(boolean on)
        {
            byte[] data = new byte[]
                    {
                            0x01, // Packet Type - data
                            0x00, // Service Type - Data Push Service
                            (byte)1,
                            (on ? (byte)1 : (byte)0)
                    };
            return data;
        }
	
        static byte[] buildModality(int modality)
        {
            return new byte[]{
                    1, 0,
                    -33,
                    111,
                    (byte)modality
            };
        }

        static byte[] buildModeChange(int mode)
        {
            return new byte[]{
                    1, 0,
                    -33,
                    10,
                    (byte)mode
            };
        }
	
	
        /**
         * beat is sent in 3 bytes, little-endian; higher bits are dropped. Example: 300 gives 2C
         * 01 00.
         */
        static byte[] buildOnOffValueWithBeat(boolean on, int beat)
        {
            byte[] data = new byte[]
                    {
                            (byte)0x01, // Packet Type - data
                            (byte)0x00, // Service Type - Data Push Service
                            (byte)1,
                            (on ? (byte)1 : (byte)0),

                            (byte)(beat >> 0 & 0x0000FF),
                            (byte)(beat >> 8 & 0x0000FF),
                            (byte)(beat >> 16 & 0x0000FF)
                    };
            return data;
        }
	
        static byte[] buildUserNotificationValue(byte value)
        {
            return new byte[]{
                    1, 0,
                    (byte)0x05,
                    value
            };
        }

        static byte[] buildTapFeedback(boolean enable_or_disable)
        {

            return new byte[]{
                    1, 0,
                    -33,
                    (byte)0x8F, // tap feedback byte value
                    (enable_or_disable ? (byte)2 : (byte)0), // 2: tap feedback on, 0: off
            };
        }


     /*
        * Build Debug message
    	* 0x0F control byte
        */
        static byte[] buildDebugMessage(int message) 
        {
            return new byte[]{
                    1, 0,
                    0x0F,
                    (byte)message
            };

        }

    /**
     * Same 0x2F control as buildSynchronisationRequestWithTimeStamp, with the beat's low byte
     * appended.
     */
    static byte[] buildSyncWithBeat(int beat) {
            return new byte[]{
                    1, 0,
                    0x2F,
                    (byte)beat
            };
        }


        static byte[] buildDiscreetModeValue(boolean enable_or_disable)
        {
            return new byte[]{
                    1, 0,
                    -33,
                    0x6F, // Discreet Mode byte
                    (enable_or_disable ? (byte)1 : (byte)0)
            };
        }

        static byte[] buildTapTimerActive(boolean enable_or_disable)
        {
            return new byte[]{
                    1, 0,
                    0x1a,
                    (enable_or_disable ? (byte)1 : (byte)0)
            };
        }
    	
    
        static byte[] buildLedFollowSetting(boolean enable_or_disable)
        {
            return new byte[]{
                    1, 0,
                    -33,
                    0x06, // function control value
                    (enable_or_disable ? (byte)1 : (byte)0)
            };
        }

    static byte[] buildRetainPulseMetronomeSettings(boolean retain) {

        return new byte[]{
                1,0,
                -33,
                0x14,
                (retain ? (byte)1 : (byte)0)
        };



    }

        static byte[] buildTimeSignatureChange(int numerator, int denominator)
        {
            return new byte[]{
                    1, 0,
                    -49, // 0xCF GATT_SERVICE_TIME_SIGNATURE
                    (byte)(((numerator - 1) & 0x0F) << 4 | (denominator & 0x0F))
            };
        }

        /**
         * Disabled UI sets bits 2 to 5 (0x3C); disabled buttons set bit 0. Example: both disabled
         * gives 0x3D.
         */
        static byte[] buildUIAccess(boolean uiAccessEnabled, boolean buttonAccessEnabled)
        {
            int uiBits = (uiAccessEnabled ? 0 : 15) << 2;
            return new byte[]{
                    1, 0,
                    -33,
                    9,
                    (byte)(uiBits | (!buttonAccessEnabled ? 1 : 0))
            };
        }

    	/*
    	 * Set the amount of accents and levels:
    	 * accents in the low 4 bits, levels in bits 5-4, bit 6 always set
    	 */
    	static byte[] buildAccentChange(int accents, int levels)
        {
            // Example: accents 4, levels 2 gives 0x04 | 0x20 | 0x40 = 0x64. Out-of-range values
            // are masked, not rejected.
            return new byte[]{
                    1, 0,
                    -81,//0xAF,
                    (byte)((accents & 0x0F & 0xFF) | ((levels & 0x03) << 4) | (1 << 6))
            };

        }
}
