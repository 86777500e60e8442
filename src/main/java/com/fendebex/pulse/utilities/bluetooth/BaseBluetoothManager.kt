/*
 * Base class for BLE managers built on a SweetBlue BleManager. The constructor calls init, which
 * creates the manager and registers a state listener. Scanning and advertising are enabled by
 * runtime checks of whether the subclass implements BleScanner or BleAdvertiser, and
 * SBMidiBleManager gets extra advertiser setup. Because init runs from the base constructor,
 * subclass implementations of setupScanUuids, discoveryListener and initAdvertiseCallback are
 * called before the subclass's own property initializers run. The scan and advertise state fields
 * are what stopScanSbDevices and close read to decide whether there is anything to stop.
 */
package com.fendebex.pulse.utilities.bluetooth

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.ScanCallback
import android.content.Context
import com.idevicesinc.sweetblue.BleDevice
import com.idevicesinc.sweetblue.BleDeviceState
import com.idevicesinc.sweetblue.BleManager
import com.idevicesinc.sweetblue.BleManagerConfig
import com.idevicesinc.sweetblue.BleManagerState
import com.idevicesinc.sweetblue.utils.Interval
import com.fendebex.pulse.utilities.bluetooth.gatt.GattAttributes
import com.fendebex.pulse.utilities.midi.SBMidiBleManager
import com.obroro.ss.commons.util.SbLog
import com.obroro.ss.commons.util.VersionUtils
import java.util.UUID

abstract class BaseBluetoothManager(var context: Context?) {

    /**
     * This is the runtime subclass name, and UhOhLoggingListener logs under it.
     */
    val TAG: String = javaClass.simpleName

    var bleManager: BleManager? = null
    var mBluetoothLeAdvertiser: BluetoothLeAdvertiser? = null
    /**
     * This is assigned in initBluetooth, and reading it before that throws.
     */
    lateinit var bleStateListener: SbBluetoothStateListener

    var scanCallback: ScanCallback? = null
    var advertiseCallback: AdvertiseCallback? = null
    val pulseUuid = UUID.fromString(GattAttributes.PULSE_SERVICE)
    val devicesToConnect = ArrayList<String>()

    /**
     * Only SCANNING and UNKNOWN are assigned in this class.
     */
    var bleScanState = BleScanStateEnum.UNKNOWN
    var bleAdvertiseState = BleAdvertiseStateEnum.UNKNOWN

    init {
        init()
    }

    fun init() {
        initBluetooth()
        initScannerIfNeeded()
        initAdvertiserIfNeeded()
    }

    /////////// public functions //////////////

    open fun disconnect(address: String?) {
        // Bonded devices are unbonded when they get disconnected
        address?.let {
            // A null address, or an address the manager does not know, does nothing. A bonded
            // device is unbonded after it is disconnected.
            bleManager?.getDevice(it)?.let {
                it.disconnect()
                if (it.`is`(BleDeviceState.BONDED)) {
                    it.unbond()
                    SbLog.logi(it.javaClass.simpleName + ", Unbonding on disconnect()")
                }
            }
        }
    }

    open fun close() {
        // Each capability is closed only if the subclass implements its interface, so a class
        // implementing both closes both.
        if (this is BleAdvertiser) {
            closeAdvertiser()
        }

        if (this is BleScanner) {
            closeScanner()
        }
    }

    fun isScanning(): Boolean {
        return bleScanState == BleScanStateEnum.SCANNING
    }

    open fun startScanSbDevices() {
        if (this is BleScanner) {
            // When location is off, the scan is skipped with only a log entry, and bleScanState
            // keeps its previous value.
            if (isLocationEnabledForScanning()) {
                // initScanCallback recreates the manager through initBluetooth and then registers
                // the discovery listener.
                if (bleManager == null) {
                    initScanCallback()
                }

                SbLog.log(TAG, "starting the ble scan: " + scanUuids)

                bleManager?.startScan(BleManagerConfig.DefaultScanFilter(scanUuids))
                bleScanState = BleScanStateEnum.SCANNING
            }
        }
    }

    open fun stopScanSbDevices() {
        // Scanning stops only when this class recorded SCANNING, so repeated calls do nothing.
        if (bleScanState == BleScanStateEnum.SCANNING) {
            bleManager?.stopAllScanning()
            bleScanState = BleScanStateEnum.UNKNOWN
        }
    }

    /**
     * This function checks whether location is enabled on the device. Returns false only if the
     * BleManager reports that location is not enabled for scanning.
     */
    private fun isLocationEnabledForScanning(): Boolean {
        // A null manager makes the comparison null == false, which is false, so this returns true.
        if (bleManager?.isLocationEnabledForScanning == false) {
            SbLog.loge(TAG, "location not enabled for scanning")
            return false
        }

        return true
    }

    val isBluetoothSupportedAndEnabled: Boolean get() {
        return isBluetoothSupported() && isBluetoothEnabled()
    }

    /////////// private functions //////////////

