/*
 * Maps each kind of card content to the layout resource for its row in the detail list.
 * DiscoverDetailAdapter returns these ids as RecyclerView view types and inflates the same id in
 * onCreateViewHolder, so every id returned here must be an inflatable row layout.
 */
package com.obroro.ss.discover.ui

import com.obroro.fendebex.R
import com.obroro.ss.discover.repository.model.DiscoverCardContentHeader
import com.obroro.ss.discover.repository.model.DiscoverCardContentHeader2
import com.obroro.ss.discover.repository.model.DiscoverCardContentImage
import com.obroro.ss.discover.repository.model.DiscoverCardContentText
import com.obroro.ss.discover.repository.model.DiscoverCardContentVideo
import com.obroro.ss.discover.repository.model.DiscoverCardContentWeb

class DiscoverCardTypeFactoryForListItemLayout: DiscoverCardTypeFactory {
    /**
     * The returned layout id also serves as the view type, so content kinds given the same id
     * would share one view type and one recycled holder pool.
     */
    override fun type(item: DiscoverCardContentHeader): Int {
        return R.layout.recyclerview_row_discover_detail_card_header
    }

    override fun type(item: DiscoverCardContentHeader2): Int {
        return R.layout.recyclerview_row_discover_detail_card_header2
    }

    override fun type(item: DiscoverCardContentImage): Int {
        return R.layout.recyclerview_row_discover_detail_card_image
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

}
