/*
 * Null-tolerant helpers for an Activity: a split-screen check, the fullscreen flag, showing and
 * hiding the soft keyboard, local broadcast receiver registration and toolbar setup. Each one
 * returns quietly, or returns false, when its activity or other arguments are null, so callers may
 * pass values that are not yet available.
 */
@file:JvmName("ActivityUtils")

package com.obroro.ss.commons.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.IBinder
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Returns false below Nougat, where multi-window mode is not queried, and for a null activity.
 */
fun isInSplitScreenMode(activity: Activity?): Boolean {
    return if (VersionUtils.isNougatOrUp() && activity != null) {
        activity.isInMultiWindowMode
    } else {
        false
    }
}

fun makeFullscreen(activity: Activity?) {
    if (activity?.window != null) {
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}

fun showSoftKeyboard(activity: AppCompatActivity?, view: View?) {
    if (view!= null) {
        // The view is made focusable and focused first, so the forced keyboard has a target to
        // type into.
        view.isFocusable = true
        view.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}

fun hideSoftKeyboard(activity: AppCompatActivity?) {
    if (activity?.currentFocus != null) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The token comes from the focused view's window; with no focused view or no token,
        // nothing is hidden.
        val binder: IBinder? = activity.currentFocus?.windowToken
        if (binder != null) {
            imm.hideSoftInputFromWindow(binder, 0)
        }
    }
}

/**
 * A receiver registered here should be removed with unregisterFromLocalReceiver using the same
 * receiver; null arguments make either call do nothing.
 */
fun registerToLocalReceiver(activity: Activity?, receiver: BroadcastReceiver?, filter: IntentFilter?) {
    if (activity != null && receiver != null && filter != null) {
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter)
    }
}

fun unregisterFromLocalReceiver(activity: Activity?, receiver: BroadcastReceiver?) {
    if (activity != null && receiver != null) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver)
    }
}

/**
 * Does nothing unless the activity is an AppCompatActivity that has a support action bar.
 */
fun setupToolbar(activity: Activity?, displayHomeAsUp: Boolean, title: String) {
    val actionBar = (activity as? AppCompatActivity)?.supportActionBar
    actionBar?.setDisplayHomeAsUpEnabled(displayHomeAsUp)
    actionBar?.title = title
}
