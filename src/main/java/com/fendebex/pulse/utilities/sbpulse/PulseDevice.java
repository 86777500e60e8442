/*
 * Holds the app-side record of one Bluetooth LE Pulse device: its identity, connection state code,
 * light, vibration, waveform and lock settings, MIDI mappings, revision strings, battery display
 * and clock-sync tuning values. Raw battery readings pass through
 * updateBatteryPercentageWithRawValue, which keeps newest-first queues, smooths and clamps them,
 * and maps the result through the batteryDisplay table into batteryPercentage. The sync-skew
 * fields are only stored here; appendToQueue and clearSyncQueue manage the five-slot skew queue,
 * and incrementSyncSkewCounter must run before appendToQueue. Instances cross component boundaries
 * as Parcelables, and writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.fendebex.pulse.utilities.sbpulse;

import android.os.Parcel;
import android.os.Parcelable;

import com.fendebex.pulse.data.model.pojos.RevisionString;
import com.obroro.ss.commons.util.SbLog;

import java.util.ArrayList;
import java.util.Date;

//*********  For BLE Pulse Devices  **********//
public class PulseDevice implements Parcelable {

    // BLE connection states
    public static final int DISCONNECTED = 0;
    public static final int SEARCHING = 1;
    public static final int CONNECTING = 2;
    public static final int SETTING_UP = 3;
    public static final int CONNECTED = 4;
    public static final int RECONNECTING = 5;

    private String name = "";
    private String address;
    private boolean discreetMode = false; // when true, Pulse does not make any light
    private boolean isVibrating = true; // when true, Pulse will vibrate when playing
    private boolean interactionLightsOff = false; // controls whether interaction lighting for Pulse are turned on
    private boolean isWheelLocked = false; // if true, wheel interactions will be locked out
    private boolean isTapLocked = false; // if true, tap interactions will be locked out
    /**
     * Waveform ids are stored exactly as given, with no range check, and are carried through the
     * copy constructor and the parcel.
     */
    private int standardWaveform = 2;
    private int accent1Waveform = 5;
    private int accent2Waveform = 8;

    // For Pulse App communication
    public int midiTapCCMapping1;
    /**
     * These MIDI fields are public, so they can be written directly or through the accessors
     * below. Neither the copy constructor nor the parcel carries them, so a copied or unparcelled
     * device has 0 and false here.
     */
    public int midiTapCCMapping2;
    public int midiWheelCCValueMapping;
    public boolean midiMappingWheelEnabled;
    public int midiVibrationCCMappingAccent1;
    public int midiVibrationCCMappingAccent2;
    public int midiVibrationCCMappingAccent3;

    private int state = DISCONNECTED; // Default BLE connection state for Pulse is DISCONNECTED
    private int colorCodeOne = 0;   // color for first subdivision
    private int colorCodeTwo = 1;   // color for second subdivision
    private int colorCodeThree = 2; // color for third and subsequent subdivisions
    private Date connectionDate; //used to track order of Pulse connection
    /**
     * Log tag for every battery message written by updateBatteryPercentageWithRawValue.
     */
    private final String BATTERY_TAG = "BatteryLog";
    private int batteryPercentage;
    private Date lastFirmwareUpdateReminderDate;
    private RevisionString firmwareString;
    private RevisionString hardwareRevisionString;
    private RevisionString softwareRevisionString;
    private String modelNumber = "";
    private boolean isCharging = false;
    private boolean retainPulseMetronomeSettings = false;
    /**
     * Both lists are newest-first, with index 0 the latest entry. While discharging, raw holds up
     * to 15 recent readings and processed holds up to 15 moving averages of them.
     */
    private ArrayList<Integer> rawBatteryValueArray, processedBatteryValueArray;
    /**
     * Counts raw readings taken while not charging since the last reset. The no-rise clamp starts
     * only once this exceeds 20.
     */
    private int numRawBatteryValsReceived;

    /**
     * Counts skew samples that have been entered. appendToQueue uses it to decide how far to
     * shift, up to skewQueueSize - 1.
     */
    private int syncSkewCounter;
    private int skewQueueSize;
    /**
     * Five-slot skew history with the newest value at index 0. The constructors allocate it once
     * and clearSyncQueue zeroes it in place.
     */
    private float[] skewQueue;
    private float deltaSkew;
    private float correctedTimeStamp;
    private float latency;
    private boolean skewPolarity;
    private float skewPolarityScalarStepSize;
    private float deltaSkewDivisor;
    private float skewPolarityScalar;
    private boolean stableSyncState;
    private float syncScalarStepThrottle;

