/*
 * Holds one app-wide LiveData flag for whether the user is logged in, created lazily by get() and
 * updated through set(), which uses setValue and so must run on the main thread.
 */
package com.fendebex.pulse.data.model.singleton

import androidx.lifecycle.MutableLiveData

/**
 * Singleton to know when the user is logged in.
 */
class IsUserLoggedInLiveData private constructor() : MutableLiveData<Boolean?>() {

    private val mListener: IsUserLoggedInListener = object : IsUserLoggedInListener {
        override fun onLoggedInStatusChanged(isUserLoggedIn: Boolean) {
            setValue(isUserLoggedIn)
        }
    }

    override fun onActive() {}
    override fun onInactive() {}

    fun set(isUserLoggedIn: Boolean?) {
        instance?.setValue(isUserLoggedIn)
    }

    companion object {
        private var instance: IsUserLoggedInLiveData? = null
        fun get(): MutableLiveData<Boolean> {
            if (instance == null) instance = IsUserLoggedInLiveData()
            // The cast hides the nullable Boolean; value stays null until set is first called.
            return instance as MutableLiveData<Boolean>
        }
    }
}
