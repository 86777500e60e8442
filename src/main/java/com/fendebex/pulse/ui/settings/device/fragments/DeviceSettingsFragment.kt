/*
 * Shows the settings screen for one pulse device: it builds an ordered list of setting rows from
 * the device passed in the arguments, and hands that list to a RecyclerView adapter. The adapter
 * calls back into this fragment through DeviceSettingsListener. Each callback forwards the choice
 * to interactionListener, and the callbacks that change device flags also update the local
 * PulseDevice and save it through ParseUtilities. The MIDI state comes from the activity's
 * SBAppStateViewModel and is pushed into the adapter. Sticky DevicesEvent posts either swap in a
 * newer device snapshot or leave the screen when the device disappears.
 */
package com.fendebex.pulse.ui.settings.device.fragments

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.parse.ParseObject
import com.fendebex.pulse.data.model.pojos.RevisionString
import com.fendebex.pulse.data.model.pojos.state.SBMidiStateEnum
import com.fendebex.pulse.ui.common.viewmodel.SBAppStateViewModel
import com.fendebex.pulse.ui.settings.device.DeviceSettingsAdapter
import com.fendebex.pulse.ui.settings.device.DeviceSettingsListener
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingButtonTypeDisconnect
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingButtonTypeSetup
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingDescription
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingDeviceName
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingFirmware
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingHeader
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingLights
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingLockSbDevice
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingLockTap
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingLockWheel
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingModelContract
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingPreserverRhythm
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingSeparator
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingVibrations
import com.fendebex.pulse.utilities.datastore.ParseUtilities
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.fendebex.pulse.utilities.sbpulse.eventbus.DevicesEvent
import com.obroro.fendebex.R
import com.obroro.ss.activity.MainActivity
import com.obroro.ss.commons.util.setupToolbar
import com.obroro.ss.commons.util.ContextUtils
import com.obroro.ss.commons.util.SbLog

import java.util.ArrayList

import org.greenrobot.eventbus.Subscribe

class DeviceSettingsFragment : BaseDeviceSubFragment(), DeviceSettingsListener {

    /**
     * Current snapshot of the device; onEvent replaces it whenever a different instance arrives
     * for the same address.
     */
    override var device: PulseDevice? = null

    override var parseDevice: ParseObject? = null

    /**
     * Created only in onViewCreated and only when device is non-null, so every use goes through a
     * null-safe call.
     */
    internal var deviceSettingAdapter: DeviceSettingsAdapter? = null

    /**
     * Starts at -1; onSoftwareUpdate only reads it, comparing it with 4.
     */
    internal var firmwareState = -1

    /**
     * Null whenever device is null.
     */
    val deviceAddress: String?
        get() = device?.address

    @JvmField
    val DEBUG_PASSWORD = "syncope"

