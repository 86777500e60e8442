/*
 * Holds one app-wide LiveData of SBMidiObject lists that is edited in place: each helper reads the
 * shared list, mutates it and republishes the same reference so observers are notified. The plain
 * methods use setValue and need the main thread, while the InBackground ones and removeAt use
 * postValue, which is delivered later on the main thread. Edits are skipped while the value is
 * null.
 */
package com.fendebex.pulse.data.model.singleton

import androidx.lifecycle.MutableLiveData
import com.fendebex.pulse.data.model.pojos.SBMidiObject

/**
 * Singleton holding the list of MIDI objects.
 */
class SBMidiObjectsLiveData private constructor() : MutableLiveData<ArrayList<SBMidiObject>?>() {

    fun set(sbMidiObjects: ArrayList<SBMidiObject>?) {
        instance?.setValue(sbMidiObjects)
    }

    fun setAt(index: Int, sbMidiObject: SBMidiObject) {
        val sbMidiObjects = instance?.value
        // An index outside 0 until size throws IndexOutOfBoundsException, e.g. index 3 on a 3-item
        // list.
        if (sbMidiObjects != null) sbMidiObjects[index] = sbMidiObject
        instance?.set(sbMidiObjects)
    }

    fun setAtInBackground(index: Int, sbMidiObject: SBMidiObject) {
        val sbMidiObjects = instance?.value
        if (sbMidiObjects != null) sbMidiObjects[index] = sbMidiObject
        instance?.postValue(sbMidiObjects)
    }

    fun add(sbMidiObject: SBMidiObject) {
        val sbMidiObjects = instance?.value
        if (sbMidiObjects != null) sbMidiObjects.add(sbMidiObject)
        instance?.set(sbMidiObjects)
    }

    fun addInBackground(sbMidiObject: SBMidiObject) {
        val sbMidiObjects = instance?.value
        if (sbMidiObjects != null) sbMidiObjects.add(sbMidiObject)
        instance?.postValue(sbMidiObjects)
    }

    fun removeAt(index: Int) {
        val sbMidiObjects: ArrayList<SBMidiObject>?
        if (instance?.value != null) {
            sbMidiObjects = instance?.value
            if (sbMidiObjects != null) sbMidiObjects.removeAt(index)
            instance?.postValue(sbMidiObjects)
        }
    }

    companion object {
        private var instance: SBMidiObjectsLiveData? = null
        fun get(): SBMidiObjectsLiveData {
            if (instance == null) instance = SBMidiObjectsLiveData()
            return instance as SBMidiObjectsLiveData
        }
    }
}
