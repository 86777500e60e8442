/*
 * Hosts the count-in settings screen and passes the user's changes to the hosting activity.
 * onCreate reads the enabled flag, the voice flag and the bar count from shared preferences.
 * onCreateView then wires a master switch and a RecyclerView whose CountInSettingsAdapter is
 * seeded with those values. The fragment is the adapter's listener: each callback updates its own
 * field and forwards the change through OnFragmentInteractionListener. The master-switch change
 * also goes to the adapter so the rows dim or undim. The activity is cast in onAttach and cleared
 * in onDetach, so changes are forwarded only while the fragment is attached.
 */
package com.fendebex.pulse.ui.settings.app.countin

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener
import com.fendebex.pulse.ui.common.views.DividerDecoration
import com.fendebex.pulse.ui.common.views.TealSwitchCompat
import com.fendebex.pulse.utilities.Utils
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.SharedPreferencesUtils

class CountInSettingsFragment : Fragment(), CountInSettingsAdapter.CountInSettingsListener {

    private var mListener: OnFragmentInteractionListener? = null
    private var countInSettingsAdapter: CountInSettingsAdapter? = null
    private var masterSwitchView:TealSwitchCompat? = null

    /**
     * These defaults match the defaults that onCreate passes when reading the preferences.
     */
    private var isCountInEnabled = false
    private var isCountInVoiceEnabled = true
    private var countInNumBars: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.title = resources.getString(R.string.APP_SETTINGS_COUNT_IN)

        // If a key is absent, count-in is disabled, the voice is on and the bar count is one.
        isCountInEnabled = SharedPreferencesUtils.getBoolean(activity, "metronome_count_in_enabled", false)
        isCountInVoiceEnabled = SharedPreferencesUtils.getBoolean(activity, "metronome_count_in_voice_enabled", true)
        countInNumBars = SharedPreferencesUtils.getInt(activity, "metronome_count_in_num_bars", 1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_count_in_settings, container, false)

        masterSwitchView = v?.findViewById(R.id.masterSwitchView)
        masterSwitchView?.isChecked = isCountInEnabled
        // The master switch goes through the same handler as the listener callback, so the adapter
        // and the activity are both updated.
        masterSwitchView?.setOnCheckedChangeListener { button, isChecked -> onCountInEnabledChanged(isChecked) }

        val mCountInSettingsRecyclerView = v?.findViewById<RecyclerView>(R.id.countInSettingsRecyclerView)
        // The list is a fixed six rows, so its size does not depend on item changes.
        mCountInSettingsRecyclerView?.setHasFixedSize(true)
        mCountInSettingsRecyclerView?.layoutManager = LinearLayoutManager(activity)

        val dividerItemDecoration = DividerDecoration(context)
        mCountInSettingsRecyclerView?.addItemDecoration(dividerItemDecoration)

        // The adapter gets copies of the current values. After this it keeps its own state and
        // reports changes back through the callbacks below.
        countInSettingsAdapter = CountInSettingsAdapter(this, resources, isCountInEnabled, isCountInVoiceEnabled, countInNumBars)

        mCountInSettingsRecyclerView?.adapter = countInSettingsAdapter

        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface makes the cast throw, which is passed
            // to Utils.throwClassCastException.
            mListener = activity as OnFragmentInteractionListener?
        } catch (e: ClassCastException) {
            Utils.throwClassCastException(activity, "must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, callbacks still update the fields, but nothing is forwarded to an
        // activity.
        mListener = null
    }

    /**
     * The enabled state is stored, pushed to the adapter to rebind the dependent rows, then
     * forwarded to the activity.
     */
    override fun onCountInEnabledChanged(isEnabled: Boolean) {
        isCountInEnabled = isEnabled
        countInSettingsAdapter?.setCountInEnabled(isCountInEnabled)
        mListener?.onMetronomeCountInEnabled(isEnabled)
    }

    override fun onCountInBarsChanged(numBars: Int) {
        countInNumBars = numBars
        mListener?.onMetronomeCountInBarsChanged(numBars)

    }

    override fun onCountInVoiceEnabled(isEnabled: Boolean) {
        isCountInVoiceEnabled = isEnabled
        mListener?.onMetronomeCountInVoiceEnabled(isEnabled)
    }

    companion object {
        /**
         * The fragment takes no arguments, because all of its state is read from preferences in
         * onCreate.
         */
        fun newInstance(): CountInSettingsFragment {
            return CountInSettingsFragment()
        }
    }
}
