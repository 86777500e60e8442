/*
 * Binds one Discover card to a list item, showing its cover image and, outside split screen, its
 * title and subtitle. A click raises the card's elevation and passes the card, cover view and
 * title to the shared click listener, which starts the detail transition.
 */
package com.obroro.ss.discover.ui.mainscreen

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.setupElevationProperty
import com.obroro.ss.discover.repository.model.DiscoverCard
import com.obroro.ss.discover.repository.model.DiscoverCardContentImage
import com.obroro.ss.discover.ui.OnDiscoverItemClickListener
import com.obroro.ss.discover.utils.MiscUtils

class DiscoverMainCardViewHolder(
    view: View,
    private val isSplitScreen: Boolean,
    val onDiscoverItemClickListener: OnDiscoverItemClickListener
) : RecyclerView.ViewHolder(view) {

    val coverView: ImageView? = view.findViewById(R.id.img_discover_main_card_cover)
    var titleView: TextView? = null
    var descriptionView: TextView? = null

    /**
     * In split screen the title and description views are never looked up, so they stay null and
     * bindView skips them.
     */
    init {
        if (!isSplitScreen) {
            titleView = view.findViewById(R.id.txt_discover_main_card_title)
            descriptionView = view.findViewById(R.id.txt_discover_main_card_desc)
        }
    }

    /**
     * Only the first section of the card is used.
     */
    fun bindView(discoverCard: DiscoverCard) {
        val discoverCardContentText = discoverCard.sections?.get(0)
        val title = discoverCardContentText?.localizedData?.title ?: ""

        // The cover is loaded only when that section is an image section, from the remote image if
        // there is one and from the local image otherwise.
        if (discoverCardContentText is DiscoverCardContentImage) {
            if (discoverCardContentText.image != null) {
                MiscUtils.loadImage(discoverCardContentText.image, coverView)
            } else {
                MiscUtils.loadLocalImage(coverView?.context, discoverCardContentText.localImage, coverView)
            }
            coverView?.let {
                // The title is used as the transition name and is also passed to the click
                // listener, so both ends of the shared transition use the same name; a missing
                // title becomes an empty string.
                ViewCompat.setTransitionName(
                    it,
                    title
                )
            }
        }

        if (!isSplitScreen) {
            titleView?.run {
                text = discoverCardContentText?.localizedData?.title
            }
            descriptionView?.run {
                text = discoverCardContentText?.localizedData?.subtitle
            }
        }
        // The listener is set again on every bind, so a recycled view always opens its current
        // card.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                v.setupElevationProperty(androidx.cardview.R.dimen.cardview_default_elevation)
                coverView?.run {
                    onDiscoverItemClickListener.onClick(discoverCard, coverView, title)
                }
            }
        })
    }
}
