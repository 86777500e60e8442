/*
 * Binds a list of DiscoverCard items to DiscoverMainCardViewHolder rows and picks the row layout
 * from isSplitScreen. On a tablet outside split screen each card appears once. Otherwise the
 * adapter reports 9999 times the list size and wraps positions with modulo, so the cards repeat
 * over a long scroll. The mutation methods change the backing list and then notify, using
 * item-level notifications only in the tablet full-screen mode, where positions map one-to-one to
 * cards.
 */
package com.obroro.ss.discover.ui.mainscreen

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.obroro.fendebex.R
import com.obroro.ss.commons.util.ContextUtils
import com.obroro.ss.commons.util.decreaseWidthByPercentage
import com.obroro.ss.commons.util.inflate
import com.obroro.ss.discover.repository.model.DiscoverCard
import com.obroro.ss.discover.ui.OnDiscoverItemClickListener

class DiscoverAdapter(
    val context: Context?,
    private val listOfCards: ArrayList<DiscoverCard>,
    private val isSplitScreen: Boolean,
    private val onDiscoverItemClickListener: OnDiscoverItemClickListener) : RecyclerView.Adapter<DiscoverMainCardViewHolder>() {

    // *** !!!
    // "isSplitScreen" is a property because we need to modify the layout depending on if
    // the screen is in split screen or not.
    // *** !!!

    //
    // Override / super function(s)
    //

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoverMainCardViewHolder {
        // The view type is the layout resource id returned by getItemViewType, so it is inflated
        // directly.
        return parent.inflate(viewType, false).also {
            // On phones and in split screen, each row fills the parent's height and has its width
            // cut by 20 percent.
            if (!ContextUtils.isTablet(context) || isSplitScreen) {
                it.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                it.decreaseWidthByPercentage(20)
            }
        }
            .run {
                DiscoverMainCardViewHolder(this,
                    isSplitScreen,
                    onDiscoverItemClickListener)
            }
    }

    override fun onBindViewHolder(holder: DiscoverMainCardViewHolder, position: Int) {
        // Example: with 3 cards, position 7 binds card 7 % 3 = 1. An empty list is never bound,
        // because getItemCount is 0 in both modes.
        listOfCards[position % listOfCards.size]
            .run { holder.bindView(this) }
    }

    override fun getItemCount(): Int {
        // Example: 3 cards give 3 items on a full-screen tablet and 29997 items otherwise.
        return if (ContextUtils.isTablet(context) && !isSplitScreen) listOfCards.size else 9999*listOfCards.size
    }

    override fun getItemViewType(position: Int): Int {
        if(isSplitScreen) return R.layout.recyclerview_row_discover_main_cards_split_screen
        return R.layout.recyclerview_row_discover_main_cards
    }

    fun remove(card: DiscoverCard) {
        val positionIndex = listOfCards.indexOf(card)
        // indexOf gives -1 for a card not in the list, so nothing changes or is notified.
        if (positionIndex < 0) return
        listOfCards.remove(card)
        // In the repeating mode one card occupies many positions, so the whole set is refreshed
        // instead of a single removal.
        if (ContextUtils.isTablet(context) && !isSplitScreen) notifyItemRemoved(positionIndex) else notifyDataSetChanged()
    }

    fun add(card: DiscoverCard) {
        val positionIndex = listOfCards.size
        listOfCards.add(card)
        if (ContextUtils.isTablet(context) && !isSplitScreen) notifyItemInserted(positionIndex) else notifyDataSetChanged()
    }

    fun clear() {
        listOfCards.clear()
        notifyDataSetChanged()
    }

    fun addAll(cards: ArrayList<DiscoverCard>) {
        listOfCards.clear()
        listOfCards.addAll(cards)
        notifyDataSetChanged()
    }
}
