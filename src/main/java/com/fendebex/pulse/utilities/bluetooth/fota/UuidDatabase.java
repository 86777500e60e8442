/*
 * Holds the UUIDs of the firmware-update service and its characteristics as java.util.UUID
 * constants, parsed once when the class loads; GattAttributes uses two of them as map keys.
 */
package com.fendebex.pulse.utilities.bluetooth.fota;

import java.util.UUID;

/**
 * Constants class for UUIDs
 */

public class UuidDatabase {

    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Same value as UUID_OTA_UPDATE_CHARACTERISTIC, so the two are equal and either matches the
     * same map entry.
     */
    public static final UUID UUID_OTA_CHARACTERISTIC = UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b");

    //Update service UUIDs
    public static final UUID UUID_OTA_UPDATE_CHARACTERISTIC = UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b");
    public static final UUID UUID_OTA_UPDATE_SERVICE = UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b");
}