    /**
     * Only kept and returned here. Neither the copy constructor nor the parcel carries these
     * values, so they start at 0.
     */
    private float syncScalarDerivative;
    private float lastSyncSkew;

    // maps a processed battery value (index) to the displayed percentage
    private int[] batteryDisplay = {1, 1, 2, 4, 6, 7, 8, 9, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 20,
            20, 20, 20, 21, 22, 23, 25, 27, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
            39, 40, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55,
            56, 57, 58, 59, 60, 62, 63, 65, 66, 68, 69, 71, 72, 74, 75, 76, 78, 79,
            80, 82, 84, 86, 88, 90, 92, 93, 94, 95, 96, 97, 98, 98, 98, 99, 99, 99,
            100, 100, 100, 100, 100, 100, 100, 100};

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public float getCorrectedTimeStamp() {
        return correctedTimeStamp;
    }

    public void setCorrectedTimeStamp(float correctedTimeStamp) {
        this.correctedTimeStamp = correctedTimeStamp;
    }

    public float getLatency() {
        return latency;
    }

    public void setLatency(float latency) {
        this.latency = latency;
    }

    /**
     * Every constructor except the Parcel one sets the same sync defaults: a queue of 5, a divisor
     * of 25 and a step size of 0.1. The revision strings get a 0.0.0 placeholder until the device
     * reports real values.
     */
    public PulseDevice(String address) {
        this.address = address;

        syncSkewCounter = 0;
        skewQueueSize = 5;
        skewQueue = new float[skewQueueSize];
        deltaSkew = 0.0f;
        skewPolarity = false;
        skewPolarityScalarStepSize = 0.1f;
        deltaSkewDivisor = 25.0f;
        // The scalar starts at the midpoint of the divisor: 0.5 * 25 = 12.5.
        skewPolarityScalar = 0.5f * deltaSkewDivisor;
        stableSyncState = false;
        syncScalarStepThrottle = 1.0f;

        syncScalarDerivative = 0.0f;
        lastSyncSkew = 0.0f;

        numRawBatteryValsReceived = 0;
        rawBatteryValueArray = new ArrayList<Integer>();
        processedBatteryValueArray = new ArrayList<Integer>();

        // Put in temporary default values for revision strings
        firmwareString = new RevisionString("0.0.0");
        hardwareRevisionString = new RevisionString("0.0.0");
        softwareRevisionString = new RevisionString("0.0.0");

    }

    public PulseDevice(String address, String name) {
        this.name = name;
        this.address = address;

        syncSkewCounter = 0;
        skewQueueSize = 5;
        skewQueue = new float[skewQueueSize];
        deltaSkew = 0.0f;
        skewPolarity = false;
        skewPolarityScalarStepSize = 0.1f;
        deltaSkewDivisor = 25.0f;
        skewPolarityScalar = 0.5f * deltaSkewDivisor;
        stableSyncState = false;
        syncScalarStepThrottle = 1.0f;

        syncScalarDerivative = 0.0f;
        lastSyncSkew = 0.0f;

        numRawBatteryValsReceived = 0;
        rawBatteryValueArray = new ArrayList<Integer>();
        processedBatteryValueArray = new ArrayList<Integer>();

        // Put in temporary default values for revision strings
        firmwareString = new RevisionString("0.0.0");
        hardwareRevisionString = new RevisionString("0.0.0");
        softwareRevisionString = new RevisionString("0.0.0");
    }

