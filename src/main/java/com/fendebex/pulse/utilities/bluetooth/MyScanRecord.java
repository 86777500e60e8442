package com.fendebex.pulse.utilities.bluetooth;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The service UUIDs and manufacturer data of a raw BLE advertisement, read from its
 * length-type-value structures.
 */
public class MyScanRecord {

  private static final int SERVICES_16_BIT_PARTIAL = 0x02;
  private static final int SERVICES_16_BIT_COMPLETE = 0x03;
  private static final int SERVICES_32_BIT_PARTIAL = 0x04;
  private static final int SERVICES_32_BIT_COMPLETE = 0x05;
  private static final int SERVICES_128_BIT_PARTIAL = 0x06;
  private static final int SERVICES_128_BIT_COMPLETE = 0x07;
  private static final int MANUFACTURER_SPECIFIC_DATA = 0xFF;
  private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");

  private final List<ParcelUuid> serviceUuids = new ArrayList<>();
  private final SparseArray<byte[]> manufacturerSpecificData = new SparseArray<>();

  private MyScanRecord() {
  }

  /** UUIDs listed in the advertisement, or null when it lists none. */
  public List<ParcelUuid> getServiceUuids() {
    return serviceUuids.isEmpty() ? null : serviceUuids;
  }

  /** Manufacturer data keyed by company id, in advertisement order. */
  public SparseArray<byte[]> getManufacturerSpecificData() {
    return manufacturerSpecificData;
  }

  /** A truncated structure ends the parse; what was read before it is kept. */
  public static MyScanRecord parseFromBytes(byte[] scanRecord) {
    MyScanRecord record = new MyScanRecord();
    int index = 0;
    while (scanRecord != null && index < scanRecord.length) {
      int length = scanRecord[index] & 0xFF;
      if (length == 0 || index + length >= scanRecord.length) {
        break;
      }
      int type = scanRecord[index + 1] & 0xFF;
      int start = index + 2;
      int dataLength = length - 1;
      switch (type) {
        case SERVICES_16_BIT_PARTIAL:
        case SERVICES_16_BIT_COMPLETE:
          record.addUuids(scanRecord, start, dataLength, 2);
          break;
        case SERVICES_32_BIT_PARTIAL:
        case SERVICES_32_BIT_COMPLETE:
          record.addUuids(scanRecord, start, dataLength, 4);
          break;
        case SERVICES_128_BIT_PARTIAL:
        case SERVICES_128_BIT_COMPLETE:
          record.addUuids(scanRecord, start, dataLength, 16);
          break;
        case MANUFACTURER_SPECIFIC_DATA:
          if (dataLength >= 2) {
            int companyId = (scanRecord[start] & 0xFF) | ((scanRecord[start + 1] & 0xFF) << 8);
            byte[] data = new byte[dataLength - 2];
            System.arraycopy(scanRecord, start + 2, data, 0, data.length);
            record.manufacturerSpecificData.put(companyId, data);
          }
          break;
        default:
          break;
      }
      index += length + 1;
    }
    return record;
  }

  /** UUIDs are little-endian; 16- and 32-bit ones are short forms of the Bluetooth base UUID. */
  private void addUuids(byte[] bytes, int start, int length, int size) {
    for (int offset = start; offset + size <= start + length; offset += size) {
      ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, size).order(ByteOrder.LITTLE_ENDIAN);
      UUID uuid;
      if (size == 16) {
        long low = buffer.getLong();
        uuid = new UUID(buffer.getLong(), low);
      } else {
        long shortId = size == 2 ? buffer.getShort() & 0xFFFFL : buffer.getInt() & 0xFFFFFFFFL;
        uuid = new UUID(BASE_UUID.getMostSignificantBits() + (shortId << 32), BASE_UUID.getLeastSignificantBits());
      }
      serviceUuids.add(new ParcelUuid(uuid));
    }
  }
}
