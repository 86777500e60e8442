/*
 * A callback pair that reports an operation finished or failed with an exception.
 */
package com.obroro.ss.commons.util

interface CompletionListener {
    fun onSuccess()
    fun onError(ex: Exception)
}
