/*
 * Builds a settings screen that turns the link feature on or off, toggles its in-app notifications
 * and shows how many peers are connected. onCreate reads the saved preferences and the peer count
 * passed to newInstance, and onCreateView hands them to the list adapter, so the fragment must be
 * created through newInstance. Both the master switch and the adapter callbacks route enabling
 * through checkMidiStatusAndEnableAbletonLink. That method may block enabling with a dialog while
 * external MIDI clock sync is on; otherwise it passes the new state to the adapter and the host
 * listener. EventBus delivers peer count updates while the fragment is registered.
 */
package com.fendebex.pulse.ui.abletonlink

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener
import com.fendebex.pulse.ui.common.views.DividerDecoration
import com.fendebex.pulse.ui.common.views.TealSwitchCompat
import com.fendebex.pulse.ui.midi.MidiSettingsFragment
import com.fendebex.pulse.utilities.Utils
import com.obroro.fendebex.R
import com.obroro.ss.activity.MainActivity
import com.obroro.ss.commons.util.DeviceUtils
import com.obroro.ss.commons.util.SharedPreferencesUtils
import com.obroro.ss.commons.util.VersionUtils
import com.obroro.ss.commons.util.WebUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Acts as the adapter's listener, so toggles made inside the list come back through
 * onAbletonLinkEnabled and onAbletonLinkInAppNotificationsEnabled.
 */
class AbletonLinkSettingsFragment : Fragment(), AbletonLinkSettingsAdapter.AbletonLinkSettingsListener {

    var isAbletonLinkEnabled = false
    private var isAbletonLinkInAppNotificationsEnabled = false
    private var abletonLinkSettingsAdapter: AbletonLinkSettingsAdapter? = null
    /**
     * Starts from the fragment arguments and is then replaced by each peer count event.
     */
    private var abletonLinkNumPeersConnected: Int = 0
    /**
     * Public so the host can reach the switch; it is null until onCreateView has run.
     */
    var masterSwitchView: TealSwitchCompat? = null
    var mListener: OnFragmentInteractionListener? = null

    /**
     * The initialization variables are set here, before onCreateView,
     * because onCreateView uses them to init the settings list.
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.title = resources.getString(R.string.APP_SETTINGS_MENU_ITEM_ABLETON_LINK)

        // The feature defaults to off and notifications default to on when no preference has been
        // saved yet.
        isAbletonLinkEnabled = SharedPreferencesUtils.getBoolean(activity, "ableton_link_enabled", false)
        isAbletonLinkInAppNotificationsEnabled = SharedPreferencesUtils.getBoolean(activity, "ableton_link_in_app_notifications_enabled", true)

        // Throws if the fragment was built without arguments, which is why newInstance should be
        // used; a missing key reads as 0.
        abletonLinkNumPeersConnected = arguments!!.getInt("abletonLinkNumPeersConnected")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_ableton_link_settings, container, false)

        masterSwitchView = view?.findViewById<TealSwitchCompat>(R.id.masterSwitchView)
        masterSwitchView?.isChecked = isAbletonLinkEnabled
        // The listener is set after the initial isChecked, so restoring the saved state does not
        // trigger the enable path.
        masterSwitchView?.setOnCheckedChangeListener { _, isChecked -> onAbletonLinkEnabled(isChecked) }

        // The double-bang assertion fails here only if inflation returned null; both text views
        // open the same page in a browser.
        val learnMorePart1 = view!!.findViewById<TextView>(R.id.learnMorePart1)
        val learnMorePart2 = view.findViewById<TextView>(R.id.learnMorePart2)

        val abletonLinkWebsiteUrl = "https://www.ableton.com/"

        learnMorePart1?.setOnClickListener {
            WebUtils.openWebsiteInBrowser(abletonLinkWebsiteUrl, activity!!, false)
        }

        learnMorePart2?.setOnClickListener {
            WebUtils.openWebsiteInBrowser(abletonLinkWebsiteUrl, activity!!, false)
        }

        val abletonLinkSettingsRecyclerView = view.findViewById<RecyclerView>(R.id.abletonLinkSettingsRecyclerView)
        abletonLinkSettingsRecyclerView?.setHasFixedSize(true)
        abletonLinkSettingsRecyclerView?.layoutManager = LinearLayoutManager(activity)
        abletonLinkSettingsRecyclerView?.addItemDecoration(DividerDecoration(context))
        // The adapter copies the current values when it is built, and later changes are pushed
        // through its setters.
        abletonLinkSettingsAdapter = AbletonLinkSettingsAdapter(
                this,
                resources,
                isAbletonLinkEnabled,
                isAbletonLinkInAppNotificationsEnabled,
                abletonLinkNumPeersConnected
        )
        abletonLinkSettingsRecyclerView?.adapter = abletonLinkSettingsAdapter

        return view
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        try {
            // The cast throws when the host activity does not implement the interface, and the
            // catch turns that into the utility's own exception.
            mListener = activity as OnFragmentInteractionListener?
        } catch (e: ClassCastException) {
            Utils.throwClassCastException(activity, "must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that callbacks after detach reach no stale activity.
        mListener = null
    }

    override fun onStart() {
        super.onStart()
        // This pairs with the unregister in onPause, and onResume registers again only if no
        // registration is present.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Registration starts in onStart, is restored in onResume, and ends here. The check keeps unregister from running
        // when the fragment is not registered, such as on a second pause with no start in between.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onAbletonLinkEnabled(isAbletonLinkEnabled: Boolean) {
        checkMidiStatusAndEnableAbletonLink(isAbletonLinkEnabled)
    }

    /**
     * Notification changes skip the MIDI check and go straight to the host.
     */
    override fun onAbletonLinkInAppNotificationsEnabled(isAbletonLinkInAppNotificationsEnabled: Boolean) {
        this.isAbletonLinkInAppNotificationsEnabled = isAbletonLinkInAppNotificationsEnabled
        mListener?.onAbletonLinkInAppNotificationsEnabled(this.isAbletonLinkInAppNotificationsEnabled)
    }

