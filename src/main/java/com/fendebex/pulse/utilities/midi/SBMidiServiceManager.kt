/*
 * Keeps one process-wide object that owns Android MIDI access for the app: it lists the MIDI
 * devices on the system, connects and disconnects one input and one output device, and reports
 * device and overall MIDI state through two LiveData singletons and an EventBus sticky event.
 * Device callbacks from the port selectors, the framer, the message builder and the BLE manager
 * all arrive here, update the connected flags and objects, and then push the status of each device
 * through SBMidiObjectsBroadcaster. Outgoing MIDI messages are built by SBMidiMessageBuilder and
 * sent through the sender held by midiInputPortSelector. Incoming start, stop, song position and
 * note events are forwarded to the MidiMessagesListener. setMidiEnabled(true) must run before any
 * connect call, because it creates the selectors and the broadcaster that those calls use.
 */
package com.fendebex.pulse.utilities.midi

import android.bluetooth.le.ScanResult
import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager

import com.fendebex.pulse.data.model.pojos.MidiDeviceConnectionStatus
import com.fendebex.pulse.data.model.pojos.SBMidiObject
import com.fendebex.pulse.data.model.pojos.state.SBMidiStateEnum
import com.fendebex.pulse.data.model.singleton.SBMidiObjectsLiveData
import com.fendebex.pulse.data.model.singleton.SBMidiStateLiveData
import com.fendebex.pulse.services.SBService
import com.fendebex.pulse.ui.midi.SBMidiPortIoTypeEnum
import com.fendebex.pulse.ui.midi.eventbus.MidiShowExtSyncUIEvent
import com.fendebex.pulse.utilities.midi.common.MidiInputPortSelector
import com.fendebex.pulse.utilities.midi.common.MidiOutputPortConnectionSelector
import com.fendebex.pulse.utilities.midi.common.MidiPortConnector
import com.fendebex.pulse.utilities.midi.common.MidiPortSelector
import com.fendebex.pulse.utilities.midi.common.MidiTools
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.obroro.ss.commons.util.DeviceUtils
import com.obroro.ss.commons.util.SbLog

import java.io.Closeable
import java.io.IOException
import java.util.HashMap

import org.greenrobot.eventbus.EventBus

