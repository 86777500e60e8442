/*
 * Lets the user pick a metronome tone for each of three accent slots. onCreateView reads the three
 * saved tone ids from shared preferences and shows them in the accent view at the top. It also
 * lists the TONES array through the selection adapter. Tapping an accent slot moves the list
 * highlight to that slot's tone and reports it to the host. Picking a list row writes the tone
 * into the selected slot and reports it with a true flag. The host activity must implement
 * OnFragmentInteractionListener; it is held from onAttach until onDetach.
 */
package com.obroro.ss.fragment

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fendebex.pulse.ui.base.BaseActivity
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener
import com.fendebex.pulse.ui.common.views.DividerDecoration
import com.fendebex.pulse.ui.metronome.views.MetronomeToneAccentView
import com.fendebex.pulse.ui.settings.app.MetronomeToneSelectionAdapter
import com.fendebex.pulse.utilities.RhythmUtilities
import com.fendebex.pulse.utilities.Utils
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.SharedPreferencesUtils

class MetronomeToneFragment : Fragment(), MetronomeToneSelectionAdapter.RowListener {

    /**
     * Host callback, set in onAttach and cleared in onDetach, so every call through it is
     * null-checked first.
     */
    private var mListener: OnFragmentInteractionListener? = null

    private var accentView: MetronomeToneAccentView? = null

    private var adapter: MetronomeToneSelectionAdapter? = null

    /**
     * True for 400 ms after an accent tap is handled; taps arriving in that window are dropped.
     */
    private var toneSelectionTemporarilyDisabled = false

    /**
     * Tone ids for accent slots 0, 1 and 2; onCreateView fills them from preferences, defaulting
     * to 0.
     */
    private var firstToneId: Int = 0
    private var secondToneId: Int = 0
    private var thirdToneId: Int = 0

    private val propertyValues: Array<String>
        get() = arrayOf<String>("Standard", "Medium", "Strong")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Casts the host to BaseActivity, so hosting this fragment in any other activity throws
        // here.
        val actionBar = (activity as BaseActivity).supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = resources.getString(R.string.APP_SETTINGS_SWITCH_TITLE_METRONOME_SOUNDS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(com.obroro.fendebex.R.layout.fragment_metronome_tone, container, false)

        firstToneId = SharedPreferencesUtils.getInt(context, "metronome_accent_id_0", 0)
        secondToneId = SharedPreferencesUtils.getInt(context, "metronome_accent_id_1", 0)
        thirdToneId = SharedPreferencesUtils.getInt(context, "metronome_accent_id_2", 0)


        val recyclerView = v?.findViewById<View>(com.obroro.fendebex.R.id.recyclerView) as RecyclerView?

        recyclerView?.setHasFixedSize(true)

        val dividerDecoration = DividerDecoration(context)
        recyclerView?.addItemDecoration(dividerDecoration)

        val layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager

        val toneNames: Array<String>
        var localizedToneNames: Array<String>

        toneNames = resources.getStringArray(com.obroro.fendebex.R.array.TONES)


        localizedToneNames = resources.getStringArray(com.obroro.fendebex.R.array.TONES)


        // Maps display name to tone name. LinkedHashMap keeps rows in TONES order, and a duplicate
        // name would collapse into one row.
        val dataSet = LinkedHashMap<String, String>()
        for (i in localizedToneNames.indices) {
            dataSet[localizedToneNames[i]] = toneNames[i]
        }

        adapter = MetronomeToneSelectionAdapter(this, dataSet)
        // The list starts with slot 0's tone highlighted.
        adapter!!.setSelectedString(RhythmUtilities.getLocalizedToneStringForId(firstToneId, getResources()))
        recyclerView?.adapter = adapter


        // Non-null cast, so a layout without a topView of this type makes this throw.
        accentView = v?.findViewById<View>(com.obroro.fendebex.R.id.topView) as MetronomeToneAccentView
        // View elevation is only available from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            accentView!!.elevation = resources.getDimension(androidx.cardview.R.dimen.cardview_default_elevation)
        }

        // Each slot index 0..2 gets both its display label and its tone id.
        accentView!!.setValue(0, RhythmUtilities.getLocalizedToneStringForId(firstToneId, resources))
        accentView!!.setValue(1, RhythmUtilities.getLocalizedToneStringForId(secondToneId, resources))
        accentView!!.setValue(2, RhythmUtilities.getLocalizedToneStringForId(thirdToneId, resources))


        accentView!!.setToneId(firstToneId, 0)
        accentView!!.setToneId(secondToneId, 1)
        accentView!!.setToneId(thirdToneId, 2)

        accentView!!.setOnAccentSelectionListener(object : MetronomeToneAccentView.AccentSelectionListener {
            override fun onAccentSelection(accent: String) {
                if (!toneSelectionTemporarilyDisabled) {
                    val value = accent
                    val selectedAccent = accentView?.selected
                    adapter?.setSelectedString(value)

                    if (mListener != null) {
                        // Reports the newly selected slot and the tone id stored for it, with
                        // false as the first argument.
                        mListener!!.onMetronomeToneSet(false, accentView!!.selected!!, accentView!!.getToneIdForAccent(accentView!!.selected!!)!!)
                    }
                    // Ignore further accent selections for a short moment
                    toneSelectionTemporarilyDisabled = true

                    // The Handler is bound to the current (UI) thread's looper, so the flag resets
                    // on that thread 400 ms later.
                    Handler().postDelayed({ toneSelectionTemporarilyDisabled = false }, 400)
                }
            }
        })

        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails this cast. The ClassCastException
            // is passed to Utils.throwClassCastException with a message.
            mListener = activity as OnFragmentInteractionListener?
        } catch (e: ClassCastException) {
            Utils.throwClassCastException(activity, "must implement OnFragmentInteractionListener")
        }

    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Adapter row callback. It writes the chosen label and tone id into the currently selected
     * slot, then notifies the host with true and the adapter's selectionToneId.
     */
    override fun onSelectionChanged(selectionText: String, toneId: Int) {
        accentView?.setValue(selectionText)
        accentView?.setToneId(toneId, accentView?.selected!!)

        if (mListener != null) {
            mListener!!.onMetronomeToneSet(true, accentView!!.selected!!, adapter!!.selectionToneId)
        }

        if (accentView?.selected!! in 0..2) {
            val value = propertyValues[accentView?.selected!!]
            adapter?.selectionToneId!!
        }
    }

    /**
     * Adapter preview callback. It sends the selected slot and the adapter's current tone with
     * false, without changing the accent view.
     */
    override fun onPreview() {
        if (mListener != null) {
            mListener!!.onMetronomeToneSet(false, accentView!!.selected!!, adapter!!.selectionToneId)
        }
    }

    companion object {

        /**
         * Attaches an empty arguments bundle, since the fragment reads no arguments.
         */
        fun newInstance(): MetronomeToneFragment {
            val fragment = MetronomeToneFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
