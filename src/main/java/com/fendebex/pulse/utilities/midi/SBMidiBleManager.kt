/*
 * Scans for Bluetooth LE MIDI peripherals and can advertise the MIDI service, passing scan results
 * and failures to one ScanListener through a single shared instance. It builds on
 * BaseBluetoothManager, reusing its adapter, advertiser, callback fields and state enums, and sets
 * those states by hand. Scan state goes to SCANNING when a scan starts and back to UNKNOWN on stop
 * or failure, while advertise state goes from UNKNOWN to STARTING and then ADVERTISING. A handler
 * posts a stop 30 seconds after a scan starts, and an advertisement uses the same limit as its
 * timeout.
 */
package com.fendebex.pulse.utilities.midi

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.ParcelUuid
import com.fendebex.pulse.utilities.bluetooth.BaseBluetoothManager
import com.fendebex.pulse.utilities.bluetooth.BluetoothUuid
import com.obroro.ss.commons.util.SbLog

class SBMidiBleManager private constructor(mContext: Context, val mListener: ScanListener?) :
    BaseBluetoothManager(mContext), BaseBluetoothManager.BleAdvertiser {

    /**
     * Receives advertise and scan failures and every scan result, with batched results delivered
     * one at a time.
     */
    interface ScanListener {
        fun onAdvertiseFailed()

        fun onScanFailed()

        fun onScanResult(result: ScanResult?)
    }

    private var mBluetoothLeScanner: BluetoothLeScanner? = null

    /**
     * The 30000 ms limit serves both as the advertising timeout and as the delay before a scan is
     * stopped.
     */
    private val BLE_MIDI_TIMEOUT_IN_MS: Int = 30000
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the instance, so the
     * scan timeout runs on that thread.
     */
    private var midiScanTimeoutHandler = Handler()

    init {
        super.init()
        initMidiScanCallback()
    }

    override fun initAdvertiseCallback() {
        advertiseCallback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                SbLog.logi(TAG, "Midi advertising started. AdvertiseSettings: $settingsInEffect")
                // Only a pending start is promoted, so a late success that arrives after a stop
                // has reset the state does not mark it as advertising again.
                if (bleAdvertiseState == BleAdvertiseStateEnum.STARTING) {
                    bleAdvertiseState = BleAdvertiseStateEnum.ADVERTISING
                }
            }

            override fun onStartFailure(errorCode: Int) {
                if (errorCode != 0 && errorCode != 3) {                 // ignore errorCode 0 (success) and 3 (already started)
                    SbLog.logToCloudException(
                        TAG,
                        "Failed to start advertising. AdvertiseCallback errorCode: $errorCode"
                    )
                    // Resetting to UNKNOWN lets a later enable request pass the UNKNOWN check and
                    // try again.
                    bleAdvertiseState = BleAdvertiseStateEnum.UNKNOWN
                    mListener?.onAdvertiseFailed()
                }
            }
        }
    }

    private fun initMidiScanCallback() {
        scanCallback = object : ScanCallback() {
            override fun onScanFailed(errorCode: Int) {
                SbLog.log(TAG, "scan failed")
                mListener?.onScanFailed()
                // Returning to UNKNOWN lets setMidiScanEnabled(true) begin again, since it only
                // starts from that state.
                bleScanState = BleScanStateEnum.UNKNOWN
            }

            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                mListener?.onScanResult(result)
            }

            // Batched results, including those flushed by stopScanDevices, follow the same path as
            // single results.
            override fun onBatchScanResults(results: List<ScanResult>?) {
                if (results != null) {
                    for (result in results) {
                        SbLog.logi(TAG, "scan batch results: $result")
                        mListener?.onScanResult(result)
                    }
                }
            }
        }

        // The scanner is read once here, so if the adapter is missing at construction it stays
        // null and later scan start and stop calls do nothing.
        mBluetoothLeScanner = bleManager?.nativeAdapter?.bluetoothLeScanner
    }

    fun setEnabled(enabled: Boolean) {
        setMidiScanEnabled(enabled)
    }

    /**
     * Set whether this class should advertise midi or not. This class will advertise midi if:
     * - The device supports multiple advertisement
     * - Bluetooth is on and ready
     * @param enabled Whether to enable midi advertising
     */
    private fun setMidiAdvertiseEnabled(enabled: Boolean) {
        SbLog.logi(TAG, "setMidiAdvertiseEnabled: " + enabled)
        // Both checks count a missing adapter as false; if Bluetooth is off or multiple
        // advertisement is unsupported, the listener hears a failure and the state is unchanged,
        // whether enabling or disabling.
        if (!(if (bleManager?.nativeAdapter != null) {
            bleManager?.nativeAdapter!!.isEnabled
        } else {
            false
        } && if (bleManager?.nativeAdapter != null) {
            bleManager?.nativeAdapter!!.isMultipleAdvertisementSupported
        } else {
            false
        })
        ) {
            SbLog.log(
                TAG,
                "Cannot advertise midi because bluetooth or advertisement unavailable"
            )
            mListener?.onAdvertiseFailed()
            return
        }

        // Starting only from UNKNOWN keeps repeated enable calls from issuing a second
        // startAdvertising while one is pending or running.
        if (enabled && bleAdvertiseState == BleAdvertiseStateEnum.UNKNOWN) {
            // Remember the user's request to start the advertisement
            bleAdvertiseState = BleAdvertiseStateEnum.STARTING
            val settings = AdvertiseSettings.Builder()
                .setTimeout(BLE_MIDI_TIMEOUT_IN_MS)
                .build()

            val data = AdvertiseData.Builder()
                .addServiceUuid(BluetoothUuid.MIDI)
                .setIncludeDeviceName(true)
                .build()

            mBluetoothLeAdvertiser?.startAdvertising(
                settings, data, advertiseCallback
            )
        } else if (!enabled && bleAdvertiseState != BleAdvertiseStateEnum.UNKNOWN) {
            bleAdvertiseState = BleAdvertiseStateEnum.UNKNOWN
            mBluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        }
    }

    private fun setMidiScanEnabled(enabled: Boolean) {
        SbLog.log(TAG, "setMidiScanEnabled: $enabled")

        // Enabling acts only from UNKNOWN, while disabling always resets the state and stops,
        // whatever the current state.
        if (enabled && bleScanState == BleScanStateEnum.UNKNOWN) {
            bleScanState = BleScanStateEnum.STARTING
            startScanSbDevices()
        } else if (!enabled) {
            bleScanState = BleScanStateEnum.UNKNOWN
            stopScanSbDevices()
        }
    }

    fun startScanDevices() {
        if (!isScanning()) {
            bleScanState = BleScanStateEnum.SCANNING

            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

            mBluetoothLeScanner?.startScan(getBleMidiScanFilters(), settings, scanCallback)
            // Clearing pending callbacks first leaves a single stop scheduled, 30 seconds after
            // this start.
            midiScanTimeoutHandler.removeCallbacksAndMessages(null)
            midiScanTimeoutHandler.postDelayed(
                object : Runnable {
                    override fun run() {
                        stopScanSbDevices()
                    }
                },
                BLE_MIDI_TIMEOUT_IN_MS.toLong()
            )
        }
    }

    fun stopScanDevices() {
        // Only a running scan is stopped, so repeated calls do nothing; queued batched results are
        // flushed to the listener before the scan ends.
        if (bleScanState == BleScanStateEnum.SCANNING) {
            bleScanState = BleScanStateEnum.UNKNOWN
            mBluetoothLeScanner?.flushPendingScanResults(scanCallback)
            mBluetoothLeScanner?.stopScan(scanCallback)
        }
    }

    private fun getBleMidiScanFilters(): List<ScanFilter> {
        // Each UUID becomes its own service filter, and the platform reports any device that
        // matches one of them.
        val scanFilters = ArrayList<ScanFilter>()
        val serviceUuidList = arrayOf(
            "713d0000-503e-4c75-ba94-3148f18d941e",
            "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
            "15c3d473-ab76-483f-a874-d08849b8f5c7",
            "03b80e5a-ede8-4b33-a751-6ce34ec4c700"
        )

        for (serviceUuidString in serviceUuidList) {
            val filter = ScanFilter.Builder().setServiceUuid(
                ParcelUuid.fromString(serviceUuidString)
            ).build()
            scanFilters.add(filter)
        }
        return scanFilters
    }

    fun connect(address: String?, reconnecting: Boolean): Boolean {
        return false
    }

    companion object {
        // start singleton
        private var instance: SBMidiBleManager? = null // shared instance

        /**
         * The instance is created only on the first call with a non-null listener, and null is
         * returned until then; later calls return the existing instance and ignore the context and
         * listener passed.
         */
        fun getInstance(mContext: Context, mListener: ScanListener?): SBMidiBleManager? {
            if (instance == null && mListener != null) {
                instance = SBMidiBleManager(mContext, mListener)
            }

            return instance
        }
    }
}