    private fun closeAdvertiser() {
        // stopAdvertising is called only when the state is not UNKNOWN. The advertiser reference
        // is cleared in every case.
        if (bleAdvertiseState != BleAdvertiseStateEnum.UNKNOWN) {
            bleAdvertiseState = BleAdvertiseStateEnum.UNKNOWN

            if (VersionUtils.isLollipoOrUp()) {
                mBluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
            }
        }
        mBluetoothLeAdvertiser = null
    }

    private fun closeScanner() {
        if (this is BleScanner)
            stopScanSbDevices()
        // The callback reference is dropped after scanning is stopped.
        scanCallback = null
    }

    private fun isBluetoothEnabled(): Boolean {
        // A null manager counts as Bluetooth off and logs the error.
        if (bleManager != null && bleManager!!.`is`(BleManagerState.ON)) {
            return true
        }

        SbLog.loge(TAG, "Bluetooth is not on!")
        return false
    }

    private fun isBluetoothSupported(): Boolean {
        if (bleManager != null && bleManager!!.isBleSupported()) {
            return true
        }

        SbLog.loge(TAG, "Bluetooth Low Energy is not supported!")
        return false
    }

    fun initBluetooth(): Boolean {
        val config = BleManagerConfig()
        // Listener callbacks are not forced onto the main thread, and the scan report delay is
        // disabled.
        config.runOnMainThread = false
        config.scanReportDelay = Interval.DISABLED
        initSweetBlueLoggingIfNeeded(config)
        bleManager = BleManager.get(context, config)
        // The state listener holds this manager, so it can react to Bluetooth turning off.
        bleStateListener = SbBluetoothStateListener(this)
        bleManager?.setListener_State(bleStateListener)

        // If BLE is unsupported, this returns false, but the manager and state listener are
        // already set.
        if (!isBluetoothSupported()) {
            SbLog.loge(TAG, bleUnsupportedMessage)
            return false
        }
        return true
    }

    private fun initScannerIfNeeded() {
        if (this is BleScanner) {
            // Scan UUIDs are prepared before the discovery listener is registered, so scanUuids is
            // ready for startScanSbDevices.
            this.setupScanUuids()
            initScanCallback()
        }
    }

    private fun initAdvertiserIfNeeded() {
        if (this is BleAdvertiser) {
            initAdvertiseCallback()
        }
        if (this is SBMidiBleManager) {
            if (VersionUtils.isLollipoOrUp()) {
                val currentAdvertiserName = bleManager?.nativeAdapter?.name
                if (currentAdvertiserName != null) {
                    // This renames the local Bluetooth adapter when its name is longer than 8
                    // characters. For example, "ABCDEFGHIJ" becomes "ABCDEFG…", which is 7
                    // characters plus the ellipsis. Names of 8 characters or fewer are left
                    // unchanged.
                    if (currentAdvertiserName.length > 8) {
                        bleManager?.nativeAdapter?.setName(
                            currentAdvertiserName.substring(0..6) + "…") // first 7 chars
                        SbLog.logi(TAG, "new advertiser friendly name: " + bleManager?.nativeAdapter?.name)
                    }
                }

                // The platform advertiser is obtained here only for SBMidiBleManager on Lollipop
                // or later. Other classes leave it null at this point.
                mBluetoothLeAdvertiser = bleManager?.nativeAdapter?.bluetoothLeAdvertiser
            }
        }
    }

    private fun initSweetBlueLoggingIfNeeded(config: BleManagerConfig) {
        // SweetBlue logging is always turned off here.
        config.loggingEnabled = false
    }

    fun initScanCallback() {
        if (this is BleScanner) {
            // This recovers the case where the manager is null, as reached from
            // startScanSbDevices.
            if (bleManager == null) {
                initBluetooth()
            }

            bleManager?.setListener_Discovery(discoveryListener)
        }
    }

    //////////// Scanning ////////////
    interface BleScanner {
        /**
         * startScanSbDevices, stopScanSbDevices and disconnect match this class's open methods, so
         * a subclass gets those from the base.
         */
        val discoveryListener: BleManager.DiscoveryListener
        val scanUuids: ArrayList<UUID>?
        fun setupScanUuids()
        fun setupNotifications(bleDevice: BleDevice)
        fun connect(address: String?, reconnecting: Boolean): Boolean
        fun startScanSbDevices()
        fun stopScanSbDevices()
        fun disconnect(address: String?)
    }

    enum class BleScanStateEnum {
        UNKNOWN,
        STARTING,
        SCANNING
    }

    /////////// Advertising ////////////

    interface BleAdvertiser {
        /**
         * This is called during construction through initAdvertiserIfNeeded.
         */
        fun initAdvertiseCallback()
    }

    enum class BleAdvertiseStateEnum {
        UNKNOWN,
        STARTING,
        ADVERTISING
    }

    //////////// Private Constants ////////////

    companion object {
        /**
         * Logged by initBluetooth when isBluetoothSupported fails.
         */
        private const val bleUnsupportedMessage = "Unable to continue. Device does not support BLE."
    }
}
