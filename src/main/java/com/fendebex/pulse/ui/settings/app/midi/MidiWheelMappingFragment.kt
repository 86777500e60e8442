/*
 * Shows the wheel mapping screen, with a master switch and a list of CC rows in checkbox mode
 * where one CC is selected. The switch passes its state straight to the adapter. Row selections
 * come back through the Listener methods, which only forward the new position to the adapter. The
 * isMidiMappingEnabled field is used only to set up the adapter and the switch when the view is
 * created.
 */
package com.fendebex.pulse.ui.settings.app.midi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fendebex.pulse.ui.common.views.DividerDecoration
import com.fendebex.pulse.ui.common.views.TealSwitchCompat
import com.obroro.fendebex.R

class MidiWheelMappingFragment : Fragment(), MidiMappingAdapter.Listener {

    private var isMidiMappingEnabled = true
    var adapter: MidiMappingAdapter? = null

    companion object {
        @JvmStatic
        fun newInstance() =
            MidiWheelMappingFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needs an AppCompatActivity host, because the cast throws otherwise. It then turns on the
        // up arrow and sets the screen title.
        val activity = activity as AppCompatActivity
        val actionBar = activity.supportActionBar
        actionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = resources.getString(R.string.MIDI_SETTINGS_MAPPING_WHEEL_NAVIGATION_TITLE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_midi_wheel_mapping, container, false)

        // Row 0 starts selected, so CC1 is ticked on first display.
        adapter = MidiMappingAdapter(isMidiMappingEnabled,
            MidiMappingConstants.MidiMappingTypeEnum.WITH_CHECKBOX, 0, this)
        view.findViewById<RecyclerView>(R.id.midiMappingRecyclerView).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.midiMappingRecyclerView).layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.midiMappingRecyclerView).addItemDecoration(DividerDecoration(context))
        view.findViewById<RecyclerView>(R.id.midiMappingRecyclerView).adapter = adapter
        adapter?.setIsMidiMappingEnabled(isMidiMappingEnabled)

        view.findViewById<TealSwitchCompat>(R.id.masterSwitchView).isChecked = isMidiMappingEnabled
        // Flipping the switch rebinds all rows as dimmed or active, and the selected position
        // stays the same.
        view.findViewById<TealSwitchCompat>(R.id.masterSwitchView).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, boolean: Boolean) {
                adapter?.setIsMidiMappingEnabled(boolean)
            }
        })

        return view
    }

    /**
     * Checkbox and toggle reports are ignored here, because the selection arrives through
     * setSelectedPosition instead.
     */
    override fun onButtonOrSwitchCheckedChanged(viewId: Int, checked: Boolean) {
    }

    override fun onRowClicked(selected: Boolean) {
        // do nothing
    }

    /**
     * Row clicks arrive here and are passed back to the adapter, so the previously ticked row is
     * redrawn unticked.
     */
    override fun setSelectedPosition(position: Int) {
        adapter?.setSelectedPosition(position)
    }
}