    /**
     * Disabling, and enabling on versions older than Marshmallow, always end in enableAbletonLink;
     * only an enable request can be intercepted.
     */
    private fun checkMidiStatusAndEnableAbletonLink(isAbletonLinkEnabled: Boolean) {
        if (isAbletonLinkEnabled) {
            // Both MIDI flags are forced to false below Marshmallow, because the MIDI settings
            // exist only from that version on.
            val isMidiEnabled = if (VersionUtils.isMarshmallowOrUp()) SharedPreferencesUtils.getBoolean(context, "midi_enabled", false) else false
            // External clock sync is read only when the listener is a MainActivity; any other host
            // counts as sync being off.
            val isFendebexMidiExternalClockSyncEnabled = if (VersionUtils.isMarshmallowOrUp()) (mListener != null && mListener is MainActivity) && (mListener as MainActivity?)!!.isMidiClockInputSyncEnabled else false

            // An example: on Marshmallow with clock sync on, a request to enable unchecks the
            // switch and asks the user instead of simply turning the feature on.
            if (VersionUtils.isMarshmallowOrUp() && isFendebexMidiExternalClockSyncEnabled) {
                if (isMidiEnabled || !DeviceUtils.deviceSupportsMidi(context)) {
                    enableAbletonLink(isAbletonLinkEnabled)
                }

                masterSwitchView?.isChecked = false

                // The positive button turns off clock input sync through the MIDI listener, if the
                // host implements it, and then sets the enabled flag.
                val yes = MaterialDialog.SingleButtonCallback { dialog, which ->
                    //disable midi external clock sync
                    if (mListener is MidiSettingsFragment.MidiInteractionListener)
                        (mListener as MidiSettingsFragment.MidiInteractionListener?)?.onMidiClockInputSyncEnabled(false)

                    //enable ableton link
                    this.isAbletonLinkEnabled = isAbletonLinkEnabled

                    masterSwitchView?.isChecked = true

                    dialog.dismiss()
                }

                val no = MaterialDialog.SingleButtonCallback { dialog, which ->
                    dialog.dismiss()
                }

                // The dialog is shown only while the fragment is attached, because a detached
                // fragment has no context for the builder.
                if (context != null && isAdded) {
                    MaterialDialog.Builder(context!!)
                            .title("Can't enable Ableton Link while External MIDI Sync is enabled")
                            .content("Please disable External MIDI Sync to ensure that Tempo Studio does not receive conflicting synchronization information.")
                            .positiveText(R.string.BATTERY_OPTIMISATION_DISABLE)
                            .negativeText(R.string.GENERAL_DECLINE)
                            .onPositive(yes)
                            .onNegative(no)
                            .cancelable(true)
                            .show()
                }

                // Returning here stops the fall-through to enableAbletonLink at the end of the
                // method.
                return
            }
        }

        enableAbletonLink(isAbletonLinkEnabled)
    }

    /**
     * Stores the state, then updates the list and tells the host, in that order; a null adapter or
     * a null listener is skipped.
     */
    fun enableAbletonLink(isAbletonLinkEnabled: Boolean) {
        this.isAbletonLinkEnabled = isAbletonLinkEnabled
        abletonLinkSettingsAdapter?.setAbletonLinkEnabled(this.isAbletonLinkEnabled)
        mListener?.onAbletonLinkEnabled(this.isAbletonLinkEnabled)
    }

    //----------------------------------------------------------------------------------------------
    // EVENT BUS
    //----------------------------------------------------------------------------------------------

    @Subscribe
    fun onEvent(event: AbletonLinkNumPeersConnectedEvent) {
        // Peer counts arrive only while this fragment is registered, from onStart or onResume until onPause.
        abletonLinkNumPeersConnected = event.peersConnected
        // Before onCreateView the adapter is null, so only the field keeps the new count.
        abletonLinkSettingsAdapter?.setAbletonLinkNumPeersConnected(abletonLinkNumPeersConnected)
    }

    companion object {
        /**
         * The peer count goes into the arguments bundle so that onCreate can read it back.
         */
        fun newInstance(abletonLinkNumPeersConnected: Int): AbletonLinkSettingsFragment {
            val fragment = AbletonLinkSettingsFragment()

            val extras = Bundle()
            extras.putInt("abletonLinkNumPeersConnected", abletonLinkNumPeersConnected)
            fragment.arguments = extras

            return fragment
        }
    }
}
