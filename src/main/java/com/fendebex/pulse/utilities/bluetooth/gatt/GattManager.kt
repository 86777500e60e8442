/*
 * Runs the app's side of the BLE link to the metronome wearables: it scans for advertisers of the
 * pulse service, connects through the BLE library, and reads the device information
 * characteristics in a fixed chain that ends in loading the stored device record and sending the
 * start-up packets. Every setting change goes out through sendPackageToDevice or sendPackageToAll
 * as a write-without-response on the TX characteristic. Per-device state lives in
 * SbDevicesManager, and state changes reach the UI through the registered listener or EventBus
 * events. A clock-skew loop measures round trips for new-sync devices, filters the skews and sends
 * corrections. It also switches the listener's sync interval once every device is stable.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.idevicesinc.sweetblue.BleConnectionPriority
import com.idevicesinc.sweetblue.BleDevice
import com.idevicesinc.sweetblue.BleDeviceConfig
import com.idevicesinc.sweetblue.BleDeviceState
import com.idevicesinc.sweetblue.BleManager.DiscoveryListener
import com.idevicesinc.sweetblue.BleManager.DiscoveryListener.DiscoveryEvent
import com.idevicesinc.sweetblue.BleManager.DiscoveryListener.LifeCycle
import com.fendebex.pulse.data.model.pojos.RevisionString
import com.fendebex.pulse.data.model.pojos.Rhythm
import com.fendebex.pulse.utilities.ColorUtilities
import com.fendebex.pulse.utilities.Constants
import com.fendebex.pulse.utilities.RhythmUtilities
import com.fendebex.pulse.utilities.bluetooth.BaseBluetoothManager
import com.fendebex.pulse.utilities.bluetooth.BaseBluetoothManager.BleScanStateEnum
import com.fendebex.pulse.utilities.bluetooth.BaseBluetoothManager.BleScanner
import com.fendebex.pulse.utilities.bluetooth.MyScanRecord
import com.fendebex.pulse.utilities.bluetooth.SbBleDeviceConfigWithoutBonding
import com.fendebex.pulse.utilities.datastore.LoadDeviceListener
import com.fendebex.pulse.utilities.datastore.ParseUtilities
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.fendebex.pulse.utilities.sbpulse.eventbus.AppUpdateRequiredEvent
import com.fendebex.pulse.utilities.sbpulse.eventbus.ConnectionEvent
import com.fendebex.pulse.utilities.sbpulse.eventbus.DeviceLowBatteryEvent
import com.fendebex.pulse.utilities.sbpulse.eventbus.DisconnectionEvent
import com.fendebex.pulse.utilities.sbpulse.eventbus.DisconnectionPowerOffEvent
import com.obroro.ss.commons.util.SbLog
import com.obroro.ss.commons.util.SharedPreferencesUtils
import com.obroro.ss.commons.util.VersionUtils
import java.util.Date
import java.util.Timer
import java.util.UUID
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus

/**
 * Process-wide singleton, created through getInstance. It implements BleScanner for the base
 * class's scan machinery and LoadDeviceListener so it can receive the result of
 * ParseUtilities.getPulseDevice.
 */
class GattManager private constructor(context: Context) : BaseBluetoothManager(context), BleScanner, LoadDeviceListener {

    /**
     * Receives device list updates, rhythm queries and sync interval changes. Most paths skip the
     * callback quietly when it is null, so setBLEListener must run before scanning or connecting
     * if the UI is to see anything.
     */
    internal var listener: GattManagerListener? = null

    /**
     * Last time signature numerator sent, kept for parseRoundTripFromData, which passes it to
     * CorrectedTimestamp.
     */
    private var numerator: Int = 0
    /**
     * Last tempo set from the app or a device, also passed to CorrectedTimestamp when a round trip
     * is parsed.
     */
    private var bpm: Float = 0.toFloat()
    /**
     * Wall-clock time of the last timestamp request broadcast. All new-sync replies are measured
     * against this one value, so a reply that arrives after a newer request is measured from the
     * newer send time.
     */
    private var oldTime: Long = 0

    /**
     * Holds every device collection used here: scanned, active, newSync, toPlay, toDisconnect,
     * toPowerOff and intentionallyDisconnected.
     */
    internal val devices = SbDevicesManager()
    val connectedDevices: HashMap<String, PulseDevice>
        get() = devices.getConnected()
    val activeDevices: HashMap<String, PulseDevice>
        get() = devices.active
    val connectionsCount: Int
        get() = devices.getDevicesCount()

    /**
     * Per-address LED colours for the three LEDs, in insertion order. Insertion order matters
     * because setRgbwWithCode lets only the first key drive the tick colour.
     */
    internal val colorMap = LinkedHashMap<String, IntArray>()
    /**
     * Created only when the listener also implements GattFramerListener, otherwise it stays null.
     */
    internal var gattFramer: GattFramer? = null

    /**
     * Builds a fresh snapshot list of the library's devices in the INITIALIZED state on every
     * read. It is empty while bleManager is null. Every "ToAll" broadcast iterates this list, so
     * devices still connecting are skipped.
     */
    private val initializedDevices: ArrayList<BleDevice>
        get() {
            val deviceList = ArrayList<BleDevice>()
            if (bleManager != null) {
                val devices = bleManager!!.getDevices(BleDeviceState.INITIALIZED)
                while (devices != null && devices.hasNext()) {
                    deviceList.add(devices.next())
                }
            }
            return deviceList
        }

    /**
     * Handles scan results: it finishes pending connections for queued addresses and collects new
     * devices that advertise the pulse service.
     */
    override val discoveryListener: DiscoveryListener = SbDiscoveryListener()

    /**
     * When false, connections use SbBleDeviceConfigWithoutBonding instead of the default
     * BleDeviceConfig. Read once from shared preferences, with true as the default.
     */
    internal var autoBondFixes: Boolean = true

    private val stopScanRunnable: Runnable

    /**
     * Schedules stopScanRunnable 20 seconds after each scan start.
     */
    private val scanTimeoutHandler: Handler

    init {
        autoBondFixes = SharedPreferencesUtils.getBoolean(context, "use_auto_bond_fixes_for_metronome_device", true)

        stopScanRunnable = StopScanRunnable(this)

        // The no-argument Handler binds to the Looper of the constructing thread, so the first
        // getInstance call has to happen on a thread that has a Looper.
        scanTimeoutHandler = Handler()
    }

    fun setBLEListener(listener: GattManagerListener?) {
        this.listener = listener
        // Scan callbacks are initialised again on every listener change, before the framer is
        // created.
        this.initScanCallback()
        if (listener is GattFramerListener) {
            // The framer keeps both the listener and this manager, so replacing the listener
            // replaces the framer as well.
            gattFramer = GattFramer(listener, this)
        } else {
            SbLog.loge(TAG, "GattFramer failed to start, listener is not instance of GattFramerListener")
        }
    }