class SBMidiServiceManager private constructor(
        mContext: Context?,
        mListener: MidiMessagesListener?
) : Closeable,
        MidiPortSelector.Listener,
        MidiPortConnector.OnPortsConnectedListener,
        SBMidiMessageBuilder.Listener,
        SBMidiFramer.Listener,
        SBMidiBleManager.ScanListener {

    companion object {

        /**
         * Single shared instance; close() sets it back to null so that the next getInstance call
         * builds a fresh manager.
         */
        private var instance: SBMidiServiceManager? = null

        /**
         * The arguments are used only when no instance exists yet; later calls return the existing
         * object and ignore them. The SBService passed in serves as the MidiMessagesListener.
         */
        fun getInstance(mContext: Context?, mListener: SBService?): SBMidiServiceManager {
            if (instance == null) {
                instance = SBMidiServiceManager(mContext, mListener)
            }
            return instance!!
        }

        /**
         * Returns the current instance without creating one, so the result is null before the
         * first getInstance call and after close().
         */
        fun getInstanceForVirtualMidiService(): SBMidiServiceManager? {
            return instance
        }
    }

    val TAG: String = javaClass.simpleName

    private var mSBService: MidiMessagesListener? = null
    private var isMidiInputConnected: Boolean = false
    private var isMidiOutputConnected: Boolean = false
    private var midiChannelSelected: Int = 0
    /**
     * Stays null until setMidiClockInputSyncEnabled is called; while it is null,
     * showExternalSyncUiIfNeeded does nothing.
     */
    private var isMidiClockInputSyncEnabled: Boolean? = null
    /**
     * Becomes true once the external sync event has been posted. Nothing in this class sets it
     * back to false, so the event is posted at most once per instance.
     */
    private var isMidiClockInputSyncConnected: Boolean = false

    private var midiInputPortSelector: MidiInputPortSelector? = null
    private var midiOutputPortConnectionSelector: MidiOutputPortConnectionSelector? = null
    private var sbMidiObjectsBroadcaster: SBMidiObjectsBroadcaster? = null
    private var inputSbMidiObjectConnected: SBMidiObject? = null
    private var outputSbMidiObjectConnected: SBMidiObject? = null
    private var sbMidiObjectsLiveData: SBMidiObjectsLiveData? = null

    private var mMidiManager: MidiManager? = null
    private var mMidiFramer: SBMidiFramer? = null
    private var mMidiMessageBuilder: SBMidiMessageBuilder? = null
    private var sbMidiStateLiveData: SBMidiStateLiveData? = null

    private var sbMidiBleManager: SBMidiBleManager? = null

    /**
     * BLE devices that have been asked to open, each stored as a one-entry map from the wanted
     * port direction to the device; bleDeviceOpenedListener reads and removes entries from it.
     */
    var bleMidiMidiDevicesToOpenAndConnect: ArrayList<Map<SBMidiPortIoTypeEnum, SBMidiObject>> =
            arrayListOf()

    init {
        mSBService = mListener
        midiChannelSelected = 1
        sbMidiStateLiveData = SBMidiStateLiveData.get()

        // On devices without MIDI support only NOT_SUPPORTED is posted, and the manager, framer
        // and builder are left null. Methods that use them with !! therefore fail on such devices.
        if (DeviceUtils.deviceSupportsMidi(mContext)) {
            // DISABLED is set directly here, not posted, so the state already has a value when the
            // constructor returns; the later >= ENABLED checks rely on that value.
            sbMidiStateLiveData?.value = SBMidiStateEnum.DISABLED
            sbMidiObjectsLiveData = SBMidiObjectsLiveData.get()
            if (mMidiManager == null && mContext != null) {
                mMidiManager = mContext.getSystemService(Context.MIDI_SERVICE) as MidiManager?
                if (mMidiManager == null) {
                    SbLog.logToCloudException(TAG, "couldn't open the MidiManager")
                }
            }
            mMidiFramer = SBMidiFramer(this)
            mMidiMessageBuilder = SBMidiMessageBuilder(this)
        } else {
            sbMidiStateLiveData?.postValue(SBMidiStateEnum.NOT_SUPPORTED)
        }
    }

    override fun close() {
        // The flag true empties the device list instead of marking each entry as disconnected,
        // since the whole manager is going away.
        disconnectAllMidiDevices(true)
        sbMidiBleManager?.close()
        if (mMidiManager != null) {
            // Both selectors are unregistered as device callbacks. If MIDI was never enabled, the
            // selectors are still null at this point.
            mMidiManager?.unregisterDeviceCallback(midiInputPortSelector)
        }
        if (mMidiManager != null) {
            mMidiManager?.unregisterDeviceCallback(midiOutputPortConnectionSelector)
        }

        sbMidiStateLiveData?.postValue(SBMidiStateEnum.DISABLED)
        sbMidiStateLiveData = null

        isMidiClockInputSyncEnabled = false
        midiOutputPortConnectionSelector = null
        midiInputPortSelector = null
        sbMidiObjectsLiveData = null
        mMidiMessageBuilder = null
        sbMidiStateLiveData = null
        sbMidiBleManager = null
        mMidiManager = null
        mMidiFramer = null
        mSBService = null
        // After this the singleton is gone, so any later caller of getInstance gets a new manager.
        instance = null
    }

    fun setMidiEnabled(enabled: Boolean) {
        when {
            enabled -> {
                // Both selectors are built again on every enable. The output-side selector is
                // bound to the app's own MIDI device, which MidiTools.findDevice looks up by the
                // two name strings, using port 0 of that device.
                midiInputPortSelector = MidiInputPortSelector(mMidiManager, this)
                midiOutputPortConnectionSelector =
                        MidiOutputPortConnectionSelector(mMidiManager,
                                MidiTools.findDevice(
                                        mMidiManager,
                                        "Fendebex",
                                        "The Metronome"
                                ),
                                0,
                                this,
                                this
                        )
                if (sbMidiObjectsLiveData == null) {
                    sbMidiObjectsLiveData = SBMidiObjectsLiveData.get()
                }
                sbMidiObjectsBroadcaster = SBMidiObjectsBroadcaster(sbMidiObjectsLiveData)
                // The device list is filled before the state is posted as ENABLED, so observers
                // that react to ENABLED already see the devices.
                retrieveMidiDevices()
                // The framer and builder are re-created here only if close() cleared them, for
                // example after an earlier disable.
                if (mMidiFramer == null) {
                    mMidiFramer = SBMidiFramer(this)
                }
                if (mMidiMessageBuilder == null) {
                    mMidiMessageBuilder = SBMidiMessageBuilder(this)
                }
                sbMidiStateLiveData?.postValue(SBMidiStateEnum.ENABLED)
            }
            else -> {
                // close() also posts DISABLED and then drops the instance, so a disabled manager
                // has to be fetched again through getInstance.
                sbMidiStateLiveData?.postValue(SBMidiStateEnum.DISABLED)
                close()
            }
        }
    }

    fun setMidiClockInputSyncEnabled(enabled: Boolean) {
        isMidiClockInputSyncEnabled = enabled
        showExternalSyncUiIfNeeded()
    }

    /**
     * The channel is stored without a range check; SBMidiMessageBuilder reads it through
     * getMidiChannelSelected.
     */
    fun setMidiChannelSelected(channel: Int) {
        if (midiChannelSelected != channel) {
            midiChannelSelected = channel
        }
    }

    private fun setMidiInputConnected(connected: Boolean) {
        isMidiInputConnected = connected
        showExternalSyncUiIfNeeded()
    }

    /**
     * Rebuilds the whole device list from MidiManager.devices and replaces the LiveData contents.
     * Any device equal to the stored input or output object is marked CONNECTED for that
     * direction, so the UI keeps the connection state after a refresh.
     */
    fun retrieveMidiDevices() {
        val list: ArrayList<SBMidiObject> = arrayListOf()
        mMidiManager?.let {
            val devices = it.devices
            if (devices != null) {
                for (midiDeviceInfo in devices) {
                    midiDeviceInfo?.let {
                        val sbMidiObject = SBMidiObject(it)
                        // Do not show the app's own MIDI device on the list.
                        if (sbMidiObject.name != "The Metronome by Fendebex") {
                            if (sbMidiObject == inputSbMidiObjectConnected) {
                                sbMidiObject.setConnectionStatusForPortIoType(SBMidiPortIoTypeEnum.INPUT,
                                        MidiDeviceConnectionStatus.CONNECTED)
                            }
                            if (sbMidiObject == outputSbMidiObjectConnected) {
                                sbMidiObject.setConnectionStatusForPortIoType(SBMidiPortIoTypeEnum.OUTPUT,
                                        MidiDeviceConnectionStatus.CONNECTED)
                            }
                            list.add(sbMidiObject)
                        }
                    }
                }
            }
        }
        sbMidiObjectsLiveData?.set(list)
    }

    /**
     * Posts the sticky event only when three things hold at once: sync input is enabled, an input
     * device is connected, and the event has not been posted yet. Because it is sticky,
     * subscribers that register later still receive it.
     */
    private fun showExternalSyncUiIfNeeded() {
        isMidiClockInputSyncEnabled?.let {
            if (isMidiInputConnected && it) {
                if (!isMidiClockInputSyncConnected) {
                    EventBus.getDefault().postSticky(MidiShowExtSyncUIEvent(true))
                    isMidiClockInputSyncConnected = true
                }
            }
        }
    }

    /**
     * The `connect` flag decides which path runs. With true, the system device list is searched
     * for the device equal to sbMidiObjectToConnect, that device is marked CONNECTING, and it is
     * handed to the input or output connect routine. With false, the device is disconnected for
     * the given direction.
     */
    fun connectToMidiDevice(
            connect: Boolean,
            sbMidiObjectToConnect: SBMidiObject?,
            portIoType: SBMidiPortIoTypeEnum
    ) {

        // Nothing happens when the object is null, when MIDI is unavailable, or when the device is
        // the app's own.
        if (sbMidiObjectToConnect == null || mMidiManager == null ||
                sbMidiObjectToConnect.name == "The Metronome by Fendebex") {
            return
        }

        when {
            connect -> {
                mMidiManager?.let {
                    val devices = it.devices
                    if (devices != null) {
                        for (midiDeviceInfo in devices) {
                            // Each candidate is built with the requested object's status and port
                            // type, so the equality test compares it on the same terms. If no
                            // device matches, the status is left unchanged.
                            val sbMidiObject = SBMidiObject(
                                    midiDeviceInfo,
                                    sbMidiObjectToConnect.getConnectionStatusForPortIoType(portIoType),
                                    portIoType
                            )
                            if (sbMidiObject == sbMidiObjectToConnect) {
                                sbMidiObjectsBroadcaster?.updateStatus(
                                        sbMidiObject,
                                        MidiDeviceConnectionStatus.CONNECTING,
                                        portIoType
                                )

                                when (portIoType) {
                                    SBMidiPortIoTypeEnum.INPUT -> {
                                        disconnectPreviousDeviceIfNeededAndConnectToInputDevice(
                                                midiDeviceInfo
                                        )
                                    }
                                    SBMidiPortIoTypeEnum.OUTPUT -> {
                                        disconnectPreviousDeviceIfNeededAndConnectToOutputDevice(
                                                midiDeviceInfo
                                        )
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else -> disconnectMidiDevice(sbMidiObjectToConnect, portIoType)
        }
    }

    /**
     * Input and output are crossed in this class: output devices are connected through
     * midiInputPortSelector and input devices through midiOutputPortConnectionSelector. For that
     * reason each direction closes the selector of the other name.
     */
    private fun disconnectMidiDevice(
        sbMidiObject: SBMidiObject,
        portIoType: SBMidiPortIoTypeEnum
    ) {

        when(portIoType){
            SBMidiPortIoTypeEnum.OUTPUT -> {
                midiInputPortSelector?.close()
                isMidiOutputConnected = false
                outputSbMidiObjectConnected = null
            }
            SBMidiPortIoTypeEnum.INPUT -> {
                midiOutputPortConnectionSelector?.close()
                setMidiInputConnected(false)
                inputSbMidiObjectConnected = null
            }
            else -> {
            }
        }

        // When neither direction is connected any more, the state falls back to ENABLED. This
        // happens only if the current state is declared at or after ENABLED, because Kotlin enums
        // compare by declaration order.
        if (!isMidiInputConnected && !isMidiOutputConnected) {
            if (sbMidiStateLiveData?.value!! >= SBMidiStateEnum.ENABLED) {
                sbMidiStateLiveData?.postValue(SBMidiStateEnum.ENABLED)
            }
        }

        sbMidiObjectsBroadcaster?.updateStatus(sbMidiObject,
                MidiDeviceConnectionStatus.DISCONNECTED, portIoType)
    }

    /**
     * With false, the list stays as it is and every entry is marked DISCONNECTED for
     * INPUT_AND_OUTPUT. With true, the list is replaced by an empty one.
     */
    private fun disconnectAllMidiDevices(clearSBMidiObjectsLiveData: Boolean) {
        setMidiInputConnected(false)
        isMidiOutputConnected = false
        outputSbMidiObjectConnected = null
        inputSbMidiObjectConnected = null
        midiInputPortSelector?.close()
        midiOutputPortConnectionSelector?.close()
        if (!clearSBMidiObjectsLiveData) {
            sbMidiObjectsLiveData?.value?.let {
                for (sbMidiObject in it) {
                    sbMidiObjectsBroadcaster?.updateStatus(sbMidiObject,
                            MidiDeviceConnectionStatus.DISCONNECTED, SBMidiPortIoTypeEnum.INPUT_AND_OUTPUT)
                }
            }
        } else {
            sbMidiObjectsLiveData?.set(ArrayList())
        }
    }

    /**
     * Only one input device is kept at a time. A device that is already connected is disconnected
     * first and its selector closed, then the new device is connected through the same selector.
     */
    fun disconnectPreviousDeviceIfNeededAndConnectToInputDevice(info: MidiDeviceInfo) {
        if (isMidiInputConnected) {
            inputSbMidiObjectConnected?.let {
                disconnectMidiDevice(it, SBMidiPortIoTypeEnum.INPUT)
                midiOutputPortConnectionSelector?.close()
                inputSbMidiObjectConnected = null
            }
        }
        midiOutputPortConnectionSelector?.connectTo(info)
    }

    /**
     * Works like the input variant for the single output device, which is driven through
     * midiInputPortSelector.
     */
    fun disconnectPreviousDeviceIfNeededAndConnectToOutputDevice(info: MidiDeviceInfo) {
        if (isMidiOutputConnected) {
            outputSbMidiObjectConnected?.let {
                disconnectMidiDevice(it, SBMidiPortIoTypeEnum.OUTPUT)
                midiInputPortSelector?.close()
                outputSbMidiObjectConnected = null
            }
        }
        midiInputPortSelector?.connectTo(info)
    }

    /**
     * The device is marked CONNECTING and queued with its wanted direction before the open request
     * is made. When MidiManager reports the open, bleDeviceOpenedListener finds the queued entry
     * and completes the connection.
     */
    private fun openBluetoothDeviceAsMidiDeviceAndConnect(portIoType: SBMidiPortIoTypeEnum,
                                                          sbMidiObject: SBMidiObject) {
        sbMidiObjectsBroadcaster?.updateStatus(sbMidiObject,
                MidiDeviceConnectionStatus.CONNECTING, portIoType)
        val map = HashMap<SBMidiPortIoTypeEnum, SBMidiObject>()
        map[portIoType] = sbMidiObject
        bleMidiMidiDevicesToOpenAndConnect.add(map)
        mMidiManager?.openBluetoothDevice(
                sbMidiObject.bluetoothDevice,
                bleDeviceOpenedListener, null
        )
    }

    /**
     * Newly attached devices are added to the list unless they are the app's own; portIoType is
     * not used here.
     */
    override fun onDeviceAdded(midiDeviceInfo: MidiDeviceInfo, portIoType: SBMidiPortIoTypeEnum) {
        val sbMidiObject = SBMidiObject(midiDeviceInfo)
        // Do not show the app's own MIDI device on the list.
        if (sbMidiObject.name != "The Metronome by Fendebex") {
            sbMidiObjectsBroadcaster?.add(sbMidiObject)
        }
    }

    /**
     * The device is removed from the list, and the stored input or output state is cleared if it
     * matches that device. If neither direction is still connected, ENABLED is posted whatever the
     * current state is.
     */
    override fun onDeviceRemoved(midiDeviceInfo: MidiDeviceInfo, portIoType: SBMidiPortIoTypeEnum) {
        val sbMidiObject = SBMidiObject(midiDeviceInfo)
        if (sbMidiObject.name == "The Metronome by Fendebex") {
            SbLog.log(TAG, "Examplebrand MIDI Device went poof!")
        } else {
            sbMidiObjectsBroadcaster?.remove(sbMidiObject)
        }

        if (sbMidiObject == inputSbMidiObjectConnected) {
            setMidiInputConnected(false)
            inputSbMidiObjectConnected = null
        }
        if (sbMidiObject == outputSbMidiObjectConnected) {
            isMidiOutputConnected = false
            outputSbMidiObjectConnected = null
        }

        if (!isMidiInputConnected && !isMidiOutputConnected) {
            sbMidiStateLiveData?.postValue(SBMidiStateEnum.ENABLED)
        }
    }

    /**
     * UNKNOWN means the app-side connection was lost. Any state beyond ENABLED drops back to
     * ENABLED, and all devices are marked disconnected while the list is kept. Any other value is
     * mirrored into the state only while MIDI is at least ENABLED.
     */
    override fun onAppMidiConnectionStatusChanged(sbMidiStateEnum: SBMidiStateEnum) {
        when (sbMidiStateEnum) {
            SBMidiStateEnum.UNKNOWN -> {
                if (sbMidiStateLiveData?.value != null
                        && sbMidiStateLiveData?.value!! > SBMidiStateEnum.ENABLED) {
                    sbMidiStateLiveData?.postValue(SBMidiStateEnum.ENABLED)
                }
                disconnectAllMidiDevices(false)
            }

            else -> {
                if (sbMidiStateLiveData?.value != null
                        && sbMidiStateLiveData?.value!! >= SBMidiStateEnum.ENABLED) {
                    sbMidiStateLiveData?.postValue(sbMidiStateEnum)
                    when (sbMidiStateEnum) {
                        SBMidiStateEnum.CONNECTED_WITH_EXTERNAL_SYNC -> {
                            // CONNECTED_WITH_EXTERNAL_SYNC implies an input source, which may also
                            // post the sync event.
                            setMidiInputConnected(true)
                        }
                        SBMidiStateEnum.CONNECTED -> {
                            // Plain CONNECTED means output only, so the input flag is cleared.
                            isMidiOutputConnected = true
                            setMidiInputConnected(false)
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * This callback always reports the INPUT direction. A null connection means the ports could
     * not be joined and is treated as a failure.
     */
    override fun onPortsConnected(
            connection: MidiDevice.MidiConnection?,
            sourceDeviceInfo: MidiDeviceInfo
    ) {
        when (connection) {
            null -> onConnectionFailed(sourceDeviceInfo, SBMidiPortIoTypeEnum.INPUT)
            else -> onDeviceConnected(sourceDeviceInfo, SBMidiPortIoTypeEnum.INPUT)
        }
    }

    /**
     * The stored objects are replaced with fresh ones built from info. An input connection takes
     * priority in the state: if output connects first, CONNECTED is posted, and when input
     * connects later the state becomes CONNECTED_WITH_EXTERNAL_SYNC.
     */
    override fun onDeviceConnected(info: MidiDeviceInfo, portIoType: SBMidiPortIoTypeEnum) {

        // Here, we know that the connection is ready.
        when(portIoType) {
            SBMidiPortIoTypeEnum.OUTPUT -> {
                isMidiOutputConnected = true
                outputSbMidiObjectConnected = SBMidiObject(info)
            }
            SBMidiPortIoTypeEnum.INPUT -> {
                isMidiInputConnected = true
                inputSbMidiObjectConnected = SBMidiObject(info)
            }
            else -> {
            }
        }


        sbMidiObjectsBroadcaster?.updateStatus(
                SBMidiObject(info),
                MidiDeviceConnectionStatus.CONNECTED,
                portIoType
        )
        if (sbMidiStateLiveData?.value!! >= SBMidiStateEnum.ENABLED) {
            if (isMidiInputConnected) {
                sbMidiStateLiveData?.postValue(SBMidiStateEnum.CONNECTED_WITH_EXTERNAL_SYNC)
            } else {
                sbMidiStateLiveData?.postValue(SBMidiStateEnum.CONNECTED)
            }
            showExternalSyncUiIfNeeded()
        }
    }

    /**
     * Only the change back to not busy is reported, as DISCONNECTED; the change to busy leaves the
     * status unchanged.
     */
    override fun onDeviceBusy(
            nowIsBusy: Boolean,
            info: MidiDeviceInfo,
            portIoType: SBMidiPortIoTypeEnum
    ) {
        if (!nowIsBusy) { // device ready again
            sbMidiObjectsBroadcaster?.updateStatus(
                    SBMidiObject(info),
                    MidiDeviceConnectionStatus.DISCONNECTED,
                    portIoType
            )
        }
    }

    override fun onConnectionFailed(thirdPartyDeviceInfo: MidiDeviceInfo, portIoType: SBMidiPortIoTypeEnum) {
        sbMidiObjectsBroadcaster?.updateStatus(SBMidiObject(thirdPartyDeviceInfo),
                MidiDeviceConnectionStatus.DISCONNECTED, portIoType)
    }

    /**
     * The BLE manager is created the first time it is needed and then reused. If the context is
     * null and no manager exists yet, the call returns without doing anything.
     */
    fun setMidiBleEnabled(enabled: Boolean, mContext: Context?) {
        if (sbMidiBleManager == null) {
            sbMidiBleManager = SBMidiBleManager.getInstance(mContext ?: return, this)
        }
        sbMidiBleManager?.setEnabled(enabled)
    }

    override fun onAdvertiseFailed() {

    }

    override fun onScanResult(result: ScanResult?) {
        if (result != null) {
            sbMidiObjectsBroadcaster?.add(SBMidiObject(result))
        }
    }

    override fun onScanFailed() {

    }

    /**
     * A timestamp of 0 sends the message at once, while a positive one is passed on to the sender
     * to schedule. A negative timestamp matches neither branch and the message is dropped. Send
     * errors are printed and not thrown further.
     */
    override fun send(msg: ByteArray?, offset: Int, count: Int, timestamp: Long) {
        when (timestamp) {
            0L -> midiInputPortSelector?.midiSender?.let {
                try {
                    it.send(msg, offset, count)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            in 1..Long.MAX_VALUE -> midiInputPortSelector?.midiSender?.let {
                try {
                    it.send(msg, offset, count, timestamp)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun getMidiChannelSelected(): Int {
        return midiChannelSelected
    }

    /**
     * Returns 4 when no listener is attached, for example after close().
     */
    override fun getNumerator(): Int {
        if (mSBService != null) {
            return mSBService!!.getNumerator()
        }
        return 4
    }

    /**
     * The builder exists only on MIDI-capable devices and until close(), so sendMidiStart,
     * sendMidiStop, the clock call and the wheel call must be made within that window.
     */
    fun sendMidiStart() {
        mMidiMessageBuilder!!.sendMidiStart()
    }

    fun sendMidiStop() {
        mMidiMessageBuilder!!.sendMidiStop()
    }

    fun sendMidiClockMessageWithTimestamp(offsetMilliseconds : Double) {
        mMidiMessageBuilder!!.sendMidiClockMessageWithTimestamp(offsetMilliseconds)
    }

    override fun receivedMidiStart() {
        if (mSBService != null) {
            mSBService!!.receivedMidiStart()
        }
    }

    override fun receivedMidiStop() {
        if (mSBService != null) {
            mSBService!!.receivedMidiStop()
        }
    }

    override fun setMetronomePhaseFromSpp(phaseFromSpp: Float) {
        if (mSBService != null) {
            mSBService!!.setMetronomePhaseFromSPP(phaseFromSpp)
        }
    }

    override fun triggerSBPVibrationForMidiNote(type: Int) {
        if (mSBService != null) {
            mSBService!!.sendVibrationToPulseForMidiNote(type)
        }
    }

    fun sendMidiCCWheelWithDirection(direction: Int, device: PulseDevice) {
        mMidiMessageBuilder!!.sendMidiCCWheelWithDirection(direction, device)
    }

    /**
     * When a BLE device finishes opening, each pending entry whose value equals the opened device
     * is connected in the direction given by its key. Only the last matching index is removed
     * afterwards, so other matching entries stay queued.
     */
    private val bleDeviceOpenedListener = object : MidiManager.OnDeviceOpenedListener {
        override fun onDeviceOpened(midiDevice: MidiDevice?) {
            if (midiDevice != null) {
                val midiDeviceInfo = midiDevice.info
                val sbMidiObjectConnected = SBMidiObject(midiDeviceInfo)
                SbLog.log(TAG, "Opened new BLE MIDI device with portType: " +
                        "${sbMidiObjectConnected.portIoType} and name: ${sbMidiObjectConnected.name}")

                var arrayListIndexToOmit: Int? = null
                var index = 0
                for (portIoTypeAndMidiDeviceMap in bleMidiMidiDevicesToOpenAndConnect) {
                    if (portIoTypeAndMidiDeviceMap.containsValue(sbMidiObjectConnected)) {
                        val portIoType: SBMidiPortIoTypeEnum =
                                portIoTypeAndMidiDeviceMap.keys.first()
                        arrayListIndexToOmit = index
                        when (portIoType) {
                            SBMidiPortIoTypeEnum.INPUT -> {
                                disconnectPreviousDeviceIfNeededAndConnectToInputDevice(midiDevice.info)
                            }
                            SBMidiPortIoTypeEnum.OUTPUT -> {
                                disconnectPreviousDeviceIfNeededAndConnectToOutputDevice(midiDevice.info)
                            }
                            else -> {
                            }
                        }
                    }
                    index++
                }
                arrayListIndexToOmit?.let {
                    bleMidiMidiDevicesToOpenAndConnect.removeAt(it)
                }
            } else {
                SbLog.log(TAG, "onDeviceOpenedListener midiDevice returned is null!!")
            }
        }
    }

    /**
     * Callbacks from MIDI parsing and message building go to the service through this interface.
     * The manager only forwards them and skips the call when no listener is attached.
     */
    interface MidiMessagesListener {
        fun receivedMidiStart()
        fun receivedMidiStop()
        fun setMetronomePhaseFromSPP(phaseFromSpp: Float)
        fun sendVibrationToPulseForMidiNote(type: Int)
        fun getNumerator(): Int
    }

}
