/*
 * Logging helpers for the firmware-update flow that write characteristic, read/write event,
 * service and string-resource details through SbLog. Service and characteristic names come from
 * GattAttributes.lookupUUID, which is called with each UUID and its string form. The object keeps
 * no state apart from its tag, so the methods are independent and can be called in any order.
 */
package com.fendebex.pulse.utilities.bluetooth.fota

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.idevicesinc.sweetblue.BleDevice
import com.idevicesinc.sweetblue.utils.Utils_Byte
import com.fendebex.pulse.utilities.Utils
import com.fendebex.pulse.utilities.bluetooth.gatt.GattAttributes
import com.obroro.ss.commons.util.SbLog

object FotaLogger {
    /**
     * Class name plus a firmware suffix; every method here logs under it except logPerformingOta,
     * which uses the caller's tag.
     */
    val TAG = FotaLogger::class.java.simpleName + "- Firmware"

    fun logSetCharacteristicNotification(context: Context, characteristic: BluetoothGattCharacteristic) {
        val service = characteristic.service
        GattAttributes.lookupUUID(service.uuid, service.uuid.toString())
        GattAttributes.lookupUUID(characteristic.uuid, characteristic.uuid.toString())
        GattAttributes.lookupUUID(UuidDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIG, "00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Writes one log line per detail of the characteristic and of the value bytes given for it,
     * reading the service and descriptor data from the characteristic itself.
     */
    fun logWriteOTABootLoaderCommand(characteristic: BluetoothGattCharacteristic, valueByte: ByteArray) {
        GattAttributes.lookupUUID(UuidDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIG, "00002902-0000-1000-8000-00805f9b34fb")

        val service = characteristic.service
        val serviceName = GattAttributes.lookupUUID(service.uuid, service.uuid.toString())
        val characteristicName = GattAttributes.lookupUUID(characteristic.uuid, characteristic.uuid.toString())
        // The same bytes are logged twice, once through each hex helper, under the value and
        // no-space labels.
        val characteristicValue = Utils.byteArrayToHex(valueByte)
        val characteristicValueNoSpace: String = Utils_Byte.bytesToHexString(valueByte)
        SbLog.logi(TAG, "writeOtaBootLoaderCommand characteristic: $characteristicName")
        SbLog.logi(TAG, "serviceName: $serviceName")
        SbLog.logi(TAG, "serviceUUID: " + service.uuid.toString())
        SbLog.logi(TAG, "standard descriptorUUID: 00002902-0000-1000-8000-00805f9b34fb")
        // Reads the first descriptor by index, so the characteristic must have at least one
        // descriptor or this throws.
        SbLog.logi(TAG, "characteristic descriptorUUID: " + characteristic.descriptors[0].uuid.toString())
        SbLog.logi(TAG, "characteristicUUID: " + characteristic.uuid.toString())
        SbLog.logi(TAG, "characteristicName: $characteristicName")
        SbLog.logi(TAG, "characteristicValue: $characteristicValue")
        SbLog.logi(TAG, "characteristicValueNoSpace: $characteristicValueNoSpace")
    }

    fun logPerformingOta(logTag: String) {
        SbLog.logi(logTag, "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014")
        SbLog.logi(logTag, "PERFORMING_OTA!!!!!")
        SbLog.logi(logTag, "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014")
    }

    /**
     * Joins the message, payload text, success flag and operation type into one log line.
     */
    fun logReadWriteEvent(message: String, readWriteEvent: BleDevice.ReadWriteListener.ReadWriteEvent) {
        SbLog.logi(
            TAG,
            message + " " + readWriteEvent.data_string() + " " +
                    "wasSuccess: " + readWriteEvent.wasSuccess() + " readWriteType: " + readWriteEvent.type()
        )
    }

    fun logAdvertisedServices(bleDeviceToUpgrade: BleDevice) {
        for (service in bleDeviceToUpgrade.advertisedServices) {
            SbLog.logi(TAG, "Service found: $service")
        }

        // nativeServices is an iterator here, walked once with hasNext and next.
        val iterator = bleDeviceToUpgrade.nativeServices
        while (iterator.hasNext()) {
            val actualService = iterator.next()
            SbLog.logi(TAG, "Native Service found: " + actualService.uuid)
        }
    }

    @JvmStatic
    fun logFromStringResources(context: Context?, stringId: Int) {
        // The context must be non-null: a null context makes the safe-call chain yield null, and
        // the cast to String then throws.
        SbLog.logi(TAG, context?.resources?.getText(stringId) as String)
    }
}