    private inner class SbDiscoveryListener : DiscoveryListener {

        override fun onEvent(discoveryEvent: DiscoveryEvent) {
            // Discovered and rediscovered events are treated alike, so a device seen again during
            // the same scan is handled again.
            if (discoveryEvent.was(LifeCycle.DISCOVERED) || discoveryEvent.was(LifeCycle.REDISCOVERED)) {
                // Addresses in devicesToConnect were queued by connect when the library did not
                // know the device yet. Connecting now removes the address from that set, and the
                // scan stops once nothing is left pending.
                if (devicesToConnect.contains(discoveryEvent.device().macAddress)) {
                    connect(discoveryEvent.device().macAddress, false)
                    if (devicesToConnect.isEmpty()) {
                        if (bleManager != null) {
                            bleManager!!.stopScan()
                        }
                    }
                } else {
                    // Other devices are parsed from the raw advertisement. Only those listing the
                    // pulse service UUID among their service UUIDs become scan results.
                    val scanRecord = MyScanRecord.parseFromBytes(discoveryEvent.device().scanRecord)
                    val uuids = scanRecord.serviceUuids
                    if (uuids != null && uuids.size > 0) {
                        val length = uuids.size
                        for (i in 0 until length) {
                            val serviceUuid = uuids[i]
                            val pulseUuid = ParcelUuid.fromString(GattAttributes.PULSE_SERVICE)
                            if (serviceUuid == pulseUuid) {
                                var colorCode = 0
                                val manufacturerData = scanRecord.manufacturerSpecificData
                                // The colour code comes from the first manufacturer-specific
                                // entry. It stays 0 when the advertisement has none.
                                if (manufacturerData.size() > 0) {
                                    val b = manufacturerData.valueAt(0) as ByteArray
                                    colorCode = ColorUtilities.getColorCodeFromByteArray(b)
                                }
                                var deviceName: String? = discoveryEvent.device().name_native
                                if (deviceName == null) {
                                    deviceName = "Fendebex Pulse"
                                }
                                val device = PulseDevice(discoveryEvent.device().macAddress, deviceName)
                                device.firstColorCode = colorCode
                                // Duplicates are judged by PulseDevice equality. The listener gets
                                // the whole scanned list, not just the new entry, and only when
                                // something was added.
                                if (!devices.scanned.contains(device)) {
                                    devices.scanned.add(device)
                                    if (listener != null) {
                                        listener!!.onDevicesScanned(devices.scanned)
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Built lazily: the first read calls setupScanUuids, which assigns the field through this
     * property's setter.
     */
    override var scanUuids: ArrayList<UUID>? = null
        get() {
            SbLog.log(TAG, "getScanUuids")
            if (field == null) {
                setupScanUuids()
            }
            return field
        }

    fun getDevice(address: String): PulseDevice? {
        return devices.getDevice(address)
    }

    /**
     * The listener is notified only when the charging flag actually changes, so repeated identical
     * reports cause no UI update.
     */
    fun setDeviceCharging(address: String, charging: Boolean) {
        val device = getDevice(address)
        if (device != null) {
            if (device.isCharging != charging) {
                device.isCharging = charging
                if (listener != null) {
                    listener!!.onDevicesUpdate()
                }
            }
        }
    }

    fun setMidiVibrationMappingNoteValueForAccent(address: String, midiNoteValue: Int, accent: Int) {
        val device = getDevice(address)
        if (device != null) {
            device.setMidiVibrationNoteValueForAccent(accent, midiNoteValue)
        }
    }

    /**
     * If the metronome is already playing, the address waits in toPlay until
     * sendPlayToNewlyConnected starts it on a beat. Otherwise PlayStateOnConnectionRunnable runs
     * on the main thread after 750 ms.
     */
    private fun setDevicePlayStateOnConnection(address: String?) {
        if (listener != null && address != null) {
            if (listener != null && listener!!.isMetronomePlaying) {
                devices.toPlay.add(address)
            } else {
                Handler(Looper.getMainLooper()).postDelayed(PlayStateOnConnectionRunnable(this), 750)
            }
        }
    }

    private fun getBestBleDeviceConfig(): BleDeviceConfig {
        return if (!autoBondFixes) SbBleDeviceConfigWithoutBonding() else BleDeviceConfig()
    }

    /**
     * Devices whose firmware supports new sync are also entered in newSync. The skew loop,
     * timestamp requests, MIDI ticks and beat-aligned start work only on devices in that map.
     */
    private fun setDeviceToMemory(device: PulseDevice) {
        devices.set(device)
        if (device.supportsNewSync()) {
            devices.newSync.put(device.address, device)
        }
    }

    /**
     * Called back after ParseUtilities.getPulseDevice, which processProductDataFromDis starts once
     * the hardware revision is valid. A null device means no stored record exists, so the device
     * is treated as new.
     */
    override fun onDeviceLoaded(device: PulseDevice?, deviceAddress: String) {
        var device = device

        val isNewDevice = device == null
        val deviceCopy = getDevice(deviceAddress)

        // A stored record takes the runtime fields gathered in memory during the
        // information-service reads (state, model, firmware, hardware revision) and then replaces
        // the in-memory entry. A new device simply keeps the in-memory copy.
        if (deviceCopy != null) {
            if (isNewDevice) {
                device = deviceCopy
            } else {
                device!!.state = deviceCopy.state
                device.modelNumber = deviceCopy.modelNumber
                device.firmwareString = deviceCopy.firmwareString
                device.hardwareRevisionString = deviceCopy.hardwareRevisionString

                setDeviceToMemory(device)
            }
        }

        if (listener == null) {
            SbLog.loge(TAG, "Null listener on device loaded")
        } else {
            if (device != null) {
                // The init packages use whatever rhythm the listener reports at this moment.
                sendInitPackages(device, listener!!.onRhythmAsked(), isNewDevice)
            } else {
                SbLog.loge(TAG, "Null device at the end of onDeviceLoaded()")
            }
        }
    }

    /**
     * Runs at the end of sendInitPackages. Only new devices are saved locally, with a cleared
     * firmware reminder date, and the listener is told which address was saved.
     */
    private fun onDeviceInitPackagesSent(device: PulseDevice, isNewDevice: Boolean) {
        if (isNewDevice) {
            device.lastFirmwareUpdateReminderDate = null //set empty start point for the firmware update
            ParseUtilities.saveDeviceLocally(device)
            if (listener != null) {
                listener!!.onDeviceSaved(device.address)
            }
        }

        // The first-connection flag is set once and never cleared in this class.
        if (!SharedPreferencesUtils.getBoolean(context, "Device First Connection", false)) {
            onFirstSbDeviceConnected()
        }
    }

    //--------------------------- ACTIONS -----------------------------------
    private fun onFirstSbDeviceConnected() {
        SharedPreferencesUtils.setBoolean(context, "Device First Connection", true)
    }

    /**
     * Returns true only when a connection attempt has actually started. For example, an address
     * the library has not seen yet gets state 1, is queued in devicesToConnect and triggers a
     * scan, and the method returns false. The discovery listener calls connect again when the
     * device shows up.
     */
    override fun connect(address: String?, isReconnection: Boolean): Boolean {
        if (bleManager == null) {
            initScanCallback()
        }

        if (isBluetoothSupportedAndEnabled && address != null) {
            val device = bleManager?.getDevice(address) ?: BleDevice.NULL
            if (device === BleDevice.NULL) {

                broadCastNewState(address, 1)

                devicesToConnect.add(address)
                startScanSbDevices()
                return false
            } else {

                // A reconnection broadcasts state 5 and a first connection broadcasts state 2,
                // before the library starts connecting.
                if (isReconnection)
                    broadCastNewState(address, 5)
                else
                    broadCastNewState(address, 2)

                // The address is removed from the pending set here, which lets the discovery
                // listener stop the scan after its last pending device.
                devicesToConnect.remove(address)
                device.setConnectionPriority(BleConnectionPriority.HIGH)
                device.setConfig(getBestBleDeviceConfig())
                device.connect(ConnectStateListener(this, device, address), ConnectFailListener(this, device, address))

                // ConnectReconnectRunnable is posted 15 seconds after each attempt, whatever the
                // outcome, with the same address and reconnection flag.
                Handler(Looper.getMainLooper()).postDelayed(ConnectReconnectRunnable(this, address, isReconnection), 15000L)

                return true
            }
        }

        return false
    }

    /**
     * Marks the address in toDisconnect so that onDeviceDisconnected classifies the drop as
     * intentional. The unlock and pre-disconnection packets are sent before the base class
     * disconnects, because writes need a live link. The disconnection is then reported right away,
     * without waiting for a callback.
     */
    override fun disconnect(address: String?) {
        if (bleManager != null && address != null && bleManager!!.getDevice(address) != null) {
            if (!devices.toDisconnect.contains(address)) devices.toDisconnect.add(address)
            sendInteractionLock(address, false, false)
            sendPackageToDevice(address, GattPackagesBuilder.buildBeforeDisconnection())
            super.disconnect(address)
            val device = getDevice(address)
            if (device != null) {
                onDeviceDisconnected(address, device.name, device.firstColorCode)
            }
        }
    }

    /**
     * Unlocks the controls and sends the power-off command. Unlike disconnect, it does not report
     * the disconnection itself; the address waits in toPowerOff so that a later
     * onDeviceDisconnected call is classified as a power-off.
     */
    fun powerOff(address: String) {
        SbLog.log(TAG, "SBP Power Off Pulse device with address: $address")
        if (!devices.toPowerOff.contains(address)) devices.toPowerOff.add(address)
        sendInteractionLock(address, false, false)
        sendPackageToDevice(address, GattPackagesBuilder.buildPowerOffData())
    }

    /**
     * A placeholder PulseDevice goes into memory before connecting, so status updates and
     * information-service reads during the connection find an entry for this address.
     */
    fun startConnectingToDevice(address: String, name: String, firstColorCode: Int, isReconnection: Boolean) {
        stopScanSbDevices() //let's stop the device discovery


        setDeviceToMemory(PulseDevice(address, name, firstColorCode))

        connect(address, isReconnection)
    }

    /**
     * Iterates a snapshot, so devices that reach INITIALIZED while this runs are not included.
     */
    fun disconnectAll() {
        for (device in initializedDevices) {
            disconnect(device.macAddress)
        }
    }

    fun powerOffAll() {
        for (device in initializedDevices) {
            powerOff(device.macAddress)
        }
    }

    /**
     * Classifies the drop from the Bluetooth state and the toDisconnect and toPowerOff markers,
     * then posts one event. Both intentional cases remove their marker, so each request is counted
     * once.
     */
    fun onDeviceDisconnected(address: String, name: String, firstColorCode: Int) {

        val bluetoothSupportedAndEnabled = isBluetoothSupportedAndEnabled
        val isIntentionallyDisconnected = devices.toDisconnect.contains(address)
        val isIntentionallyPowerOff = devices.toPowerOff.contains(address)

        val disconnectionReason = GattDisconnectionReason(bluetoothSupportedAndEnabled, isIntentionallyDisconnected, isIntentionallyPowerOff).value

        if (disconnectionReason == 0) { //UNINTENTIONAL

            EventBus.getDefault().post(DisconnectionEvent(name, address, firstColorCode, false))

        } else if (disconnectionReason == 1) { //UNINTENTIONAL => NO BLUETOOTH

            EventBus.getDefault().post(DisconnectionEvent(name, address, firstColorCode, true))

        } else if (disconnectionReason == 2) { //INTENTIONAL

            devices.toDisconnect.remove(address)
            // Remembered as intentionally disconnected so other code can tell a user disconnection
            // from a dropped link.
            devices.intentionallyDisconnected.add(address)
            EventBus.getDefault().post(DisconnectionEvent(name, address, firstColorCode, true))
        } else if (disconnectionReason == 3) { //POWER OFF

            devices.toPowerOff.remove(address)
            EventBus.getDefault().post(DisconnectionPowerOffEvent(name, address))
        }
    }

    /**
     * The check for state 4 makes this run once per connection. Later calls for an already
     * finished device do nothing.
     */
    fun finishDeviceSetupIfNeeded(address: String) {
        val device = getDevice(address)
        if (device != null) {
            if (device.state != 4) {
                device.state = 4
                device.connectionDate = Date()
                // Stored tap and wheel locks are applied again, because sendInitPackages and
                // disconnect leave the controls unlocked.
                if (device.isLocked) {
                    sendInteractionLock(address, device.isTapLocked, device.isWheelLocked)
                }

                EventBus.getDefault().post(ConnectionEvent(device))
                SbLog.log(TAG, "SBP connected with battery level: " + device.batteryPercentage)
                SharedPreferencesUtils.setString(context, "last_device_connected", address)
                setDevicePlayStateOnConnection(address)
            }
        } else {
            SbLog.loge(TAG, "Finish setup - Device not found in the array!")
        }
    }

    /**
     * The scanned list is cleared on each start. The pending stop is removed before reposting, so
     * starting again restarts the 20-second window instead of adding a second timer.
     */
    override fun startScanSbDevices() {
        devices.scanned.clear()
        super.startScanSbDevices()

        if (scanTimeoutHandler != null) {
            scanTimeoutHandler.removeCallbacks(stopScanRunnable)
            scanTimeoutHandler.postDelayed(stopScanRunnable, 20000) //20 seconds
        }
    }

    /**
     * Only an active scan is stopped, so calling this while idle does nothing.
     */
    override fun stopScanSbDevices() {
        if (bleScanState == BleScanStateEnum.SCANNING) {
            super.stopScanSbDevices()
        }
    }

    //------------------------------ NOTIFICATIONS -------------------------------

    override fun setupScanUuids() {
        // Assigned through the property setter. The pulse service UUID is the only entry.
        scanUuids = ArrayList()
        scanUuids?.add(pulseUuid)
    }

    /**
     * Enables notifications for the pulse RX characteristic and the battery level characteristic.
     * Incoming data goes to NotificationListener and BatteryNotificationListener.
     */
    override fun setupNotifications(device: BleDevice) {
        if (device != null && !device.isNull) {
            device.enableNotify(pulseUuid,
                    UUID.fromString(GattAttributes.RX_NOTIFY_CHARACTERISTIC),
                    NotificationListener(this, device))
            device.enableNotify(UUID.fromString(GattAttributes.BATTERY_SERVICE),
                    UUID.fromString(GattAttributes.BATTERY_CHARACTERISTIC),
                    BatteryNotificationListener(this, device))
        }
    }

    /**
     * Schedules BatteryNotificationTask every 500 ms on a new Timer, which is never cancelled
     * here.
     */
    private fun testBatteryNotifications() {
        val manager = Timer()
        manager.schedule(BatteryNotificationTask(this, Handler()), 0, 500)
    }

    /**
     * The Ref.ObjectRef is a mutable string holder, starting empty, that ProductDataReadListener
     * gets together with the characteristic UUID. The read result is expected to come back through
     * processProductDataFromDis.
     */
    private fun readProductDataFromDis(device: BleDevice, characteristic: UUID) {
        val stringBuilder = Ref.ObjectRef<String>()
        stringBuilder.element = ""

        device.read(UUID.fromString(GattAttributes.DEVICE_INFORMATION_SERVICE),
                characteristic, ProductDataReadListener(this, stringBuilder, characteristic, device))
    }

    fun readManufacturerName(device: BleDevice) {
        readProductDataFromDis(device,
                UUID.fromString(GattAttributes.DIS_MANUFACTURER_CHARACTERISTIC))
    }

    private fun readModelNumber(device: BleDevice) {

        readProductDataFromDis(device,
                UUID.fromString(GattAttributes.DIS_MODEL_CHARACTERISTIC))

    }

    private fun readFirmwareString(device: BleDevice) {
        readProductDataFromDis(device,
                UUID.fromString(GattAttributes.DIS_FIRMWARE_REV_CHARACTERISTIC))
    }

    private fun readHardwareRevisionString(device: BleDevice) {
        readProductDataFromDis(device,
                UUID.fromString(GattAttributes.DIS_HARDWARE_REV_CHARACTERISTIC))
    }

    private fun readSoftwareRevisionString(device: BleDevice) {
        readProductDataFromDis(device,
                UUID.fromString(GattAttributes.DIS_SOFTWARE_REV_CHARACTERISTIC))
    }

    /**
     * Silently writes nothing when bleManager is null: the first check passes because null is not
     * BleDevice.NULL, and the second check then fails. An unknown address returns BleDevice.NULL
     * and is logged as an error.
     */
    private fun sendPackageToDevice(address: String?, data: ByteArray?) {
        if (address != null && data != null && bleManager?.getDevice(address) !== BleDevice.NULL) {
            if (bleManager != null && bleManager!!.getDevice(address) != null) {
                bleManager!!.getDevice(address)!!.write(pulseUuid,
                        UUID.fromString(GattAttributes.TX_WRITE_WITHOUT_RESPONSE_CHARACTERISTIC),
                        DevicePackageFutureData(data))
            }

        } else {
            SbLog.loge(TAG, "Error trying to send a BLE package: Invalid conditions")
        }
    }

    /**
     * Writes to every INITIALIZED device without looking at newSync or the in-memory entries.
     */
    private fun sendPackageToAll(data: ByteArray?) {
        if (data != null) {
            for (device in initializedDevices) {
                device.write(pulseUuid,
                        UUID.fromString(GattAttributes.TX_WRITE_WITHOUT_RESPONSE_CHARACTERISTIC),
                        AllPackageFutureData(data))
            }
        }
    }

    /**
     * Order matters: mode, time signature, count-in or subdivision and accent arrays, then tempo.
     * The time signature and tempo calls each reset the sync state of all new-sync devices.
     */
    private fun sendInitPackages(device: PulseDevice, rhythm: Rhythm, isNewDevice: Boolean) {
        val numerator = rhythm.numerator
        val denominator = rhythm.denominator
        val subdivisions = rhythm.subdivisions
        val accents = rhythm.accents
        val waveforms = intArrayOf(device.standardWaveform, device.accent1Waveform, device.accent2Waveform)
        val address = device.address

        sendModeChange(address, 1)
        sendTimeSignature(address, numerator, denominator)

        if (listener != null && listener!!.onCountInEnabledAsked()) {
            sendSbDCountInConfiguration(address)
        } else {
            sendSubdivisionArray(address, numerator, denominator, subdivisions)
            sendAccentsArray(address, numerator, denominator, accents)
        }
        sendBpm(address, rhythm.bpm.toInt())

        //if the sbdevice supports read request use it to get the current values.
        if (!device.supportsReadRequests()) {
            setDiscreetMode(address, device.getDiscreetMode())
            setWaveforms(address, waveforms)
            for (led in 0..2) {
                setRgbwWithCode(address, led, device.getColor(led), true, device.getHardwareRevisionString())
            }
        } else {
            sendReadRequestWithBLEIdentifier(address, 111)
            sendReadRequestWithBLEIdentifier(address, 7)
            sendColorReadRequestWithColorID(address, 3)
            sendColorReadRequestWithColorID(address, 4)
            sendColorReadRequestWithColorID(address, 5)
        }

        //send interaction lights initial state
        if (device.supportsInteractionLightsSwitch()) {
            sendReadRequestWithBLEIdentifier(address, 25) //interaction lights state
        }

        // send notification lights
        setRgbwWithColorArray(address, ColorUtilities.getStatusColorIdentifier(device.getHardwareRevisionString()), intArrayOf(0, 0, 0, 2))

        sendTappingColor(address, device.getHardwareRevisionString())
        sendTapFeedbackData(address)
        sendRetainMetronomeSettings(address, true)
        sendLedFollowSetting(address)
        sendTapInsteadBpmTapTempo(device, address)
        // Local saving and the first-connection flag come after all packets have been queued.
        onDeviceInitPackagesSent(device, isNewDevice)
    }


    private fun sendReadRequestWithBLEIdentifier(address: String, identifier: Int) {
        sendPackageToDevice(address, GattPackagesBuilder.buildReadRequestwithBLEIdentifier(identifier))
    }

    private fun sendColorReadRequestWithColorID(address: String, identifier: Int) {
        sendPackageToDevice(address, GattPackagesBuilder.buildReadRequestDataWithColorIdentifier(identifier))
    }

    /**
     * Initialises Bluetooth first if needed, because this public entry point can be reached before
     * a connection exists.
     */
    fun sendModeChange(address: String, deviceMode: Int) {
        if (bleManager == null) {
            initBluetooth()
        }
        sendPackageToDevice(address, GattPackagesBuilder.buildModeChange(deviceMode))
    }

    fun sendModeChangeToAll(mode: Int) {
        for (device in initializedDevices) {
            sendModeChange(device.macAddress, mode)
        }
    }

    private fun sendLedFollowSetting(address: String) {
        sendPackageToDevice(address, GattPackagesBuilder.buildLedFollowSetting(true))
    }


    private fun sendTapFeedbackData(address: String) {
        sendPackageToDevice(address, GattPackagesBuilder.buildTapFeedback(true))
    }

    /**
     * Also resets the sync queues, because a tempo change makes the collected skews invalid.
     */
    private fun sendBpm(address: String, bpm: Int) {
        sendPackageToDevice(address, GattPackagesBuilder.buildBpmValue(bpm.toFloat(), getDevice(address)))
        updateStableStateAndSyncParameters()
    }

    private fun sendTapInsteadBpmTapTempo(device: PulseDevice, address: String) {
        if (device.supportsTapTempoLinearRegression()) {
            sendPackageToDevice(address, GattPackagesBuilder.buildTapInsteadBpmTempoTap())
        }
    }

    /**
     * Stores the numerator for the timestamp correction and then resets sync, like sendBpm.
     */
    private fun sendTimeSignature(address: String, numerator: Int, denominator: Int) {
        this.numerator = numerator
        sendPackageToDevice(address, GattPackagesBuilder.buildTimeSignatureChange(numerator, denominator))
        updateStableStateAndSyncParameters()
    }

    private fun sendInteractionLock(address: String, isTapLocked: Boolean, isWheelLocked: Boolean) {
        sendPackageToDevice(address, GattPackagesBuilder.buildUIAccess(isTapLocked, isWheelLocked))
    }

    /**
     * Reads isMetronomePlaying and does nothing with it. No packet is sent.
     */
    fun sendSyncToAll(syncValue: Int) {
        // Not in use anymore
        listener?.isMetronomePlaying
    }

    /**
     * Stamps oldTime just before the requests go out, so parseRoundTripFromData can measure the
     * round trip from it. Only new-sync devices are asked.
     */
    fun sendTimeStampRequestToAll() {
        oldTime = System.currentTimeMillis()
        val connectedDevices = devices.allNewSyncDevices
        for (device in connectedDevices) {
            sendPackageToDevice(device.address, GattPackagesBuilder.buildSynchronisationRequestWithTimeStamp())
        }
    }

    fun sendSyncToAllFromSbDevice(syncValue: Int, address: String) {
        // Not in use anymore
        listener?.isMetronomePlaying
    }

    fun sendDebugCommand(address: String, debugValue: Int) {
        sendPackageToDevice(address, GattPackagesBuilder.buildDebugMessage(debugValue))
    }


    /**
     * Devices with a non-zero measured latency get the latency-aware time signature packet. The
     * rest, including addresses missing from memory, get the plain one.
     */
    fun sendTimeSignatureToAll(numerator: Int, denominator: Int) {
        this.numerator = numerator
        for (device in initializedDevices) {

            val deviceInArray = getDevice(device.macAddress)
            val data: ByteArray
            if (deviceInArray != null && deviceInArray.latency != 0F) {
                data = GattPackagesBuilder.buildTimeSignatureChangeWithLatency(numerator, denominator, deviceInArray.latency)
            } else {
                data = GattPackagesBuilder.buildTimeSignatureChange(numerator, denominator)
            }
            sendPackageToDevice(device.macAddress, data)
        }

        updateStableStateAndSyncParameters()
    }

    fun setAccentChangeToAll(accent: Int, vibrationWaveform: Int) {
        sendPackageToAll(GattPackagesBuilder.buildAccentChange(accent, vibrationWaveform))
    }

    fun sendSubdivisionArray(address: String, numerator: Int, denominator: Int, subdivisions: IntArray) {
        sendPackageToDevice(address, GattPackagesBuilder.buildSubdivisionChangeData(numerator, denominator, subdivisions))
    }

    fun sendAccentsArray(address: String, numerator: Int, denominator: Int, accents: IntArray) {
        sendPackageToDevice(address, GattPackagesBuilder.buildAccentsChangeDataWithArray(numerator, denominator, accents))
    }

    fun sendSubdivisionArrayToAll(numerator: Int, denominator: Int, subdivisions: IntArray) {
        sendPackageToAll(GattPackagesBuilder.buildSubdivisionChangeData(numerator, denominator, subdivisions))
    }

    fun sendAccentsArrayToAll(numerator: Int, denominator: Int, accents: IntArray) {
        sendPackageToAll(GattPackagesBuilder.buildAccentsChangeDataWithArray(numerator, denominator, accents))
    }

    fun sendRetainMetronomeSettingsToAll(retain: Boolean) {
        sendPackageToAll(GattPackagesBuilder.buildRetainPulseMetronomeSettings(retain))
    }

    fun sendRetainMetronomeSettings(address: String, retain: Boolean) {
        sendPackageToDevice(address, GattPackagesBuilder.buildRetainPulseMetronomeSettings(retain))
    }

    /**
     * Turns the revision-dependent RGBW values into an IntArray and writes them to LED identifier
     * 6.
     */
    fun sendTappingColor(address: String, hardwareRevisionString: RevisionString) {
        val tappingColor = ColorUtilities.getPulseRgbwColors(0, hardwareRevisionString)
        val colors = IntArray(tappingColor.size)
        var count = 0
        for (color in tappingColor) {
            colors[count] = color.toInt()
            count++
        }

        setRgbwWithColorArray(address, 6, colors)
    }

    fun sendSingleVibrationToAll(vibrationWaveform: Int, useLatency: Int, accent: Int) {
        sendPackageToAll(GattPackagesBuilder.buildWaveformTriggerDataWithWaveformID(vibrationWaveform, useLatency, accent))
    }

    /**
     * send a single tick to the specified note value, if the device is mapped to an accent with that value
     */
    fun sendSingleVibrationForMidiNoteToAll(vibrationWaveform: Int, noteValue: Int) {
        for (device in initializedDevices) {
            val newDevice = devices.newSync[device.macAddress]
            if (newDevice != null) {
                for (accent in 0..2) {
                    if (noteValue == newDevice.getMidiVibrationNoteValueForAccent(accent)) {
                        sendPackageToDevice(device.macAddress, GattPackagesBuilder.buildWaveformTriggerDataWithWaveformID(newDevice.standardWaveform, vibrationWaveform, accent))
                    }
                }
            }
        }
    }

    /**
     * Devices with improved tap tempo get the tap timer flag. Other new-sync devices get a mute
     * modality packet with modality 2. Devices not in newSync get nothing.
     */
    fun sendTappingFlag(flag: Boolean) {
        for (device in initializedDevices) {
            val newDevice = devices.newSync[device.macAddress]
            if (newDevice != null) {
                if (newDevice.supportsImprovedTapTempo()) {
                    sendPackageToDevice(device.macAddress, GattPackagesBuilder.buildTapTimerActive(flag))
                } else {
                    sendPackageToDevice(device.macAddress, GattPackagesBuilder.buildMetronomeMuteModalityData(flag, 2))
                }
            }
        }

    }

    /**
     * Every queued device starts on the given beat, and the queue is then cleared so each device
     * is started once.
     */
    fun sendPlayToNewlyConnected(beat: Int) {
        if (devices.toPlay.size > 0) {
            SbLog.log(TAG, "devices.toPlay size: " + devices.toPlay.size + " at bar " + beat)
            for (address in devices.toPlay) {
                setOn(address, beat)
            }
            devices.toPlay.clear()
        }
    }

    /**
     * Builds count-in subdivision and accent arrays from the current rhythm's numerator through
     * RhythmUtilities and sends them as two packets. It asks the listener for the rhythm once for
     * each value it uses.
     */
    private fun sendSbDCountInConfiguration(address: String) {
        if (listener != null) {
            SbLog.log("SBP Count In", "Send Count In Config to pulses")
            val subdivisions = listener!!.onRhythmAsked().numerator
            val accents = listener!!.onRhythmAsked().denominator
            val subdivisionsArray = RhythmUtilities.getSubdivisionsForCountIn(listener!!.onRhythmAsked().numerator)

            sendSubdivisionArray(address, subdivisions, accents, subdivisionsArray)

            val time = numerator
            val accent = listener!!.onRhythmAsked().denominator
            sendAccentsArray(address, time, accent, RhythmUtilities.getAccentsForCountIn(listener!!.onRhythmAsked().numerator))
        }
    }

    /**
     * Goes to every initialized device at once and resets sync state for all new-sync devices.
     */
    fun setOnOff(isOn: Boolean) {
        sendPackageToAll(GattPackagesBuilder.buildOnOffValue(isOn))
        updateStableStateAndSyncParameters()
    }

    /**
     * New-sync devices get the start command with the beat to start on. Others get the plain on
     * command.
     */
    private fun setOn(address: String, beat: Int) {
        if (devices.newSync[address] != null) {
            sendPackageToDevice(address, GattPackagesBuilder.buildOnOffValueWithBeat(true, beat))
        } else {
            sendPackageToDevice(address, GattPackagesBuilder.buildOnOffValue(true))
        }
    }

    fun setOff(address: String) {
        if (getDevice(address) != null) {
            sendPackageToDevice(address, GattPackagesBuilder.buildOnOffValue(false))
        }
    }

    ///--------------------- PARAMETERS SET ----------------------------
    fun setName(address: String, name: String) {
        sendPackageToDevice(address, GattPackagesBuilder.buildNameValues(name))
    }

    /**
     * The device is written first, then memory is updated and the listener is told, even when the
     * address has no entry in memory.
     */
    fun setDiscreetMode(address: String, value: Boolean) {
        sendPackageToDevice(address, GattPackagesBuilder.buildDiscreetModeValue(value))
        val device = getDevice(address)
        if (device != null) {
            device.setDiscreetMode(value)
        }
        if (listener != null) {
            listener!!.onDevicesUpdate()
        }
    }

    /**
     * Besides sending the lock, this stores it in memory and persists it.
     * finishDeviceSetupIfNeeded applies it again on the next connection.
     */
    fun setInteractionLock(address: String, tapLock: Boolean, wheelLock: Boolean) {
        sendInteractionLock(address, tapLock, wheelLock)
        val device = getDevice(address)
        if (device != null) {
            if (device.isTapLocked != tapLock) device.isTapLocked = tapLock
            if (device.isWheelLocked != wheelLock) device.isWheelLocked = wheelLock
        }
        ParseUtilities.saveSbInteractionLock(address, tapLock, wheelLock)
    }


    fun setModality(address: String, modality: Int) {
        sendPackageToDevice(address, GattPackagesBuilder.buildModality(modality))
        ParseUtilities.saveSbdModality(address, modality)
    }

    private fun setRgbwWithColorArray(address: String?, led: Int, value: IntArray) {
        sendPackageToDevice(address, GattPackagesBuilder.buildRgbwValueFromColorArray(led, value, false))
    }

    /**
     * The LED index must be 0 to 2, because each address holds an IntArray of 3. With send false,
     * only colorMap and the tick colour are updated.
     */
    fun setRgbwWithCode(address: String, led: Int, value: Int, send: Boolean, hardwareRevisionString: RevisionString) {
        if (send) {
            sendPackageToDevice(address, GattPackagesBuilder.buildRgbwValue(led, value, listener != null && listener!!.isMetronomePlaying, hardwareRevisionString))
        }

        var ledArray: IntArray? = colorMap[address]
        if (ledArray == null) {
            ledArray = IntArray(3)
            ledArray[led] = value
            colorMap[address] = ledArray
        } else {
            ledArray[led] = value
            colorMap[address] = ledArray
        }

        // only the first device in the map drives the tick color
        if (ArrayList(colorMap.keys)[0] == address) {
            if (listener != null) {
                listener!!.onTickColorChanged(led, value)
            }
        }
    }

    private fun setWaveforms(address: String?, waveforms: IntArray) {
        sendPackageToDevice(address, GattPackagesBuilder.buildWaveformsValues(intArrayOf(waveforms[0],
                waveforms[1],
                waveforms[2])))
    }

    /**
     * Each index is mapped through Constants.waveformCodes, so indexes outside that array throw.
     * The preview waveform plays only while the metronome is stopped, so it does not clash with
     * ticks.
     */
    fun setWaveformsWithPreview(address: String, waveformIndexes: IntArray, playIndex: Int) {
        val values = intArrayOf(Constants.waveformCodes[waveformIndexes[0]],
                Constants.waveformCodes[waveformIndexes[1]],
                Constants.waveformCodes[waveformIndexes[2]])

        val isPlaying = if (listener != null && listener!!.isMetronomePlaying) 1 else 0

        sendPackageToDevice(address, GattPackagesBuilder.buildWaveformsValues(values))

        if (isPlaying == 0) {
            sendPackageToDevice(address, GattPackagesBuilder.buildPlayWaveform(playIndex))
        }
    }

    /**
     * Each device gets its own packet, because the builder takes that device's in-memory entry.
     */
    fun setBpm(bpm: Float) {
        this.bpm = bpm
        for (device in initializedDevices) {

            val data = GattPackagesBuilder.buildBpmValue(bpm, getDevice(device.macAddress))
            sendPackageToDevice(device.macAddress, data)

        }
        updateStableStateAndSyncParameters()
    }

    /**
     * Only records the tempo reported by a device and resets sync. No packet is echoed back.
     */
    fun setBpmFromSbDevice(bpm: Int, address: String) {
        this.bpm = bpm.toFloat()

        updateStableStateAndSyncParameters()
    }

    fun setOnOffFromSbDevice(isOn: Boolean, address: String) {
        updateStableStateAndSyncParameters()
    }

    ///--------------------- END OF PARAMETERS SET ----------------------------

    ///--------------------- NEW SYNC ----------------------------

    fun sendSkewWithStart(address: String, bpm: Float) {
        val newDevice = devices.newSync[address]

        val adjustedSkew: Float
        if (newDevice != null) {

            adjustedSkew = newDevice.latency
        } else {
            adjustedSkew = 0.0f / (60000 / bpm) / 10.0f
        }
        if (!adjustedSkew.isNaN() && adjustedSkew != 0f) {
            sendPackageToDevice(address, GattPackagesBuilder.buildIEEE754DataWithFloat(adjustedSkew))
        }
    }

    //AJUSTE DE SKEW
    private fun sendNewSyncMessage(address: String, lastReceivedTimeStamp: Float) {
        val newDevice = devices.newSync[address]

        var adjustedSkew = 0.0f
        if (newDevice != null) {
            adjustedSkew = newDevice.correctedTimeStamp - lastReceivedTimeStamp

            //counter syncSkewCounter is compared against MAX skewQueue size to keep the number same as queue size.
            if (newDevice.syncSkewCounter < newDevice.skewQueueSize) {
                newDevice.incrementSyncSkewCounter()
            }
            //we append skew elements in the queue on basis of size determined by skewQueueSize
            newDevice.appendToQueue(adjustedSkew, newDevice.skewQueue)
            if (adjustedSkew > 0.1) {
                updateStableSyncStateForSbDevice(false, newDevice)
            }
            //we do sanity check for enough values present in the queue
            if (newDevice.syncSkewCounter > 4f) {
                //take the filtered sync value from the SB processing matrix queue
                val filteredSkew = sbDeviceSyncProcessQueueCustomFilter(newDevice.skewQueue, newDevice)
                //double check whether the filteredSkew is valid or not.
                if (!filteredSkew.isNaN()) {
                    if (newDevice.stableSyncStateFlag) {
                        adjustedSkew = filteredSkew + newDevice.deltaSkew
                    } else {
                        // An unstable device becomes stable once two filtered skews in a row are
                        // both under 0.01 in magnitude. For example, a stored 0.004 followed by
                        // -0.006 marks it stable and clears the stored value. A larger value is
                        // stored and compared with the next one.
                        if (newDevice.syncSkewCounter > 4f) {
                            if (!(Math.abs(filteredSkew) < 0.01f)
                                    || !(Math.abs(newDevice.lastSyncSkew) < 0.01f)
                                    || newDevice.lastSyncSkew == 0.0f) {
                                newDevice.lastSyncSkew = filteredSkew
                            } else {
                                updateStableSyncStateForSbDevice(true, newDevice)
                                newDevice.lastSyncSkew = 0.0f
                            }
                        }
                        adjustedSkew = filteredSkew
                    }
                }
            }
            // A zero result, such as the one returned when the filter drops an outlier, sends
            // nothing.
            if (adjustedSkew != 0.0f) {
                sendPackageToDevice(address, GattPackagesBuilder.buildIEEE754DataWithFloat(adjustedSkew))
            }
        }
    }

    /**
     * Every change of a single device's flag also re-evaluates the interval for all devices.
     */
    private fun updateStableSyncStateForSbDevice(isStable: Boolean, sbDevice: PulseDevice?) {
        sbDevice?.stableSyncStateFlag = isStable

        updateSyncIntervalForAll(isStable)
    }

    /**
     * The slow interval of 4.0 is requested only if every initialized device is in newSync and
     * each one that supports a dynamic interval is stable. Any device missing from newSync stops
     * the check. Instability requests 0.7 immediately.
     */
    private fun updateSyncIntervalForAll(isStable: Boolean) {

        if (isStable) {
            for (device in initializedDevices) {
                val newDevice = devices.newSync[device.macAddress]
                if (newDevice != null) {
                    if (newDevice.supportsDynamicSyncInterval()) {
                        if (!newDevice.stableSyncStateFlag) return
                    }
                } else {
                    return
                }
            }
        }
        if (listener != null) {
            listener!!.setSBPSyncInterval(if (isStable) 4.0f else 0.7f)
        }
    }

    /**
     * Averages the first syncSkewCounter entries, treating index 0 as the newest. If the newest
     * entry's magnitude is more than 5 times the mean magnitude, all sync state is reset and 0 is
     * returned. For example, with 6 samples of 1, 0, 0, 0, 0, 0 the mean magnitude is about 0.167
     * and the ratio is 6. Otherwise the newest entry is returned and deltaSkew is updated as a
     * side effect.
     */
    private fun sbDeviceSyncProcessQueueCustomFilter(skewQueue: FloatArray, newDevice: PulseDevice): Float {
        val skewFilterRatioMax = 5f
        var mean = 0.0f
        var meanAbs = 0.0f
        //define polarity which will be -ve or + ve based on the last received skew from the queue
        newDevice.setSkewPolarity(skewQueue[0] >= 0)

        for (n in 0 until newDevice.syncSkewCounter.toInt()) {
            mean += skewQueue[n]
            meanAbs += Math.abs(skewQueue[n])
        }
        meanAbs /= newDevice.syncSkewCounter.toFloat()
        mean /= newDevice.syncSkewCounter.toFloat()
        val filterRatio = Math.abs(skewQueue[0]) / meanAbs

        if (filterRatio > skewFilterRatioMax) {
            updateStableStateAndSyncParameters()
            return 0.0f
        }

        val min = skewQueue[0]

        if (Math.abs(mean) > 0.005) {
            val lastDeltaSkew = newDevice.deltaSkew
            val lastScalar = newDevice.skewPolarityScalar
            val lastSyncDer = newDevice.syncScalarDerivative
            // deltaSkew is the mean divided by the divisor minus the scalar. With a divisor of 10,
            // a scalar of 2 and a mean of 0.04, it comes to 0.005. The clamp below keeps the
            // divisor above the scalar, so this never divides by zero or flips sign.
            newDevice.deltaSkew = mean / (newDevice.deltaSkewDivisor - newDevice.skewPolarityScalar)

            // When deltaSkew moves further from zero than last time, the scalar shrinks, which
            // enlarges the denominator. When it moves back toward zero, the scalar grows. The step
            // is the step size times the throttle.
            if (newDevice.deltaSkew < 0) {
                if (newDevice.deltaSkew < lastDeltaSkew) {
                    newDevice.skewPolarityScalar -= newDevice.skewPolarityScalarStepSize * newDevice.syncScalarStepThrottle
                } else {
                    newDevice.skewPolarityScalar += newDevice.skewPolarityScalarStepSize * newDevice.syncScalarStepThrottle
                }
            } else if (newDevice.deltaSkew > 0) {
                if (newDevice.deltaSkew > lastDeltaSkew) {
                    newDevice.skewPolarityScalar -= newDevice.skewPolarityScalarStepSize * newDevice.syncScalarStepThrottle
                } else {
                    newDevice.skewPolarityScalar += newDevice.skewPolarityScalarStepSize * newDevice.syncScalarStepThrottle
                }

            }
            newDevice.syncScalarDerivative = newDevice.skewPolarityScalar - lastScalar
            // The throttle drops back to 1 when the scalar stops moving or its step changes. It
            // grows by 1 in the repeated-direction cases tested here, which speeds up the
            // adjustment.
            if (newDevice.syncScalarDerivative == 0f || newDevice.syncScalarDerivative != lastSyncDer) {
                newDevice.syncScalarStepThrottle = 1.0f
            } else if (lastSyncDer < newDevice.skewPolarityScalar && newDevice.syncScalarDerivative > 0 || lastSyncDer > newDevice.skewPolarityScalar && newDevice.syncScalarDerivative < 0) {
                newDevice.syncScalarStepThrottle += 1.0f
            }

            // Keeps the scalar between a tenth of the divisor and the divisor minus one step.
            if (newDevice.skewPolarityScalar >= newDevice.deltaSkewDivisor) {
                newDevice.skewPolarityScalar = newDevice.deltaSkewDivisor - newDevice.skewPolarityScalarStepSize
            } else if (newDevice.skewPolarityScalar < newDevice.deltaSkewDivisor / 10f) {
                newDevice.skewPolarityScalar = newDevice.deltaSkewDivisor / 10f
            }

            SbLog.log(TAG, "SBP skewPolarityScalar = " + newDevice.skewPolarityScalar)
        } else {
            // A mean skew within 0.005 counts as centred, so no extra correction is added.
            newDevice.deltaSkew = 0f
        }

        return min
    }

    /**
     * Called after every tempo, time signature or on/off change. It clears every new-sync device's
     * skew queue and marks it unstable, which also requests the fast sync interval.
     */
    private fun updateStableStateAndSyncParameters() {
        // Resets the sync process for all SB devices.
        for (device in initializedDevices) {
            val newDevice = devices.newSync[device.macAddress]
            if (newDevice != null) {
                newDevice.clearSyncQueue()
                updateStableSyncStateForSbDevice(false, newDevice)
            }
        }
    }

    ///--------------------- END OF NEW SYNC ----------------------------

    fun sendUserNotification(address: String, value: Byte) {
        // Sent only to devices in newSync. Other addresses are ignored.
        if (devices.newSync[address] != null) {
            sendPackageToDevice(address, GattPackagesBuilder.buildUserNotificationValue(value))
        }
    }

    ///--------------------- PROCESS ----------------------------

    fun processProductDataFromDis(uuid: UUID, value: String, device: BleDevice) {
        if (uuid == UUID.fromString(GattAttributes.DIS_MANUFACTURER_CHARACTERISTIC)) {
            if (value != "Fendebex") {
                SbLog.log("the manufacturer name string is wrong: $value")
                return
            } else {
                readModelNumber(device)
            }
        } else if (uuid == UUID.fromString(GattAttributes.DIS_MODEL_CHARACTERISTIC)) {
            if (value == "P01" || value == "P0" || value == "Pulse v1") {
                readSoftwareRevisionString(device)

                //save the model number
                getDevice(device.macAddress)?.modelNumber = value
            } else {
                SbLog.log("the model string is wrong: $value")
            }
        } else if (uuid == UUID.fromString(GattAttributes.DIS_FIRMWARE_REV_CHARACTERISTIC)) {
            val devAddress = device.macAddress
            if (VersionUtils.isValidVersionByItsLength(value)) {
                val dev = getDevice(devAddress)
                if (dev != null) {
                    // Firmware support for new sync is known only from this point on, so the
                    // device is added to newSync here as well as in setDeviceToMemory.
                    dev.firmwareString = RevisionString(value)
                    if (dev.supportsNewSync()) {
                        devices.newSync.put(devAddress, dev)
                    }
                    readHardwareRevisionString(device)
                }

            } else {
                SbLog.loge("the firmware revision string is wrong: $value")
            }
        } else if (uuid == UUID.fromString(GattAttributes.DIS_HARDWARE_REV_CHARACTERISTIC)) {
            // The hardware revision is stored even when it fails the length check, but
            // notifications and loading happen only when it passes.
            getDevice(device.macAddress)?.hardwareRevisionString = RevisionString(value)
            if (VersionUtils.isValidVersionByItsLength(value)) {

                setupNotifications(device)
                ParseUtilities.getPulseDevice(device.macAddress, this)
            } else {
                SbLog.log("the hardware revision string is wrong: $value")
            }
        } else if (uuid == UUID.fromString(GattAttributes.DIS_SOFTWARE_REV_CHARACTERISTIC)) {
            val version = RevisionString(value)
            val mSwRevisionAllowed = RevisionString("4.0.0")


            getDevice(device.macAddress)?.softwareRevisionString = version
            // The chain goes on only for a well-formed revision that the allowed revision compares
            // as greater than or equal to. Anything else posts an app update event and stops the
            // setup.
            if (VersionUtils.isValidVersionByItsLength(value) && mSwRevisionAllowed.compareTo(version) >= 0) {
                readFirmwareString(device)
            } else {
                broadcastAppUpdateRequired()

                SbLog.log("the version string is wrong: $value")
            }
        }
    }

    fun processNewBatteryValue(address: String, data: Int) {
        val device = getDevice(address)
        if (device != null) {
            device.updateBatteryPercentageWithRawValue(data)
            // The low-battery event is posted only when the updated percentage is exactly 19. The
            // listener is notified even when the address is unknown.
            if (device.batteryPercentage == 19) {
                EventBus.getDefault().post(DeviceLowBatteryEvent(device.name))
            }
        } else {
            SbLog.loge(TAG, "Process Battery - Device not found in the array!")
        }
        if (listener != null) {
            listener!!.onDevicesUpdate()
        }
    }

    /**
     * Round-trip latency is half the time since oldTime, after subtracting 2 ms. For example, a
     * reply 42 ms after the request gives 20 ms. Values of 100 ms or more are discarded and mark
     * the device unstable. Accepted values become the device latency and feed CorrectedTimestamp.
     */
    fun parseRoundTripFromData(deviceAddress: String, data: ByteArray) {
        val sbpDevice = devices.newSync[deviceAddress]

        if (sbpDevice != null) {
            val rawLatency = ((System.currentTimeMillis() - oldTime).toFloat() - 2.0f) / 2.0f
            if (rawLatency < 100) {
                // Too long is useless!
                sbpDevice.latency = rawLatency
                val parsedValue = CorrectedTimestamp(data, rawLatency, bpm, numerator)

                sbpDevice.correctedTimeStamp = parsedValue.value

                var timestamp = 0f
                if (listener != null) {
                    timestamp = listener!!.onMetronomeTimeStampRequested()
                }

                // The skew step is skipped while the listener reports a phase adjustment, so
                // corrections are not sent during one.
                if (listener != null && !listener!!.isMetronomePhaseAdjusting) {
                    sendNewSyncMessage(deviceAddress, timestamp)
                }
            } else {
                SbLog.logw(TAG, "SBP ignoring long latency: " + rawLatency)
                updateStableSyncStateForSbDevice(false, sbpDevice)
            }
        } else {
            SbLog.loge(TAG, "trying to parse the round-trip with an unknown device: " + deviceAddress)
        }
    }

    ///------------ END OF PROCESS ----------------------------

    fun broadcastDevicesUpdatedFromGattFramer() {
        if (listener != null) {
            listener!!.onDevicesUpdate()
        }
    }

    private fun broadcastAppUpdateRequired() {
        EventBus.getDefault().post(AppUpdateRequiredEvent())
    }

    /**
     * Returns false and skips the listener when SbDevicesManager rejects the status update. The
     * listener is notified only when updateStatus returns true.
     */
    @SbPModeType
    fun broadCastNewState(address: String, state: Int): Boolean {
        if (!devices.updateStatus(address, state)) {
            return false
        }
        if (listener != null) {
            listener!!.onDevicesUpdate()
        }
        return true
    }

    /**
     * Source-retention marker only, with no runtime effect.
     */
    @Retention(AnnotationRetention.SOURCE)
    private annotation class SbPModeType

    companion object {

        internal val TAG = GattManager::class.java.simpleName

        private var instance: GattManager? = null

        /**
         * Builds the instance on the first call and returns it afterwards. Later calls ignore the
         * context they are given.
         */
        fun getInstance(context: Context): GattManager {
            if (instance == null) {
                instance = GattManager(context)
            }
            return instance ?: GattManager(context)
        }

        /**
         * The next getInstance call builds a fresh manager with empty device collections and a new
         * scan timeout handler.
         */
        fun destroyInstance() {
            instance = null
        }
    }
}
