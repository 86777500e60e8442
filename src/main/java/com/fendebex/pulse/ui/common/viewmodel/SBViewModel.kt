/*
 * Holds LiveData for the device list read from Parse, the connected devices and the user's
 * registration flag, shared through one lazily created instance. Each getter creates its LiveData
 * on first read and starts its load then. Device loading runs on a background thread and returns
 * through the LoadDevicesListener callback, which posts the list. The connected-devices getter
 * returns the ConnectedDevicesLiveData stored as the mediator's value, not the mediator itself.
 */
package com.fendebex.pulse.ui.common.viewmodel

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fendebex.pulse.data.model.singleton.ConnectedDevicesLiveData
import com.fendebex.pulse.utilities.datastore.LoadDevicesListener
import com.fendebex.pulse.utilities.datastore.ParseUtilities
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.obroro.ss.commons.util.SbLog

import java.util.ArrayList
import java.util.concurrent.Executors

/**
 * SBViewModel
 */
class SBViewModel : ViewModel(),
        LoadDevicesListener {

    companion object {
        /**
         * Every use of instance gets the single Holder.INSTANCE, which is created on first access.
         */
        val instance: SBViewModel by lazy { Holder.INSTANCE }
        val TAG = SBViewModel::class.java.simpleName
    }

    //pulse devices (read from Parse)
    private var devicesInParseObservable: MutableLiveData<List<PulseDevice>>? = null

    //connected pulse devices
    var connectedDevicesObservableMediator: MediatorLiveData<ConnectedDevicesLiveData>? = null

    //flag - is user registered (read from Parse)
    private var isUserRegisteredObservable: MutableLiveData<Boolean>? = null

    //current fragment
    private var currentFragment: MutableLiveData<Int>? = null
    private var whiteTheme: MutableLiveData<Boolean>? = null

    /**
     * At construction the mediator field is still null, so this call registers no source. The
     * connected-devices getter registers it later.
     */
    init {
        SbLog.log(TAG, "init")
        addMediatorSources()
    }

    val observablePulseDevicesInParse: MutableLiveData<List<PulseDevice>>
        get() {
            // The first read creates the LiveData and starts the background load. Later reads
            // return the same object, which stays empty until onDevicesLoaded posts.
            if (devicesInParseObservable == null) {
                devicesInParseObservable = MutableLiveData()
                loadPulseDevices()
            }
            return devicesInParseObservable ?: throw TypeCastException("null cannot be cast to non-null type androidx.lifecycle.MutableLiveData<kotlin.collections.List<com.fendebex.pulse.utilities.sbpulse.PulseDevice>>")
        }

    /**
     * create Observable for connected pulse devices
     */
    val observableConnectedPulseDevices: MutableLiveData<List<PulseDevice>>
        get() {
            if (connectedDevicesObservableMediator == null) {
                connectedDevicesObservableMediator = MediatorLiveData<ConnectedDevicesLiveData>()
                // The mediator's value is the ConnectedDevicesLiveData singleton. That value,
                // cast, is what this getter returns, so callers observe the singleton directly.
                connectedDevicesObservableMediator?.value = ConnectedDevicesLiveData.get() as ConnectedDevicesLiveData
                addMediatorSources()
            }
            return connectedDevicesObservableMediator?.value as MutableLiveData<List<PulseDevice>>? ?: throw TypeCastException("null cannot be cast to non-null type androidx.lifecycle.MutableLiveData<kotlin.collections.List<com.fendebex.pulse.utilities.sbpulse.PulseDevice>>")
        }

    val observableIsUserRegistered: MutableLiveData<Boolean>
        get() {
            if (isUserRegisteredObservable == null) {
                // The field is created before loading because loadIsUserRegistered does nothing
                // while it is null. Its direct value assignment requires the main thread, so the
                // first read must happen there.
                isUserRegisteredObservable = MutableLiveData()
                loadIsUserRegistered()
            }
            return isUserRegisteredObservable ?: throw TypeCastException("null cannot be cast to non-null type androidx.lifecycle.MutableLiveData<kotlin.Boolean>")
        }


    private fun addMediatorSources() {
        SbLog.log(TAG, "connectedDevicesObservableMediator is ${connectedDevicesObservableMediator?.value}")
        connectedDevicesObservableMediator?.addSource(ConnectedDevicesLiveData.get()) { list ->
            // the update block is only created here, it is not run
            {
                connectedDevicesObservableMediator?.value?.set(list)
                SbLog.log(TAG, "connectedDevicesObservableMediator value = $list")
            }
        }
    }

    private fun loadPulseDevices() {
        // A new single-thread executor is made on each call. shutdown accepts no more tasks but
        // lets the submitted fetch finish, so the thread ends after it.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit(Runnable { ParseUtilities.getPulseDevices(this) })
        executor.shutdown()
    }

    private fun loadIsUserRegistered() {
        if (isUserRegisteredObservable != null) {
            isUserRegisteredObservable?.value = ParseUtilities.isRegistered()
            isUserRegisteredObservable?.postValue(ParseUtilities.isRegistered())
        }
    }

    override fun onDevicesLoaded(devices: ArrayList<PulseDevice>?) {
        // postValue can be called from the loader's background thread. A null list is posted as it
        // is.
        devicesInParseObservable?.postValue(devices)
    }

    /**
     * Holder for singleton
     */
    object Holder {
        val INSTANCE = SBViewModel()
    }
}
