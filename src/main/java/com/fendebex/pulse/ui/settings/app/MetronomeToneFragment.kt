/*
 * Settings screen where the user picks a metronome tone for each of three accent levels. When the
 * view is built, the stored tone ids for levels 0 to 2 are read from shared preferences and pushed
 * into the accent view at the top, and the list below is filled from the TONES string array.
 * Tapping an accent moves the list highlight to that accent's tone, and picking a row writes its
 * label and tone id into the selected accent. Each change is reported to the hosting activity
 * through OnFragmentInteractionListener, which is attached in onAttach and cleared in onDetach.
 */
package com.fendebex.pulse.ui.settings.app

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
import com.fendebex.commons.util.SharedPreferencesUtils
import com.fendebex.pulse.ui.base.BaseActivity
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener
import com.fendebex.pulse.ui.common.views.DividerDecoration
import com.fendebex.pulse.ui.metronome.views.MetronomeToneAccentView
import com.fendebex.pulse.utilities.RhythmUtilities
import com.fendebex.pulse.utilities.Utils
import com.fendebex.pulse.utilities.analytics.SBAnalyticsUtils
import com.obroro.fendebex.R
import java.util.LinkedHashMap

class MetronomeToneFragment : Fragment(), MetronomeToneSelectionAdapter.RowListener {

    var adapter: MetronomeToneSelectionAdapter? = null
    var accentView: MetronomeToneAccentView? = null
    var mListener: OnFragmentInteractionListener? = null
    /**
     * Tone ids for accent levels 0, 1 and 2, loaded from preferences in onCreateView, with 0 when
     * a key is unset.
     */
    private var firstToneId: Int = 0
    private var secondToneId: Int = 0
    private var thirdToneId: Int = 0

    /**
     * Set for 400 ms after an accent tap so that repeated taps in that window are dropped; a
     * delayed callback clears it.
     */
    private var toneSelectionTemporarilyDisabled:Boolean=false
    /**
     * Analytics labels indexed by accent level, so level 1 reports "Medium".
     */
    var propertyValues= arrayOf("Standard","Medium","Strong")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the host to be a BaseActivity; any other activity makes this cast throw.
        val actionBar = (activity as BaseActivity).supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = this.resources.getString(R.string.APP_SETTINGS_SWITCH_TITLE_METRONOME_SOUNDS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_metronome_tone, container, false)

        firstToneId = SharedPreferencesUtils.getInt(context, "metronome_accent_id_0", 0)
        secondToneId = SharedPreferencesUtils.getInt(context, "metronome_accent_id_1", 0)
        thirdToneId = SharedPreferencesUtils.getInt(context, "metronome_accent_id_2", 0)

        val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView?.setHasFixedSize(true)

        recyclerView?.addItemDecoration(DividerDecoration(context))
        val layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager

        val toneNames = resources.getStringArray(R.array.TONES)
        val toneKeys = resources.getStringArray(R.array.TONES)

        // Insertion-ordered, so the rows appear in TONES array order; keys and labels are both
        // read from that same array.
        val localizableTones = LinkedHashMap<String, String>()

        for (i in toneKeys.indices) {
            localizableTones.put(toneKeys.get(i), toneNames.get(i))
        }

        adapter = MetronomeToneSelectionAdapter(this, localizableTones)
        // Highlights the row for the first accent's tone before any accent is tapped.
        adapter?.selectedString =  (RhythmUtilities.getLocalizedToneStringForId(firstToneId, resources))
        recyclerView?.adapter = adapter

        accentView = view?.findViewById<View>(R.id.topView) as MetronomeToneAccentView

        // View elevation exists only from API 21, so older devices keep a flat header.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            accentView?.setElevation(resources.getDimension(R.dimen.cardview_default_elevation))
        }

        // Fills each accent slot by index with its tone label and then its tone id; the cast above
        // has already thrown if topView is not a MetronomeToneAccentView.
        accentView!!.setValue(0, (RhythmUtilities.getLocalizedToneStringForId(firstToneId, resources)))
        accentView!!.setValue(1, (RhythmUtilities.getLocalizedToneStringForId(secondToneId, resources)))
        accentView!!.setValue(2, (RhythmUtilities.getLocalizedToneStringForId(thirdToneId, resources)))

        accentView!!.setToneId(firstToneId,0)
        accentView!!.setToneId(secondToneId,1)
        accentView!!.setToneId(thirdToneId,2)

        accentView?.setOnAccentSelectionListener(object : MetronomeToneAccentView.AccentSelectionListener{
            override fun onAccentSelection(tone: String) {
                if(!toneSelectionTemporarilyDisabled) {
                    accentView?.getSelected()
                    adapter?.selectedString = (tone)
                    // Reports the tapped accent with false and that accent's current tone id.
                    if (mListener != null) mListener?.onMetronomeToneSet(false, accentView!!.getSelected()!!, accentView!!.getToneIdForAccent(accentView!!.getSelected()!!))

                    // Ignore further accent taps for a short moment
                    toneSelectionTemporarilyDisabled = true
                    // Handler() binds to the current thread's looper, the main thread here, so the
                    // flag is cleared on that thread after 400 ms.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            toneSelectionTemporarilyDisabled = false
                        }
                    }, 400)
                }
            }

        })

        return view
    }

    /**
     * A host that is not a listener makes the cast throw ClassCastException, which Utils turns
     * into an error naming the required interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            mListener = activity as OnFragmentInteractionListener?
        } catch (e: ClassCastException) {
            Utils.throwClassCastException(activity, "must implement OnFragmentInteractionListener")
        }

    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference stops callbacks into an activity the fragment has left.
        mListener = null
    }

    /**
     * Called by the adapter when a row is chosen: it updates the selected accent's label and tone
     * id, reports them with true, then logs analytics. Example: choosing a row while accent 2 is
     * selected sends (true, 2, that row's tone id) and logs "Strong".
     */
    override fun onSelectionChanged(selectionText: String, toneId:Int) {
        accentView?.setValue(selectionText)
        accentView?.setToneId(toneId,accentView!!.getSelected()!!)
        if (mListener != null) mListener?.onMetronomeToneSet(true, accentView!!.getSelected()!!, adapter!!.getSelectionToneId()!!)
        var accentLevel=accentView?.getSelected()!!;
        // Keeps indexing into propertyValues within its three labels.
        if(accentLevel>=0 && accentLevel<=2){
            SBAnalyticsUtils.setUserMetronomeTone(propertyValues[accentView?.getSelected()!!], adapter!!.getSelectionToneId()!!)
        }
    }

    /**
     * Sends the selected accent and the adapter's current tone flagged false, as an accent tap
     * does.
     */
    override fun onPreview() {
        if (mListener != null) mListener?.onMetronomeToneSet(false, accentView!!.getSelected()!!, adapter!!.getSelectionToneId()!!)
    }

    companion object {

        /**
         * Creates the fragment with an empty arguments bundle, so no state is passed in.
         */
        fun newInstance(): MetronomeToneFragment {
            val fragment = MetronomeToneFragment()
            val args = Bundle()
            fragment.setArguments(args)
            return fragment
        }
    }
}
