/*
 * Shows the content blocks of one discover card as a recycled list, picking each row's layout
 * through the list-item type factory. getItemViewType returns a layout resource id, which
 * onCreateViewHolder inflates directly. onBindViewHolder gives each holder its content and whether
 * it is the last row. The backing list is the one passed in, so add, remove, clear and addAll
 * change it in place and then notify the RecyclerView.
 */
package com.fendebex.app.discover.ui.details

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fendebex.app.discover.repository.model.DiscoverCardContent
import com.fendebex.app.discover.ui.DiscoverCardTypeFactoryForListItemLayout
import com.fendebex.commons.util.inflate

import java.util.ArrayList

class DiscoverDetailAdapter(
    val context: Context?,
    private val listOfCards: ArrayList<DiscoverCardContent>,
    val id: String,
    private val transitionName: String
) : RecyclerView.Adapter<DiscoverDetailCardViewHolder>() {

    private val discoverCardTypeFactoryForList = DiscoverCardTypeFactoryForListItemLayout()

    /**
     * The viewType is the layout id from getItemViewType, so no separate mapping is needed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoverDetailCardViewHolder {
        return DiscoverDetailCardViewHolder(
            parent.inflate(viewType, false),
            transitionName
        )
    }

    override fun getItemCount(): Int = listOfCards.size

    override fun onBindViewHolder(holder: DiscoverDetailCardViewHolder, position: Int) {
        val card = listOfCards[position]
        holder.bindView(card, isLastItem(position))
    }

    override fun getItemViewType(position: Int): Int {
        return listOfCards[position].type(discoverCardTypeFactoryForList)
    }

    private fun isLastItem(position: Int): Boolean {
        return position == (listOfCards.size - 1)
    }

    fun remove(card: DiscoverCardContent) {
        // The index is taken before removal, since indexOf would return -1 afterwards. A card not
        // in the list is left alone and triggers no notification.
        val position = listOfCards.indexOf(card)
        listOfCards.remove(card)
        if (position >= 0) {
            notifyItemRemoved(position)
        }
    }

    fun add(card: DiscoverCardContent) {
        // The new card is appended, so it lands at the current size
        val position = listOfCards.size
        listOfCards.add(card)
        notifyItemInserted(position)
    }

    fun clear() {
        listOfCards.clear()
        notifyDataSetChanged()
    }

    /**
     * Replaces the current cards rather than appending to them.
     */
    fun addAll(cards: ArrayList<DiscoverCardContent>) {
        listOfCards.clear()
        listOfCards.addAll(cards)
        notifyDataSetChanged()
    }
}
