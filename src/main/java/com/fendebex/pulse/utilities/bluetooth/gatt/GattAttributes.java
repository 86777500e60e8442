/*
 * Maps GATT service and characteristic identifiers to readable names. The identifiers are public
 * string constants. When the class loads, a static block fills two private maps: one keyed by
 * String and one keyed by java.util.UUID, the second using constants from UuidDatabase. lookup and
 * lookupUUID read these maps and return a caller-supplied default when no name is registered.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt;

import com.fendebex.pulse.utilities.bluetooth.fota.UuidDatabase;

import java.util.HashMap;
import java.util.UUID;

/**
 * This class stores different URIs for Gatt Characteristics
 */
public class GattAttributes {
// LMP UUIDS
public static String PULSE_SERVICE = "ccb2986e-1b2d-4c29-9cf8-25cdf8fe44fc";
    /**
     * The 0x2902 descriptor string, repeated as BATTERY_DESCRIPTOR and
     * CLIENT_CHARACTERISTIC_CONFIG.
     */
    public static String DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";  /* 0x2902 */
    /**
     * Uses uppercase hex. String keys match case-sensitively, so a lowercase form of this
     * identifier is a different key.
     */
    public static String DEVICE_INFORMATION_SERVICE = "0000180A-0000-1000-8000-00805f9b34fb";/* 0x180A */
    public static String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";/* 0x180F */
    public static String BATTERY_CHARACTERISTIC = "00002a19-0000-1000-8000-00805f9b34fb";/* 0x2A19 */
    public static String BATTERY_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";/* 0x2902 */
    public static String DIS_SYS_ID_CHARACTERISTIC = "00002A23-0000-1000-8000-00805f9b34fb";/* 0x2A23 system-id */
    public static String DIS_MODEL_CHARACTERISTIC = "00002A24-0000-1000-8000-00805f9b34fb";/* 0x2A24 Model number*/
    public static String DIS_SERIAL_CHARACTERISTIC = "00002A25-0000-1000-8000-00805f9b34fb";/* 0x2A25 Serial number*/
    public static String DIS_FIRMWARE_REV_CHARACTERISTIC = "00002A26-0000-1000-8000-00805f9b34fb";/* 0x2A26 Firmware revision string*/
    public static String DIS_HARDWARE_REV_CHARACTERISTIC = "00002A27-0000-1000-8000-00805f9b34fb";/* 0x2A27 Hardware Revision String */
    public static String DIS_SOFTWARE_REV_CHARACTERISTIC = "00002A28-0000-1000-8000-00805f9b34fb";/* 0x2A28 Software revision string*/
    public static String DIS_MANUFACTURER_CHARACTERISTIC = "00002A29-0000-1000-8000-00805f9b34fb";/* 0x2A29 Manufacturer name string */

    /**
     * Characteristic the app writes to without waiting for a response.
     */
    public static String TX_WRITE_WITHOUT_RESPONSE_CHARACTERISTIC = "fbaf40a5-ccd9-4e41-88f6-ef56c0ba299d"; /* write without response characteristic */
    /**
     * Characteristic the device sends notifications on.
     */
    public static String RX_NOTIFY_CHARACTERISTIC = "15a08173-ac6b-4804-853a-7af4d795a8ad"; /* notify characteristic */

    // Bootloader UUIDs
    public static final String OTA_UPDATE_SERVICE = "00060000-f8ce-11e4-abf4-0002a5d5c51b";
    /**
     * Same text as UuidDatabase.UUID_OTA_CHARACTERISTIC, which is the UUID form registered in
     * attributesUUID.
     */
    public static final String OTA_CHARACTERISTIC = "00060001-f8ce-11e4-abf4-0002a5d5c51b";

    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String SERVER_CHARACTERISTIC_CONFIGURATION = "00002903-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_PRESENTATION_FORMAT = "00002904-0000-1000-8000-00805f9b34fb";

    /**
     * Keyed by exact string text. Only PULSE_SERVICE, RX_NOTIFY_CHARACTERISTIC and
     * TX_WRITE_WITHOUT_RESPONSE_CHARACTERISTIC are put here, so every other constant falls back to
     * the default in lookup.
     */
    private static HashMap<String, String> attributes = new HashMap<>();
    /**
     * Keyed by UUID, so matching uses UUID.equals rather than letter case. It holds only the two
     * bootloader entries.
     */
    private static HashMap<UUID, String> attributesUUID = new HashMap<>();

    static {
        // LMP Services
        attributes.put(PULSE_SERVICE, "Data  Service");

        // LMP Characteristics
        attributes.put(RX_NOTIFY_CHARACTERISTIC, "Send Characteristic");
        attributes.put(TX_WRITE_WITHOUT_RESPONSE_CHARACTERISTIC, "Manufacturer Name String");

        // Bootloader Services
        attributesUUID.put(UuidDatabase.UUID_OTA_UPDATE_SERVICE, "Bootloader Service");

        // Bootloader Characteristics
        attributesUUID.put(UuidDatabase.UUID_OTA_CHARACTERISTIC, "Bootloader Data Characteristic");
    }

    /**
     * Returns the registered name on an exact string match, otherwise defaultName. A null uuid
     * also yields defaultName, since HashMap accepts a null key and none is stored.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }

    /**
     * Works like lookup on the UUID-keyed map; a null or unregistered uuid gives defaultName.
     */
    public static String lookupUUID(UUID uuid, String defaultName) {
        String name = attributesUUID.get(uuid);
        return name == null ? defaultName : name;
    }
}
