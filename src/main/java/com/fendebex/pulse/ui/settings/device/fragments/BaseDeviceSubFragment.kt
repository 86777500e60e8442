/*
 * Base for device settings sub-screens that closes itself once its device disappears. The host
 * activity is taken as the interaction listener on attach, and the fragment listens on the default
 * EventBus only between onResume and onPause. Each DevicesEvent is checked for the shown device's
 * address, and code 0 goes to the host if it is absent.
 */
package com.fendebex.pulse.ui.settings.device.fragments

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.parse.ParseObject
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener
import com.fendebex.pulse.utilities.Utils
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.fendebex.pulse.utilities.sbpulse.eventbus.DevicesEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

abstract class BaseDeviceSubFragment : Fragment() {
    var interactionListener: OnFragmentInteractionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the listener is reported through Utils; a null
            // activity gives a null listener.
            interactionListener = activity as OnFragmentInteractionListener?
        } catch (e: ClassCastException) {
            Utils.throwClassCastException(activity, "must implement OnFragmentInteractionListener")
        }

    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        // The guard skips unregistering when this fragment is not registered.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, onEvent's safe call makes a missing device a no-op.
        interactionListener = null
    }

    @Subscribe
    open fun onEvent(event: DevicesEvent) {
        val devices = event.devices
        val device = device
        // The device is gone from the connected list: leave this screen
        if (devices[device?.address] == null) {
            interactionListener?.onFragmentInteraction(0)
        }
    }

    abstract var device: PulseDevice?
    abstract var parseDevice: ParseObject?

    companion object {
        const val PULSE_DEVICE = "pulse"

        fun buildArgs(device: PulseDevice): Bundle {
            val args = Bundle()
            args.putParcelable(PULSE_DEVICE, device)
            return args
        }
    }
}
