/*
 * Counts pending work through enter and leave, and runs the notify callback whenever the count is
 * at or below zero; the callback stays set and may run again.
 */
package com.obroro.ss.commons.util

class DispatchGroup {
    private var count: Int = 0
    private var runnable: (() -> Unit)? = null

    @Synchronized
    fun enter() {
        count++
    }

    @Synchronized
    fun leave() {
        count--
        notifyGroup()
    }

    @Synchronized
    fun notify(r: () -> Unit) {
        runnable = r
        notifyGroup()
    }

    private fun notifyGroup() {
        if (count <= 0 && runnable != null) {
            runnable?.invoke()
        }
    }
}
