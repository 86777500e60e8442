/*
 * Toggles a card row's progress indicator around web page loading: visible when loading starts,
 * gone when it finishes, and nothing happens if the row's layout has no indicator.
 */
package com.obroro.ss.discover.ui.details

import com.obroro.ss.commons.util.gone
import com.obroro.ss.commons.util.visible
import com.obroro.ss.commons.web.SbWebPageLoadingListener
import com.obroro.ss.discover.repository.model.DiscoverCardContent

class CardPageLoadingListener(
        private val holder: DiscoverDetailCardViewHolder,
        private val content: DiscoverCardContent) : SbWebPageLoadingListener {

    override fun onFinishedLoading() {
        holder.progressBar?.gone()
    }

    override fun onLoadingStarted() {
        holder.progressBar?.visible()
    }
}
