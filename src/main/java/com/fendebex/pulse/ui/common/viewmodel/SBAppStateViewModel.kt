package com.fendebex.pulse.ui.common.viewmodel

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fendebex.pulse.data.model.pojos.state.SBMidiStateEnum
import com.fendebex.pulse.data.model.singleton.SBMidiStateLiveData
import com.obroro.ss.commons.util.SbLog

/**
 * SBAppStateViewModel
 * Add [MediatorLiveData] to observe the state of Midi
 */
class SBAppStateViewModel : ViewModel() {

	/**
	 * The shared instance is built directly through Holder rather than a ViewModelProvider, so one
	 * object is held statically for the process.
	 */
	companion object {
		val instance: SBAppStateViewModel by lazy { Holder.INSTANCE }
		val TAG = SBAppStateViewModel::class.java.simpleName
	}

	/**
	 * Access [LiveData]
	 */
	var midiStateObservableMediator: MediatorLiveData<SBMidiStateLiveData>? = null

	/**
	 * The mediator is still null here, so this call attaches nothing. Sources are added when
	 * getObservableMidiState first creates the mediator.
	 */
	init {
		SbLog.log(TAG, "init")
		addMediatorSources()
	}

	/**
	 *  It will be called when the view model
	 *  no longer used and will be destroyed
	 */
	override fun onCleared() {
		SbLog.log(TAG, "onCleared()")
		super.onCleared()
	}

	/**
	 * create Observable for state of Midi
	 */
	fun getObservableMidiState(): MutableLiveData<SBMidiStateEnum> {
		// The first call creates the mediator and seeds it with the current SBMidiStateLiveData,
		// so a value is returned at once. Later calls reuse it, so the source is added only once.
		if (midiStateObservableMediator == null) {
			midiStateObservableMediator = MediatorLiveData<SBMidiStateLiveData>()
			midiStateObservableMediator?.value = SBMidiStateLiveData.get()
			addMediatorSources()
		}
		// Throws if the mediator holds no value.
		return midiStateObservableMediator?.value as MutableLiveData<SBMidiStateEnum>? ?: throw TypeCastException("null cannot be cast to non-null type androidx.lifecycle.MutableLiveData<com.fendebex.pulse.data.model.pojos.state.SBMidiStateEnum>")
	}

	/**
	 * Add Source of the sourceLiveData into MediatorLiveData
	 */
	private fun addMediatorSources() {
		SbLog.log(TAG, "midiStateObservableMediator is ${midiStateObservableMediator?.value}")
		midiStateObservableMediator?.addSource(SBMidiStateLiveData.get()) { state ->
			// the update block is only created here, it is not run
			{
				midiStateObservableMediator?.value?.postValue(state)
				SbLog.log(TAG, "midiStateObservableMediator value = $state")
			}
		}
	}

	/**
	 * Holder for singleton
	 */
	object Holder {
		val INSTANCE = SBAppStateViewModel()
	}

}
