// Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue), which no registry serves.
package com.idevicesinc.sweetblue.utils;

/** Bytes to write, asked for only when the write is about to go out. */
public interface FutureData {
    byte[] getData();
}