    /**
     * Only the first subdivision color comes from the argument. The second and third keep their
     * field defaults of 1 and 2.
     */
    public PulseDevice(String address, String name, int color) {
        this.name = name;
        this.address = address;
        this.colorCodeOne = color;

        syncSkewCounter = 0;
        skewQueueSize = 5;
        skewQueue = new float[skewQueueSize];
        deltaSkew = 0.0f;
        skewPolarity = false;
        skewPolarityScalarStepSize = 0.1f;
        deltaSkewDivisor = 25.0f;
        skewPolarityScalar = 0.5f * deltaSkewDivisor;
        stableSyncState = false;
        syncScalarStepThrottle = 1.0f;

        syncScalarDerivative = 0.0f;
        lastSyncSkew = 0.0f;

        numRawBatteryValsReceived = 0;
        rawBatteryValueArray = new ArrayList<Integer>();
        processedBatteryValueArray = new ArrayList<Integer>();

        // Put in temporary default values for revision strings
        firmwareString = new RevisionString("0.0.0");
        hardwareRevisionString = new RevisionString("0.0.0");
        softwareRevisionString = new RevisionString("0.0.0");
    }

    /**
     * Copies settings and identity but starts the sync state fresh. The tap and wheel lock flags,
     * MIDI mappings and connectionDate are not copied and keep their field defaults.
     */
    public PulseDevice(PulseDevice pd) {
        syncSkewCounter = 0;
        skewQueueSize = 5;
        skewQueue = new float[skewQueueSize];
        deltaSkew = 0.0f;
        skewPolarity = false;
        skewPolarityScalarStepSize = 0.1f;
        deltaSkewDivisor = 25.0f;
        skewPolarityScalar = 0.5f * deltaSkewDivisor;
        stableSyncState = false;
        syncScalarStepThrottle = 1.0f;

        syncScalarDerivative = 0.0f;
        lastSyncSkew = 0.0f;

        // The raw count restarts at 0 even though the battery lists below come from pd, so the
        // no-rise clamp waits for 21 more readings on this copy.
        numRawBatteryValsReceived = 0;

        this.name = pd.name;
        this.address = pd.address;
        this.discreetMode = pd.discreetMode;
        this.isVibrating = pd.isVibrating;
        this.standardWaveform = pd.standardWaveform;
        this.accent1Waveform = pd.accent1Waveform;
        this.accent2Waveform = pd.accent2Waveform;
        this.state = pd.state;
        this.colorCodeOne = pd.colorCodeOne;
        this.colorCodeTwo = pd.colorCodeTwo;
        this.colorCodeThree = pd.colorCodeThree;
        this.batteryPercentage = pd.batteryPercentage;
        this.isCharging = pd.isCharging;
        this.firmwareString = pd.firmwareString;
        this.hardwareRevisionString = pd.hardwareRevisionString;
        this.softwareRevisionString = pd.softwareRevisionString;
        this.modelNumber = pd.modelNumber;
        this.lastFirmwareUpdateReminderDate = pd.lastFirmwareUpdateReminderDate;
        this.retainPulseMetronomeSettings = pd.retainPulseMetronomeSettings;
        this.interactionLightsOff = pd.interactionLightsOff;
        // The battery lists and revision strings are assigned by reference. Both devices therefore
        // point at the same ArrayList objects, and a reading pushed through one shows up in the
        // other.
        this.rawBatteryValueArray = pd.rawBatteryValueArray;
        this.processedBatteryValueArray = pd.processedBatteryValueArray;
    }

    /**
     * which is 0, 1 or 2 for the first, second and third subdivision. Any other value is silently
     * ignored.
     */
    public void setColor(int which, int color) {
        if (which == 0) {
            colorCodeOne = color;
        } else if (which == 1) {
            colorCodeTwo = color;
        } else if (which == 2) {
            colorCodeThree = color;
        }
    }

    public boolean isTapLocked() {
        return isTapLocked;
    }

    public void setTapLocked(boolean tapLocked) {
        isTapLocked = tapLocked;
    }

    public boolean isWheelLocked() {
        return isWheelLocked;
    }

    public void setWheelLocked(boolean wheelLocked) {
        isWheelLocked = wheelLocked;
    }

    /**
     * True when either the wheel or the tap lock is on.
     */
    public boolean isLocked() {
        return (isWheelLocked || isTapLocked);
    }

    public void setHardwareRevisionString(RevisionString rs) {
        hardwareRevisionString = rs;
    }

    public RevisionString getHardwareRevisionString() {
        return hardwareRevisionString;
    }

    public void setSoftwareRevisionString(RevisionString rs) {
        softwareRevisionString = rs;
    }

    public RevisionString getSoftwareRevisionString() {
        return softwareRevisionString;
    }

