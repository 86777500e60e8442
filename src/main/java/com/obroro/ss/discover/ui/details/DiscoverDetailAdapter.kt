/*
 * Feeds a list of card contents to the card detail RecyclerView. getItemViewType asks each content
 * for its layout id through the factory, onCreateViewHolder inflates that id, and onBindViewHolder
 * passes the item and a last-row flag to the holder. remove, add, clear and addAll change the list
 * passed in and then send the matching notification.
 */
package com.obroro.ss.discover.ui.details

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.obroro.ss.commons.util.inflate
import com.obroro.ss.discover.repository.model.DiscoverCardContent
import com.obroro.ss.discover.ui.DiscoverCardTypeFactoryForListItemLayout

import java.util.ArrayList

class DiscoverDetailAdapter(val context: Context?, private val listOfCards: ArrayList<DiscoverCardContent>, val id: String, private val transitionName: String) : RecyclerView.Adapter<DiscoverDetailCardViewHolder>() {

    private val discoverCardTypeFactoryForList: DiscoverCardTypeFactoryForListItemLayout = DiscoverCardTypeFactoryForListItemLayout()

    // Methods

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): DiscoverDetailCardViewHolder {
        // The view type i is a layout resource id from getItemViewType, so it is inflated
        // directly.
        return DiscoverDetailCardViewHolder(parent.inflate(i, false), transitionName)
    }

    override fun getItemCount(): Int {
        return listOfCards.size
    }

    override fun onBindViewHolder(holder: DiscoverDetailCardViewHolder, i: Int) {
        val discoverCardContent = listOfCards[i]
        holder.bindView(discoverCardContent, isLastItem(i))
    }

    override fun getItemViewType(position: Int) = listOfCards[position].type(discoverCardTypeFactoryForList)

    private fun isLastItem(position: Int): Boolean {
        return position == listOfCards.size - 1
    }

    fun remove(card: DiscoverCardContent) {
        // The index is read before removal so the right row is notified; a card not in the list
        // gives -1 and no notification.
        val index = listOfCards.indexOf(card)
        listOfCards.remove(card)
        if (index >= 0) {
            notifyItemRemoved(index)
        }
    }

    fun add(card: DiscoverCardContent) {
        // the new card goes to the end of the list
        val index = listOfCards.size
        listOfCards.add(card)
        notifyItemInserted(index)
    }

    fun clear() {
        listOfCards.clear()
        this.notifyDataSetChanged()
    }

    /**
     * Replaces the whole contents rather than appending to them.
     */
    fun addAll(cards: ArrayList<DiscoverCardContent>) {
        listOfCards.clear()
        listOfCards.addAll(cards)
        this.notifyDataSetChanged()
    }
}
