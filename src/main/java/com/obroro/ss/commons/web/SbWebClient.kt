package com.obroro.ss.commons.web

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Tells the listener when a page of the WebView starts and finishes loading.
 */
class SbWebClient(private val sbWebPageLoadingListener: SbWebPageLoadingListener) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        sbWebPageLoadingListener.onLoadingStarted()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        sbWebPageLoadingListener.onFinishedLoading()
    }
}