    /**
     * Latest MIDI state from the view model, starting at UNKNOWN until the first observed value;
     * onMidiMapping uses it as a gate.
     */
    @JvmField
    var midiState = SBMidiStateEnum.UNKNOWN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the device stored under the key "pulse" in the fragment arguments, which
        // newInstance fills through BaseDeviceSubFragment.buildArgs.
        device = arguments?.getParcelable<PulseDevice>("pulse")
        if (device == null) {
            onDestroy()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_app_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            setupToolbar(it, true, ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_NAVIGATION_TITLE))
        }

        device?.let {
            // The adapter shows rows in list order, so each DeviceSettingDescription acts as the
            // footer of the row added just before it.
            val settingsList = ArrayList<DeviceSettingModelContract>()
            settingsList.add(DeviceSettingHeader(context, it.name, it.firmwareString, it.isCharging, it.batteryPercentage))
            settingsList.add(DeviceSettingFirmware(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_FIRMWARE)))
            settingsList.add(DeviceSettingDescription(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_FOOTER_FIRMWARE)))
            settingsList.add(DeviceSettingDeviceName(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_DEVICE_NAME)))
            settingsList.add(DeviceSettingDescription(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_FOOTER_DEVICE_NAME)))
            settingsList.add(DeviceSettingLockSbDevice(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_LOCK_DEVICE)))
            // The wheel and tap rows appear only for a locked device, so a locked device's list is
            // two rows longer than an unlocked one's.
            if (it.isLocked) {
                settingsList.add(DeviceSettingLockWheel(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_LOCK_DEVICE_WHEEL)))
                settingsList.add(DeviceSettingLockTap(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_LOCK_DEVICE_TAP)))
            }
            settingsList.add(DeviceSettingDescription(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_FOOTER_LOCK_DEVICE)))
            settingsList.add(DeviceSettingPreserverRhythm(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_RETAIN_METRONOME_SETTINGS)))
            settingsList.add(DeviceSettingDescription(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_FOOTER_RETAIN_METRONOME_SETTINGS)))
            settingsList.add(DeviceSettingLights(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_LED_METRONOME)))
            settingsList.add(DeviceSettingDescription(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_FOOTER_LED_METRONOME)))
            // The haptics row starts from the device's current isVibrating value.
            settingsList.add(DeviceSettingVibrations(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_HAPTICS), it.isVibrating))
            settingsList.add(DeviceSettingDescription(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_FOOTER_HAPTICS)))


            // Separators with empty text come before, between and after the two button rows.
            settingsList.add(DeviceSettingSeparator(""))
            settingsList.add(DeviceSettingButtonTypeSetup(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_FIRMWARE)))
            settingsList.add(DeviceSettingSeparator(""))
            settingsList.add(DeviceSettingButtonTypeDisconnect(ContextUtils.getStringRes(context, R.string.DEVICE_SETTINGS_MENU_ITEM_FIRMWARE)))
            settingsList.add(DeviceSettingSeparator(""))

            SbLog.log(">>>>>>>>>>>>", "1 >> ${it.isWheelLocked} | ${it.isTapLocked}")

            // Passing this as the listener routes every row action back to the override methods
            // below.
            deviceSettingAdapter = DeviceSettingsAdapter(context, this, it, settingsList)
            // requireView returns the view just inflated by onCreateView; findViewById can still
            // return null if the layout has no such id, hence the let below.
            val recyclerView: RecyclerView? = requireView().findViewById(R.id.recyclerView)
            recyclerView?.let { recyclerView ->
                recyclerView.setHasFixedSize(false)

                val layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
                recyclerView.layoutManager = layoutManager
                recyclerView.adapter = deviceSettingAdapter
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only MainActivity provides the view model; with any other host the failure is logged and
        // no MIDI updates arrive, so midiState stays UNKNOWN.
        if (activity is MainActivity) {
            val model = (activity as MainActivity).obtainSBAppStateViewModel()
            subscribeToModel(model)
        } else {
            SbLog.logToCloudException(TAG, "getActivity() returned something that cannot be cast to the MainActivity")
        }
    }

    private fun subscribeToModel(model: SBAppStateViewModel) {
        // Tied to viewLifecycleOwner so updates stop when the view is destroyed; null emissions
        // are ignored.
        model.getObservableMidiState().observe(viewLifecycleOwner, Observer { sbStateEnum ->
            sbStateEnum?.let {
                activity?.runOnUiThread {
                    // The field is written before the adapter is refreshed, so onMidiMapping and
                    // the adapter see the same state.
                    midiState = sbStateEnum //midiState will be used not only here, so we save current enum
                    deviceSettingAdapter?.setMidiState(midiState)
                    deviceSettingAdapter?.notifyDataSetChanged()
                }
            }
        })
    }

    override fun onDeviceNameNavigation() {
        interactionListener?.onDeviceInteraction(29, device)
    }

    override fun onLightColorNavigation() {
        interactionListener?.onDeviceInteraction(27, device)
    }

    override fun onMidiMapping() {
        // Enum comparison uses declaration order, so any state declared at or after ENABLED allows
        // MIDI mapping navigation.
        if (SBMidiStateEnum.ENABLED <= midiState) {
            interactionListener?.onDeviceInteraction(54, device)
        }
    }

    override fun onHapticNavigation() {
        interactionListener?.onDeviceInteraction(28, device)
    }

    override fun onDisconnect() {
        interactionListener?.onDeviceDisconnect(device?.address)
    }

    override fun onSoftwareUpdate() {
        if (firmwareState == 4) {
        }
    }

    override fun onDiscreetMode(isSwitchOn: Boolean?) {
        // A null switch value changes nothing and saves nothing.
        if (isSwitchOn != null) {
            // Firmware older than 1.0.16, by RevisionString comparison, only gets the discreet
            // flag. Newer firmware gets a modality code chosen from the switch and isVibrating: on
            // and vibrating sends 1, on and silent sends 3, off and vibrating sends 0, off and
            // silent sends 2.
            device?.let { device ->
                if (device.firmwareString < RevisionString("1.0.16")) {
                    // Firmware before 1.0.16 only knows discreet mode
                    interactionListener?.onDiscreetModeSet(device.address, isSwitchOn)
                } else {
                    // Set the modality
                    if (isSwitchOn) {
                        if (device.isVibrating) {
                            interactionListener?.onModalitySet(device.address, 1)
                        } else {
                            interactionListener?.onModalitySet(device.address, 3)
                        }
                    } else {
                        if (device.isVibrating) {
                            interactionListener?.onModalitySet(device.address, 0)
                        } else {
                            interactionListener?.onModalitySet(device.address, 2)
                        }
                    }
                }
                // The local flag is updated in both firmware branches after the listener call,
                // then persisted.
                device.setDiscreetMode(isSwitchOn)

                ParseUtilities.saveDeviceLocally(device)
            }
        }
    }

    /**
     * Both lock flags are stored and saved locally before the listener is told, so the saved
     * device already matches what was sent.
     */
    override fun onInteractionLock(isTapLocked: Boolean, isWheelLocked: Boolean) {
        device?.let {
            it.setTapLocked(isTapLocked)
            it.setWheelLocked(isWheelLocked)
            ParseUtilities.saveDeviceLocally(it)
            interactionListener?.onInteractionLock(it.address, isTapLocked, isWheelLocked)
        }
    }

    /**
     * Asks for a password in a masked text field; a match opens the debug interaction. Any other
     * text hides this dialog and shows the retry prompt, which calls back here, so the prompt
     * repeats until a match or the user dismisses it.
     */
    override fun onDebugMenu() {
        context?.let {
            MaterialDialog.Builder(it)
                    .title(R.string.DEVICE_SETTINGS_ENTER_DEBUG_MENU_ALERT_TITLE)
                    .content(R.string.DEVICE_SETTINGS_ENTER_DEBUG_MENU_ALERT_MESSAGE)
                    .inputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .input("", "", MaterialDialog.InputCallback { materialDialog, charSequence ->
                        val enteredText = charSequence.toString()
                        // Exact, case-sensitive comparison with DEBUG_PASSWORD.
                        if (enteredText == DEBUG_PASSWORD) {
                            interactionListener?.onDeviceInteraction(45, device)
                        } else {
                            materialDialog.hide()
                            onFalsePassword()
                        }
                    }).show()
        }
    }

    override fun onFalsePassword() {
        context?.let {
            MaterialDialog.Builder(it)
                    .title(R.string.GENERAL_ALERT_TITLE_TRY_AGAIN)
                    .content(R.string.DEVICE_SETTINGS_ENTER_DEBUG_MENU_ALERT_TRY_AGAIN_MESSAGE)
                    .positiveText("Retry")
                    .onPositive { dialog, _ ->
                        dialog.dismiss()
                        // Builds a fresh password dialog rather than reshowing the hidden one.
                        onDebugMenu()
                    }.show()
        }
    }

    override fun onDebugFirmware() {
        SbLog.log("on debug firmware")
    }

    override fun onRetainPulseMetronomeSettings(checked: Boolean) {
        // Devices that do not report support ignore the toggle entirely: nothing is sent, set or
        // saved.
        if (device?.supportsRetainMetronomeSettings() == true) {
            interactionListener?.onRetainPulseMetronomeSettings(checked)
            device?.setRetainPulseMetronomeSettings(checked)
            device?.let { it -> ParseUtilities.saveDeviceLocally(it) }
        }
    }

    /**
     * Sticky, so the most recent DevicesEvent is delivered as soon as this subscriber registers,
     * not only on later posts.
     */
    @Subscribe(sticky = true)
    override fun onEvent(event: DevicesEvent) {
        val devices = event.devices
        // Looks up the map by the current device's address; a null device means the lookup uses a
        // null key.
        val updatedDevice = devices[device?.address]
        // No entry for this address is treated as a disconnect, and the screen goes back.
        if (updatedDevice == null) {
            // Device has been disconnected
            activity?.onBackPressed()
        } else if (updatedDevice != device) {
            // Replaced only when the new snapshot differs by equals, so identical repeats do not
            // refresh the adapter.
            this.device = updatedDevice
            device?.let {
                this.deviceSettingAdapter?.updateDevice(it)
            }
        }
    }

    override fun onSetupTutorial() {

    }

    companion object {

        const val TAG = "DeviceSettingsFragment"

        /**
         * Puts the device into the arguments that onCreate reads back.
         */
        fun newInstance(device: PulseDevice): DeviceSettingsFragment {
            val fragment = DeviceSettingsFragment()
            fragment.arguments = BaseDeviceSubFragment.buildArgs(device)
            return fragment
        }
    }
}
