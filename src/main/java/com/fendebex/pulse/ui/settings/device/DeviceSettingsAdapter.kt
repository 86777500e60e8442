/*
 * Backs the device settings screen's RecyclerView with a mutable list of setting models, where
 * each model's layoutRes is both its view type and the layout inflated for it. Binding picks the
 * path by view holder class, records where the header, firmware, lock, vibration, MIDI mapping and
 * device name rows currently sit, and wires switch callbacks that change the PulseDevice and
 * report to DeviceSettingsListener. Turning the device lock switch on inserts wheel and tap lock
 * rows beneath it, and turning it off removes them. updateDevice and setFirmwareState later rely
 * on the recorded positions, so they only hit the right rows once those rows have been bound.
 */
package com.fendebex.pulse.ui.settings.device

import android.content.Context
import android.view.ViewGroup
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fendebex.pulse.data.model.pojos.RevisionString
import com.fendebex.pulse.data.model.pojos.state.SBMidiStateEnum
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingDeviceName
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingHeader
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingLockSbDevice
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingLockTap
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingLockWheel
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingMidiMapping
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingModelContract
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingPreserverRhythm
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingVibrations
import com.fendebex.pulse.ui.settings.device.viewholders.ButtonViewHolder
import com.fendebex.pulse.ui.settings.device.viewholders.DescriptionViewHolder
import com.fendebex.pulse.ui.settings.device.viewholders.FirmwareViewHolder
import com.fendebex.pulse.ui.settings.device.viewholders.HeaderViewHolder
import com.fendebex.pulse.ui.settings.device.viewholders.SeparatorViewHolder
import com.fendebex.pulse.ui.settings.device.viewholders.StatusTextViewHolder
import com.fendebex.pulse.ui.settings.device.viewholders.SwitchViewHolder
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.ContextUtils
import com.obroro.ss.commons.util.TimeLongClickHelper
import com.obroro.ss.commons.util.inflate

