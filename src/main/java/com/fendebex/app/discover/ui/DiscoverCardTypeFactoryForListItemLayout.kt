/*
 * Maps each kind of discover card content to the layout resource for its row in the detail list.
 * The adapter uses the returned id as the RecyclerView view type and inflates it directly. Each
 * distinct id therefore gets its own pool of recycled view holders.
 */
package com.fendebex.app.discover.ui

import com.fendebex.app.discover.repository.model.DiscoverCardContentHeader
import com.fendebex.app.discover.repository.model.DiscoverCardContentHeader2
import com.fendebex.app.discover.repository.model.DiscoverCardContentImage
import com.fendebex.app.discover.repository.model.DiscoverCardContentText
import com.fendebex.app.discover.repository.model.DiscoverCardContentVideo
import com.fendebex.app.discover.repository.model.DiscoverCardContentWeb
import com.obroro.fendebex.R

class DiscoverCardTypeFactoryForListItemLayout: DiscoverCardTypeFactory {

    override fun type(item: DiscoverCardContentHeader): Int {
        return R.layout.recyclerview_row_discover_detail_card_header
    }

    /**
     * Header2 has its own layout, so its rows never share recycled views with the first header
     * kind.
     */
    override fun type(item: DiscoverCardContentHeader2): Int {
        return R.layout.recyclerview_row_discover_detail_card_header2
    }

    override fun type(item: DiscoverCardContentText): Int {
        TODO("not implemented")
    }

    override fun type(item: DiscoverCardContentVideo): Int {
        return R.layout.recyclerview_row_discover_detail_card_video
    }

    override fun type(item: DiscoverCardContentWeb): Int {
        return R.layout.recyclerview_row_discover_detail_card_web

    }

    override fun type(item: DiscoverCardContentImage): Int {
        return R.layout.recyclerview_row_discover_detail_card_image
    }
}
