/*
 * Runs a MIDI settings screen with a master switch, channel and clock pickers, a Bluetooth MIDI
 * advertise switch and separate lists of input and output devices. onCreate seeds state from
 * preferences, and onViewCreated builds the views from that state. Each user choice goes to the
 * host activity through MidiInteractionListener, and no preference is written here. Device lists
 * come from a MidiViewModel that is observed once the activity exists, and they are pushed into
 * both adapters. isMidiEnabled gates most controls, and a main-thread Handler turns the advertise
 * switch off again after 30 seconds.
 */
package com.fendebex.pulse.ui.midi

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.fendebex.pulse.data.model.pojos.SBMidiObject
import com.fendebex.pulse.ui.common.views.DividerDecoration
import com.fendebex.pulse.ui.common.views.SBSettingsRowView
import com.fendebex.pulse.ui.common.views.TealSwitchCompat
import com.fendebex.pulse.utilities.Utils
import com.fendebex.pulse.utilities.permissions.SBPermissionUtils
import com.obroro.fendebex.R
import com.obroro.ss.activity.MainActivity
import com.obroro.ss.commons.util.SbLog
import com.obroro.ss.commons.util.SharedPreferencesUtils

import java.util.concurrent.TimeUnit

class MidiSettingsFragment : Fragment(), MidiSettingsIoDevicesAdapter.MidiIoInteractionListener {

    /**
     * Tag used when logging to the cloud that the host is not a MainActivity in onActivityCreated.
     */
    private val TAG = MidiSettingsFragment::class.java.simpleName