class DeviceSettingsAdapter(
    val context: Context?,
    private var deviceSettingsListener: DeviceSettingsListener?,
    var device: PulseDevice,
    private var itemList: ArrayList<DeviceSettingModelContract>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The position fields below start at 0 and are set from adapterPosition each time the matching
     * row binds, so until then they point at row 0.
     */
    private var headerItemIndex = 0
    private var firmwareItemIndex = 0
    var deviceLockItemIndex = 0
    /**
     * Both sub-lock models are lateinit and rebuilt in every onCreateViewHolder call, so
     * addSubLockSwitches throws if it runs before any view holder has been created.
     */
    private lateinit var wheelLockItem: DeviceSettingModelContract
    private lateinit var tapLockItem: DeviceSettingModelContract
    private var isSubLocksAddedToView = false
    /**
     * Passed unchanged to the header and firmware rows when they bind, and stays -1 until
     * setFirmwareState is called.
     */
    private var firmwareState: Int = -1
    private var vibrationItemIndex = 0
    private var midiMappingIndex = 0
    private var deviceNameItemIndex = 0
    private var midiState = SBMidiStateEnum.UNKNOWN

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        // viewType comes from getItemViewType, which returns the item's layoutRes, so it is
        // inflated directly as a layout id; an unmatched layout still gets a HeaderViewHolder.
        val v = parent.inflate(viewType)
        wheelLockItem =
            DeviceSettingLockWheel(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_LOCK_DEVICE_WHEEL))
        tapLockItem =
            DeviceSettingLockTap(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_LOCK_DEVICE_TAP))
        return when (viewType) {
            R.layout.row_header_device_settings ->
                HeaderViewHolder(v as View)
            R.layout.row_separator ->
                SeparatorViewHolder(v as View)
            R.layout.row_app_settings_status_text ->
                StatusTextViewHolder(v as View)
            R.layout.row_description ->
                DescriptionViewHolder(v as View)
            R.layout.row_app_settings_text_switch ->
                SwitchViewHolder(v as View)
            R.layout.row_disconnect_button, R.layout.row_setup_tutorial_button ->
                ButtonViewHolder(v as View)
            R.layout.firmware_row ->
                FirmwareViewHolder(v as View)
            else ->
                HeaderViewHolder(v as View)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val context = holder.itemView.context
        val item = itemList[position]

        if (holder is HeaderViewHolder) {
            headerItemIndex = holder.adapterPosition
            holder.bindView(item, this.firmwareState, device.firstColorCode, deviceSettingsListener)
        } else if (holder is SwitchViewHolder) {
            holder.textView.text = item.labelText
            // Holders are recycled, so the old listener is detached before isChecked is set below,
            // and enabled state and alpha are reset for every switch row other than the
            // retain-settings row.
            holder.theSwitch.setOnCheckedChangeListener(null)
            holder.theSwitch.isEnabled = true
            holder.itemView.alpha = 1.0f
            // On devices without retain-metronome support the row is disabled and dimmed to 0.15
            // alpha, but it still shows retainPulseMetronomeSettings and keeps its listener.
            if (item is DeviceSettingPreserverRhythm) {
                if (!device.supportsRetainMetronomeSettings()) {
                    holder.theSwitch.isEnabled = false
                    holder.theSwitch.isActivated = false
                    holder.itemView.alpha = 0.15f
                } else {
                    holder.theSwitch.isEnabled = true
                    holder.theSwitch.isActivated = true
                    holder.itemView.alpha = 1.0f
                }
                holder.theSwitch.isChecked = device.retainPulseMetronomeSettings
                holder.theSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    deviceSettingsListener?.onRetainPulseMetronomeSettings(isChecked)
                }
            } else if (item is DeviceSettingLockSbDevice) {
                deviceLockItemIndex = holder.adapterPosition
                holder.theSwitch.isChecked = device.isLocked
                // Locking sets both sub-locks to the same value, then reads the
                // deviceLockItemIndex field at click time to place or remove the sub-lock rows
                // directly after the lock row.
                holder.theSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    device.setWheelLocked(isChecked)
                    device.setTapLocked(isChecked)
                    if (isChecked) {
                        addSubLockSwitches(deviceLockItemIndex)
                    } else {
                        removeSubLockSwitches(deviceLockItemIndex)
                    }
                    deviceSettingsListener?.onInteractionLock(
                        device.isTapLocked,
                        device.isWheelLocked
                    )
                }
            } else if (item is DeviceSettingLockTap) {
                holder.theSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    device.setTapLocked(isChecked)
                    deviceSettingsListener?.onInteractionLock(
                        device.isTapLocked,
                        device.isWheelLocked
                    )
                }
                holder.theSwitch.isChecked = device.isTapLocked
            } else if (item is DeviceSettingLockWheel) {
                holder.theSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    device.setWheelLocked(isChecked)
                    deviceSettingsListener?.onInteractionLock(
                        device.isTapLocked,
                        device.isWheelLocked
                    )
                }
                holder.theSwitch.isChecked = device.isWheelLocked
            }
        } else if (holder is FirmwareViewHolder) {
            firmwareItemIndex = holder.adapterPosition
            holder.bindView(context, item, firmwareState, deviceSettingsListener)

            // a long press switches the firmware row into debug state
            if (this.firmwareState == 0) {
                // Only attached when firmwareState is 0 at bind time; the callback stores a fixed
                // RevisionString, sets state 1 and rebinds this row.
                TimeLongClickHelper(holder.itemView).setOnLongClickListener(object :
                    TimeLongClickHelper.LongClickListner {
                    override fun onLongClick() {
                        device.setFirmwareString(RevisionString("1.0.15"))
                        setFirmwareState(1)
                        notifyItemChanged(holder.adapterPosition)
                    }
                })
            }
        } else if (holder is StatusTextViewHolder) {
            // Vibration, MIDI mapping and device name rows share one holder type, so the model
            // class decides which position field is updated.
            when (item) {
                is DeviceSettingVibrations -> vibrationItemIndex = holder.adapterPosition
                is DeviceSettingMidiMapping -> midiMappingIndex = holder.adapterPosition
                is DeviceSettingDeviceName -> deviceNameItemIndex = holder.adapterPosition
            }
            holder.bindView(item, deviceSettingsListener, device, midiState)
        } else if (holder is DescriptionViewHolder) {
            // midiMappingIndex is whatever the MIDI mapping row last recorded, or 0 if that row
            // has not been bound yet.
            holder.bindView(context, item, position, midiMappingIndex, midiState)
        } else if (holder is ButtonViewHolder) {
            holder.bindView(item, deviceSettingsListener)
        }
    }

    fun addSubLockSwitches(deviceLockItemIndex: Int) {
        addItemAtIndex(deviceLockItemIndex + 1, wheelLockItem)
        addItemAtIndex(deviceLockItemIndex + 2, tapLockItem)
        isSubLocksAddedToView = true
    }

    fun removeSubLockSwitches(deviceLockItemIndex: Int) {
        // Each removal shifts later rows up, so both sub-lock rows are removed at the same index:
        // with the lock row at 5, wheel at 6 goes first and tap then moves to 6.
        removeItemAtIndex(deviceLockItemIndex + 1)
        removeItemAtIndex(deviceLockItemIndex + 1)
        isSubLocksAddedToView = false
    }

    private fun removeItemAtIndex(index: Int) {
        // Out-of-range indexes are ignored, so a removal past the end of the list does nothing.
        if (index < itemList.size) {
            itemList.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    private fun addItemAtIndex(index: Int, item: DeviceSettingModelContract) {
        // An index of 0 or below is skipped; callers pass the lock position plus 1 or 2, which is
        // always at least 1.
        if (index > 0) {
            itemList.add(index, item)
            notifyItemInserted(index)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return itemList[position].layoutRes
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    fun setFirmwareState(state: Int) {
        firmwareState = state
        // The header and firmware rows both bind with firmwareState, so each is refreshed at its
        // last recorded position.
        notifyItemChanged(headerItemIndex)
        notifyItemChanged(firmwareItemIndex)
    }

    fun updateDevice(device: PulseDevice) {
        // Compares against the stored device before it is replaced at the end, so only a change in
        // battery, name, firmware or charging rebuilds the header model.
        if (this.device.batteryPercentage != device.batteryPercentage ||
            this.device.name != device.name ||
            this.device.firmwareString != device.firmwareString ||
            this.device.isCharging != device.isCharging
        ) {

            itemList.removeAt(headerItemIndex)
            itemList.add(
                headerItemIndex,
                DeviceSettingHeader(
                    context,
                    device.name,
                    device.firmwareString,
                    device.isCharging,
                    device.batteryPercentage
                )
            )
            // The second argument is an item count, so with the header at 0 this refreshes
            // positions 0 and 1, and the next line marks position 1 again.
            notifyItemRangeChanged(headerItemIndex, headerItemIndex + 2)
            notifyItemChanged(headerItemIndex + 1)
        }
        if (this.device.isVibrating != device.isVibrating) {
            // The vibration model is rebuilt with its old label and the new flag, at the position
            // the vibration row last recorded.
            val labelText = itemList[vibrationItemIndex].labelText
            itemList.removeAt(vibrationItemIndex)
            itemList.add(vibrationItemIndex, DeviceSettingVibrations(labelText, device.isVibrating))
            notifyItemChanged(vibrationItemIndex)
        }
        // Stored last so the comparisons above read the previous device.
        this.device = device
    }

    /**
     * Only stores the value without notifying, so rows show the new MIDI state after they are next
     * rebound.
     */
    fun setMidiState(midiState: SBMidiStateEnum) {
        this.midiState = midiState
    }
}
