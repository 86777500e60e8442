/*
 * Opens web content in one of three ways: a Custom Tab styled with the app's dark primary color
 * and fade animations, an external app found through an ACTION_VIEW intent, or an in-app WebView
 * whose client reports page loading to a listener.
 */
package com.obroro.ss.commons.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.WebView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.obroro.fendebex.R
import com.obroro.ss.commons.web.SbWebClient
import com.obroro.ss.commons.web.SbWebPageLoadingListener

object WebUtils {
    fun loadInChromeCustomTab(context: Context, url: String) {
        val uri = Uri.parse(url)
        val builder = CustomTabsIntent.Builder()
        builder.setToolbarColor(ContextCompat.getColor(context, R.color.primaryColorDarkDark))
        builder.setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.primaryColorDarkDark))
        builder.setShowTitle(true)
        builder.setStartAnimations(context, android.R.anim.fade_in, android.R.anim.fade_out)
        builder.setExitAnimations(context, android.R.anim.fade_out, android.R.anim.fade_in)
        val customTabsIntent = builder.build()
        builder.setCloseButtonIcon(
            BitmapFactory.decodeResource(
                context.resources,
                android.R.drawable.ic_menu_close_clear_cancel
            )
        )
        customTabsIntent.launchUrl(context, uri)
    }

    /**
     * If no installed app can handle the URL, this logs and starts nothing. The slide transition
     * is applied only after a successful start and only when requested.
     */
    fun openWebsiteInBrowser(websiteUrl: String, activity: Activity, openingActivityWithAnimation: Boolean) {
        val webpage: Uri? = Uri.parse(websiteUrl)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = webpage
        }
        when {
            // Checking resolveActivity first matters because startActivity throws
            // ActivityNotFoundException when nothing matches.
            intent.resolveActivity(activity.packageManager) != null -> {
                activity.startActivity(intent)
                if (openingActivityWithAnimation) {
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }
            else -> SbLog.log("No Intent available to handle action: Intent.ACTION_VIEW for Uri")
        }
    }

    /**
     * Does nothing for a null WebView. JavaScript is enabled, and the wide viewport with overview
     * mode makes pages fit the screen width. The client is set before loadUrl, so the listener
     * receives this load's events.
     */
    fun loadUrlInWebView(webView: WebView?, url: String, sbWebPageLoadingListener: SbWebPageLoadingListener) {
        webView?.apply {
            settings?.javaScriptEnabled = true
            webViewClient = SbWebClient(sbWebPageLoadingListener)
            settings.useWideViewPort = true
            isVerticalScrollBarEnabled = true
            settings.loadWithOverviewMode = true
            loadUrl(url)
        }
    }
}
