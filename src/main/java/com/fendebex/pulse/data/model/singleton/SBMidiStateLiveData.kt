/*
 * Lazily creates one app-wide LiveData for the MIDI state; get() is synchronized, so concurrent
 * first calls build only one instance.
 */
package com.fendebex.pulse.data.model.singleton

import androidx.lifecycle.MutableLiveData
import com.fendebex.pulse.data.model.pojos.state.SBMidiStateEnum

/**
 * Singleton holding the current MIDI state.
 */
class SBMidiStateLiveData private constructor() : MutableLiveData<SBMidiStateEnum?>() {
    companion object {
        private var instance: SBMidiStateLiveData? = null
        @Synchronized
        fun get(): SBMidiStateLiveData {
            if (instance == null) {
                instance = SBMidiStateLiveData()
                // postValue defers the write, so value reads null until the main thread runs it.
                instance?.postValue(SBMidiStateEnum.UNKNOWN)
            }
            return instance as SBMidiStateLiveData
        }
    }
}