    public void setFirmwareString(RevisionString rs) {
        firmwareString = rs;
    }

    public RevisionString getFirmwareString() {
        return firmwareString;
    }

    public void setFirstColorCode(int cc) {
        colorCodeOne = cc;
    }

    public int getFirstColorCode() {
        return colorCodeOne;
    }

    public void setDiscreetMode(boolean mode) {
        discreetMode = mode;
    }

    public boolean getDiscreetMode() {
        return discreetMode;
    }

    /**
     * which values other than 0, 1 and 2 fall back to the first subdivision color. For example,
     * getColor(7) returns colorCodeOne.
     */
    public int getColor(int which) {
        int result = colorCodeOne;

        if (which == 0) {
            result = colorCodeOne;
        } else if (which == 1) {
            result = colorCodeTwo;
        } else if (which == 2) {
            result = colorCodeThree;
        }

        return result;
    }

    public int getStandardWaveform() {
        return standardWaveform;
    }

    public void setStandardWaveform(int standardWaveform) {
        this.standardWaveform = standardWaveform;
    }

    public int getAccent1Waveform() {
        return accent1Waveform;
    }

    public void setAccent1Waveform(int accent1Waveform) {
        this.accent1Waveform = accent1Waveform;
    }

    public int getAccent2Waveform() {
        return accent2Waveform;
    }

    public void setAccent2Waveform(int accent2Waveform) {
        this.accent2Waveform = accent2Waveform;
    }

    /**
     * accentValue 0, 1 and 2 write Accent1, Accent2 and Accent3 in that order, so the field number
     * is one more than the argument. Other values are ignored.
     */
    public void setMidiVibrationNoteValueForAccent(int val, int accentValue) {
        switch (accentValue) {
            case 0:
                midiVibrationCCMappingAccent1 = val;
                break;
            case 1:
                midiVibrationCCMappingAccent2 = val;
                break;
            case 2:
                midiVibrationCCMappingAccent3 = val;
                break;
        }
    }

    /**
     * Uses the same 0-to-2 mapping as the setter and returns 0 for any other accent.
     */
    public int getMidiVibrationNoteValueForAccent(int accent) {
        switch (accent) {
            case 0:
                return midiVibrationCCMappingAccent1;
            case 1:
                return midiVibrationCCMappingAccent2;
            case 2:
                return midiVibrationCCMappingAccent3;
            default:
                return 0;
        }
    }

    public int getMidiWheelCCValueMapping() {
        return midiWheelCCValueMapping;
    }

