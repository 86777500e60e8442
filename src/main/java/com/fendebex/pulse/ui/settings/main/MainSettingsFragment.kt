/*
 * Shows the settings screen as a RecyclerView list and turns each row action reported by
 * MainSettingsAdapter into a call on the host activity's listener. onViewCreated installs an
 * adapter with an empty device list. onActivityCreated then subscribes to the activity's shared
 * view model, so user state and device lists flow into that adapter. Menu selections go out as
 * numeric position codes and device actions as device addresses. Deleting a device unpins its
 * record from the Parse local datastore.
 */
package com.fendebex.pulse.ui.settings.main

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.AlertDialogWrapper
import com.parse.GetCallback
import com.parse.ParseObject
import com.parse.ParseQuery
import com.fendebex.pulse.ui.base.App
import com.fendebex.pulse.ui.common.viewmodel.SBViewModel
import com.fendebex.pulse.ui.common.views.DividerDecoration
import com.fendebex.pulse.utilities.Utils
import com.fendebex.pulse.utilities.datastore.ParseUtilities
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.obroro.fendebex.R
import com.obroro.ss.activity.MainActivity
import com.obroro.ss.commons.util.setupToolbar
import com.obroro.ss.commons.util.ContextUtils
import com.obroro.ss.commons.util.SharedPreferencesUtils

