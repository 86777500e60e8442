/*
 * Callback pair that reports when a web page starts and finishes loading.
 */
package com.obroro.ss.commons.web

interface SbWebPageLoadingListener{

    fun onLoadingStarted()

    fun onFinishedLoading()
}