    /**
     * Writes only when the value differs, so the end state is the same as a plain assignment.
     */
    public void setMidiWheelCCValueMapping(int midiWheelCCValueMapping) {
        if (this.midiWheelCCValueMapping != midiWheelCCValueMapping) {
            this.midiWheelCCValueMapping = midiWheelCCValueMapping;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * Turns one raw battery reading into batteryPercentage. While charging, the raw value is taken
     * as the percentage directly. Otherwise the reading enters a 15-item window, and the window's
     * mean becomes a processed value. That value is prevented from rising after 20 readings,
     * nudged down by one when the whole processed queue is flat, and then looked up in
     * batteryDisplay. If the lookup is out of range, batteryPercentage keeps its previous value.
     */
    public void updateBatteryPercentageWithRawValue(int rawVal) {
        if (batteryDisplay.length > 0) {
            // On the charging path the table is bypassed, the raw count is not advanced and
            // neither list is trimmed here.
            if (isCharging) {
                rawBatteryValueArray.add(0, rawVal);
                processedBatteryValueArray.add(0, rawVal);

                batteryPercentage = rawVal;
            } else {
                // Newest reading goes to the front, so the removal below drops the oldest one.
                rawBatteryValueArray.add(0, rawVal);
                numRawBatteryValsReceived++;

                // Keeps the averaging window at the 15 most recent readings.
                if (rawBatteryValueArray.size() > 15) {
                    rawBatteryValueArray.remove(rawBatteryValueArray.size() - 1);
                }

                float total = 0.0f;
                for (int i = 0; i < rawBatteryValueArray.size(); i++) {
                    total += (float) rawBatteryValueArray.get(i);
                }

                // Float mean truncated by the int cast. For example, readings 70 and 81 give 151 /
                // 2 = 75.5, which becomes 75.
                int processedVal = (int) (total / rawBatteryValueArray.size());
                processedBatteryValueArray.add(0, processedVal);

                if (processedBatteryValueArray.size() > 15) {
                    processedBatteryValueArray.remove(processedBatteryValueArray.size() - 1);
                }

                // once enough values have arrived, do not let the processed value go up
                if (processedBatteryValueArray.size() > 1 && numRawBatteryValsReceived > 20) {
                    // Example: if the previous processed value is 60 and the new mean is 62, the
                    // front entry is overwritten with 60, so the shown level can only stay level
                    // or fall.
                    if (processedBatteryValueArray.get(0) > processedBatteryValueArray.get(1)) {
                        processedBatteryValueArray.set(0, processedBatteryValueArray.get(1));
                    }
                }

                // if the full queue has not changed at all, step the value down by one
                if (processedBatteryValueArray.size() == 15) {
                    int counter = 0;
                    int absTotal = 0;
                    int last = 0;

                    // Sums the absolute differences between neighbouring entries. The sum is zero
                    // only when all 15 processed values are equal.
                    for (int i = 0; i < processedBatteryValueArray.size(); i++) {
                        int cur = processedBatteryValueArray.get(i);

                        if (counter > 0) {
                            absTotal += Math.abs(cur - last);
                        }
                        counter++;
                        last = cur;
                    }

                    if (absTotal == 0) {
                        // Example: fifteen entries of 50 make the front entry 49, and the table
                        // lookup below then uses index 49. This lets the display keep falling even
                        // when averaging and clamping hold the value steady.
                        processedBatteryValueArray.set(0, processedBatteryValueArray.get(0) - 1);
                    }
                }

                // batteryDisplay has 100 entries, so indices 0 to 99 are valid. For example, a
                // processed value of 0 shows 1, and 99 shows 100.
                if (processedBatteryValueArray.get(0) >= 0 && processedBatteryValueArray.get(0) < 100) {
                    batteryPercentage = batteryDisplay[processedBatteryValueArray.get(0)];
                    SbLog.log(BATTERY_TAG, String.format("Handling raw battery value: raw %d -> display %d", rawVal, processedBatteryValueArray.get(0)));
                } else if (processedBatteryValueArray.get(0) == 100) {
                    batteryPercentage = 100;
                    SbLog.logw(BATTERY_TAG, "Setting the battery to 100");
                } else {
                    SbLog.loge(BATTERY_TAG, String.format("batteryDisplay index is out of bounds, do not update the battery display. Index: %d", processedBatteryValueArray.get(0)));
                }
            }
        }
        // Runs on both paths and on the out-of-range path, logging whatever batteryPercentage now
        // holds.
        SbLog.log(BATTERY_TAG, "updateBatteryPercentageWithRawValue finished: " + batteryPercentage);
    }

    /**
     * Does something only while isCharging is true. It resets the raw count and overwrites every
     * list entry with 0 rather than removing it, so both lists keep their length. Those zeros stay
     * in the window and take part in later averages until newer readings push them out.
     */
    private void clearBatteryQueue() {
        if (isCharging) {
            numRawBatteryValsReceived = 0;

            for (int i = 0; i < processedBatteryValueArray.size(); i++) {
                processedBatteryValueArray.set(i, 0);
            }

            for (int i = 0; i < rawBatteryValueArray.size(); i++) {
                rawBatteryValueArray.set(i, 0);
            }
        }
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public String getAddress() {
        return address;
    }

    public void incrementSyncSkewCounter() {
        syncSkewCounter++;
    }

    public void setStableSyncStateFlag(boolean sss) {
        stableSyncState = sss;
    }

    public void setDeltaSkew(float ds) {
        deltaSkew = ds;
    }

    public void setSkewPolarity(boolean sp) {
        skewPolarity = sp;
    }

    public void setSkewPolarityScalar(float sps) {
        skewPolarityScalar = sps;
    }

    public void setSkewPolarityScalarStepSize(float spss) {
        skewPolarityScalarStepSize = spss;
    }

    public void setDeltaSkewDivisor(float dsd) {
        deltaSkewDivisor = dsd;
    }

    public void setSyncScalarStepThrottle(float sssl) {
        syncScalarStepThrottle = sssl;
    }

    public void setSyncScalarDerivative(float ssd) {
        syncScalarDerivative = ssd;
    }

    public void setLastSyncSkew(float lss) {
        lastSyncSkew = lss;
    }

    public float getSyncSkewCounter() {
        return syncSkewCounter;
    }

    public boolean getStableSyncStateFlag() {
        return stableSyncState;
    }

    public float getDeltaSkew() {
        return deltaSkew;
    }

    public boolean getSkewPolarity() {
        return skewPolarity;
    }

    public float getSkewPolarityScalar() {
        return skewPolarityScalar;
    }

    public float getSkewPolarityScalarStepSize() {
        return skewPolarityScalarStepSize;
    }

    public float getDeltaSkewDivisor() {
        return deltaSkewDivisor;
    }

    public float getSyncScalarStepThrottle() {
        return syncScalarStepThrottle;
    }

    public float getSyncScalarDerivative() {
        return syncScalarDerivative;
    }

    public float getLastSyncSkew() {
        return lastSyncSkew;
    }

    public float[] getSkewQueue() {
        return skewQueue;
    }

    public int getSkewQueueSize() {
        return skewQueueSize;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The flag is set before the clear because clearBatteryQueue acts only when isCharging is
     * true. Setting charging to false leaves the queues as they are.
     */
    public void setCharging(boolean charging) {
        isCharging = charging;
        clearBatteryQueue(); // battery queues are reset when charging starts
    }

    public boolean isCharging() {
        return isCharging;
    }

    public boolean isVibrating() {
        return isVibrating;
    }

    public void setVibrating(boolean isVibrating) {
        this.isVibrating = isVibrating;
    }

    public Date getConnectionDate() {
        return connectionDate;
    }

    public void setConnectionDate(Date date) {
        connectionDate = date;
    }

    public boolean getRetainPulseMetronomeSettings() {
        return retainPulseMetronomeSettings;
    }

    public Date getLastFirmwareUpdateReminderDate() {
        return lastFirmwareUpdateReminderDate;
    }

    public void setRetainPulseMetronomeSettings(boolean retain) {
        retainPulseMetronomeSettings = retain;
    }

    public void setLastFirmwareUpdateReminderDate(Date lastFirmwareUpdateReminderDate) {
        this.lastFirmwareUpdateReminderDate = lastFirmwareUpdateReminderDate;
    }

    public boolean getInteractionLightsOffSettings() {
        return interactionLightsOff;
    }

    public void setInteractionLightsOffSettings(boolean interactionLightsOff) {
        this.interactionLightsOff = interactionLightsOff;
    }

    /***
     * Firmware version checks
     ***/
    public boolean supportsUpdateWithAndroidOS() {
        // Each support check compares the reported firmwareString against a fixed minimum revision
        // using RevisionString.compareTo, and returns true when it is at or above that minimum.
        // Several features share a threshold, such as 1.0.14 or 1.0.20.
        return (getFirmwareString().compareTo(new RevisionString("1.0.6")) >= 0);
    }

    public boolean supportsReadRequests() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.13")) >= 0);
    }

    public boolean supportsAdditionalColors() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.13")) >= 0);
    }

    public boolean supportsAbletonLink() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.14")) >= 0);
    }

    public boolean supportsFloatingPointBPM() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.14")) >= 0);
    }

