/*
 * Wraps one MIDI device, built from Android's MidiDeviceInfo or from a Bluetooth LE ScanResult, as
 * a mutable record that tracks a connection state for each direction. The constructors derive the
 * display name and port direction from the device's properties. Afterwards, callers read and write
 * the two state fields through the SBMidiPortIoTypeEnum-keyed methods. Equality depends on the
 * serial number or name, while the hash mixes in most fields.
 */
package com.fendebex.pulse.data.model.pojos

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.media.midi.MidiDeviceInfo

import com.fendebex.pulse.ui.midi.SBMidiPortIoTypeEnum
import com.obroro.fendebex.R

data class SBMidiObject(
  var name: String?,
  var midiDeviceType: Int,
  val serialNumber: String?,
  val id: Int
) {

  val TAG: String = SBMidiObject::class.java.simpleName

  /**
   * Holds an SBMidiPortIoTypeEnum ordinal, or -1 when only the primary constructor ran.
   */
  var portIoType: Int = -1

  var inputPortConnectionState: MidiDeviceConnectionStatus = MidiDeviceConnectionStatus.DISCONNECTED

  var outputPortConnectionState: MidiDeviceConnectionStatus = MidiDeviceConnectionStatus.DISCONNECTED

  var bluetoothDevice: BluetoothDevice? = null

  /**
   * The name is filled in after delegation because buildDisplayName is an instance method and
   * cannot be called in the this(...) arguments.
   */
  constructor(inputDevice: MidiDeviceInfo) : this(
    null,
    inputDevice.type,
    inputDevice.properties[MidiDeviceInfo.PROPERTY_SERIAL_NUMBER] as String?,
    inputDevice.id
  ) {
    name = buildDisplayName(inputDevice)

    portIoType = buildPortIoType(inputDevice)
  }

  constructor(
    inputDevice: MidiDeviceInfo,
    sbMidiObjectInputOutputType: MidiDeviceConnectionStatus,
    portIoTypeEnum: SBMidiPortIoTypeEnum
  ) : this(
    null,
    inputDevice.type,
    inputDevice.properties[MidiDeviceInfo.PROPERTY_SERIAL_NUMBER] as String?,
    inputDevice.id
  ) {
    name = buildDisplayName(inputDevice)

    portIoType = buildPortIoType(inputDevice)

    // Only INPUT or OUTPUT records the given status. Any other value leaves both directions
    // DISCONNECTED.
    when (portIoTypeEnum) {
      SBMidiPortIoTypeEnum.INPUT -> {
        inputPortConnectionState = sbMidiObjectInputOutputType
      }
      SBMidiPortIoTypeEnum.OUTPUT -> {
        outputPortConnectionState = sbMidiObjectInputOutputType
      }
      else -> {
      }
    }
  }

  /**
   * A scan result carries no MidiDeviceInfo, so type, serial and id are zeroed and the name stays
   * null. Both directions are then assumed.
   */
  constructor(scanResult: ScanResult) : this(
    null,
    0,
    null,
    0
  ) {
    bluetoothDevice = scanResult.device
    portIoType = SBMidiPortIoTypeEnum.INPUT_AND_OUTPUT.ordinal
  }

  /**
   * Compares serial numbers when this object has one, and names otherwise. The choice looks only
   * at this side's serial. For example, two objects with null serials and name "Synth" are equal
   * even if their ids differ.
   */
  override fun equals(other: Any?): Boolean {
    if (other != null && other !is SBMidiObject) {
      return false
    }
    if (other == null) {
      return false
    }
    if (this.serialNumber == null) {
      return this.name == (other as SBMidiObject).name
    } else {
      return this.serialNumber == (other as SBMidiObject).serialNumber
    }
  }

  override fun toString(): String {
    return "Name: ${name}, connectionStatus { Input: $inputPortConnectionState, Output: $outputPortConnectionState } portIoType: $portIoType, deviceType: $midiDeviceType, serialNumber: $serialNumber"
  }

  /**
   * Combines every field except bluetoothDevice with the usual 31 multiplier, so changing the
   * name, port type or a connection state changes the hash.
   */
  override fun hashCode(): Int {
    var result = name?.hashCode() ?: 0
    result = 31 * result + midiDeviceType
    result = 31 * result + (serialNumber?.hashCode() ?: 0)
    result = 31 * result + id.hashCode()
    result = 31 * result + TAG.hashCode()
    result = 31 * result + portIoType
    result = 31 * result + inputPortConnectionState.hashCode()
    result = 31 * result + outputPortConnectionState.hashCode()
    return result
  }

  /**
   * Falls back from PROPERTY_NAME to manufacturer and product joined by a space, or either one
   * alone, then to "???". For example, manufacturer "Acme" and product "Keys" with no name give
   * "Acme Keys".
   */
  private fun buildDisplayName(device: MidiDeviceInfo): String {
    var name = device.properties[MidiDeviceInfo.PROPERTY_NAME] as String?
    if (name == null) {
      val manufacturer = device.properties[MidiDeviceInfo.PROPERTY_MANUFACTURER] as String?
      val product = device.properties[MidiDeviceInfo.PROPERTY_PRODUCT] as String?
      if (manufacturer != null) {
        name = manufacturer
      }
      if (product != null) {
        name = if (name != null) "$name $product" else product
      }
    }
    if (name == null) {
      name = "???"
    }
    return name
  }

  /**
   * Returns an ordinal rather than the enum, matching how portIoType is stored. For example, 2
   * output ports and 0 input ports yield INPUT.ordinal.
   */
  private fun buildPortIoType(device: MidiDeviceInfo): Int {
    val hasOutputPort = device.outputPortCount > 0
    val hasInputPort = device.inputPortCount > 0

    // device output ports map to INPUT, device input ports to OUTPUT
    return when {
      hasOutputPort && hasInputPort -> SBMidiPortIoTypeEnum.INPUT_AND_OUTPUT.ordinal
      hasOutputPort -> SBMidiPortIoTypeEnum.INPUT.ordinal
      hasInputPort -> SBMidiPortIoTypeEnum.OUTPUT.ordinal
      else -> SBMidiPortIoTypeEnum.UNKNOWN.ordinal
    }
  }

  /**
   * Any type other than Bluetooth, USB or virtual, including the 0 set for scan results, gets the
   * generic icon.
   */
  fun getIconId(): Int = when (midiDeviceType) {
    MidiDeviceInfo.TYPE_BLUETOOTH -> R.drawable.ic_bluetooth_teal_24dp
    MidiDeviceInfo.TYPE_USB -> R.drawable.ic_usb_teal_24dp
    MidiDeviceInfo.TYPE_VIRTUAL -> R.drawable.ic_swap_horiz_teal_24dp
    else -> R.drawable.ic_devices_other_teal_24dp
  }

  /**
   * No constructor here produces -1, so a placeholder must come through the primary constructor.
   */
  fun isPlaceholder(): Boolean = midiDeviceType == -1

  fun isBluetooth(): Boolean = midiDeviceType == MidiDeviceInfo.TYPE_BLUETOOTH

  fun isUsb(): Boolean = midiDeviceType == MidiDeviceInfo.TYPE_USB

  fun isVirtual(): Boolean = midiDeviceType == MidiDeviceInfo.TYPE_VIRTUAL

  /**
   * Only a single direction can be connected. INPUT_AND_OUTPUT and other values return false
   * instead of combining both states.
   */
  private fun isConnected(portIoTypeEnum: SBMidiPortIoTypeEnum): Boolean {
    return when (portIoTypeEnum) {
      SBMidiPortIoTypeEnum.INPUT -> inputPortConnectionState == MidiDeviceConnectionStatus.CONNECTED
      SBMidiPortIoTypeEnum.OUTPUT -> outputPortConnectionState == MidiDeviceConnectionStatus.CONNECTED
      else -> false
    }
  }

  private fun isConnecting(portIoTypeEnum: SBMidiPortIoTypeEnum): Boolean {
    return when (portIoTypeEnum) {
      SBMidiPortIoTypeEnum.INPUT -> inputPortConnectionState == MidiDeviceConnectionStatus.CONNECTING
      SBMidiPortIoTypeEnum.OUTPUT -> outputPortConnectionState == MidiDeviceConnectionStatus.CONNECTING
      else -> false
    }
  }

  /**
   * Directions other than INPUT or OUTPUT report UNKNOWN, even when both stored states agree.
   */
  fun getConnectionStatusForPortIoType(portIoTypeEnum: SBMidiPortIoTypeEnum): MidiDeviceConnectionStatus {
    return when (portIoTypeEnum) {
      SBMidiPortIoTypeEnum.INPUT -> inputPortConnectionState
      SBMidiPortIoTypeEnum.OUTPUT -> outputPortConnectionState
      else -> MidiDeviceConnectionStatus.UNKNOWN
    }
  }

  fun isConnectedOrConnecting(portIoTypeEnum: SBMidiPortIoTypeEnum): Boolean {
    return isConnected(portIoTypeEnum) || isConnecting(portIoTypeEnum)
  }

  /**
   * INPUT_AND_OUTPUT writes both states, unlike the getters, which do not read it back. Other
   * values are ignored.
   */
  fun setConnectionStatusForPortIoType(
    portIoTypeEnum: SBMidiPortIoTypeEnum,
    sbMidiObjectInputOutputStatus: MidiDeviceConnectionStatus
  ) {
    when (portIoTypeEnum) {
      SBMidiPortIoTypeEnum.INPUT -> {
        inputPortConnectionState = sbMidiObjectInputOutputStatus
      }
      SBMidiPortIoTypeEnum.OUTPUT -> {
        outputPortConnectionState = sbMidiObjectInputOutputStatus
      }
      SBMidiPortIoTypeEnum.INPUT_AND_OUTPUT -> {
        inputPortConnectionState = sbMidiObjectInputOutputStatus
        outputPortConnectionState = sbMidiObjectInputOutputStatus
      }
      else -> {
      }
    }
  }

  companion object {
    const val DISCONNECTED = 0
    const val CONNECTING = 1
    const val CONNECTED = 2

    @Retention(AnnotationRetention.SOURCE)
    annotation class SBMidiObjectType

    @Retention(AnnotationRetention.SOURCE)
    annotation class SBMidiObjectConnectionStatus
  }
}
