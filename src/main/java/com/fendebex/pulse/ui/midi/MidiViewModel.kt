/*
 * Hands out the shared MIDI object list through a MediatorLiveData created on the first read of
 * observableConnectedPulseDevices, which holds SBMidiObjectsLiveData.get() as both its value and
 * its source; one shared instance comes from the companion's lazy instance via Holder.
 */
package com.fendebex.pulse.ui.midi

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.fendebex.pulse.data.model.pojos.SBMidiObject
import com.fendebex.pulse.data.model.singleton.SBMidiObjectsLiveData
import com.obroro.ss.commons.util.SbLog

class MidiViewModel : ViewModel()  {

    /**
     * Null until the getter below first runs, so the addMediatorSources call in init adds no
     * source.
     */
    @JvmField
    var sbMidiObjectsObservableMediator: MediatorLiveData<SBMidiObjectsLiveData>? = null

    init {
        SbLog.log(TAG, "init")
        addMediatorSources()
    }

    /**
     * The getter returns a cast of the mediator's value: only the MutableLiveData class is checked
     * at runtime, not its element type, and a null value makes the cast throw.
     */
    val observableConnectedPulseDevices: MutableLiveData<ArrayList<SBMidiObject>>
        get() {

            /** Initialize MediatorLiveData if null */
            if (sbMidiObjectsObservableMediator == null) {
                sbMidiObjectsObservableMediator = MediatorLiveData()
                // LiveData.setValue must run on the main thread, so the first read of this getter
                // has to happen there.
                sbMidiObjectsObservableMediator?.setValue(SBMidiObjectsLiveData.get())
                addMediatorSources()
            }

            /** Return SBMidiObjectsObservable Mediator list */
            return sbMidiObjectsObservableMediator?.value as MutableLiveData<ArrayList<SBMidiObject>>
        }

    /** This method will add sources of SBMidiObjectsLiveData to Mediator live data */
    private fun addMediatorSources() {
        sbMidiObjectsObservableMediator?.addSource(SBMidiObjectsLiveData.get(),
            Observer<ArrayList<SBMidiObject>> { arrayList -> { sbMidiObjectsObservableMediator?.value?.set(arrayList) } })
    }

    /** Holds the single instance */
    object Holder {
        val INSTANCE = MidiViewModel()
    }

    companion object {
        val TAG = MidiViewModel::class.java.simpleName

        /** Gets single ton instance - Thread safe */
        val instance: MidiViewModel by lazy { Holder.INSTANCE }
    }
}