    public boolean supportsExtendedBPMRange() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.14")) >= 0);
    }

    public boolean supportsAdditionalSubdivision() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.15")) >= 0);
    }

    public boolean supportsControllerModeDuringOnboarding() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.15")) >= 0);
    }

    public boolean supportsPairingForFota() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.16")) >= 0);
    }

    public boolean supportsNewSync() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.16")) >= 0);
    }

    public boolean supportsMetronomeModality() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.16")) >= 0);
    }

    public boolean supportsCapacitiveTouchRecalibration() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.19")) >= 0);
    }

    public boolean supportsResetToFactorySettings() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.20")) >= 0);
    }

    public boolean supportsRetainMetronomeSettings() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.20")) >= 0);
    }

    public boolean supportsNewPlayCommandCommunication() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.20")) >= 0);
    }

    public boolean supportsTapTempoLinearRegression() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.20")) >= 0);
    }

    public boolean supportsRemotePowerOff() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.21")) >= 0);
    }

    public boolean supportsBPMPrescaler() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.21")) >= 0);
    }

    public boolean supportsInteractionLockPlayPause() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.22")) >= 0);
    }

    public boolean supportsInteractionLightsSwitch() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.23")) >= 0);
    }

    public boolean supportsImprovedTapTempo() {
        return (getFirmwareString().compareTo(new RevisionString("1.0.23")) >= 0);
    }

    public boolean supportsDynamicSyncInterval() {
        // The highest threshold here. A device must report 1.2.0 or later for dynamic sync
        // intervals.
        return (getFirmwareString().compareTo(new RevisionString("1.2.0")) >= 0);
    }

    // Helper functions for queue manipulation
    public void appendToQueue(float val, float[] queue) {
        // Shift length is one less than the number of samples held, capped at 4. For example, a
        // counter of 3 moves slots 0 and 1 into 1 and 2, and a counter of 9 moves slots 0 to 3
        // into 1 to 4. The counter must already be at least 1. At 0 the length is -1, and
        // System.arraycopy throws IndexOutOfBoundsException.
        int steps = ((syncSkewCounter >= skewQueueSize) ? (skewQueueSize - 1) : (syncSkewCounter - 1));
        // The shift always acts on this device's skewQueue, whatever array is passed, while val is
        // written into the passed array's slot 0.
        System.arraycopy(skewQueue, 0, skewQueue, 1, steps);
        queue[0] = val;
    }

    /**
     * Zeroes only the slots counted so far, then resets the counter, the stability flag, deltaSkew
     * and lastSyncSkew. The polarity, scalar, step size, divisor, throttle and derivative keep
     * their current values.
     */
    public void clearSyncQueue() {
        for (int i = 0; i < syncSkewCounter; i++) {
            skewQueue[i] = 0.0f;
        }
        syncSkewCounter = 0;
        stableSyncState = false;
        deltaSkew = 0.0f;
        lastSyncSkew = 0.0f;
    }

    @Override
    public boolean equals(Object o) {
        // The argument is cast without a type check.
        PulseDevice pd = (PulseDevice) o;

        // Compares identity plus the live state that is shown: address, name, state, first color,
        // firmware, battery, vibration, discreet mode, the locks and charging. Devices that differ
        // only in the other colors, waveforms, MIDI mappings or sync values still compare equal,
        // while a battery change alone makes two records unequal.
        return this.address.equals(pd.address) && this.name.equals(pd.name) && this.state == pd.state &&
                this.colorCodeOne == pd.colorCodeOne && this.firmwareString.equals(pd.firmwareString) &&
                this.batteryPercentage == pd.batteryPercentage && this.isVibrating == pd.isVibrating &&
                this.discreetMode == pd.discreetMode && this.isTapLocked == pd.isTapLocked &&
                this.isWheelLocked == pd.isWheelLocked && this.isCharging == pd.isCharging;
    }

    /****
     // Parcelable methods
     ****/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly,
        // because parcels are read back positionally.
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeByte(discreetMode ? (byte) 1 : (byte) 0);
        dest.writeByte(isVibrating ? (byte) 1 : (byte) 0);
        dest.writeByte(isWheelLocked ? (byte) 1 : (byte) 0);
        dest.writeByte(isTapLocked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.standardWaveform);
        dest.writeInt(this.accent1Waveform);
        dest.writeInt(this.accent2Waveform);
        dest.writeInt(this.state);
        dest.writeInt(this.colorCodeOne);
        dest.writeInt(this.colorCodeTwo);
        dest.writeInt(this.colorCodeThree);
        dest.writeInt(this.batteryPercentage);
        dest.writeParcelable(this.firmwareString, flags);
        dest.writeParcelable(this.hardwareRevisionString, flags);
        dest.writeParcelable(this.softwareRevisionString, flags);
        dest.writeByte(isCharging ? (byte) 1 : (byte) 0);
        dest.writeString(this.modelNumber);
        dest.writeByte(retainPulseMetronomeSettings ? (byte) 1 : (byte) 0);
        // A null date is written as 0. The reader turns 0 or -1 back into null.
        if (this.lastFirmwareUpdateReminderDate != null) {
            dest.writeLong(this.lastFirmwareUpdateReminderDate.getTime());
        } else {
            dest.writeLong(0);
        }
        dest.writeByte(interactionLightsOff ? (byte) 1 : (byte) 0);
        // Sync values, MIDI mappings, connectionDate, latency, correctedTimeStamp and the
        // raw-reading count are not written, so they reset on the receiving side.
        dest.writeList(rawBatteryValueArray);
        dest.writeList(processedBatteryValueArray);

    }

    /**
     * Standard Parcelable factory used by Android to rebuild devices and arrays of them from a
     * Parcel.
     */
    public static final Parcelable.Creator<PulseDevice> CREATOR = new Parcelable.Creator<PulseDevice>() {
        @Override
        public PulseDevice createFromParcel(Parcel source) {
            return new PulseDevice(source);
        }

        @Override
        public PulseDevice[] newArray(int size) {
            return new PulseDevice[size];
        }
    };

    /**
     * Sets the same sync defaults as the other constructors, then reads fields in writeToParcel
     * order.
     */
    protected PulseDevice(Parcel in) {
        syncSkewCounter = 0;
        skewQueueSize = 5;
        skewQueue = new float[skewQueueSize];
        deltaSkew = 0.0f;
        skewPolarity = false;
        skewPolarityScalarStepSize = 0.1f;
        deltaSkewDivisor = 25.0f;
        skewPolarityScalar = 0.5f * deltaSkewDivisor;
        stableSyncState = false;
        syncScalarStepThrottle = 1.0f;

        // Refills the display table with the same 100 values as the field initializer.
        batteryDisplay = new int[]{1, 1, 2, 4, 6, 7, 8, 9, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 20,
                20, 20, 20, 21, 22, 23, 25, 27, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
                39, 40, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55,
                56, 57, 58, 59, 60, 62, 63, 65, 66, 68, 69, 71, 72, 74, 75, 76, 78, 79,
                80, 82, 84, 86, 88, 90, 92, 93, 94, 95, 96, 97, 98, 98, 98, 99, 99, 99,
                100, 100, 100, 100, 100, 100, 100, 100};

        // The count restarts at 0 even though the battery lists are restored below, so the no-rise
        // clamp waits for 21 new readings after unparcelling.
        numRawBatteryValsReceived = 0;
        rawBatteryValueArray = new ArrayList<Integer>();
        processedBatteryValueArray = new ArrayList<Integer>();

        this.name = in.readString();
        this.address = in.readString();
        this.discreetMode = in.readByte() != 0;
        isVibrating = in.readByte() != 0;
        isWheelLocked = in.readByte() != 0;
        isTapLocked = in.readByte() != 0;
        this.standardWaveform = in.readInt();
        this.accent1Waveform = in.readInt();
        this.accent2Waveform = in.readInt();
        this.state = in.readInt();
        this.colorCodeOne = in.readInt();
        this.colorCodeTwo = in.readInt();
        this.colorCodeThree = in.readInt();
        this.batteryPercentage = in.readInt();
        firmwareString = in.readParcelable(RevisionString.class.getClassLoader());
        hardwareRevisionString = in.readParcelable(RevisionString.class.getClassLoader());
        softwareRevisionString = in.readParcelable(RevisionString.class.getClassLoader());
        this.isCharging = in.readByte() != 0;
        this.modelNumber = in.readString();
        this.retainPulseMetronomeSettings = in.readByte() != 0;
        // A stored time of 0, including a real date at that instant, comes back as null.
        long tmpLastFirmwareUpdateReminderDate = in.readLong();
        // -1 and 0 both mean "no date"
        this.lastFirmwareUpdateReminderDate = (tmpLastFirmwareUpdateReminderDate != -1 && tmpLastFirmwareUpdateReminderDate != 0) ? new Date(tmpLastFirmwareUpdateReminderDate) : null;
        this.interactionLightsOff = in.readByte() != 0;
        // These reads replace the empty lists created above with lists rebuilt from the parcel.
        this.rawBatteryValueArray = in.readArrayList(Integer.class.getClassLoader());
        this.processedBatteryValueArray = in.readArrayList(Integer.class.getClassLoader());
    }
}