    /**
     * Converting 30 seconds to milliseconds gives 30000, the delay after which the advertise
     * switch is reset.
     */
    private val ADVERTISE_MIDI_SWITCH_RESET_TIME_IN_MS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS)

    /**
     * Both adapters are built in onViewCreated and are null before that, so every call on them
     * uses a safe call.
     */
    private var midiInputSettingsAdapter: MidiSettingsIoDevicesAdapter? = null
    private var midiOutputSettingsAdapter: MidiSettingsIoDevicesAdapter? = null

    /**
     * Each header holder contains its own subtitleTextView, so the text views are looked up inside
     * their holder rather than from the root view.
     */
    private var inputMidiHeaderTextViewHolder: RelativeLayout? = null
    private var outputMidiHeaderTextViewHolder: RelativeLayout? = null
    private var inputMidiHeaderTextView: TextView? = null
    private var outputMidiHeaderTextView: TextView? = null

    /**
     * Set to the host in onAttach and cleared in onDetach; every callback goes through ?. so
     * events raised while detached are dropped.
     */
    var mListener: MidiInteractionListener? = null

    /**
     * Devices last delivered by the view model; the observer replaces it and disabling MIDI resets
     * it to an empty list. The same list is handed to both adapters, one built for INPUT and one
     * for OUTPUT.
     */
    var midiDevices: ArrayList<SBMidiObject> = ArrayList()
    /**
     * Seeded from the "midi_enabled" preference (default false) and changed only in onMidiEnabled;
     * it decides which rows, switches and lists respond.
     */
    var isMidiEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException if the host is not an AppCompatActivity; the action
        // bar itself may be absent, hence the safe calls.
        val activity = activity as AppCompatActivity
        val actionBar = activity.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.title = resources.getString(R.string.MIDI_SETTINGS_NAVIGATION_TITLE)

        // Defaults are MIDI off and clock input and output sync both on; the two clock flags only
        // pick the initial clock state in setupMidiClockRow.
        isMidiEnabled = SharedPreferencesUtils.getBoolean(activity, "midi_enabled", false)
        isMidiClockInputSyncEnabled = SharedPreferencesUtils.getBoolean(activity, "midi_clock_input_sync_enabled", true)
        isMidiClockOutputSyncEnabled = SharedPreferencesUtils.getBoolean(activity, "midi_clock_output_sync_enabled", true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that does not implement MidiInteractionListener makes the cast fail, and the
        // exception is handed to Utils.throwClassCastException with the activity and a message.
        try {
            mListener = activity as MidiInteractionListener?
        } catch (e: ClassCastException) {
            Utils.throwClassCastException(activity, "must implement MidiInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()

        mListener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_midi_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        inputMidiHeaderTextViewHolder = view.findViewById(R.id.inputMidiHeader)
        outputMidiHeaderTextViewHolder = view.findViewById(R.id.outputMidiHeader)
        inputMidiHeaderTextView = inputMidiHeaderTextViewHolder?.findViewById(R.id.subtitleTextView)
        outputMidiHeaderTextView = outputMidiHeaderTextViewHolder?.findViewById(R.id.subtitleTextView)

        // The Bluetooth MIDI row is hidden and its click listener removed, but its label, switch
        // and spinner are still configured below.
        val configureBleMidiRow: SBSettingsRowView = requireView().findViewById(R.id.configureBleMidiRow)
        configureBleMidiRow.visibility = View.GONE

        inputMidiHeaderTextView?.text = resources.getString(R.string.MIDI_SETTINGS_TABLE_SECTION_INPUT_HEADER)
        outputMidiHeaderTextView?.text = resources.getString(R.string.MIDI_SETTINGS_TABLE_SECTION_OUTPUT_HEADER)

        val configureBleMidiTextView: TextView = requireView().findViewById(R.id.configureBleMidiTextView)
        configureBleMidiTextView.text = resources.getString(R.string.MIDI_SETTINGS_MENU_ITEM_BLUETOOTH_MIDI)

        requireView().findViewById<SBSettingsRowView>(R.id.configureBleMidiRow)
                .setOnClickListener(null)

        val midiChannelSubTextView: TextView = requireView().findViewById(R.id.midiChannelSubTextView)
        midiChannelSubTextView.text = SharedPreferencesUtils.getInt(context, "midi_channel", 1).toString()

        val masterSwitchView: TealSwitchCompat = requireView().findViewById(R.id.masterSwitchView)
        // The checked state is restored before the listener is attached, so restoring it does not
        // fire onMidiEnabled.
        masterSwitchView.isChecked = isMidiEnabled
        // A toggle first applies the new enabled state, then re-attaches the channel and clock
        // click handlers and re-sends the clock state from the stored flags.
        requireView().findViewById<TealSwitchCompat>(R.id.masterSwitchView)
                .setOnCheckedChangeListener { _, isChecked -> onMidiEnabled(isChecked)
                    setupMidiChannelRow()
                    setupMidiClockRow()}

        // These run before handleBottomRowsOpacityAndClickability, so when MIDI starts off, the
        // click listeners they attach are removed again there.
        this.setupMidiChannelRow()
        setupMidiClockRow()

        val configureBleMidiProgressBarView: ProgressBar = requireView().findViewById(R.id.configureBleMidiProgressBarView)
        configureBleMidiProgressBarView.visibility = View.GONE

        val configureBleMidiSwitchView: TealSwitchCompat = requireView().findViewById(R.id.configureBleMidiSwitchView)
        // Same ordering as the master switch; the checked-change listener is attached only when
        // MIDI is on.
        configureBleMidiSwitchView.isChecked = isAdvertisingBluetoothMidi
        requireView().findViewById<TealSwitchCompat>(R.id.configureBleMidiSwitchView).isEnabled = isMidiEnabled
        if (isMidiEnabled) {
            requireView().findViewById<TealSwitchCompat>(R.id.configureBleMidiSwitchView)
                     .setOnCheckedChangeListener { _, isChecked ->
                         setMidiBleEnabled(isChecked)
                     }
        } else
            requireView().findViewById<TealSwitchCompat>(R.id.configureBleMidiSwitchView)
                    .setOnCheckedChangeListener(null)

        handleBottomRowsOpacityAndClickability()

        val swipeRefreshLayout: SwipeRefreshLayout = requireView().findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(requireContext(), R.color.SBTealDarker),
                ContextCompat.getColor(requireContext(), R.color.SBBlack),
                ContextCompat.getColor(requireContext(), R.color.SBTeal))
        // Pull-to-refresh asks the host for devices, and it is enabled only while MIDI is on.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setOnRefreshListener { retrieveMidiDevices() }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = isMidiEnabled

        val inputMidiDevicesRecyclerView = view.findViewById<RecyclerView>(R.id.inputMidiDevicesRecyclerView)
        val outputMidiDevicesRecyclerView = view.findViewById<RecyclerView>(R.id.outputMidiDevicesRecyclerView)

        // improves the performance, because changes in content do not change the layout size
        // of the RecyclerView
        inputMidiDevicesRecyclerView?.setHasFixedSize(true)
        outputMidiDevicesRecyclerView?.setHasFixedSize(true)

        // use a linear layout manager
        val inputLinearLayoutManager = LinearLayoutManager(activity)
        val outputLinearLayoutManager = LinearLayoutManager(activity)

        inputMidiDevicesRecyclerView?.layoutManager = inputLinearLayoutManager
        outputMidiDevicesRecyclerView?.layoutManager = outputLinearLayoutManager

        inputMidiDevicesRecyclerView?.addItemDecoration(DividerDecoration(context))
        outputMidiDevicesRecyclerView?.addItemDecoration(DividerDecoration(context))

        // create an adapter
        midiInputSettingsAdapter = MidiSettingsIoDevicesAdapter(this,
                                                                SBMidiPortIoTypeEnum.INPUT,
                                                                isMidiEnabled)
        midiOutputSettingsAdapter =MidiSettingsIoDevicesAdapter(this,
                                                                SBMidiPortIoTypeEnum.OUTPUT,
                                                                isMidiEnabled)

        // With MIDI off the lists start empty; otherwise they show midiDevices, which can still
        // hold an earlier list because the field outlives the view.
        if (isMidiEnabled) {
            midiInputSettingsAdapter?.setMidiDevices(midiDevices)
            midiOutputSettingsAdapter?.setMidiDevices(midiDevices)
        }

        // nested scrolling is turned off for both lists
        inputMidiDevicesRecyclerView.isNestedScrollingEnabled = false
        outputMidiDevicesRecyclerView.isNestedScrollingEnabled = false

        inputMidiDevicesRecyclerView.setHasFixedSize(false)
        outputMidiDevicesRecyclerView.setHasFixedSize(false)

        //Adapter is setup directly on the RecyclerViews
        inputMidiDevicesRecyclerView.adapter = midiInputSettingsAdapter
        outputMidiDevicesRecyclerView.adapter = midiOutputSettingsAdapter
    }

    /**
     * Each call replaces the row's click handler; the dialog lists the entries of
     * R.array.MIDI_CHANNELS.
     */
    fun setupMidiChannelRow() {
        requireView().findViewById<SBSettingsRowView>(R.id.midiChannelRow).setOnClickListener {
            context?.let {
                MaterialDialog.Builder(it)
                        .title(R.string.MIDI_SETTINGS_CHANNEL_NAVIGATION_TITLE)
                        .items(R.array.MIDI_CHANNELS)
                        .itemsCallback { dialog, _, position, _ ->
                            val channel = position + 1

                            val midiChannelSubTextView: TextView = requireView().findViewById(R.id.midiChannelSubTextView)
                            midiChannelSubTextView.text = channel.toString()

                            mListener?.onMidiChannelSelected(channel)

                            dialog.dismiss()
                        }
                        .show()
            }
        }
    }

    /**
     * Builds four labels, attaches the dialog that chooses among them, then applies the state
     * stored in the two clock flags.
     */
    fun setupMidiClockRow() {
        val defaultClockString = resources.getString(R.string.DEFAULT_MIDI_CLOCK)
        val sendClockString = resources.getString(R.string.SEND_MIDI_CLOCK)
        val receiveClockString = resources.getString(R.string.RECEIVE_MIDI_CLOCK)
        val noneClockString = resources.getString(R.string.NONE_MIDI_CLOCK)

        // This order must line up with the MidiClockSync ordinals, because selectMidiClockState
        // compares the picked position with them.
        val clockSpinnerEntries = ArrayList<String>()
        clockSpinnerEntries.add(sendClockString + " & " + receiveClockString + " " + defaultClockString)
        clockSpinnerEntries.add(sendClockString)
        clockSpinnerEntries.add(receiveClockString)
        clockSpinnerEntries.add(noneClockString)

        requireView().findViewById<SBSettingsRowView>(R.id.midiClockRow).setOnClickListener {
            context?.let {
                MaterialDialog.Builder(it)
                        .title(R.string.MIDI_CLOCK)
                        .items(clockSpinnerEntries)
                        .itemsCallback { dialog, _, position, _ ->
                            selectMidiClockState(position, sendClockString, receiveClockString, noneClockString)

                            dialog.dismiss()
                        }
                        .show()
            }
        }

        when {
            // Both flags on gives 0, output only gives 1 (send), input only gives 2 (receive), and
            // neither gives 3. selectMidiClockState calls the listener, so each run re-sends the
            // clock settings and may open the Ableton Link dialog.
            isMidiClockInputSyncEnabled && isMidiClockOutputSyncEnabled -> selectMidiClockState(0, sendClockString, receiveClockString, noneClockString)
            !isMidiClockInputSyncEnabled && isMidiClockOutputSyncEnabled -> selectMidiClockState(1, sendClockString, receiveClockString, noneClockString)
            isMidiClockInputSyncEnabled && !isMidiClockOutputSyncEnabled -> selectMidiClockState(2, sendClockString, receiveClockString, noneClockString)
            else -> selectMidiClockState(3, sendClockString, receiveClockString, noneClockString)
        }
    }

    /**
     * Read in onCreate and used only by setupMidiClockRow; a choice from the dialog goes to the
     * listener and leaves these flags as they are.
     */
    private var isMidiClockInputSyncEnabled = true
    private var isMidiClockOutputSyncEnabled = true
    /**
     * True while advertising is on in this UI; setMidiBleEnabled sets it true only while MIDI is
     * on, and the reset runnable clears it after 30000 ms.
     */
    var isAdvertisingBluetoothMidi: Boolean = false

    /**
     * Output sync is reported before input sync, and turning input sync on goes through the
     * Ableton Link check. A position matching no ordinal leaves the label empty and calls nothing.
     */
    fun selectMidiClockState(position: Int, sendClockString: String, receiveClockString: String, noneClockString: String) {
        val selection: String =
                when (position) {
                    MidiClockSync.SEND_AND_RECEIVE.ordinal -> {

                        mListener?.onMidiClockOutputSyncEnabled(true)
                        checkAbLinkAndEnableMidiClockInputSync()

                        // The row shows "send & receive" without the default word that the first
                        // dialog entry carries.
                        sendClockString + " & " + receiveClockString
                    }
                    MidiClockSync.SEND.ordinal -> {

                        mListener?.onMidiClockOutputSyncEnabled(true)
                        mListener?.onMidiClockInputSyncEnabled(false)

                        sendClockString
                    }
                    MidiClockSync.RECEIVE.ordinal -> {

                        mListener?.onMidiClockOutputSyncEnabled(false)
                        // Receive only: output sync is turned off and input sync goes through the
                        // same Ableton Link check.
                        checkAbLinkAndEnableMidiClockInputSync()

                        receiveClockString
                    }
                    MidiClockSync.NONE.ordinal -> {

                        mListener?.onMidiClockOutputSyncEnabled(false)
                        mListener?.onMidiClockInputSyncEnabled(false)

                        noneClockString
                    }
                    else -> ""
                }

        // The label is written right after the callbacks, and the Link dialog does not block, so
        // the row shows the choice even if the user later declines.
        val midiClockSubTextView: TextView = requireView().findViewById(R.id.midiClockSubTextView)
        midiClockSubTextView.text = selection
    }

    /**
     * The view model is taken only from MainActivity; with any other host the failure is logged
     * and the device lists never fill.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // SetupMidi view model
        if (activity is MainActivity) {
            val model:MidiViewModel = (activity as MainActivity).obtainMidiViewModel()
            subscribeToModel(model)
        } else {
            val message = "getActivity() returned something that cannot be cast to the MainActivity"
            SbLog.logToCloudException(TAG, message)
        }
    }

    private fun subscribeToModel(model:MidiViewModel) {
        // The observer is tied to viewLifecycleOwner, so it stops with the view; each emission
        // replaces midiDevices and refreshes both adapters.
        model.observableConnectedPulseDevices.observe(viewLifecycleOwner, Observer { midiObjects ->
            // Update the UI
            activity?.runOnUiThread {
                midiDevices = midiObjects!!
                updateMidiDevicesInTheUI()
            }
        })
    }

    /**
     * An adapter row tap goes straight to the host; connect tells whether to connect or disconnect
     * that device on the given port direction.
     */
    override fun onRowClicked(connect: Boolean, midiObject: SBMidiObject, portIoType: SBMidiPortIoTypeEnum) {
        mListener?.onConnectToMidiDevice(connect, midiObject, portIoType)
    }

    override fun onDestroy() {

        // The host is told to stop advertising, and any pending reset is removed so the runnable
        // cannot fire after the fragment is gone.
        mListener?.onMidiBleEnabled(false)
        advertiseMidiSwitchResetHandler.removeCallbacks(advertiseMidiSwitchResetRunner)

        super.onDestroy()

    }

    /**
     * If the "ableton_link_enabled" preference is off (default false), input sync is enabled at
     * once; otherwise the user is asked to turn Link off first.
     */
    private fun checkAbLinkAndEnableMidiClockInputSync() {

        if (!SharedPreferencesUtils.getBoolean(context, "ableton_link_enabled", false)) {
            mListener?.onMidiClockInputSyncEnabled(true)
            return
        }

        // The dialog is shown only while the fragment is attached; if not, nothing happens and
        // input sync is not enabled.
        if (context != null && isAdded) {
            MaterialDialog.Builder(requireContext())
                    .title(R.string.MIDI_SETTINGS_SYNC_ALERT_ABLETON_LINK_TITLE)
                    .content(R.string.MIDI_SETTINGS_SYNC_ALERT_ABLETON_LINK_MESSAGE)
                .positiveText(R.string.BATTERY_OPTIMISATION_DISABLE)
                .negativeText(R.string.GENERAL_DECLINE)
                .onPositive { dialog, _ ->

                    mListener?.onAbletonLinkEnabled(false)
                    // Link is switched off before input sync is switched on; declining only closes
                    // the dialog and makes neither call.
                    mListener?.onMidiClockInputSyncEnabled(true)
                    dialog.dismiss()

                }
                .onNegative { dialog, _ ->
                    dialog.dismiss()
                }
                .cancelable(true)
                .show()
        }
    }

    /**
     * Applies a master-switch change to the adapters, refresh control and host, then loads or
     * clears devices and restyles the lower rows.
     */
    fun onMidiEnabled(isMidiEnabled: Boolean) {
        // Advertising is stopped before this.isMidiEnabled changes, because setMidiBleEnabled
        // notifies the host only while isMidiEnabled is true; in the other order the host would
        // never get onMidiBleEnabled(false).
        if(!isMidiEnabled && isAdvertisingBluetoothMidi) {
            setMidiBleEnabled(false)
        }

        this.isMidiEnabled = isMidiEnabled

        if (isMidiEnabled) {
            // The battery-optimisation check runs only when MIDI is being turned on.
            SBPermissionUtils.checkIgnoreBatteryOptimizations(activity)
        }

        midiInputSettingsAdapter?.setMidiEnabled(isMidiEnabled)
        midiOutputSettingsAdapter?.setMidiEnabled(isMidiEnabled)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = isMidiEnabled

        mListener?.onMidiEnabled(isMidiEnabled)

        // Turning off clears the stored list and stops any refresh spinner, and turning on asks
        // the host for devices.
        if(!isMidiEnabled) {
            midiDevices = ArrayList()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        } else {
            retrieveMidiDevices()
        }

        handleBottomRowsOpacityAndClickability()
    }

    /**
     * Gives the same list to both adapters.
     */
    fun updateMidiDevicesInTheUI() {
        midiInputSettingsAdapter?.setMidiDevices(midiDevices)
        midiOutputSettingsAdapter?.setMidiDevices(midiDevices)
    }

    /**
     * Does nothing while MIDI is off. Otherwise it asks the host, re-pushes whatever midiDevices
     * holds at that moment, and stops the spinner; newer data reaches the lists through the
     * observer.
     */
    fun retrieveMidiDevices() {
        if (isMidiEnabled) {
            mListener?.onRetrieveMidiDevices()
            updateMidiDevicesInTheUI()
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
        }
    }

    //region Bluetooth ADVERTISE_MIDI Lifecycle

    fun setMidiBleEnabled(isAdvertisingBluetoothMidi: Boolean) {
        // Advertising can only be on while MIDI is on: with MIDI off, a request for true stores
        // false, the host is not called and the switch shows unchecked.
        this.isAdvertisingBluetoothMidi = isAdvertisingBluetoothMidi && isMidiEnabled
        if (isMidiEnabled) {
            mListener?.onMidiBleEnabled(this.isAdvertisingBluetoothMidi)
        }
        updateMidiAdvertiseUI()
    }

    /**
     * Bound to the main Looper, so the reset runnable touches views on the UI thread.
     */
    private val advertiseMidiSwitchResetHandler = Handler(Looper.getMainLooper())

    // resets the advertise switch once the advertise time has passed
    private val advertiseMidiSwitchResetRunner = Runnable {
        // Runs only if advertising is still on and a view exists, because updateMidiAdvertiseUI
        // uses requireView, which throws without one. It changes only the local flag and the UI
        // and does not call the host.
        if(isMidiEnabled && isAdvertisingBluetoothMidi && view != null) {
            isAdvertisingBluetoothMidi = false
            updateMidiAdvertiseUI()
        }
    }

    /**
     * Makes the switch match isAdvertisingBluetoothMidi and shows the progress bar only while
     * advertising is on.
     */
    fun updateMidiAdvertiseUI() {
        val configureBleMidiSwitchView: TealSwitchCompat = requireView().findViewById(R.id.configureBleMidiSwitchView)
        configureBleMidiSwitchView.isChecked = isAdvertisingBluetoothMidi

        if (isAdvertisingBluetoothMidi) {

            val configureBleMidiProgressBarView: ProgressBar = requireView().findViewById(R.id.configureBleMidiProgressBarView)
            configureBleMidiProgressBarView.visibility = View.VISIBLE

            // The handler runs on the main Looper. Each call that finds advertising on replaces
            // any pending reset with one 30000 ms later.
            advertiseMidiSwitchResetHandler.removeCallbacks(advertiseMidiSwitchResetRunner)
            advertiseMidiSwitchResetHandler.postDelayed(advertiseMidiSwitchResetRunner, ADVERTISE_MIDI_SWITCH_RESET_TIME_IN_MS)
        } else {

            val configureBleMidiProgressBarView: ProgressBar = requireView().findViewById(R.id.configureBleMidiProgressBarView)
            configureBleMidiProgressBarView.visibility = View.GONE

        }
    }

    /**
     * Sets the enabled state of three rows and the Bluetooth switch. Off dims rows and headers to
     * 15% alpha and removes their listeners; on restores full alpha but re-attaches only the
     * switch listener. The channel and clock row listeners come from setupMidiChannelRow and
     * setupMidiClockRow.
     */
    private fun handleBottomRowsOpacityAndClickability() {
        requireView().findViewById<SBSettingsRowView>(R.id.midiChannelRow).isEnabled = isMidiEnabled
        requireView().findViewById<SBSettingsRowView>(R.id.midiClockRow).isEnabled = isMidiEnabled
        requireView().findViewById<SBSettingsRowView>(R.id.configureBleMidiRow).isEnabled = isMidiEnabled
        requireView().findViewById<TealSwitchCompat>(R.id.configureBleMidiSwitchView).isEnabled = isMidiEnabled

        if (!isMidiEnabled) {
            // Remove clicklisteners

            requireView().findViewById<SBSettingsRowView>(R.id.configureBleMidiRow).alpha = .15f
            requireView().findViewById<SBSettingsRowView>(R.id.midiChannelRow).alpha = .15f
            requireView().findViewById<SBSettingsRowView>(R.id.midiClockRow).alpha = .15f
            requireView().findViewById<View>(R.id.inputMidiHeader).alpha = .15f
            requireView().findViewById<View>(R.id.outputMidiHeader).alpha = .15f

            requireView().findViewById<SBSettingsRowView>(R.id.midiChannelRow)
                    .setOnClickListener(null)
            requireView().findViewById<SBSettingsRowView>(R.id.midiClockRow)
                    .setOnClickListener(null)
            requireView().findViewById<SBSettingsRowView>(R.id.configureBleMidiRow)
                    .setOnClickListener(null)

            val configureBleMidiProgressBarView: ProgressBar = requireView().findViewById(R.id.configureBleMidiProgressBarView)
            configureBleMidiProgressBarView.visibility = View.GONE

            requireView().findViewById<TealSwitchCompat>(R.id.configureBleMidiSwitchView)
                    .setOnCheckedChangeListener(null)
        } else {
            requireView().findViewById<SBSettingsRowView>(R.id.configureBleMidiRow).alpha = 1f
            requireView().findViewById<SBSettingsRowView>(R.id.midiChannelRow).alpha = 1f
            requireView().findViewById<SBSettingsRowView>(R.id.midiClockRow).alpha = 1f
            requireView().findViewById<View>(R.id.inputMidiHeader).alpha = 1f
            requireView().findViewById<View>(R.id.outputMidiHeader).alpha = 1f

            // The progress bar returns only if advertising survived the off state.
            if (isAdvertisingBluetoothMidi) {
                val configureBleMidiProgressBarView: ProgressBar = requireView().findViewById(R.id.configureBleMidiProgressBarView)
                configureBleMidiProgressBarView.visibility = View.VISIBLE
            }

            requireView().findViewById<TealSwitchCompat>(R.id.configureBleMidiSwitchView)
                    .setOnCheckedChangeListener { _, isChecked ->
                        setMidiBleEnabled(isChecked)
                    }
        }
    }
    //endregion

    interface MidiInteractionListener {
        /**
         * Implemented by the host activity, and every user choice on this screen leaves the
         * fragment through one of these calls.
         */
        fun onMidiChannelSelected(channel: Int)

        fun onRetrieveMidiDevices()
        /**
         * portIoType tells whether the tapped row belongs to the input list or the output list.
         */
        fun onConnectToMidiDevice(connect: Boolean, sbMidiObject: SBMidiObject?, portIoType: SBMidiPortIoTypeEnum)

        fun onMidiBleEnabled(enabled: Boolean)
        fun onMidiEnabled(enabled: Boolean)

        fun onMidiClockInputSyncEnabled(enabled: Boolean)
        fun onMidiClockOutputSyncEnabled(enabled: Boolean)

        fun onAbletonLinkEnabled(enabled: Boolean)
    }

    companion object {
        /**
         * Creates the fragment with no arguments bundle; all state comes from preferences and the
         * host.
         */
        fun newInstance(): MidiSettingsFragment {
            return MidiSettingsFragment()
        }
    }

}
