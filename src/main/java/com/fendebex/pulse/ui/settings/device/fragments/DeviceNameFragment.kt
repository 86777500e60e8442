/*
 * Lets the user rename a Pulse device. The device comes from the fragment arguments, and the edit
 * field starts with its current name. In the background the fragment looks up the matching
 * "devices" record in the Parse local datastore by the device address. Typing enables the OK
 * button, and the keyboard Done action presses it. A non-empty name updates the device, pins the
 * changed record if the lookup has finished, notifies the interaction listener and navigates back.
 */
package com.fendebex.pulse.ui.settings.device.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.parse.ParseObject
import com.parse.ParseQuery
import com.fendebex.pulse.ui.base.BaseActivity
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.hideSoftKeyboard
import com.obroro.ss.commons.util.SbLog

class DeviceNameFragment : BaseDeviceSubFragment() {

    override var device: PulseDevice? = null
    override var parseDevice: ParseObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the argument is missing, device stays null and every later use of it through safe
        // calls does nothing.
        device = arguments?.getParcelable("pulse")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_device_name, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Leaves at once when the host has no action bar; the cast throws if the host is not a
        // BaseActivity.
        if ((activity as BaseActivity).supportActionBar == null) {
            activity?.onBackPressed()
        }

        val query = ParseQuery.getQuery<ParseObject>("devices")
        query?.fromLocalDatastore()
        query?.whereEqualTo("uuid", device?.address)
        // The lookup is asynchronous, so parseDevice stays null until it succeeds; an error or no
        // match leaves it null, and the new name is then not stored.
        query?.getFirstInBackground { parseObject, e ->
            if (e == null && parseObject != null) {
                parseDevice = parseObject
            }
        }

        requireView().findViewById<EditText>(R.id.nameEdit)?.let {
            // The name is set before the watcher is attached, so the prefill does not enable OK.
            it.setText(device?.name)
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    val okButton = requireView().findViewById<Button>(R.id.okButton)
                    okButton.isEnabled = true
                }

                override fun afterTextChanged(editable: Editable) {
                }
            })
            // Returns true for every action, so the keyboard's default handling never runs.
            it.setOnEditorActionListener { _, actionId, _ ->
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return@setOnEditorActionListener true
                } else {
                    requireView().findViewById<Button>(R.id.okButton).performClick()
                    return@setOnEditorActionListener true
                }
            }
        }

        requireView().findViewById<Button>(R.id.okButton).setOnClickListener {
            // performClick invokes this listener even when the button is disabled, so Done before
            // any edit is ignored here.
            if (it.isEnabled) {
                with(requireView().findViewById<EditText>(R.id.nameEdit)) {
                    val text = text.toString()
                    if (text.isNotEmpty()) {
                        hideSoftKeyboard(activity as? AppCompatActivity)
                        device?.name = text
                        parseDevice?.run {
                            put("name", text)
                            pinInBackground()
                        }
                        interactionListener?.onNameSet(device?.address, text)
                        activity?.onBackPressed()
                    } else {
                        // An empty name is only logged, and the screen stays open.
                        SbLog.log("Device Name can't be empty")
                    }
                }
            }
        }
    }

    companion object {
        fun newInstance(device: PulseDevice): DeviceNameFragment {
            return DeviceNameFragment().apply {
                arguments = BaseDeviceSubFragment.buildArgs(device)
            }
        }
    }
}