class MainSettingsFragment : Fragment(),
        MainSettingsAdapter.Listener {
    /**
     * Set from the host activity in onAttach, replaceable through setInteractionListener and
     * cleared in onDetach; every forward uses a safe call, so nothing is sent while it is null.
     */
    var mListener: MainSettingsFragmentListener? = null
    var adapter: MainSettingsAdapter? = null
    /**
     * Once true, later calls to onShopInteraction skip its body.
     */
    private var isShopLoading = false
    private var tintColor = 0
    /**
     * Holds the last code handed to onMainSettingsItemSelected by the user, app settings, bottom
     * section and device handlers.
     */
    private var selectedPosition = 0
    private var currentDevice: PulseDevice? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mainsettings_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            setupToolbar(it, false,
                ContextUtils.getStringRes(context, R.string.TAB_BAR_SETTINGS))
        }

        // The theme's primary colour is read here, with Color.RED used when the attribute resolves
        // to nothing; the typed array is recycled right after the read.
        val attrs: IntArray = intArrayOf(R.attr.SBPrimaryColor)
        // Requires the host to be an AppCompatActivity; a null or different host throws here.
        val a = (activity as AppCompatActivity).obtainStyledAttributes(attrs)
        tintColor = a.getColor(0, Color.RED)
        a.recycle()

        view.findViewById<RecyclerView>(R.id.mainSettingsRecyclerView)
            .addItemDecoration(DividerDecoration(context))
        view.findViewById<RecyclerView>(R.id.mainSettingsRecyclerView)
            .layoutManager = MainSettingsLinearLayoutManager(activity)

        // Attaching an empty list first means the RecyclerView has an adapter before the model
        // delivers anything, so the observers below normally take the update path.
        setAdapter(this, arrayListOf())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Requires the host to be MainActivity, because the shared view model comes from
        // obtainSBViewModel.
        val mainActivity = (activity as MainActivity)
        val model = mainActivity.obtainSBViewModel()

        // Observers and updating the adapter
        subscribeToModel(model)
    }

    private fun subscribeToModel(model: SBViewModel) {
        model.observableIsUserRegistered.observe(viewLifecycleOwner,
            Observer<Boolean> {
            // A null value is treated as not registered.
            adapter?.updateUser(it ?: false)
        })

        model.observablePulseDevicesInParse.observe(viewLifecycleOwner,
            Observer<List<PulseDevice>> { list ->
                if (adapter == null) {
                    // The cast requires the delivered list to be an ArrayList at runtime.
                    setAdapter(
                        this,
                        list as ArrayList<PulseDevice>
                    )
                } else {
                    adapter?.updateDevices(list)
                }
            })

        // Connected devices reach the adapter through the same updateDevices call as the Parse
        // device list.
        model.observableConnectedPulseDevices
            .observe(viewLifecycleOwner, Observer<List<PulseDevice>> { list ->
                adapter?.updateDevices(list)
            })
    }

    override fun onResume() {
        super.onResume()

        // Clears the flag that marks another activity as opened
        if (adapter != null && SharedPreferencesUtils.getBoolean(context, "another_activity_opened", false)) {
            SharedPreferencesUtils.setBoolean(context, "another_activity_opened", false)
        }
    }

    fun setInteractionListener(listener: MainSettingsFragmentListener?) {
        mListener = listener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // With a nullable target type, a null activity gives a null listener, while a host
            // that does not implement the interface raises ClassCastException, which is passed to
            // Utils.throwClassCastException.
            mListener = activity as MainSettingsFragmentListener?
        } catch (e: ClassCastException) {
            Utils.throwClassCastException(activity, "must implement MainSettingsFragmentListener")
        }
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    override fun onAppSettingsInteraction() {
        // Position codes used here: 3 for app settings, 2 for user, 56 for the banner, 4 for
        // devices.
        selectedPosition = 3
        mListener?.onMainSettingsItemSelected(selectedPosition)
    }

    override fun onUserInteraction() {
        selectedPosition = 2
        mListener?.onMainSettingsItemSelected(selectedPosition)
    }

    override fun onAdvertisementBannerInteraction() {
        mListener?.onMainSettingsItemSelected(56)
    }

    override fun onAddASBPInteraction() {
        if (!ParseUtilities.isRegistered()) {
            // Building the dialog needs an attached activity; when detached this throws
            // NullPointerException.
            val listener = activity ?.let {
                AlertDialogWrapper.Builder(it)
            }?: throw NullPointerException()

            listener.setTitle(R.string.MAIN_SETTINGS_ALERT_TITLE_ADD_DEVICE_LOG_IN_REQUIRED)
            // Acknowledging sends code 2, the same code onUserInteraction sends, so unregistered
            // users are routed to the user section.
            listener.setMessage(R.string.DEVICE_SETUP_ALERT_MESSAGE_LOG_IN_REQUIRED)
                    .setPositiveButton(R.string.GENERAL_ACKNOWLEDGE) { _, _ ->
                        mListener?.onMainSettingsItemSelected(2)
                    }

            listener.create().show()

            return
        }

        // Registered users go straight to code 4, the code onDeviceInteraction also stores.
        mListener?.onMainSettingsItemSelected(4)
    }

    override fun onBottomSectionInteraction(position: Int) {
        selectedPosition = position
        mListener?.onMainSettingsItemSelected(selectedPosition)
    }

    override fun onShopInteraction() {
        if (!isShopLoading) {
            isShopLoading = true

            activity?.let {
                it.application as App
            }?: throw NullPointerException()
            return
        }
    }

    override fun onDeviceInteraction(device: PulseDevice, position: Int) {
        // Stores code 4 and the device but forwards the device itself rather than the code.
        selectedPosition = 4
        currentDevice = device

        mListener?.onDevicePressed(device)
    }

    override fun onDeviceConnect(device: PulseDevice) {
        mListener?.onDeviceConnect(device.address, device.name, device.firstColorCode)
    }

    override fun onDeviceDisconnect(device: PulseDevice) {
        mListener?.onDeviceDisconnect(device.address)
    }

    override fun onDevicePowerOff(device: PulseDevice) {
        mListener?.onDevicePowerOff(device.address)
    }

    override fun onDeviceDelete(device: PulseDevice) {
        // whereContains matches any uuid containing the address as a substring, and only the first
        // match found in the local datastore is unpinned.
        val devices: ParseQuery<ParseObject> = ParseQuery.getQuery<ParseObject>("devices")
        devices.fromLocalDatastore()
        devices.whereContains("uuid", device.address)
        devices.getFirstInBackground(GetCallback { `object`, e ->
            if (e == null) {
                `object`.unpinInBackground()
            }
        })
    }

    fun setAdapter(fragment: MainSettingsFragment?, devices: ArrayList<PulseDevice>) {
        // A null fragment leaves the current adapter unchanged.
        if (fragment == null) {
            return
        }

        adapter = MainSettingsAdapter(fragment, devices)
        // requireView throws unless the fragment's view exists, so this may only run between
        // onCreateView and view destruction.
        requireView().findViewById<RecyclerView>(R.id.mainSettingsRecyclerView).adapter = adapter
    }

    /**
     * Implemented by the host activity and picked up in onAttach.
     */
    interface MainSettingsFragmentListener {
        fun onMainSettingsItemSelected(position: Int)
        fun onDevicePressed(device: PulseDevice)
        fun onDeviceConnect(address: String, name: String, colorCode: Int)
        fun onDeviceDisconnect(address: String)
        fun onDeviceDisconnected(address: String, intended: Boolean)
        fun onDevicePowerOff(address: String)
    }
}
