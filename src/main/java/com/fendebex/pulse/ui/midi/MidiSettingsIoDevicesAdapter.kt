/*
 * Shows the MIDI devices for one port direction in a RecyclerView, backed by a SortedList whose
 * callback turns each list change into the matching notify call. A placeholder row stands in for
 * the device list when there are no devices or MIDI is disabled, and isPlaceHolderAdded records
 * whether it is currently in the list. setMidiDevices filters incoming devices by port type and
 * swaps them in, and setMidiEnabled switches the whole list to the placeholder. Tapping a row asks
 * the listener to connect or disconnect that device. For INPUT and OUTPUT adapters the listener
 * must be a Fragment, because the placeholder text is read from its resources during construction.
 */
package com.fendebex.pulse.ui.midi

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.fendebex.pulse.data.model.pojos.MidiDeviceConnectionStatus
import com.fendebex.pulse.data.model.pojos.SBMidiObject
import com.obroro.fendebex.R

internal class MidiSettingsIoDevicesAdapter(val mListener: MidiIoInteractionListener?,
                                           val midiPortIoType: SBMidiPortIoTypeEnum,
                                           private var isMidiEnabled: Boolean): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TAG = MidiSettingsIoDevicesAdapter::class.java.simpleName

    private val midiDeviceType = 0
    /**
     * The placeholder text depends on the port direction; any other port type gets a single space.
     */
    private val placeHolderText = when(midiPortIoType) {
        SBMidiPortIoTypeEnum.INPUT -> (mListener as Fragment).resources.getString(R.string.MIDI_SETTINGS_TABLE_SECTION_INPUT_NO_INPUT_DEVICES)
        SBMidiPortIoTypeEnum.OUTPUT -> (mListener as Fragment).resources.getString(R.string.MIDI_SETTINGS_TABLE_SECTION_OUTPUT_NO_OUTPUT_DEVICES)
        else -> " "
    }
    /**
     * One instance is kept so that setPlaceHolderRow removes exactly the object it added, and
     * onBindViewHolder recognises it through isPlaceholder().
     */
    private val emptyMidiDevicesPlaceholder = SBMidiObject(placeHolderText, -1, null, 200)

    var midiDevices: SortedList<SBMidiObject>? = null
    private var isPlaceHolderAdded = false

    init {
        // Items are ordered only by midiDeviceType. areContentsTheSame decides whether replaceAll
        // reports a row as changed, and areItemsTheSame uses equals to match old and new entries.
        midiDevices = SortedList(SBMidiObject::class.java, object: SortedList.Callback<SBMidiObject>() {
            override fun compare(o1: SBMidiObject, o2: SBMidiObject): Int {
                return o1.midiDeviceType.compareTo(o2.midiDeviceType)
            }

            override fun onInserted(position: Int, count: Int) {
                notifyItemRangeInserted(position, count)
            }

            override fun onRemoved(position: Int, count: Int) {
                notifyItemRangeRemoved(position, count)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                notifyItemMoved(fromPosition, toPosition)
            }

            override fun onChanged(position: Int, count: Int) {
                notifyItemRangeChanged(position, count)
            }

            override fun areContentsTheSame(oldItem: SBMidiObject, newItem: SBMidiObject): Boolean {
                return oldItem.serialNumber == newItem.serialNumber
                        && oldItem.inputPortConnectionState == newItem.inputPortConnectionState
                        && oldItem.outputPortConnectionState == newItem.outputPortConnectionState
                        && oldItem.midiDeviceType == newItem.midiDeviceType
                        && oldItem.name == newItem.name
                        && oldItem.id == newItem.id
            }

            override fun areItemsTheSame(item1: SBMidiObject, item2: SBMidiObject): Boolean {
                return item1 == item2
            }

        })
        // With MIDI disabled the list starts out holding only the placeholder; otherwise it starts
        // empty until setMidiDevices is called.
        if (!isMidiEnabled) {
            setPlaceHolderRow(true)
        }
    }

    /**
     * Holds the row's views. Each set* helper sets the status text and colour and also decides
     * whether the button and check mark are visible.
     */
    private inner class IconTitleSubTextViewHolder internal constructor(view: View): RecyclerView.ViewHolder(view) {
        internal var iconImageView = view.findViewById(R.id.iconImageView) as ImageView
        internal var nameTextView = view.findViewById(R.id.textView) as TextView
        internal var statusTextView = view.findViewById(R.id.subtextView) as TextView
        internal var extButton = view.findViewById(R.id.extButton) as Button
        internal var checkImageView = view.findViewById(R.id.checkImageView) as ImageView

        fun setDisconnected() {
            statusTextView.text = itemView.context.resources.getString(R.string.MIDI_DEVICE_STATUS_AVAILABLE)
            statusTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.SBDividingGreyDark))
            extButton.visibility = GONE
            checkImageView.visibility = GONE
        }

        fun setConnecting() {
            statusTextView.text = itemView.context.resources.getString(R.string.DEVICE_STATUS_CONNECTING)
            statusTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.SBBlue))
            extButton.visibility = GONE
            checkImageView.visibility = GONE
        }

        /**
         * When not selected, the text colour comes from the theme attribute SBPrimaryColor and
         * falls back to white if the theme does not define it.
         */
        fun setExtButtonAsSelected(selected: Boolean) {
            if (selected) {
                extButton.isSelected = true
                extButton.setBackgroundResource(R.drawable.ripple_btn_teal_enabled)
                extButton.setTextColor(ContextCompat.getColor(itemView.context, R.color.SBWhite))
            } else {
                extButton.isSelected = false
                extButton.setBackgroundResource(R.drawable.btn_outline)
                val attrs = intArrayOf(R.attr.SBPrimaryColor)
                val ta = itemView.context.obtainStyledAttributes(attrs)
                val defaultColor = ContextCompat.getColor(itemView.context, R.color.SBWhite)
                val color = ta.getColor(0, defaultColor)
                // The TypedArray from obtainStyledAttributes has to be recycled once its colour
                // has been read.
                ta.recycle()
                extButton.setTextColor(color)
            }
        }
    }

    /**
     * The view type is always 0, so every row binds through this branch.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        if(getItemViewType(i) == 0) {
            val iconTitleSubTextViewHolder = holder as IconTitleSubTextViewHolder
            iconTitleSubTextViewHolder.nameTextView.text = midiDevices!![i].name
            iconTitleSubTextViewHolder.iconImageView.setImageResource(midiDevices!![i].getIconId())
            // The placeholder row gets no icon, status, button, check mark or click handling. It
            // is dimmed to 0.15 alpha while MIDI is disabled and fully opaque when MIDI is enabled
            // but no devices match.
            if (midiDevices!![i].isPlaceholder()){
                iconTitleSubTextViewHolder.iconImageView.visibility = INVISIBLE
                iconTitleSubTextViewHolder.statusTextView.visibility = GONE
                iconTitleSubTextViewHolder.extButton.visibility = GONE
                iconTitleSubTextViewHolder.checkImageView.visibility = GONE
                holder.itemView.isEnabled = false
                if (!isMidiEnabled) {
                    holder.itemView.alpha = 0.15f
                } else {
                    holder.itemView.alpha = 1.0f
                }
                return
            }
            // Row views are recycled, so a view that last showed the placeholder has to be
            // re-enabled here.
            holder.itemView.isEnabled = true

            // The device is looked up at click time by the bound position i. connect is the
            // inverse of the current state, so tapping a connected or connecting device asks for a
            // disconnect.
            holder.itemView.setOnClickListener {
                mListener?.onRowClicked(
                    !midiDevices!![i].isConnectedOrConnecting(midiPortIoType),
                    midiDevices!![i],
                    midiPortIoType
                )
            }

            // This restores the visibility and alpha that a placeholder binding may have changed
            // on this recycled view.
            iconTitleSubTextViewHolder.statusTextView.visibility = VISIBLE
            iconTitleSubTextViewHolder.iconImageView.visibility = VISIBLE
            holder.itemView.alpha = 1.0f

            when(midiDevices!![i].getConnectionStatusForPortIoType(midiPortIoType)) {
                MidiDeviceConnectionStatus.DISCONNECTED -> {
                    iconTitleSubTextViewHolder.setDisconnected()
                }

                MidiDeviceConnectionStatus.CONNECTING -> {
                    iconTitleSubTextViewHolder.setConnecting()
                }

                // A connected row shows the check mark and hides the button; only these three
                // statuses change the status views.
                MidiDeviceConnectionStatus.CONNECTED -> {
                    iconTitleSubTextViewHolder.statusTextView.text = holder.itemView.context.resources.getString(R.string.DEVICE_STATUS_CONNECTED)
                    iconTitleSubTextViewHolder.statusTextView.setTextColor(ContextCompat.getColor(holder.itemView.context!!, R.color.SBTeal))
                    iconTitleSubTextViewHolder.checkImageView.visibility = VISIBLE
                    iconTitleSubTextViewHolder.extButton.visibility = GONE
                }

                else -> {}
            }
        }
    }

    /**
     * Both view-type branches inflate the same layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        if (i == 0) {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_settings_details_icon_text_subtext_button_icon, viewGroup, false)
            return IconTitleSubTextViewHolder(view)
        } else {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_settings_details_icon_text_subtext_button_icon, viewGroup, false)
            return IconTitleSubTextViewHolder(view)
        }
    }

    /**
     * The count includes the placeholder row while it is present.
     */
    override fun getItemCount(): Int {
        return midiDevices!!.size()
    }

    /**
     * An empty input shows the placeholder whether or not MIDI is enabled. A non-empty input is
     * ignored while MIDI is disabled. For example, an OUTPUT adapter given an input-only device
     * and an input-and-output device keeps only the second one.
     */
    fun setMidiDevices(midiDevices: ArrayList<SBMidiObject>) {
        if (midiDevices.isEmpty()) {
            setPlaceHolderRow(true)
        } else if (isMidiEnabled) {
            val validMidiObjects = ArrayList<SBMidiObject>()
            for (sbmidiObject in midiDevices) {
                if (sbmidiObject.portIoType == SBMidiPortIoTypeEnum.INPUT_AND_OUTPUT.ordinal ||
                    sbmidiObject.portIoType == midiPortIoType.ordinal) {
                    validMidiObjects.add(sbmidiObject)
                }
            }
            // Toggle the placeholder before replaceAll: adding it clears the list, and removing it
            // first keeps it from sitting beside real devices.
            setPlaceHolderRow(validMidiObjects.isEmpty())
            // Replaces the current list, so devices missing from this call are removed; an empty
            // result keeps the placeholder.
            if (validMidiObjects.isNotEmpty()) {
                this.midiDevices?.replaceAll(validMidiObjects)
            }
            // Redraws every row again 700 ms later. The no-argument Handler binds to the calling
            // thread's Looper, so this must be called from a thread that has one, such as the main
            // thread.
            Handler().postDelayed({
                notifyDataSetChanged()
            }, 700)
        }
    }

    /**
     * Disabling replaces the list with the placeholder. Enabling leaves the placeholder in place
     * until the next setMidiDevices call brings in real devices. The full refresh updates the
     * placeholder's alpha in both cases.
     */
    fun setMidiEnabled(isMidiEnabled: Boolean) {
        this.isMidiEnabled = isMidiEnabled
        if (!isMidiEnabled) {
            setPlaceHolderRow(true)
        }
        notifyDataSetChanged()
    }

    /**
     * This does nothing when the requested state matches the flag. Adding the placeholder clears
     * every real device first, so it is always the only row.
     */
    private fun setPlaceHolderRow(isPlaceHolderAdded: Boolean) {
        if (isPlaceHolderAdded != this.isPlaceHolderAdded){
            if (isPlaceHolderAdded){
                midiDevices?.clear()
                midiDevices?.add(emptyMidiDevicesPlaceholder)
            } else {
                midiDevices?.remove(emptyMidiDevicesPlaceholder)
            }
            // The flag changes only when there is a list that the change could have been applied
            // to.
            if (midiDevices != null) {
                this.isPlaceHolderAdded = isPlaceHolderAdded
            }
        }
    }

    /**
     * There is a single row type.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * connect is true when the tapped device should be connected and false when it should be
     * disconnected, for the given port direction.
     */
    interface MidiIoInteractionListener {
        fun onRowClicked(connect: Boolean, sbMidiObject: SBMidiObject, portIoType: SBMidiPortIoTypeEnum)
    }
}
