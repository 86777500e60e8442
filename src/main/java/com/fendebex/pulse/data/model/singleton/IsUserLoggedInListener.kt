package com.fendebex.pulse.data.model.singleton

/**
 * Each change delivers whether a user is now logged in.
 */
interface IsUserLoggedInListener {
    fun onLoggedInStatusChanged(isUserLoggedIn: Boolean)
}
